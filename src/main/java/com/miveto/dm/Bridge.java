/*
 * Routes calls from the web UI's JavaScript to native services and sends the JSON results back
 * asynchronously. call hands each request to a three-thread pool, where dispatch parses the
 * positional JSON-array arguments and switches on the method name; resolve then posts the
 * resulting JSONObject to window.__nativeResolve on the UI thread, keyed by the caller's id. emit
 * pushes unsolicited events to window.__nativeEvent the same way. attach must supply the WebView
 * before any reply can reach the page. Cases that touch views, the activity or the scraper post
 * that work to the UI thread, while account and cloud calls run directly on the pool thread.
 */
package com.miveto.dm;

import android.content.ClipData;
import android.content.Context;
import android.os.Build;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.io.File;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * JS 桥层。WebView 的 JavascriptInterface 后台线程调用进来；
 * 结果通过 runOnUiThread + evaluateJavascript 回传（__nativeResolve）。
 * 入参统一收为一个 JSON 数组串（参数在前端按位置取）。
 */
public class Bridge {

    /** 抖音房间视图的显隐/缩放。 */
    public interface RoomControl {
        void showRoom(boolean show);
        /**
         * Invoked only on the UI thread from the roomZoom case, where a missing factor falls back
         * to 1.0.
         */
        void setRoomZoom(float factor);
    }

    private final MainActivity activity;
    private final Context context;
    private final AppConfig config;
    private final CompatPullClient cloud;
    private final AudioPlayer audio;
    private final DanmakuLog logs;
    private final AccountClient account;
    private final RoomScraper scraper;
    private final RoomControl roomControl;
    /**
     * Three worker threads: at most three dispatches run at once and later calls queue behind
     * them, so replies can arrive in a different order from the calls.
     */
    private final ExecutorService executor = Executors.newFixedThreadPool(3);
    /**
     * Null until attach is called; resolve and emit silently drop their script while it is null.
     */
    private WebView ui;
    /**
     * May stay null; every float* case and stopLocalSession check it before use, and floatStatus
     * then reports supported false.
     */
    private FloatWindow floatWindow;

    public void setFloatWindow(FloatWindow floatWindow) { this.floatWindow = floatWindow; }

    public Bridge(MainActivity activity, AppConfig config, CompatPullClient cloud, AudioPlayer audio,
                  DanmakuLog logs, AccountClient account, RoomScraper scraper, RoomControl roomControl) {
        this.activity = activity;
        // The application context is used for system services, assets and starting activities,
        // which is why the intent-launching cases add FLAG_ACTIVITY_NEW_TASK.
        this.context = activity.getApplicationContext();
        this.config = config;
        this.cloud = cloud;
        this.audio = audio;
        this.logs = logs;
        this.account = account;
        this.scraper = scraper;
        this.roomControl = roomControl;
        // The listener turns raw upload counts into a voice-upload-progress event with uploaded,
        // total and a whole-number percent.
        account.setUploadProgressListener((uploaded, total) -> {
            try {
                JSONObject p = new JSONObject();
                p.put("uploaded", uploaded);
                p.put("total", total);
                // Example: uploaded 512 of total 2048 gives 51200/2048 = 25. Math.min caps the
                // percent at 100, and a total of 0 yields 0 instead of dividing by zero.
                p.put("percent", total > 0 ? Math.min(100, Math.round((uploaded * 100.0) / total)) : 0);
                emit("voice-upload-progress", p);
            } catch (Exception ignored) {}
        });
    }

    public void attach(WebView webView) { this.ui = webView; }

    /** JS 侧调用入口：call(method, callId, argsJson)，结果经 __nativeResolve(callId, result) 回传。 */
    @JavascriptInterface
    public void call(String method, int callId, String argsJson) {
        // Moves work off the JavaScript bridge thread; callId is the only link between this call
        // and its reply, so the page must keep it until __nativeResolve fires.
        executor.execute(() -> {
            JSONObject result = dispatch(method, argsJson);
            resolve(callId, result);
        });
    }

