/*
 * Covers a cloud broadcast session run through the bridge: cloudStart picks a live position,
 * starts KeepAliveService, pulls the room's script and plays it line by line, while viewer reports
 * go to the service and its replies come back as audio. Playback is read back from the audio-state
 * events and stepped by hand with finishSentence, because the shadow MediaPlayer does not start a
 * chained next player itself. Tests that play audio first make every file report 1000 ms.
 * cloudStop must leave the session idle, audio stopped and KeepAliveService stopped.
 */
package com.miveto.dm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.util.DataSource;

public class CloudSessionTest extends AppHarness {

    @Test
    public void cloudStartNeedsAnAddressAndAKnownPosition() throws Exception {
        start();
        // Blanking both the cloud url and the account apiBase leaves no address, which gives the
        // first error.
        call("setConfig", new JSONObject().put("cloud", new JSONObject().put("url", ""))
                .put("account", new JSONObject().put("apiBase", "")));
        assertTrue(call("cloudStart", new JSONObject()).getString("error").contains("云端地址"));

        service = new StandInService();
        service.start();
        signUp(service, "ivy", "pw-ivy");
        // Signed up but with no live room yet, cloudStart without an id has no position to choose.
        assertTrue(call("cloudStart", new JSONObject()).getString("error").contains("还没有直播位"));
        JSONObject unknown = call("cloudStart", new JSONObject().put("livePositionId", "no-such-position"));
        assertFalse(unknown.getBoolean("ok"));
        assertEquals("直播位不存在", unknown.getString("error"));
        // No started service shows that the failed starts left nothing running.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        assertEquals("idle", call("cloudStatus").getString("state"));
    }

    /** Texts the player started, in order, each once. */
    private List<String> played() throws Exception {
        List<String> texts = new ArrayList<>();
        // Only active states count, and a text equal to the last one kept is skipped: states for
        // 甲, 甲, 乙, 甲 give [甲, 乙, 甲].
        for (String s : events("audio-state")) {
            JSONObject state = new JSONObject(s);
            String text = state.optString("text");
            if (state.getBoolean("active") && (texts.isEmpty() || !texts.get(texts.size() - 1).equals(text))) texts.add(text);
        }
        return texts;
    }

