/*
 * Tests voice cloning for a signed-up account: uploading a cached recording with progress events,
 * cloning, renaming, saving and deleting. It also covers failures that must keep the file,
 * cancelling a slow upload, and downloading a voice preview once. Recordings sit in
 * cache/voice-uploads, as the pickers leave them. The service object is the server the app talks
 * to, and it can publish data, slow uploads and count requests.
 */
package com.miveto.dm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class VoicesTest extends AppHarness {

    /** A recording as the pickers leave it in cache/voice-uploads. */
    private File cachedAudio(int size) throws Exception {
        // Writes size bytes whose values repeat 0 to 255 into voice-uploads/sample.mp3, so every
        // call overwrites the same file.
        File dir = new File(activity.getCacheDir(), "voice-uploads");
        dir.mkdirs();
        File f = new File(dir, "sample.mp3");
        byte[] bytes = new byte[size];
        for (int i = 0; i < size; i++) bytes[i] = (byte) i;
        Files.write(f.toPath(), bytes);
        return f;
    }

    private JSONArray mine() throws Exception {
        return call("voiceMine").getJSONObject("data").getJSONArray("voices");
    }

    @Test
    public void aRecordingIsUploadedWithProgressClonedAndThenManaged() throws Exception {
        startSignedUp("hana");
        assertEquals("latest", call("voiceModels").getJSONObject("data").getJSONArray("models").getJSONObject(0).getString("id"));
        // 200 * 1024 = 204800 bytes, the total the progress events and the stored voice's
        // audioSize must report.
        File audio = cachedAudio(200 * 1024);
        JSONObject cloned = call("voiceUploadAndClone", new JSONObject().put("path", audio.getAbsolutePath())
                .put("name", "我的声音").put("audioName", "sample.mp3").put("model", "latest"));
        assertTrue(cloned.getBoolean("ok"));
        // A successful clone deletes the cached recording.
        assertFalse(audio.exists());
        List<String> progress = events("voice-upload-progress");
        // The upload reports at least four progress steps, and the last one is 100 percent of the
        // full 204800 bytes.
        assertTrue(progress.size() >= 4);
        JSONObject last = new JSONObject(progress.get(progress.size() - 1));
        assertEquals(100, last.getInt("percent"));
        assertEquals(200 * 1024, last.getLong("total"));

        String taskId = cloned.getJSONObject("data").getString("taskId");
        // The clone task is ready when first queried, with no waiting.
        assertEquals("ready", call("voiceCloneStatus", taskId).getJSONObject("data").getString("status"));
        JSONObject voice = mine().getJSONObject(0);
        assertEquals(200 * 1024, voice.getInt("audioSize"));
        int id = voice.getInt("id");
        assertTrue(call("voiceRename", new JSONObject().put("id", id).put("name", "新名字")).getBoolean("ok"));
        assertTrue(call("voiceSave", id).getBoolean("ok"));
        assertEquals("新名字", mine().getJSONObject(0).getString("name"));
        assertTrue(mine().getJSONObject(0).getBoolean("saved"));
        assertTrue(call("voiceDelete", id).getBoolean("ok"));
        assertEquals(0, mine().length());
        // Deleting an id that is already gone answers ok false.
        assertFalse(call("voiceDelete", id).getBoolean("ok"));
    }

    @Test
    public void aFailedCloneKeepsTheFileAndAnAudioNeverStoredIsRefused() throws Exception {
        startSignedUp("ivan");
        File audio = cachedAudio(1024);
        // An empty name is refused with that message before anything is uploaded, and the cached
        // file is kept.
        JSONObject failed = call("voiceUploadAndClone", new JSONObject().put("path", audio.getAbsolutePath()).put("name", ""));
        assertFalse(failed.getBoolean("ok"));
        assertEquals("请填写声音名称", failed.getString("error"));
        assertTrue(audio.exists());

        // Cloning from an audio key that was never uploaded is refused with its own message.
        JSONObject never = call("voiceClone", new JSONObject().put("name", "x").put("audioKey", "never-stored"));
        assertEquals("音频尚未上传", never.getString("error"));
        // A path with no file behind it fails and creates no voice.
        JSONObject missing = call("voiceUploadAndClone", new JSONObject().put("path", new File(audio.getParent(), "gone.mp3").getAbsolutePath()));
        assertFalse(missing.getBoolean("ok"));
        assertEquals(0, mine().length());
    }

    @Test
    public void anUploadCanBeCancelled() throws Exception {
        startSignedUp("jade");
        File audio = cachedAudio(2 * 1024 * 1024);
        // A 2 MiB file with slowed uploads keeps the upload running long enough for the cancel to
        // arrive part way through.
        service.slowUploads(true);
        // send returns a request id without waiting; answer(upload) collects the reply after the
        // cancel.
        int upload = send("voiceUploadAndClone", new JSONObject().put("path", audio.getAbsolutePath()).put("name", "长录音"));
        waitFor("the upload to start", () -> !events("voice-upload-progress").isEmpty());
        // The cancelled upload answers ok false, keeps the file and creates no voice.
        assertTrue(call("cancelVoiceUpload").getBoolean("ok"));
        JSONObject cancelled = answer(upload);
        assertFalse(cancelled.getBoolean("ok"));
        assertTrue(audio.exists());
        assertEquals(0, mine().length());
    }

    @Test
    public void aVoicePreviewIsDownloadedOnce() throws Exception {
        startSignedUp("kim");
        String url = call("voiceModels").getJSONObject("data").getJSONArray("models").getJSONObject(0).getString("previewUrl");
        JSONObject first = call("cacheVoicePreview", url, "latest.wav");
        File cached = new File(first.getString("path"));
        assertTrue(cached.length() > 44);
        // The second call for the same URL and name returns the same path without a new request,
        // so the service's request count stays unchanged.
        int requests = service.requestCount();
        assertEquals(cached.getPath(), call("cacheVoicePreview", url, "latest.wav").getString("path"));
        assertEquals(requests, service.requestCount());

        // A URL the service does not serve fails with the status text HTTP 404.
        JSONObject failed = call("cacheVoicePreview", service.base() + "/audio/999.wav", "none.wav");
        assertFalse(failed.getBoolean("ok"));
        assertEquals("HTTP 404", failed.getString("error"));
    }
}
