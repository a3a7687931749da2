/*
 * Drives live-room capture: captureStart loads the room into a second WebView beside the main
 * page, and the test plays the injected script's side by calling the HmNative interface
 * Robolectric records on that view. Captured comments must reach the page as capture events and
 * the float window until captureStop detaches and blanks the view. Login is decided by a sessionid
 * cookie in CookieManager: with it the room loads hidden at once, without it the login page is
 * shown first. The short-link case needs its own StandInService so the share link can be resolved.
 */
package com.miveto.dm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowSettings;

public class CaptureTest extends AppHarness {
    private static final String ROOM = "https://live.douyin.com/7123";

    /**
     * Setting a sessionid cookie for the site is what makes these tests count as logged in;
     * clearCache later removes it.
     */
    private static void loggedInToDouyin() {
        CookieManager.getInstance().setCookie("https://www.douyin.com", "sessionid=s1");
    }

    /**
     * Asserts the start succeeded and pumps so the room WebView exists before roomView() looks it
     * up.
     */
    private WebView startCapture(String url) throws Exception {
        assertTrue(call("captureStart", new JSONObject().put("roomUrl", url)).getBoolean("ok"));
        pump();
        return roomView();
    }

    @Test
    public void capturedCommentsReachThePageAndTheFloatWindowUntilCaptureStops() throws Exception {
        // Overlay permission is granted so floatShow can put up the float window whose texts are
        // checked below.
        ShadowSettings.setCanDrawOverlays(true);
        loggedInToDouyin();
        start();
        call("floatShow");
        WebView room = startCapture(ROOM);
        // The room view shares the page's parent but stays INVISIBLE, so capture runs behind the
        // app's own page.
        assertSame(page.getParent(), room.getParent());
        assertEquals(View.INVISIBLE, room.getVisibility());
        assertEquals(ROOM, shadowOf(room).getLastLoadedUrl());
        assertEquals("listening", call("captureStatus").getString("state"));

        // The injected script's part: what it hands to HmNative.
        MainActivity.RoomNative hm = (MainActivity.RoomNative) shadowOf(room).getJavascriptInterface("HmNative");
        // The ready report must come back as a capture-status event that names the platform.
        hm.scrapeStatus("ready", "live.douyin.com", "douyin");
        assertTrue(awaitEvent("capture-status", "\"ready\"").contains("douyin"));
        // One batch carries online count 321 and two entries, a msg and a come; the overlay then
        // shows the come entry with the [进场] prefix, 321, and 2, which equals the number of
        // entries in the batch.
        hm.barrage("{\"roomId\":\"douyin:/7123\",\"onlineNum\":\"321\",\"msgList\":["
                + "{\"type\":\"msg\",\"nickname\":\"小明\",\"content\":\"主播好\"},{\"type\":\"come\",\"nickname\":\"小红\",\"content\":\"来了\"}]}");
        assertTrue(awaitEvent("capture-event", "小明").contains("\"onlineNum\":\"321\""));
        pump();
        assertNotNull(overlayText("[进场]小红 来了", true));
        assertNotNull(overlayText("321", false));
        assertNotNull(overlayText("2", false));
        // Resetting the timer empties the overlay list back to its waiting text.
        call("floatResetTimer");
        pump();
        assertNull(overlayText("[进场]小红 来了", true));
        assertNotNull(overlayText("等待弹幕…", false));

        // After captureStop the room view has no parent, has loaded about:blank, and the status is
        // idle again.
        call("captureStop");
        pump();
        assertNull(room.getParent());
        assertEquals("about:blank", shadowOf(room).getLastLoadedUrl());
        assertEquals("idle", call("captureStatus").getString("state"));
    }