    /**
     * getDeclaredField looks only at the object's own class, so the field must be declared there
     * and not inherited.
     */
    private Object field(Object owner, String name) throws Exception {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    /**
     * Polls audioStatus until queueLength equals the given length; a failed call is rethrown as an
     * AssertionError so the wait fails the test.
     */
    private void awaitQueue(int length) {
        waitFor(length + " queued", () -> {
            try { return call("audioStatus").getInt("queueLength") == length; } catch (Exception e) { throw new AssertionError(e); }
        });
    }

    /**
     * Lets the sentence playing now end. The host's part of setNextMediaPlayer: the player chained
     * to it starts when it completes.
     */
    private void finishSentence() throws Exception {
        // These names must match AudioPlayer's private fields; renaming them breaks the helper.
        Object audio = field(activity, "audio");
        MediaPlayer playing = (MediaPlayer) field(audio, "player");
        MediaPlayer chained = (MediaPlayer) field(audio, "nextPlayer");
        // Idles just past the rest of the sentence: at position 300 of 1000 ms that is 1000 - 300
        // + 1 = 701 ms, so the sentence completes.
        idleFor(playing.getDuration() - playing.getCurrentPosition() + 1);
        // The chained player is started only if audio still holds that same nextPlayer, so a
        // player the completion already replaced or cleared is not started.
        if (chained != null && chained == field(audio, "nextPlayer")) chained.start();
        // Long enough for the gap between sentences and the player's promotion tick.
        idleFor(150);
    }

    @Test
    public void aSessionPlaysThePulledScriptInOrderAndAnswersViewers() throws Exception {
        ShadowSettings.setCanDrawOverlays(true);
        ShadowMediaPlayer.setMediaInfoProvider((DataSource ds) -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        startSignedUp("erin");
        JSONObject room = call("liveRoomCreate", new JSONObject().put("name", "带货")).getJSONObject("data").getJSONObject("room");
        String position = room.getString("livePositionId");
        call("liveRoomSaveSettings", new JSONObject().put("id", room.getInt("id"))
                .put("settings", new JSONObject().put("script", "第1句\n第2句\n第3句\n第4句\n第5句\n第6句")));
        call("floatShow");

        // Without a position given, the account's first live room is used.
        assertEquals(position, call("cloudStart", new JSONObject()).getString("livePositionId"));
        assertEquals(KeepAliveService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
        // The first line's state is awaited before stepping, since the script and its audio come
        // from the service.
        waitFor("the first line", () -> events("audio-state").stream().anyMatch(s -> s.contains("第1句")));
        finishSentence();
        // One finishSentence moves playback from the first line to the second.
        assertEquals(List.of("第1句", "第2句"), played());

        // A spoken insert plays right after the current sentence, ahead of the script.
        assertTrue(call("sendSpeak", "插播一条", 1).getBoolean("ok"));
        awaitQueue(5);
        finishSentence();
        finishSentence();
        assertEquals(List.of("第1句", "第2句", "插播一条", "第3句"), played());

        // The settings reach the service as an upset message whose task_id equals the position.
        assertTrue(call("pushSettings").getBoolean("ok"));
        assertEquals(position, service.received("upset").get(0).getString("task_id"));

        // A viewer's comment is logged and sent; the service's reply plays and is counted.
        int queued = call("audioStatus").getInt("queueLength");
        call("report", new JSONObject().put("eventType", "msg").put("nickname", "小明").put("content", "多少钱"));
        assertEquals(position, call("logsQuery", new JSONObject()).getJSONArray("rows").getJSONObject(0).getString("livePositionId"));
        waitFor("the reply", () -> events("cloud-down").stream().anyMatch(s -> s.contains("addAudio")));
        assertEquals("msg", service.received("bullet").get(0).getString("eventType"));
        pump();
        // The overlay shows 1 after this single report.
        assertNotNull(overlayText("1", false));
        awaitQueue(queued + 1);
        // After one more sentence ends, the last text played is the service's reply built from the
        // nickname and the content.
        finishSentence();
        List<String> played = played();
        assertEquals("感谢小明的留言：多少钱", played.get(played.size() - 1));

        // Pausing takes effect locally at once and reaches the service as pause with task_id;
        // unpausing sends resume and also produces a playstate message.
        call("setPaused", true);
        assertTrue(call("audioStatus").getBoolean("paused"));
        waitFor("pause at the service", () -> !service.received("pause").isEmpty());
        assertEquals(position, service.received("pause").get(0).getString("task_id"));
        call("setPaused", false);
        waitFor("resume at the service", () -> !service.received("resume").isEmpty());
        assertFalse(service.received("playstate").isEmpty());

        call("cloudStop");
        pump();
        assertEquals("idle", call("cloudStatus").getString("state"));
        assertFalse(call("audioStatus").getBoolean("playing"));
        assertEquals(KeepAliveService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
    }

    private String createRoom(String name, String script) throws Exception {
        JSONObject room = call("liveRoomCreate", new JSONObject().put("name", name)).getJSONObject("data").getJSONObject("room");
        call("liveRoomSaveSettings", new JSONObject().put("id", room.getInt("id")).put("settings", new JSONObject().put("script", script)));
        return room.getString("livePositionId");
    }

    private boolean connectedTo(String position) throws Exception {
        JSONObject status = call("cloudStatus");
        return "connected".equals(status.getString("state")) && position.equals(status.getString("livePositionId"));
    }

    @Test
    public void startingAnotherPositionKeepsTheNewConnection() throws Exception {
        startSignedUp("fay");
        String first = createRoom("一号", "");
        String second = createRoom("二号", "");
        call("cloudStart", new JSONObject().put("livePositionId", first));
        waitFor("the first connection", () -> { try { return connectedTo(first); } catch (Exception e) { throw new AssertionError(e); } });
        // Counts of earlier api-log and cloud-state events let later checks skip them and look
        // only at what the switch produced.
        int logged = events("api-log").size();
        int states = events("cloud-state").size();

        call("cloudStart", new JSONObject().put("livePositionId", second));
        // The replaced socket's close arrives after the new one is opened; it must not take the new one down.
        waitFor("the old socket's close", () -> events("api-log").stream().skip(logged).anyMatch(s -> s.contains("连接关闭")));
        // 200 ms after the old close lets any handling of it run before the new connection is
        // checked.
        idleFor(200);
        waitFor("the second connection", () -> { try { return connectedTo(second); } catch (Exception e) { throw new AssertionError(e); } });
        // No reconnecting state and no offline flag since the switch: the old socket's close did
        // not take down the new one.
        assertTrue(events("cloud-state").stream().skip(states).noneMatch(s -> s.contains("\"reconnecting\"")));
        assertFalse(call("cloudStatus").getBoolean("offlineDetected"));
    }

    @Test
    public void audioDownloadedWhilePausedPlaysAfterResume() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider((DataSource ds) -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        startSignedUp("gus");
        String position = createRoom("暂停", "甲\n乙\n丙\n丁\n戊\n己");
        // While audio is held, all six script lines stay as pending downloads.
        service.holdAudio(true);
        call("cloudStart", new JSONObject().put("livePositionId", position));
        waitFor("the script's downloads", () -> { try { return call("cloudStatus").getInt("pendingDownloads") == 6; } catch (Exception e) { throw new AssertionError(e); } });

        // The downloads finish while the broadcast is paused; nothing plays and nothing is lost.
        call("setPaused", true);
        service.holdAudio(false);
        waitFor("the downloads", () -> { try { return call("cloudStatus").getInt("pendingDownloads") == 0; } catch (Exception e) { throw new AssertionError(e); } });
        assertTrue(played().isEmpty());
        call("setPaused", false);
        // The first line plays only after resume, so downloads that finished while paused were
        // kept.
        waitFor("the first line after resume", () -> events("audio-state").stream().anyMatch(s -> s.contains("\"甲\"") && s.contains("\"active\":true")));
        call("cloudStop");
    }
}
