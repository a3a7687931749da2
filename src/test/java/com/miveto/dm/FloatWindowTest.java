/*
 * Drives the floating overlay through the same bridge calls the page makes, then checks what the
 * overlay shows and what its buttons do to the session. Each step is a bridge call followed by
 * pump, so queued main-thread work runs before anything is read back. overlayText finds an overlay
 * view by its visible text and gives null when no such view is shown, which is how absence is
 * checked after a hide. The overlay permission is set per test through ShadowSettings because
 * floatShow acts differently with and without it.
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
import android.view.MotionEvent;
import android.view.View;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.util.DataSource;

public class FloatWindowTest extends AppHarness {

    /**
     * Re-queries floatStatus on every call, so the answer reflects the state after the most recent
     * pump rather than a cached value.
     */
    private boolean showing() throws Exception {
        return call("floatStatus").getJSONObject("data").getBoolean("showing");
    }

    @Test
    public void floatWindowShowsFiguresAndSubtitlesAndHides() throws Exception {
        ShadowSettings.setCanDrawOverlays(true);
        // Every media source reports a 2000 ms duration with no preparation delay, so the test
        // tone below is still playing when the subtitle is checked 300 ms later.
        ShadowMediaPlayer.setMediaInfoProvider((DataSource ds) -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        start();
        call("floatShow");
        pump();
        assertTrue(showing());
        // Each figure is sent as its own key and is expected to appear as its own text view, so a
        // lookup by exact text finds it.
        call("floatUpdate", new JSONObject().put("online", 88).put("danmaku", 5).put("balance", "900").put("status", "直播中"));
        pump();
        assertNotNull(overlayText("88", false));
        assertNotNull(overlayText("900", false));
        assertNotNull(overlayText("直播中", false));

        // What the player plays is shown as the subtitle.
        call("testTone");
        idleFor(300);
        assertNotNull(overlayText("测试音", false));

        call("floatHide");
        pump();
        assertFalse(showing());
        // After the hide the figure views are gone, so the lookup that found 88 earlier now
        // returns null.
        assertNull(overlayText("88", false));
    }

    @Test
    public void withoutTheOverlayPermissionFloatShowAsksForIt() throws Exception {
        // With the permission refused, floatShow opens the overlay permission settings page
        // instead of a window, and the status reports permission false.
        ShadowSettings.setCanDrawOverlays(false);
        start();
        call("floatShow");
        pump();
        assertFalse(showing());
        assertFalse(call("floatStatus").getJSONObject("data").getBoolean("permission"));
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void theFloatWindowsButtonsReachTheSession() throws Exception {
        ShadowSettings.setCanDrawOverlays(true);
        start();
        call("floatShow");
        pump();

        // The pause button sets the cloud session to paused, emits a paused event carrying true,
        // and relabels itself so the continue text can be found.
        overlayText("暂停", false).performClick();
        pump();
        assertTrue(call("cloudStatus").getBoolean("paused"));
        assertEquals("true", events("paused").get(0));
        assertNotNull(overlayText("继续", false));

        // Clicking the switch emits float-connect false and leaves the cloud session idle; the
        // second switch event is read at index 1 because events keep earlier entries.
        overlayText("开", false).performClick();
        pump();
        assertEquals("false", events("float-connect").get(0));
        assertEquals("idle", call("cloudStatus").getString("state"));
        // The switch still shows off after the window is hidden and shown again.
        call("floatHide");
        call("floatShow");
        pump();
        overlayText("关", false).performClick();
        pump();
        assertEquals("true", events("float-connect").get(1));
        // Without a configured address the pull client starts in local mode.
        assertEquals("local", call("cloudStatus").getString("state"));

        // A tap on the header brings the app to the front.
        View header = (View) overlayText("云帆助手", false).getParent();
        // DOWN and UP land on the same point 10 ms apart with no move in between, so the header
        // treats the gesture as a tap rather than a drag.
        header.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        header.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 5, 5, 0));
        Intent front = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), front.getComponent().getClassName());
        assertTrue((front.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0);

        // The keep-alive service runs while a session is active; the float window's stop ends both.
        MainActivity.markSessionActive();
        assertEquals(KeepAliveService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
        overlayText("关闭直播", false).performClick();
        // The second pump lets work queued by the first round run too, before the service stop and
        // capture state are read.
        pump();
        pump();
        assertEquals(KeepAliveService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
        assertFalse(call("getConfig").getJSONObject("capture").getBoolean("running"));
        assertFalse(showing());

        call("floatShow");
        pump();
        // The close button emits float-closed true and hides the window, without the stop path
        // above.
        overlayText("✕", false).performClick();
        pump();
        assertEquals("true", events("float-closed").get(0));
        assertFalse(showing());
    }
}
