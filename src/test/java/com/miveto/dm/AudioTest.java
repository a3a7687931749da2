package com.miveto.dm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

public class AudioTest extends AppHarness {

    @Test
    public void volumeIsSavedAndAppliedAgainAtTheNextStart() throws Exception {
        start();
        assertTrue(call("setVolume", new JSONObject().put("volume", 0.4).put("muted", true)).getBoolean("ok"));
        assertEquals(0.4, call("audioStatus").getDouble("volume"), 1e-6);

        freshProcess();
        start();
        JSONObject status = call("audioStatus");
        assertEquals(0.4, status.getDouble("volume"), 1e-6);
        assertTrue(status.getBoolean("muted"));
    }

    @Test
    public void testToneIsQueuedAndPlayedAndStopAudioClearsIt() throws Exception {
        // The host's part: media info for whatever the player is given.
        ShadowMediaPlayer.setMediaInfoProvider((DataSource ds) -> new ShadowMediaPlayer.MediaInfo(500, 0));
        start();
        call("testTone");
        awaitEvent("audio-state", "\"id\":\"test-tone\"");
        JSONObject playing = call("audioStatus");
        assertTrue(playing.getBoolean("playing"));
        assertEquals("测试音", playing.getJSONObject("current").getString("text"));

        call("stopAudio");
        pump();
        JSONObject stopped = call("audioStatus");
        assertFalse(stopped.getBoolean("playing"));
        assertFalse(stopped.has("current"));
        assertEquals(0, stopped.getInt("queueLength"));
    }
}
