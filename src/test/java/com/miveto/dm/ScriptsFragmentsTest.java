/*
 * Checks script generation and rewriting, plus fragment upload, listing, settings and deletion,
 * through the bridge for a signed-up account. Generation returns a task id whose task is already
 * done when first read. Fragments are uploaded as base64 audio, and their settings come back
 * alongside the fragment list.
 */
package com.miveto.dm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class ScriptsFragmentsTest extends AppHarness {

    @Test
    public void aScriptIsGeneratedFromTheProductAndRewritten() throws Exception {
        startSignedUp("lena");
        // The task id from generation is queried once with no waiting, so the task must already be
        // done with content mentioning the product.
        String taskId = call("scriptGenerate", "保温杯").getJSONObject("data").getString("taskId");
        JSONObject task = call("scriptTask", taskId).getJSONObject("data");
        assertEquals("done", task.getString("status"));
        assertTrue(task.getString("content").contains("保温杯"));
        // The rewrite puts the same prefix before each sentence: the two sentences ending in 。 and
        // ！ each gain it.
        assertEquals("家人们，主播好。家人们，欢迎！", call("scriptRewrite", "主播好。欢迎！").getJSONObject("data").getString("content"));
        // An empty product name and an unknown task id both answer ok false.
        assertFalse(call("scriptGenerate", "").getBoolean("ok"));
        assertFalse(call("scriptTask", "script-404").getBoolean("ok"));
    }

    @Test
    public void fragmentsAreUploadedListedConfiguredAndDeleted() throws Exception {
        startSignedUp("mia");
        String audio = Base64.getEncoder().encodeToString("fragment-audio".getBytes(StandardCharsets.UTF_8));
        JSONObject uploaded = call("fragmentUpload", new JSONObject().put("name", "开场").put("tag", "welcome")
                .put("audioBase64", audio).put("audioName", "open.mp3")).getJSONObject("data").getJSONObject("fragment");
        // The stored size is the decoded audio length: "fragment-audio" is 14 ASCII bytes, not the
        // length of its base64 form.
        assertEquals(14, uploaded.getInt("size"));
        JSONArray list = call("fragmentList").getJSONObject("data").getJSONArray("fragments");
        assertEquals("开场", list.getJSONObject(0).getString("name"));

        // Settings are saved separately and read back inside fragmentList's data.settings, not
        // from the fragment entries.
        call("fragmentSettings", new JSONObject().put("enabled", false).put("ratio", 30));
        JSONObject settings = call("fragmentList").getJSONObject("data").getJSONObject("settings");
        assertFalse(settings.getBoolean("enabled"));
        assertEquals(30, settings.getInt("ratio"));

        assertTrue(call("fragmentDelete", new JSONObject().put("id", uploaded.getInt("id"))).getBoolean("ok"));
        assertEquals(0, call("fragmentList").getJSONObject("data").getJSONArray("fragments").length());
        // An upload with a name but no audio is refused.
        assertFalse(call("fragmentUpload", new JSONObject().put("name", "空")).getBoolean("ok"));
    }
}
