/*
 * Exercises the file pickers and the voice recorder by acting as the system picker: it reads the
 * started intent and feeds a result back to the activity. Picked audio is copied into
 * cache/voice-uploads, and the test checks that deleteCachedAudio removes files only there.
 * Avatars come back as data URLs and text files as their content. Recording first requests the
 * microphone permission and then stops on its own at the requested limit. Results arrive as
 * events, which awaitEvent waits for by payload substring.
 */
package com.miveto.dm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSettings;

public class PickersTest extends AppHarness {
    /**
     * Overlay text shown while a picker is open, and removed once the picker's result arrives.
     */
    private static final String BACK = "返回远帆";

    /** The system picker's part: it answers with this file. */
    private void pick(String method, String type, File picked) throws Exception {
        // Calls the bridge method, checks that a GET_CONTENT request for the expected MIME type
        // was started, and answers it with RESULT_OK and a file URI for the given file.
        call(method);
        pump();
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, request.intent.getAction());
        assertEquals(type, request.intent.getType());
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
    }

    private File file(String name, byte[] content) throws Exception {
        // Files are written to the files dir, outside cache/voice-uploads, so a source file can
        // later be used to check that deletes outside that folder are refused.
        File f = new File(activity.getFilesDir(), name);
        Files.write(f.toPath(), content);
        return f;
    }

    @Test
    public void aPickedAudioLandsInVoiceUploadsAndOnlyThatFolderCanBeDeleted() throws Exception {
        ShadowSettings.setCanDrawOverlays(true);
        start();
        // The copy is later compared byte for byte with these bytes, and its reported size with
        // their length.
        byte[] audio = "ID3 stand-in audio".getBytes(StandardCharsets.UTF_8);
        File source = file("voice sample.mp3", audio);
        call("pickAudio");
        pump();
        // The return label is up while the picker is pending and must disappear once the result is
        // delivered.
        assertNotNull(overlayText(BACK, true));
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("audio/*", request.intent.getType());
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(source)));
        assertNull(overlayText(BACK, true));

        JSONObject picked = new JSONObject(awaitEvent("audio-picked", "\"ok\":true"));
        File copy = new File(picked.getString("path"));
        // Canonical files are compared so that links or relative parts in either path don't make
        // the same folder look different.
        assertEquals(new File(activity.getCacheDir(), "voice-uploads").getCanonicalFile(), copy.getParentFile().getCanonicalFile());
        assertEquals("voice sample.mp3", picked.getString("name"));
        assertEquals(audio.length, picked.getLong("size"));
        assertArrayEquals(audio, Files.readAllBytes(copy.toPath()));

        // The original file lies outside voice-uploads, so the delete answers ok false with an
        // error and the file survives.
        JSONObject outside = call("deleteCachedAudio", source.getAbsolutePath());
        assertFalse(outside.getBoolean("ok"));
        assertTrue(outside.has("error"));
        // This path begins inside voice-uploads but climbs out with "..", and it is expected to be
        // refused as well, so the resolved location decides rather than the string prefix.
        assertFalse(call("deleteCachedAudio", copy.getParent() + "/../../files/voice sample.mp3").getBoolean("ok"));
        assertTrue(source.exists());
        assertTrue(call("deleteCachedAudio", copy.getAbsolutePath()).getBoolean("ok"));
        assertFalse(copy.exists());
    }

    @Test
    public void anAvatarComesBackAsADataUrlAndATextFileAsItsContent() throws Exception {
        start();
        // Seven bytes starting with the PNG signature; the data URL must carry image/png and
        // decode back to exactly these bytes.
        byte[] png = {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3};
        pick("pickAvatar", "image/*", file("me.png", png));
        String dataUrl = new JSONObject(awaitEvent("avatar-picked", "\"ok\":true")).getString("dataUrl");
        assertTrue(dataUrl.startsWith("data:image/png;base64,"));
        // The base64 payload starts after the first comma of the data URL.
        assertArrayEquals(png, Base64.getDecoder().decode(dataUrl.substring(dataUrl.indexOf(',') + 1)));

        pick("pickTextFile", "text/*", file("script.txt", "第一句\n第二句".getBytes(StandardCharsets.UTF_8)));
        assertEquals("第一句\n第二句", new JSONObject(awaitEvent("text-picked", "\"ok\":true")).getString("content"));

        call("pickAudio");
        pump();
        ShadowActivity.IntentForResult cancelled = shadowOf(activity).getNextStartedActivityForResult();
        // A cancelled pick with no data still emits audio-picked, with ok false.
        shadowOf(activity).receiveResult(cancelled.intent, Activity.RESULT_CANCELED, null);
        pump();
        assertFalse(new JSONObject(events("audio-picked").get(0)).getBoolean("ok"));
    }

    @Test
    public void recordingAsksForThePermissionThenStopsByItselfAtItsLimit() throws Exception {
        start();
        // The 2-second limit is what stops the recording later without any stop call.
        call("startVoiceRecording", new JSONObject().put("maxSeconds", 2));
        pump();
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // Until the permission is answered nothing records, so no recording-state event exists
        // yet.
        assertTrue(events("recording-state").isEmpty());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // The grant is set on the shadow first and then the result is delivered with the same
        // request code the activity used.
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
                new String[] {Manifest.permission.RECORD_AUDIO}, new int[] {PackageManager.PERMISSION_GRANTED});
        awaitEvent("recording-state", "\"recording\":true");
        // At 1000 ms the limit has not been reached, so no file is reported yet.
        idleFor(1000);
        assertTrue(events("audio-picked").isEmpty());
        // 1000 + 1100 = 2100 ms passes the 2000 ms limit, so the recorder stops itself and reports
        // a file whose payload contains "record-".
        idleFor(1100);
        JSONObject recorded = new JSONObject(awaitEvent("audio-picked", "record-"));
        File file = new File(recorded.getString("path"));
        assertEquals(new File(activity.getCacheDir(), "voice-uploads").getCanonicalFile(), file.getParentFile().getCanonicalFile());
        assertTrue(file.getName().endsWith(".m4a"));
    }
}
