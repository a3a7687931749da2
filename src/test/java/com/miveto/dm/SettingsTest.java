/*
 * Verifies that setConfig merges a patch deeply into the stored config and that the result
 * survives a new process. It also checks that an old stored config is migrated at start and saved
 * back. freshProcess drops in-memory state, so the following start reads only what was persisted
 * in shared preferences.
 */
package com.miveto.dm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class SettingsTest extends AppHarness {

    @Test
    public void setConfigMergesDeeplyAndIsKeptForTheNextStart() throws Exception {
        start();
        // The patch sets only one toggle and the room url, so sibling keys such as the reply
        // toggle and scriptStyle must come through from the defaults untouched.
        JSONObject patch = new JSONObject("{\"speech\":{\"toggles\":{\"welcome\":false}},\"room\":{\"url\":\"https://live.douyin.com/1\"}}");
        JSONObject merged = call("setConfig", patch);
        assertFalse(merged.getJSONObject("speech").getJSONObject("toggles").getBoolean("welcome"));
        assertTrue(merged.getJSONObject("speech").getJSONObject("toggles").getBoolean("reply"));
        assertEquals("emotion", merged.getJSONObject("speech").getString("scriptStyle"));

        // After freshProcess the values can only come from what setConfig persisted.
        freshProcess();
        start();
        JSONObject again = call("getConfig");
        assertFalse(again.getJSONObject("speech").getJSONObject("toggles").getBoolean("welcome"));
        assertEquals("https://live.douyin.com/1", again.getJSONObject("room").getString("url"));
    }

    @Test
    public void anOldStoreIsMigratedAtStart() throws Exception {
        String old = "{\"cloud\":{\"url\":\"ws://service.example/old\"},\"account\":{\"apiBase\":\"http://legacy.example\"},"
                + "\"speech\":{\"scriptStyle\":\"default\",\"speedMin\":0.85,\"speedMax\":1.15,\"pauseMin\":0,\"pauseMax\":15}}";
        // Writes the old store straight into the preferences file and key the app reads, and
        // commits it before start so it is there on the first read.
        RuntimeEnvironment.getApplication().getSharedPreferences("miveto_config", Context.MODE_PRIVATE)
                .edit().putString("json", old).commit();
        start();
        JSONObject cfg = call("getConfig");
        assertEquals("wss://service.example/", cfg.getJSONObject("cloud").getString("url"));
        assertEquals("https://service.example", cfg.getJSONObject("account").getString("apiBase"));
        JSONObject speech = cfg.getJSONObject("speech");
        // The old speech values are replaced by the fixed values asserted here, tagged with
        // defaultsVersion 5.
        assertEquals("emotion", speech.getString("scriptStyle"));
        assertEquals(1.09, speech.getDouble("speed"), 1e-9);
        assertEquals(1.04, speech.getDouble("speedMin"), 1e-9);
        assertEquals(1.14, speech.getDouble("speedMax"), 1e-9);
        assertEquals(0.02, speech.getDouble("pauseMin"), 1e-9);
        assertEquals(0.05, speech.getDouble("pauseMax"), 1e-9);
        assertEquals(5, speech.getInt("defaultsVersion"));
        // Keys the old store never had come from the defaults.
        assertEquals("browser", cfg.getJSONObject("capture").getString("mode"));

        // The migrated store was saved, so the next start reads it as it is.
        freshProcess();
        // Because the migrated store was written back, the next start sees defaultsVersion 5
        // already present.
        start();
        assertEquals(5, call("getConfig").getJSONObject("speech").getInt("defaultsVersion"));
    }
}
