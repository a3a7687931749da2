/*
 * Exercises the app's audio player, mostly through the harness's call bridge and once directly
 * through the activity's private audio field. Volume and mute set in one process must be reported
 * again after freshProcess and a second start, so they outlive the process. The tone and gap tests
 * first install a Robolectric media-info provider so every data source reports 500 ms, and the
 * idleFor(501) steps rely on that length.
 */
package com.miveto.dm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

public class AudioTest extends AppHarness {

    @Test
    public void volumeIsSavedAndAppliedAgainAtTheNextStart() throws Exception {
        start();
        // Volume and mute go in one call, and the status read right after it checks that this
        // process already reports 0.4 before any restart.
        assertTrue(call("setVolume", new JSONObject().put("volume", 0.4).put("muted", true)).getBoolean("ok"));
        assertEquals(0.4, call("audioStatus").getDouble("volume"), 1e-6);

        // The second reading comes after freshProcess and a new start, so it can only pass if the
        // values were stored rather than held in memory.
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
        // Blocks until an audio-state event carries the test-tone id, so the status read next sees
        // the tone as current and playing.
        awaitEvent("audio-state", "\"id\":\"test-tone\"");
        JSONObject playing = call("audioStatus");
        assertTrue(playing.getBoolean("playing"));
        assertEquals("测试音", playing.getJSONObject("current").getString("text"));

        call("stopAudio");
        // After the stop is pumped, the status must show nothing current and an empty queue, so
        // the tone was dropped and not merely paused.
        pump();
        JSONObject stopped = call("audioStatus");
        assertFalse(stopped.getBoolean("playing"));
        assertFalse(stopped.has("current"));
        assertEquals(0, stopped.getInt("queueLength"));
    }

    /**
     * Writes four bytes to name.wav in the activity's cache; the shadow player takes the 500 ms
     * length from the media-info provider, not from these bytes.
     */
    private File sentence(String name) throws Exception {
        File f = new File(activity.getCacheDir(), name + ".wav");
        java.nio.file.Files.write(f.toPath(), new byte[] {1, 2, 3, 4});
        return f;
    }

    /**
     * getJSONObject throws when audioStatus has no current entry, so this helper only suits
     * moments when an item is playing.
     */
    private String current() throws Exception {
        return call("audioStatus").getJSONObject("current").getString("text");
    }

    @Test
    public void pausingOrClearingInTheGapBetweenSentencesMovesOn() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider((DataSource ds) -> new ShadowMediaPlayer.MediaInfo(500, 0));
        start();
        // AudioPlayer methods with no bridge call are reached through the private audio field;
        // renaming that field breaks the test.
        java.lang.reflect.Field f = MainActivity.class.getDeclaredField("audio");
        f.setAccessible(true);
        AudioPlayer audio = (AudioPlayer) f.get(activity);
        // A fixed 200 ms gap: at 501 ms the 500 ms first sentence has ended and the second has not
        // begun, which is the moment the pause must hit.
        audio.setPauseRange(200, 200, true);
        audio.playFile("a", sentence("a"), 0, "甲", "compat", 1f, true);
        audio.playFile("b", sentence("b"), 0, "乙", "compat", 1f, true);
        pump();
        assertEquals("甲", current());

        // Paused in the 200 ms gap after the first sentence: resuming plays the second, not the first again.
        idleFor(501);
        audio.pausePlayback();
        pump();
        audio.resumePlayback();
        pump();
        assertEquals("乙", current());

        // Cleared in the gap: the next item queued starts at once.
        audio.playFile("c", sentence("c"), 0, "丙", "compat", 1f, true);
        pump();
        // Again 501 ms, so the third sentence has finished and its gap is running when
        // clearPending is called.
        idleFor(501);
        audio.clearPending();
        audio.playFile("d", sentence("d"), 0, "丁", "compat", 1f, true);
        pump();
        assertEquals("丁", current());
        assertTrue(call("audioStatus").getBoolean("playing"));
    }
}
