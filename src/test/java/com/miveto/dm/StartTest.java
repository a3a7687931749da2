/*
 * Checks what start sets up and the simple app and device calls of the bridge. Start loads the
 * bundled page, attaches the bridge, gives the room view its JavaScript interface and client, and
 * reports floating-window support. The other calls cover branding, voices and platforms read from
 * assets, version and environment info, the clipboard, opening links and settings pages, a few
 * config flags, and an unknown method name.
 */
package com.miveto.dm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.Settings;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class StartTest extends AppHarness {

    @Test
    public void startOpensThePageWithTheBridgeTheRoomViewAndTheFloatWindow() throws Exception {
        start();
        assertEquals("file:///android_asset/www/index.html", shadowOf(page).getLastLoadedUrl());
        assertNotNull(bridge);
        // The room view exposes the HmNative interface and has a WebViewClient set.
        assertNotNull(shadowOf(roomView()).getJavascriptInterface("HmNative"));
        assertTrue(shadowOf(roomView()).getWebViewClient() != null);
        assertTrue(call("floatStatus").getJSONObject("data").getBoolean("supported"));
    }

    @Test
    public void brandingVoicesAndPlatformsComeFromTheAssets() throws Exception {
        start();
        assertEquals("晨光助播", call("getBranding").getString("name"));
        // The first bundled voice id is compared verbatim with the asset entry.
        assertEquals("cosyvoice-v3.5-flash-hm787f24-ecf728bc81194caaa27b91b5a075f23b",
                call("bundledVoices").getJSONArray("voices").getJSONObject(0).getString("id"));
        JSONObject douyin = call("getPlatforms").getJSONArray("platforms").getJSONObject(0);
        assertEquals("douyin", douyin.getString("key"));
        assertEquals("live.douyin.com", douyin.getJSONArray("match").getString(0));
    }

    @Test
    public void appAndDeviceCalls() throws Exception {
        start();
        JSONObject info = call("appInfo");
        assertEquals("0.1.0", info.getString("version"));
        assertEquals(1, info.getInt("versionCode"));
        JSONObject env = call("envDetect");
        assertEquals("android", env.getString("platform"));
        assertEquals(35, env.getInt("sdk"));

        // With nothing on the clipboard, reading it answers ok false; after copyText the same text
        // comes back.
        JSONObject empty = call("readClipboard");
        assertFalse(empty.getBoolean("ok"));
        assertTrue(call("copyText", "直播间口令 123").getBoolean("ok"));
        assertEquals("直播间口令 123", call("readClipboard").getString("text"));

        // A javascript: URL is refused and starts no activity, while an https URL opens as
        // ACTION_VIEW with its data string unchanged.
        JSONObject refused = call("openExternal", "javascript:alert(1)");
        assertFalse(refused.getBoolean("ok"));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertTrue(call("openExternal", "https://example.com/help").getBoolean("ok"));
        Intent view = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://example.com/help", view.getDataString());

        // The settings page is started only after a pump, and the accessibility service still
        // reports not ready.
        assertTrue(call("openAccessibility").getBoolean("ok"));
        pump();
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getAction());
        assertFalse(call("accessibilityStatus").getBoolean("ready"));

        assertTrue(call("firstRunDone").getBoolean("ok"));
        // firstRunDone clears window.firstRun in the stored config.
        assertFalse(call("getConfig").getJSONObject("window").getBoolean("firstRun"));
        assertTrue(call("setAutoStart", true).getBoolean("ok"));
        // installVbCable answers ok false here.
        assertFalse(call("installVbCable").getBoolean("ok"));

        JSONObject unknown = call("noSuchMethod");
        assertFalse(unknown.getBoolean("ok"));
        // An unknown method answers ok false with an error naming the method.
        assertTrue(unknown.getString("error").contains("noSuchMethod"));
    }
}
