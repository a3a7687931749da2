package com.miveto.dm;

import static org.junit.Assert.assertTrue;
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
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** Starts MainActivity and plays the page's part: Bridge.call, __nativeResolve and __nativeEvent. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public abstract class AppHarness {
    ActivityController<MainActivity> controller;
    MainActivity activity;
    StandInService service;
    WebView page;
    Bridge bridge;
    private int nextId = 1;

    @Before
    public void freshProcess() throws Exception {
        // A new process has no config singleton and no session yet.
        Field f = AppConfig.class.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, null);
        MainActivity.markSessionStopped();
        for (String name : new String[] {"status", "downloadedApk"}) {
            Field u = AppUpdater.class.getDeclaredField(name);
            u.setAccessible(true);
            u.set(null, null);
        }
        AppUpdater.pendingInstall = false;
    }

    @After
    public void stopService() throws Exception {
        if (service != null) service.shutdown();
    }

    /** Starts the stand-in service and the app, and signs a new user up on it. */
    void startSignedUp(String username) throws Exception {
        service = new StandInService();
        service.start();
        start();
        assertTrue(signUp(service, username, "pw-" + username).getBoolean("ok"));
    }

    MainActivity start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        ViewGroup content = activity.findViewById(android.R.id.content);
        page = (WebView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
        bridge = (Bridge) shadowOf(page).getJavascriptInterface("HmBridge");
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
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(millis));
    }

    /** Runs the main looper's due tasks. */
    void pump() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Every script the app handed to the page, in order. */
    List<String> scripts() {
        List<String> all = ((RecordingWebView) Shadow.extract(page)).scripts;
        synchronized (all) { return new ArrayList<>(all); }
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
        return answer(send(method, args));
    }

    /** Calls the bridge as the page does, without waiting; answer(id) waits. */
    int send(String method, Object... args) {
        int id = nextId++;
        bridge.call(method, id, new JSONArray(Arrays.asList(args)).toString());
        return id;
    }

    JSONObject answer(int id) throws Exception {
        String prefix = "window.__nativeResolve(" + id + ", ";
        String[] found = new String[1];
        waitFor("the answer to call " + id, () -> {
            for (String s : scripts()) if (s.startsWith(prefix)) found[0] = s;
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
        for (String s : scripts()) if (s.startsWith(prefix)) out.add(s.substring(prefix.length(), s.length() - suffix.length()));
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