    private void resolve(int callId, JSONObject result) {
        // The result's toString is spliced in as a JavaScript object literal; a null result
        // becomes {} so the page callback still runs.
        final String js = "window.__nativeResolve(" + callId + ", " + (result == null ? "{}" : result.toString()) + ");";
        activity.runOnUiThread(() -> {
            try { if (ui != null) ui.evaluateJavascript(js, null); } catch (Exception ignored) {}
        });
    }

    /** 主动向前端推事件（如 voice-upload-progress）。 */
    public void emit(String event, Object payload) {
        // A String payload is quoted into a JavaScript string literal, while any other object goes
        // through String.valueOf, so a JSONObject becomes an object literal. The typeof check and
        // try/catch keep a page without a handler from throwing.
        final String js = "try { if (typeof window.__nativeEvent === 'function') window.__nativeEvent('" + event + "', "
                + (payload instanceof String ? JSONObject.quote((String) payload) : String.valueOf(payload)) + "); } catch (e) {}";
        activity.runOnUiThread(() -> {
            try { if (ui != null) ui.evaluateJavascript(js, null); } catch (Exception ignored) {}
        });
    }

    /**
     * A missing or unparsable argsJson leaves a null, which every case treats as "no arguments":
     * arg yields an empty object and the positional reads fall back to their defaults.
     */
    private JSONObject dispatch(String method, String argsJson) {
        JSONArray a = null;
        try { if (argsJson != null && !argsJson.isEmpty()) a = new JSONArray(argsJson); }
        catch (Exception ignored) {}
        try {
            // A null method throws inside this try, so it comes back as an ok:false reply rather
            // than breaking the worker.
            switch (method) {
                case "getConfig": return config.all();
                case "setConfig": {
                    JSONObject patch = arg(a, 0);
                    return config.patch(patch);
                }
                // Start order: resolve URL and token, require a URL, choose a position id, persist
                // it, open it on the server, then mark the session active, unpause and start
                // polling. Failures before the open leave nothing started.
                case "cloudStart": {
                    JSONObject args = arg(a, 0);
                    JSONObject cfg = config.all();
                    JSONObject saved = cfg.optJSONObject("cloud");
                    String apiBase = CloudClient.resolveUrl(config);
                    String apiToken = CloudClient.resolveToken(config);
                    if (apiBase.isEmpty()) {
                        JSONObject r = new JSONObject();
                        r.put("ok", false);
                        r.put("error", "未配置云端地址，请先在「个人信息」页填写账号服务地址");
                        return r;
                    }
                    String pos = args.optString("livePositionId", "");
                    // The saved position is consulted only when the argument is blank, so an
                    // explicit livePositionId always wins.
                    if (pos.trim().isEmpty() && saved != null) pos = saved.optString("livePositionId", "");
                    if (pos == null || pos.trim().isEmpty()) {
                        try {
                            // Last fallback is the first room in data.rooms, e.g. rooms
                            // [{livePositionId:"p1"}, …] picks "p1". Any failure here is swallowed
                            // and ends in the "no position" error below.
                            JSONObject rooms = account.liveRooms();
                            JSONArray list = rooms.optJSONObject("data") == null ? null : rooms.optJSONObject("data").optJSONArray("rooms");
                            if (list != null && list.length() > 0) pos = list.optJSONObject(0).optString("livePositionId", "");
                        } catch (Exception ignored) {}
                    }
                    if (pos == null || pos.trim().isEmpty()) {
                        JSONObject r = new JSONObject();
                        r.put("ok", false);
                        r.put("error", "还没有直播位，请先在「直播」页创建一个");
                        return r;
                    }
                    JSONObject patch = new JSONObject();
                    JSONObject cloudPatch = new JSONObject();
                    cloudPatch.put("livePositionId", pos);
                    patch.put("cloud", cloudPatch);
                    // The position is saved before compatOpen runs, so it is kept even when the
                    // open fails and is reused by the next start without arguments.
                    config.patch(patch);
                    JSONObject opened = account.compatOpen(pos);
                    // A failed open is returned to the page unchanged and the cloud client is not
                    // configured or started.
                    if (!opened.optBoolean("ok")) return opened;
                    MainActivity.markSessionActive();
                    activity.setBroadcastPaused(false);
                    cloud.configure(apiBase, apiToken, pos);
                    cloud.start();
                    return cloud.status();
                }
                case "cloudStop": {
                    // Stopping the cloud also tears down capture, audio, the keep-alive service
                    // and the room overlay through the shared teardown.
                    stopLocalSession();
                    return cloud.status();
                }
                case "cloudStatus": return cloud.status();
                case "setPaused": {
                    // With no argument this resolves to false, so a bare setPaused call resumes
                    // broadcasting.
                    boolean paused = a != null && a.optBoolean(0);
                    activity.setBroadcastPaused(paused);
                    JSONObject r = new JSONObject(); r.put("ok", true); r.put("paused", paused); return r;
                }
                case "report": {
                    // The event is appended to the local log with reported false before it is
                    // sent, so it is logged even if the send fails; its livePositionId defaults to
                    // the cloud client's current one.
                    JSONObject ev = arg(a, 0);
                    JSONObject item = new JSONObject();
                    item.put("time", isoNow());
                    item.put("type", ev.optString("eventType", "msg"));
                    item.put("nickname", ev.optString("nickname", ""));
                    item.put("content", ev.optString("content", ""));
                    item.put("roomId", ev.optString("roomId", ""));
                    item.put("livePositionId", ev.optString("livePositionId", cloud.getLivePositionId()));
                    item.put("online", ev.optString("online", ""));
                    item.put("reported", false);
                    logs.append(item);
                    return cloud.sendEvent(ev);
                }
                case "sendSpeak": {
                    // No arguments sends an empty text.
                    String text = a == null ? "" : a.optString(0);
                    // The priority defaults to 1 when it is absent.
                    int priority = a == null ? 1 : a.optInt(1, 1);
                    return cloud.sendSpeak(text, priority);
                }
                case "pushSettings": {
                    JSONObject c = config.all();
                    // Only the speech section of the config is pushed; an absent section is sent
                    // as an empty object.
                    JSONObject speech = c.optJSONObject("speech");
                    if (speech == null) speech = new JSONObject();
                    return cloud.sendSettings(speech);
                }
                case "accessibilityStatus": {
                    JSONObject r = new JSONObject(); r.put("ok", true); r.put("ready", AutoClickService.isReady()); return r;
                }
                case "openAccessibility": {
                    // The settings screen is opened on the UI thread after this returns, so ok
                    // does not mean the screen actually opened.
                    activity.runOnUiThread(() -> {
                        try {
                            android.content.Intent i = new android.content.Intent(android.provider.Settings.ACTION_ACCESSIBILITY_SETTINGS);
                            i.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK);
                            context.startActivity(i);
                        } catch (Exception ignored) {}
                    });
                    return ok();
                }
                // ---- audio ----
                case "audioStatus": return audio.status();
                case "setVolume": {
                    JSONObject args = arg(a, 0);
                    // Defaults are volume 1 and unmuted; the values are applied to the player
                    // first, then persisted under the audio key so they survive restarts.
                    float v = (float) args.optDouble("volume", 1);
                    boolean muted = args.optBoolean("muted", false);
                    audio.setVolume(v, muted);
                    JSONObject patch = new JSONObject();
                    JSONObject au = new JSONObject(); au.put("volume", v); au.put("muted", muted);
                    patch.put("audio", au); config.patch(patch);
                    return ok();
                }
                case "stopAudio": audio.stopAll(); return ok();
                case "testTone": audio.testTone(); return ok();
                // ---- logs ----
                case "logsDates": return wrap("dates", logs.dates());
                case "logsQuery": {
                    JSONObject args = arg(a, 0);
                    // Missing filters become empty strings and limit defaults to 300 rows.
                    return wrap("rows", logs.query(args.optString("date"), args.optString("keyword"),
                            args.optString("type"), args.optInt("limit", 300)));
                }
                // ---- account ----
                case "accountStatus": return account.refresh();
                case "accountLogin": {
                    JSONObject args = arg(a, 0);
                    return account.login(args.optString("apiBase"), args.optString("username"), args.optString("password"));
                }
                case "accountRegister": {
                    JSONObject args = arg(a, 0);
                    return account.register(args.optString("apiBase"), args.optString("username"),
                            args.optString("nickname"), args.optString("email"), args.optString("password"),
                            args.optString("captchaId"), args.optString("captchaCode"));
                }
                case "accountCaptcha": return account.captcha();
                case "accountRedeem": return account.redeem(a == null ? "" : a.optString(0));
                case "accountLogout": return account.logout();
                // ---- capture ----
                case "captureStart": {
                    // The overlay is added before the scraper starts, in one UI-thread task. The
                    // status is read on the pool thread before that task has run, so it can still
                    // report idle.
                    JSONObject args = arg(a, 0);
                    String roomUrl = args.optString("roomUrl");
                    activity.runOnUiThread(() -> {
                        activity.addRoomOverlay(false);
                        scraper.start(roomUrl);
                    });
                    JSONObject r = new JSONObject(); r.put("ok", true); r.put("status", captureStatus()); return r;
                }
                // Uses the same full teardown as cloudStop, which also stops the cloud session.
                case "captureStop": stopLocalSession(); return ok();
                case "captureStatus": return captureStatus();
                // ---- douyin login ----
                case "douyinLogin": activity.runOnUiThread(() -> scraper.loginDouyin()); return ok();
                case "douyinLoginStatus": {
                    JSONObject r = new JSONObject(); r.put("ok", true); r.put("loggedIn", scraper.isDouyinLoggedIn()); return r;
                }
                // ---- 房间窗口显隐 / 缩放 / 刷新 ----
                case "showRoom": { boolean s = a != null && a.optBoolean(0); activity.runOnUiThread(() -> roomControl.showRoom(s)); return ok(); }
                // Without an argument array no zoom is applied at all; with an empty array the
                // factor defaults to 1.0.
                case "roomZoom": { if (a != null) { float z = (float) a.optDouble(0, 1.0); activity.runOnUiThread(() -> roomControl.setRoomZoom(z)); } return ok(); }
                case "roomReload": activity.runOnUiThread(() -> scraper.reload()); return ok();
                case "getPlatforms": {
                    // A missing asset or invalid JSON yields an empty object, not an ok:false
                    // error; getBranding and bundledVoices behave the same way.
                    try { return new JSONObject(readAsset("scraper/platforms.json")); } catch (Exception e) { return new JSONObject(); }
                }
                case "getBranding": {
                    try { return new JSONObject(readAsset("www/branding.json")); } catch (Exception e) { return new JSONObject(); }
                }
                // ---- app / env ----
                case "appInfo": {
                    JSONObject r = new JSONObject();
                    r.put("name", "晨光助播");
                    // Fallback values used when the package lookup throws.
                    String version = "0.1.0";
                    int versionCode = 1;
                    try {
                        android.content.pm.PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                        if (pi.versionName != null) version = pi.versionName;
                        // API 28 and later exposes a long version code, which is narrowed to int
                        // here; older releases read the int field.
                        versionCode = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? (int) pi.getLongVersionCode() : pi.versionCode;
                    } catch (Exception ignored) {}
                    r.put("version", version);
                    r.put("versionCode", versionCode);
                    r.put("platform", "android");
                    r.put("userData", context.getFilesDir().getAbsolutePath());
                    r.put("configFile", "应用私有配置（SharedPreferences）");
                    return r;
                }
                case "envDetect": {
                    JSONObject r = new JSONObject();
                    r.put("platform", "android");
                    // Reports the device's first supported ABI, or an empty string if the list is
                    // empty.
                    r.put("arch", android.os.Build.SUPPORTED_ABIS.length > 0 ? android.os.Build.SUPPORTED_ABIS[0] : "");
                    r.put("android", android.os.Build.VERSION.RELEASE);
                    r.put("sdk", android.os.Build.VERSION.SDK_INT);
                    r.put("model", android.os.Build.MANUFACTURER + " " + android.os.Build.MODEL);
                    r.put("instance", "1");
                    r.put("coreVersion", 1);
                    r.put("vbCable", true);     // Android：音频走手机扬声器/蓝牙，无需虚拟声卡
                    r.put("audioRoute", "手机扬声器 / 蓝牙（无需虚拟声卡）");
                    return r;
                }
                case "copyText": {
                    String text = a == null ? "" : a.optString(0);
                    android.content.ClipboardManager cm = (android.content.ClipboardManager) context.getSystemService(android.content.Context.CLIPBOARD_SERVICE);
                    // No clipboard service means nothing is copied, yet the reply is still ok.
                    if (cm != null) cm.setPrimaryClip(ClipData.newPlainText("chenguang", text));
                    return ok();
                }
                case "readClipboard": {
                    JSONObject r = new JSONObject();
                    android.content.ClipboardManager cm = (android.content.ClipboardManager) context.getSystemService(android.content.Context.CLIPBOARD_SERVICE);
                    // Every link in the chain is checked because the primary clip can be absent or
                    // empty; coerceToText turns non-text items such as URIs into text.
                    if (cm != null && cm.hasPrimaryClip() && cm.getPrimaryClip() != null && cm.getPrimaryClip().getItemCount() > 0) {
                        ClipData.Item item = cm.getPrimaryClip().getItemAt(0);
                        CharSequence text = item == null ? "" : item.coerceToText(context);
                        r.put("ok", true);
                        r.put("text", text == null ? "" : text.toString());
                    } else {
                        r.put("ok", false);
                        r.put("error", "剪贴板为空");
                    }
                    return r;
                }
                case "pickTextFile": activity.pickTextFile(); return ok();
                case "openExternal": {
                    String url = a == null ? "" : a.optString(0);
                    // Only strings starting with "http" (which includes https) are opened;
                    // anything else, including no argument, returns ok false with no error text.
                    if (url.startsWith("http")) {
                        android.net.Uri uri = android.net.Uri.parse(url);
                        android.content.Intent i = new android.content.Intent(android.content.Intent.ACTION_VIEW, uri);
                        i.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(i);
                        return ok();
                    }
                    JSONObject r = new JSONObject(); r.put("ok", false); return r;
                }
                case "clearCache": {
                    // 清 WebView HTTP 缓存、所有 Cookie（含抖音登录态）、localStorage/IndexedDB 等 Web 存储
                    activity.runOnUiThread(() -> {
                        try {
                            WebView wv = scraper.getWebView();
                            // Nothing is cleared before the scraper has a WebView. CookieManager
                            // and WebStorage are process-wide singletons, so this also clears the
                            // page UI's own cookies and storage, and ok is returned before the
                            // clearing runs.
                            if (wv != null) {
                                wv.clearCache(true);
                                android.webkit.CookieManager.getInstance().removeAllCookies(null);
                                android.webkit.WebStorage.getInstance().deleteAllData();
                            }
                        } catch (Exception ignored) {}
                    });
                    return ok();
                }
                // Persists window.firstRun = false so the first-run flow is not shown again.
                case "firstRunDone": { JSONObject p = new JSONObject(); JSONObject win = new JSONObject(); win.put("firstRun", false); p.put("window", win); config.patch(p); return ok(); }
                case "setAutoStart": {
                    // Android 上无需处理，直接返回成功
                    return ok();
                }
                // ---- 直播位 ----
                case "liveRooms": return account.liveRooms();
                // With no arguments the room is created with an empty name.
                case "liveRoomCreate": return account.liveRoomCreate(arg(a, 0).optString("name"));
                // Room-id cases default to id 0 when no arguments are given.
                case "liveRoomStart": return account.liveRoomStart(a == null ? 0 : a.optInt(0));
                case "liveRoomSettings": return account.liveRoomSettings(a == null ? 0 : a.optInt(0));
                case "liveRoomSaveSettings": {
                    JSONObject x = arg(a, 0);
                    // A missing settings object is sent as an empty object rather than null.
                    return account.liveRoomSaveSettings(x.optInt("id", 0), x.optJSONObject("settings") == null ? new JSONObject() : x.optJSONObject("settings"));
                }
                // Stops the server room and, if that stopped room is the one being served locally,
                // the local session too.
                case "liveRoomStop": return stopRoomAndMaybeLocal(a == null ? 0 : a.optInt(0));
                case "liveRoomDelete": return account.liveRoomDelete(a == null ? 0 : a.optInt(0));
                case "liveStopAll": return stopAllRoomsAndLocal();
                case "profile": return account.profile();
                case "voiceModels": return account.voiceModels();
                case "bundledVoices": {
                    try { return new JSONObject(readAsset("voices/custom-voices.json")); } catch (Exception e) { return new JSONObject(); }
                }
                case "voiceClone": return account.voiceClone(arg(a, 0));
                case "voiceUploadAndClone": return account.voiceUploadAndClone(arg(a, 0));
                case "cancelVoiceUpload": account.cancelVoiceUpload(); return ok();
                case "voiceCloneStatus": return account.voiceCloneStatus(a == null ? "" : a.optString(0));
                case "voiceMine": return account.voiceMine();
                // Takes two positional strings, each empty when no arguments are given.
                case "cacheVoicePreview": return activity.cacheVoicePreview(a == null ? "" : a.optString(0), a == null ? "" : a.optString(1));
                case "voiceDelete": return account.voiceDelete(a == null ? 0 : a.optInt(0));
                case "voiceSave": return account.voiceSave(a == null ? 0 : a.optInt(0));
                case "voiceRename": {
                    JSONObject x = arg(a, 0);
                    return account.voiceRename(x.optInt("id"), x.optString("name"));
                }
                case "scriptGenerate": return account.scriptGenerate(a == null ? "" : a.optString(0));
                case "scriptTask": return account.scriptTask(a == null ? "" : a.optString(0));
                case "scriptRewrite": return account.scriptRewrite(a == null ? "" : a.optString(0));
                case "fragmentList": return account.fragmentList();
                case "fragmentUpload": {
                    JSONObject x = arg(a, 0);
                    return account.fragmentUpload(x.optString("name"), x.optString("tag"), x.optString("audioBase64"), x.optString("audioName"));
                }
                case "fragmentDelete": return account.fragmentDelete(arg(a, 0).optInt("id"));
                case "fragmentSettings": {
                    JSONObject x = arg(a, 0);
                    // Defaults are enabled true and ratio 50.
                    return account.fragmentSettings(x.optBoolean("enabled", true), x.optInt("ratio", 50));
                }
                case "smsSend": {
                    JSONObject x = arg(a, 0);
                    return account.smsSend(x.optString("phone"), x.optString("purpose"));
                }
                case "smsLogin": {
                    JSONObject x = arg(a, 0);
                    return account.smsLogin(x.optString("phone"), x.optString("code"));
                }
                case "bindPhone": {
                    JSONObject x = arg(a, 0);
                    return account.bindPhone(x.optString("phone"), x.optString("code"));
                }
                case "appVersion": return account.appVersion();
                case "privacy": return account.privacy();
                case "security": return account.security();
                case "changePassword": {
                    JSONObject x = arg(a, 0);
                    return account.changePassword(x.optString("oldPassword"), x.optString("newPassword"));
                }
                case "setNickname": return account.setNickname(a == null ? "" : a.optString(0));
                case "setEmail": {
                    JSONObject x = arg(a, 0);
                    return account.setEmail(x.optString("email"), x.optString("password"));
                }
                case "passwordResetSend": {
                    JSONObject x = arg(a, 0);
                    return account.passwordResetSend(x.optString("username"), x.optString("email"));
                }
                case "passwordResetConfirm": {
                    JSONObject x = arg(a, 0);
                    return account.passwordResetConfirm(x.optString("username"), x.optString("email"), x.optString("code"), x.optString("newPassword"));
                }
                case "floatStatus": {
                    JSONObject r = new JSONObject();
                    // If building the status throws, the reply is an empty object with no ok
                    // field.
                    try {
                        JSONObject status = new JSONObject();
                        status.put("supported", floatWindow != null);
                        status.put("permission", floatWindow != null && floatWindow.hasPermission());
                        status.put("showing", floatWindow != null && floatWindow.isShowing());
                        r.put("ok", true);
                        r.put("data", status);
                    } catch (Exception ignored) {}
                    return r;
                }
                case "floatShow": {
                    // Without a float window the reply is a plain ok with no data block.
                    if (floatWindow == null) return ok();
                    // show is only posted, and the status below is read right away, so showing
                    // usually reflects the state before this show runs.
                    activity.runOnUiThread(() -> floatWindow.show());
                    JSONObject r = new JSONObject();
                    try {
                        JSONObject status = new JSONObject();
                        status.put("supported", true);
                        status.put("permission", floatWindow.hasPermission());
                        status.put("showing", floatWindow.isShowing());
                        r.put("ok", true);
                        r.put("data", status);
                    } catch (Exception ignored) {}
                    return r;
                }
                case "floatHide": {
                    if (floatWindow != null) activity.runOnUiThread(() -> floatWindow.hide());
                    return ok();
                }
                case "floatUpdate": {
                    JSONObject x = arg(a, 0);
                    if (floatWindow != null) {
                        // Missing stats default to zero, balance to "-", status to the ready text
                        // and connOk to true; they are copied into locals so the UI-thread lambda
                        // can capture them.
                        int online = x.optInt("online", 0);
                        int total = x.optInt("total", 0);
                        int danmaku = x.optInt("danmaku", 0);
                        int replies = x.optInt("replies", 0);
                        String balance = x.optString("balance", "-");
                        String status = x.optString("status", "准备就绪");
                        boolean connOk = x.optBoolean("connOk", true);
                        activity.runOnUiThread(() -> floatWindow.updateStats(online, total, danmaku, replies, balance, status, connOk));
                    }
                    return ok();
                }
                case "floatResetTimer": {
                    if (floatWindow != null) activity.runOnUiThread(() -> floatWindow.resetTimer());
                    return ok();
                }
                case "pickAudio": {
                    activity.runOnUiThread(() -> activity.pickAudioFile());
                    return ok();
                }
                case "pickAvatar": {
                    activity.runOnUiThread(() -> activity.pickAvatarImage());
                    return ok();
                }
                case "startVoiceRecording": {
                    // Recording length defaults to 900 seconds when maxSeconds is absent.
                    int maxSeconds = arg(a, 0).optInt("maxSeconds", 900);
                    activity.runOnUiThread(() -> activity.startVoiceRecording(maxSeconds));
                    return ok();
                }
                case "stopVoiceRecording": {
                    activity.runOnUiThread(() -> activity.stopVoiceRecording());
                    return ok();
                }
                case "deleteCachedAudio": {
                    String path = a == null ? "" : a.optString(0, "");
                    JSONObject r = new JSONObject();
                    try {
                        // Both paths are canonicalized, which resolves ".." and symbolic links
                        // before the prefix test. Example: cache/voice-uploads/a.m4a passes,
                        // cache/voice-uploads/../x resolves outside and throws. The trailing
                        // separator rejects the root itself and siblings such as
                        // voice-uploads-old.
                        File root = new File(context.getCacheDir(), "voice-uploads").getCanonicalFile();
                        File target = new File(path).getCanonicalFile();
                        if (!target.getPath().startsWith(root.getPath() + File.separator)) {
                            throw new SecurityException("音频路径不在应用缓存目录");
                        }
                        // An already missing file counts as success; otherwise the result of
                        // delete is reported.
                        r.put("ok", !target.exists() || target.delete());
                    } catch (Exception e) {
                        r.put("ok", false);
                        r.put("error", String.valueOf(e.getMessage()));
                    }
                    return r;
                }
                case "checkUpdate": {
                    // Starts the check and replies immediately; the outcome of the check is not
                    // part of this reply.
                    AppUpdater.check(activity, config, true);
                    JSONObject r = new JSONObject();
                    r.put("ok", true);
                    r.put("checking", true);
                    r.put("reason", "checking");
                    return r;
                }
                case "updateStatus": return AppUpdater.availableUpdateStatus(activity);
                case "applyUpdate": {
                    // Resuming a pending update runs on the UI thread and the reply does not say
                    // whether an update was pending.
                    activity.runOnUiThread(() -> AppUpdater.resumePending(activity));
                    return ok();
                }
                case "installVbCable": {
                    JSONObject r = new JSONObject();
                    r.put("ok", false);
                    r.put("error", "手机端无需虚拟声卡");
                    return r;
                }
                // Unrecognized names are reported back with the method name in the error text.
                default: {
                    JSONObject r = new JSONObject();
                    r.put("ok", false);
                    r.put("error", "未知方法 " + method);
                    return r;
                }
            }
        } catch (Exception e) {
            JSONObject r = new JSONObject();
            try { r.put("ok", false); r.put("error", String.valueOf(e.getMessage())); } catch (Exception ignored) {}
            return r;
        }
    }

    /**
     * The finally block tears down the local session even when liveStopAll throws; that exception
     * then reaches dispatch's catch, so the page sees ok:false although local work already
     * stopped.
     */
    private JSONObject stopAllRoomsAndLocal() {
        try {
            return account.liveStopAll();
        } finally {
            stopLocalSession();
        }
    }

    /**
     * Local teardown happens only when the server reports ok and the stopped room matches the
     * local one; exceptions are turned into ok:false here rather than in dispatch.
     */
    private JSONObject stopRoomAndMaybeLocal(int id) {
        try {
            JSONObject r = account.liveRoomStop(id);
            if (r.optBoolean("ok") && shouldStopLocalForRoom(r)) stopLocalSession();
            return r;
        } catch (Exception e) {
            JSONObject r = new JSONObject();
            try { r.put("ok", false); r.put("error", String.valueOf(e.getMessage())); } catch (Exception ignored) {}
            return r;
        }
    }

    /**
     * Stops locally when either position is unknown or they match. Example: current "p1", stopped
     * "p2" returns false and keeps the local session; stopped "" returns true. Any exception, such
     * as a null current id, also returns true.
     */
    private boolean shouldStopLocalForRoom(JSONObject r) {
        try {
            JSONObject data = r.optJSONObject("data");
            JSONObject room = data == null ? null : data.optJSONObject("room");
            String stoppedPosition = room == null ? "" : room.optString("livePositionId", "");
            String currentPosition = cloud.getLivePositionId();
            return currentPosition.isEmpty() || stoppedPosition.isEmpty() || stoppedPosition.equals(currentPosition);
        } catch (Exception ignored) {}
        return true;
    }

    /**
     * Shared teardown for every stop path; each step has its own catch so one failure does not
     * skip the rest. Non-UI steps run on the calling thread, then scraper stop, overlay removal
     * and float hide are posted to the UI thread in that order.
     */
    public void stopLocalSession() {
        MainActivity.markSessionStopped();
        try { cloud.stop(); } catch (Exception ignored) {}
        try { audio.stopAll(); } catch (Exception ignored) {}
        try {
            JSONObject patch = new JSONObject();
            JSONObject capture = new JSONObject();
            capture.put("running", false);
            patch.put("capture", capture);
            // Marks capture as no longer running in the saved config.
            config.patch(patch);
        } catch (Exception ignored) {}
        try { KeepAliveService.stop(context); } catch (Exception ignored) {}
        activity.runOnUiThread(() -> {
            try { scraper.stop(); } catch (Exception ignored) {}
            try { activity.removeRoomOverlay(); } catch (Exception ignored) {}
            try { if (floatWindow != null) floatWindow.hide(); } catch (Exception ignored) {}
        });
    }

    private JSONObject captureStatus() {
        JSONObject r = new JSONObject();
        // roomUrl is always reported as an empty string; only the running state is real.
        try { r.put("state", scraper.isRunning() ? "listening" : "idle"); r.put("roomUrl", ""); } catch (Exception ignored) {}
        return r;
    }

    /**
     * Returns an empty object for a null array, a missing index or a non-object element, so
     * callers can chain opt* reads without null checks.
     */
    private static JSONObject arg(JSONArray a, int i) {
        if (a == null) return new JSONObject();
        JSONObject o = a.optJSONObject(i);
        return o == null ? new JSONObject() : o;
    }

    private static JSONObject ok() {
        JSONObject r = new JSONObject();
        try { r.put("ok", true); } catch (Exception ignored) {}
        return r;
    }

    private static JSONObject wrap(String key, Object value) {
        JSONObject r = new JSONObject();
        try { r.put(key, value); } catch (Exception ignored) {}
        return r;
    }

    /**
     * Reads the whole asset into memory in 8 KB chunks and decodes it as UTF-8; read returns -1 at
     * end of stream, which ends the loop.
     */
    private String readAsset(String path) throws Exception {
        java.io.InputStream in = context.getAssets().open(path);
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        in.close();
        return new String(out.toByteArray(), "UTF-8");
    }

    private static String isoNow() {
        // A new formatter per call, because SimpleDateFormat is not thread-safe and dispatch runs
        // on up to three threads. It yields UTC time with milliseconds and a literal Z suffix.
        java.text.SimpleDateFormat f = new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", java.util.Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new java.util.Date());
    }
}