    @Test
    public void aDouyinRoomGetsItsScraperInjectedAndOtherHostsAreUnsupported() throws Exception {
        loggedInToDouyin();
        start();
        WebView room = startCapture(ROOM);
        // Robolectric does not run page loads, so onPageFinished is called by hand; the injected
        // scraper is then read back as the last evaluated JavaScript.
        shadowOf(room).getWebViewClient().onPageFinished(room, ROOM);
        String script = shadowOf(room).getLastEvaluatedJavascript();
        // The checks look for a chat item selector, a classify function and a util setup line from
        // the scraper.
        assertTrue(script.contains(".webcast-chatroom___item"));
        assertTrue(script.contains("function classify"));
        assertTrue(script.contains("var util = requireUtil();"));
        assertTrue(awaitEvent("capture-status", "\"ready\"").contains("\"platform\":\"douyin\""));

        // A host other than the supported one yields an unsupported status that names the host.
        String other = "https://www.example.com/live/1";
        startCapture(other);
        shadowOf(room).getWebViewClient().onPageFinished(room, other);
        assertTrue(awaitEvent("capture-status", "unsupported").contains("www.example.com"));
    }

    @Test
    public void aDouyinRoomWithoutLoginShowsTheLoginPageFirstThenTheRoom() throws Exception {
        // No cookie is set here, so the room view first loads the login site and is made VISIBLE.
        start();
        WebView room = startCapture(ROOM);
        assertEquals("https://www.douyin.com/", shadowOf(room).getLastLoadedUrl());
        assertEquals(View.VISIBLE, room.getVisibility());
        awaitEvent("douyin-login", "\"login\":true");
        assertFalse(call("douyinLoginStatus").getBoolean("loggedIn"));

        loggedInToDouyin();
        // Once the cookie exists, 1.6 s of idle time is enough for the app to see the login, load
        // the room and hide the view again.
        idleFor(1600);
        awaitEvent("douyin-login", "\"login\":false");
        assertEquals(ROOM, shadowOf(room).getLastLoadedUrl());
        assertEquals(View.INVISIBLE, room.getVisibility());
        assertTrue(call("douyinLoginStatus").getBoolean("loggedIn"));

        // douyinLogin on its own opens the login page in the room view.
        call("douyinLogin");
        pump();
        assertEquals("https://www.douyin.com/", shadowOf(room).getLastLoadedUrl());
        assertEquals(View.VISIBLE, room.getVisibility());
    }

    @Test
    public void roomControlsZoomShowReloadAndClearCache() throws Exception {
        loggedInToDouyin();
        start();
        WebView room = startCapture(ROOM);
        // Zoom factors become text zoom percent within 30 to 300: 5 gives 500, capped to 300, and
        // 0.2 gives 20, raised to 30.
        call("roomZoom", 5);
        pump();
        assertEquals(300, room.getSettings().getTextZoom());
        call("roomZoom", 0.2);
        pump();
        assertEquals(30, room.getSettings().getTextZoom());
        call("showRoom", true);
        pump();
        assertEquals(View.VISIBLE, room.getVisibility());
        call("showRoom", false);
        pump();
        assertEquals(View.INVISIBLE, room.getVisibility());

        // The view is blanked by hand, so roomReload must load the room address again rather than
        // refresh the current page.
        room.loadUrl("about:blank");
        call("roomReload");
        pump();
        assertEquals(ROOM, shadowOf(room).getLastLoadedUrl());

        // clearCache also drops the login cookie, so the login status turns false.
        call("clearCache");
        pump();
        assertFalse(call("douyinLoginStatus").getBoolean("loggedIn"));
    }

    @Test
    public void aShortLinkResolvesToTheLiveRoom() throws Exception {
        // This test's own StandInService serves the share link; the capture status goes through
        // resolving to connecting and the room view ends on ROOM.
        service = new StandInService();
        service.start();
        start();
        WebView room = startCapture(service.base() + "/reflow/7123?from=share");
        awaitEvent("capture-status", "resolving");
        waitFor("the resolved room", () -> ROOM.equals(shadowOf(room).getLastLoadedUrl()));
        awaitEvent("capture-status", "connecting");
    }
}
