package com.miveto.dm;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** Starts MainActivity and plays the page's part: Bridge.call, __nativeResolve and __nativeEvent. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHarness {
    MainActivity activity;
    WebView page;
    Bridge bridge;
    /** Every script the app handed to the page, in order. */
    final List<String> scripts = new ArrayList<>();
    private String lastSeen;
    private int nextId = 1;

    @Before
    public void freshProcess() throws Exception {
        // A new process has no config singleton and no session yet.
        Field f = AppConfig.class.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, null);
        MainActivity.markSessionStopped();
    }

    MainActivity start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewGroup content = activity.findViewById(android.R.id.content);
        page = (WebView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
        bridge = (Bridge) shadowOf(page).getJavascriptInterface("HmBridge");
        scripts.clear();
        lastSeen = null;
        return activity;
    }

    /** The room WebView, whether or not its overlay is on screen. */
    WebView roomView() throws Exception {
        Field f = MainActivity.class.getDeclaredField("roomView");
        f.setAccessible(true);
        return (WebView) f.get(activity);
    }

    /** The first TextView showing this text (or containing it, when partly) in the windows over other apps. */
    TextView overlayText(String text, boolean partly) {
        List<View> views = ((ShadowWindowManagerImpl) Shadow.extract(activity.getSystemService(Context.WINDOW_SERVICE))).getViews();
        for (View v : views) {
            TextView t = find(v, text, partly);
            if (t != null) return t;
        }
        return null;
    }

    private static TextView find(View v, String text, boolean partly) {
        if (v instanceof TextView) {
            String shown = String.valueOf(((TextView) v).getText());
            if (partly ? shown.contains(text) : shown.equals(text)) return (TextView) v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                TextView t = find(((ViewGroup) v).getChildAt(i), text, partly);
                if (t != null) return t;
            }
        }
        return null;
    }

    /** Lets the main looper's clock run on, as time passing on a device would. */
    void idleFor(long millis) {
        for (long t = 0; t < millis; t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            pump();
        }
    }

    /** Runs the main looper's due tasks one at a time, keeping each script given to the page. */
    void pump() {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        record();
        while (!looper.isIdle()) {
            looper.runOneTask();
            record();
        }
    }

    private void record() {
        String s = page == null ? null : shadowOf(page).getLastEvaluatedJavascript();
        if (s != null && s != lastSeen) {
            scripts.add(s);
            lastSeen = s;
        }
    }

    void waitFor(String what, BooleanSupplier done) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            pump();
            if (done.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            try { Thread.sleep(5); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }

    /** Calls the bridge as the page does and returns what __nativeResolve was given. */
    JSONObject call(String method, Object... args) throws Exception {
        int id = nextId++;
        bridge.call(method, id, new JSONArray(Arrays.asList(args)).toString());
        String prefix = "window.__nativeResolve(" + id + ", ";
        String[] found = new String[1];
        waitFor(method, () -> {
            for (String s : scripts) if (s.startsWith(prefix)) found[0] = s;
            return found[0] != null;
        });
        return new JSONObject(found[0].substring(prefix.length(), found[0].length() - 2));
    }

    /** Points the app at the stand-in service and signs a new user up, through the page's calls. */
    JSONObject signUp(StandInService service, String username, String password) throws Exception {
        call("setConfig", new JSONObject().put("account", new JSONObject().put("apiBase", service.base()))
                .put("cloud", new JSONObject().put("url", service.base().replace("http://", "ws://") + "/")));
        JSONObject captcha = call("accountCaptcha").getJSONObject("data");
        return call("accountRegister", new JSONObject().put("apiBase", service.base()).put("username", username)
                .put("password", password).put("email", username + "@example.com")
                .put("captchaId", captcha.getString("captchaId")).put("captchaCode", captchaCode(captcha)));
    }

    /** The code drawn as text in the captcha's SVG data URL. */
    static String captchaCode(JSONObject captcha) {
        String image = captcha.optString("image");
        String svg = new String(java.util.Base64.getDecoder().decode(image.substring(image.indexOf(',') + 1)), java.nio.charset.StandardCharsets.UTF_8);
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("<text[^>]*>([^<]+)</text>").matcher(svg);
        return m.find() ? m.group(1) : "";
    }

    /** Payloads pushed to the page under this event name, oldest first. */
    List<String> events(String name) {
        String prefix = "try { if (typeof window.__nativeEvent === 'function') window.__nativeEvent('" + name + "', ";
        String suffix = "); } catch (e) {}";
        List<String> out = new ArrayList<>();
        for (String s : scripts) if (s.startsWith(prefix)) out.add(s.substring(prefix.length(), s.length() - suffix.length()));
        return out;
    }

    /** Waits for an event under this name whose payload contains the text, and returns it. */
    String awaitEvent(String name, String containing) {
        String[] found = new String[1];
        waitFor(name + " " + containing, () -> {
            for (String p : events(name)) if (p.contains(containing)) found[0] = p;
            return found[0] != null;
        });
        return found[0];
    }
}
