/*
 * Drives a WebView that opens a live-room page, injects a JavaScript collector chosen per
 * platform, and reports status, title, login and errors to a Listener. For Douyin hosts with no
 * session cookie, start first opens the Douyin home page and polls cookies every 1.5 s, then loads
 * the room after login. Douyin short links are resolved to live.douyin.com room URLs on a
 * background thread. loadGeneration discards results that stop or a newer load has made stale.
 * When a page finishes while running, inject matches its host against platforms.json and evaluates
 * a wrapped scraper that reports through HmNative.
 */
package com.miveto.dm;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 直播 WebView 控制器：加载平台直播页并注入采集脚本。
 * 仅允许 http(s)/about/data/blob/javascript 导航，其余 scheme 会被拦截。
 */
public class RoomScraper {

    /**
     * Most callbacks come on the main thread, but onError can also come from the
     * douyin-link-resolver thread.
     */
    public interface Listener {
        void onEvent(JSONObject eventJson);

        void onStatus(String status, String host, String platform);

        void onTitle(String title);

        void onLoginState(boolean loggedIn, String message);

        void onError(String message);
    }

    /**
     * Sent both as the WebView user agent and as the header on resolver requests.
     */
    private static final String DESKTOP_UA =
            "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko)"
                    + " Chrome/130.0.0.0 Safari/537.36";

    private final Context context;
    private final Listener listener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Follows redirects, so response.request() in resolveDouyinLive gives the final URL at the end
     * of the short-link chain.
     */
    private final OkHttpClient resolverClient = new OkHttpClient.Builder()
            .followRedirects(true)
            .followSslRedirects(true)
            .connectTimeout(10, java.util.concurrent.TimeUnit.SECONDS)
            .readTimeout(10, java.util.concurrent.TimeUnit.SECONDS)
            .build();

    private WebView webView;
    private String currentUrl = "";
    /**
     * These fallbacks stay if an asset fails to load. An empty platform list makes inject report
     * every host as unsupported, and empty util source makes requireUtil export an empty object.
     */
    private String platformsJson = "{\"platforms\":[]}";
    private String utilSource = "";
    private boolean running = false;
    /**
     * Incremented by every loadRoom and stop. A pending resolver callback compares the value it
     * captured with this one and drops its result if they differ.
     */
    private volatile int loadGeneration = 0;

    // 抖音登录状态
    private boolean loginMode = false;
    /**
     * When true, finishLogin loads currentUrl after login (the start path); when false, it only
     * blanks the page (the loginDouyin path).
     */
    private boolean loginThenLoadRoom = false;
    /**
     * At one poll per 1500 ms, the limit of 400 polls is about 600 s.
     */
    private int loginPolls = 0;
    private Runnable loginPoll;
    private final Handler loginHandler = new Handler(Looper.getMainLooper());

    public RoomScraper(Context context, Listener listener) {
        this.context = context;
        this.listener = listener;
        loadAssets();
    }

    private void loadAssets() {
        // Failures are swallowed, so the defaults above stay in place.
        try { platformsJson = readAsset("scraper/platforms.json"); } catch (Exception e) {}
        try { utilSource = readAsset("scraper/dom/_util.js"); } catch (Exception e) {}
    }

    private String readAsset(String name) throws Exception {
        InputStream is = context.getAssets().open(name);
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int len;
        while ((len = is.read(buf)) > 0) bos.write(buf, 0, len);
        is.close();
        return new String(bos.toByteArray(), StandardCharsets.UTF_8);
    }

    /** 在 WebView 上配置并装上导航拦截（仅 http(s)/about/data/blob/javascript 正常加载）。 */
    public void attach(WebView wv) {
        this.webView = wv;
        WebSettings s = wv.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setDatabaseEnabled(true);
        // Sets the desktop user agent with a wide viewport and overview mode. Media needs a user
        // gesture, and script-opened windows are disabled.
        s.setUserAgentString(DESKTOP_UA);
        s.setLoadWithOverviewMode(true);
        s.setUseWideViewPort(true);
        s.setMediaPlaybackRequiresUserGesture(true);
        s.setJavaScriptCanOpenWindowsAutomatically(false);
        s.setSupportMultipleWindows(false);
        s.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        // Cookies must be stored, because isDouyinLoggedIn reads the session from CookieManager.
        CookieManager cm = CookieManager.getInstance();
        cm.setAcceptThirdPartyCookies(wv, true);
        cm.setAcceptCookie(true);
        wv.setBackgroundColor(Color.TRANSPARENT);

        wv.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest req) {
                // Returning true cancels the navigation. Both overloads share blockUnsupported, so
                // older and newer API levels filter the same way.
                return blockUnsupported(req.getUrl());
            }

            @SuppressWarnings("deprecation")
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return blockUnsupported(Uri.parse(url));
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // In login mode currentUrl keeps the room URL, so finishLogin can return to the
                // room and not to the Douyin home page.
                if (!loginMode) currentUrl = url;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                if (!loginMode) currentUrl = url;
                if (listener != null) {
                    String t = view.getTitle();
                    if (t != null && !t.isEmpty()) listener.onTitle(t);
                }
                if (loginMode) {
                    // Login is checked on every finished page as well as by the timed poll.
                    // Injection is skipped while logging in.
                    if (isDouyinLoggedIn()) finishLogin(); // 登录中页面加载时也检测一次
                    return;
                }
                // Runs on every finished page. If the same document is injected again, the
                // script's __hmInjected guard only flushes.
                if (running) inject();
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String d, String u) {
                // Errors are not reported after stop has cleared running.
                if (listener != null && running)
                    listener.onError("页面加载失败(" + errorCode + "): " + d);
            }
        });
    }

    private boolean blockUnsupported(Uri uri) {
        if (uri == null) return true;
        String scheme = uri.getScheme();
        if (scheme == null) return true;
        scheme = scheme.toLowerCase();
        // The "http" prefix admits both http and https. Any other scheme, for example intent:,
        // returns true and is not loaded.
        return !(scheme.startsWith("http")
                || scheme.equals("about")
                || scheme.equals("data")
                || scheme.equals("blob")
                || scheme.equals("javascript"));
    }

    /** 加载直播间页面并注入采集器。 */
    public void start(String url) {
        // running and currentUrl are set before the webView check, so a call before attach records
        // the URL but loads nothing.
        running = true;
        currentUrl = url;
        if (webView == null) return;
        // 抖音直播间需先扫码登录，登录后 finishLogin 回到这个直播间。
        if (needDouyinLogin(url)) {
            beginLogin(true);
            return;
        }
        loadRoom(url);
    }

    public void stop() {
        running = false;
        // Bumping the generation makes any pending short-link resolution drop its result.
        loadGeneration++;
        loginMode = false;
        stopLoginPoll();
        if (webView != null) {
            try { webView.loadUrl("about:blank"); } catch (Exception ignore) {}
        }
    }

    private boolean needDouyinLogin(String url) {
        String host = "";
        try { host = Uri.parse(url).getHost(); } catch (Exception e) {}
        host = (host != null ? host : "").toLowerCase();
        // Matches substrings of the host; for example, live.douyin.com and v.douyin.com both
        // count.
        boolean douyin = host.contains("douyin") || host.contains("amemv") || host.contains("iesdouyin");
        return douyin && !isDouyinLoggedIn();
    }

    /** 检测抖音登录 cookie（sessionid / sessionid_ss / sid_tt）。 */
    public boolean isDouyinLoggedIn() {
        try {
            CookieManager cm = CookieManager.getInstance();
            String c = cm.getCookie("https://www.douyin.com");
            if (c == null) return false;
            // Any one of the three cookie names counts as logged in.
            return c.contains("sessionid=") || c.contains("sessionid_ss=") || c.contains("sid_tt=");
        } catch (Exception e) { return false; }
    }

    /** 打开抖音登录页（独立于房间加载）。 */
    public void loginDouyin() {
        if (webView == null) return;
        beginLogin(false);
    }

    private void beginLogin(boolean thenLoadRoom) {
        loginMode = true;
        loginThenLoadRoom = thenLoadRoom;
        loginPolls = 0;
        // The first argument is true while the login page is active, and false when login mode
        // ends by success or timeout.
        if (listener != null) listener.onLoginState(true, "请扫码登录抖音，登录后自动开始采集弹幕");
        webView.loadUrl("https://www.douyin.com/");
        startLoginPoll();
    }

    private void startLoginPoll() {
        // Cancels any earlier poll, so repeated beginLogin calls never leave two polls running.
        stopLoginPoll();
        loginPoll = new Runnable() {
            @Override public void run() {
                // stop and finishLogin clear loginMode; a callback still queued then exits here.
                if (!loginMode) return;
                loginPolls++;
                if (isDouyinLoggedIn()) { finishLogin(); return; }
                // After 400 polls, login mode ends without loading the room, and the WebView stays
                // on the Douyin page.
                if (loginPolls > 400) { // ~10 分钟超时
                    loginMode = false;
                    if (listener != null) listener.onLoginState(false, "抖音登录超时，重新开播可再次登录");
                    return;
                }
                // Re-posts itself. loginPoll still refers to this runnable, so stopLoginPoll can
                // cancel it.
                loginHandler.postDelayed(this, 1500);
            }
        };
        loginHandler.postDelayed(loginPoll, 1500);
    }

    private void stopLoginPoll() {
        if (loginPoll != null) { loginHandler.removeCallbacks(loginPoll); loginPoll = null; }
    }

    private void finishLogin() {
        // The guard ensures only the first detection acts when both the poll and onPageFinished
        // see the login.
        if (!loginMode) return;
        loginMode = false;
        stopLoginPoll();
        // flush writes the new session cookies to persistent storage.
        try { CookieManager.getInstance().flush(); } catch (Exception e) {}
        if (listener != null) listener.onLoginState(false, "抖音登录成功，开始采集");
        // The room is loaded only when login began from start, the scraper is still running, and
        // currentUrl is a real page; otherwise the WebView is blanked.
        if (loginThenLoadRoom && running && currentUrl != null && !currentUrl.isEmpty() && !currentUrl.startsWith("about:")) {
            loadRoom(currentUrl);
        } else if (webView != null) {
            try { webView.loadUrl("about:blank"); } catch (Exception ignore) {}
        }
    }

    public void reload() {
        if (webView != null && running) {
            if (currentUrl != null && !currentUrl.isEmpty()) {
                // Going through loadRoom re-resolves short links and bumps the generation, unlike
                // a plain WebView reload.
                loadRoom(currentUrl);
            } else {
                webView.reload();
            }
        }
    }

    private void loadRoom(String url) {
        String target = url == null ? "" : url.trim();
        // The generation is bumped before the empty check, so even an empty URL cancels a pending
        // resolution.
        final int generation = ++loadGeneration;
        if (target.isEmpty()) return;
        if (target.contains("live.douyin.com")) {
            webView.loadUrl(target);
            return;
        }
        // Share links and any URL containing "reflow" are resolved off the main thread first.
        if (target.contains("v.douyin.com") || target.contains("reflow") || target.contains("iesdouyin.com")) {
            if (listener != null) listener.onStatus("resolving", "v.douyin.com", "douyin");
            final String sourceUrl = target;
            new Thread(() -> {
                String roomUrl = resolveDouyinLive(sourceUrl);
                // Falls back to the original link when resolution returns null or empty.
                final String finalTarget = (roomUrl == null || roomUrl.isEmpty()) ? sourceUrl : roomUrl;
                mainHandler.post(() -> {
                    // Drops stale results. For example, if the thread captured generation 5 and a
                    // reload made it 6, the resolved URL is ignored.
                    if (!running || generation != loadGeneration) return;
                    if (listener != null) listener.onStatus("connecting", "live.douyin.com", "douyin");
                    webView.loadUrl(finalTarget);
                });
            }, "douyin-link-resolver").start();
            return;
        }
        webView.loadUrl(target);
    }

    /**
     * Makes blocking network calls, so it must run off the main thread. It tries three sources in
     * order: a live.douyin.com/<digits> final URL, then a web_rid in the response body, then the
     * reflow info endpoint. It returns null when none yields a room id.
     */
    private String resolveDouyinLive(String shortUrl) {
        Response response = null;
        try {
            Request request = new Request.Builder()
                    .url(shortUrl)
                    .header("User-Agent", DESKTOP_UA)
                    .build();
            response = resolverClient.newCall(request).execute();
            String finalUrl = response.request().url().toString();
            Matcher direct = Pattern.compile("live\\.douyin\\.com/(\\d+)").matcher(finalUrl);
            if (direct.find()) return "https://live.douyin.com/" + direct.group(1);

            String body = response.body() == null ? "" : response.body().string();
            // Allows backslash-escaped quotes and an optional underscore; for example,
            // \"web_rid\":\"123\" and "webrid": 123 both yield 123.
            Matcher rid = Pattern.compile("\\\\?\"web_?rid\\\\?\"\\s*:\\s*\\\\?\"?(\\d+)", Pattern.CASE_INSENSITIVE).matcher(body);
            if (rid.find()) return "https://live.douyin.com/" + rid.group(1);

            Uri uri = Uri.parse(finalUrl);
            String roomId = uri.getQueryParameter("room_id");
            String secUserId = uri.getQueryParameter("sec_user_id");
            // The room_id query parameter comes first; otherwise a path like /reflow/456 gives
            // 456.
            if (roomId == null || roomId.isEmpty()) {
                Matcher roomFromPath = Pattern.compile("/reflow/(\\d+)").matcher(uri.getPath() == null ? "" : uri.getPath());
                if (roomFromPath.find()) roomId = roomFromPath.group(1);
            }
            // The info request is made only when both room_id and sec_user_id are present.
            if (roomId != null && !roomId.isEmpty() && secUserId != null && !secUserId.isEmpty()) {
                String infoUrl = "https://webcast.amemv.com/webcast/room/reflow/info/?type_id=0&app_id=1128&room_id="
                        + Uri.encode(roomId) + "&sec_user_id=" + Uri.encode(secUserId);
                Response infoResponse = null;
                try {
                    Request infoRequest = new Request.Builder()
                            .url(infoUrl)
                            .header("User-Agent", DESKTOP_UA)
                            .build();
                    infoResponse = resolverClient.newCall(infoRequest).execute();
                    String infoBody = infoResponse.body() == null ? "" : infoResponse.body().string();
                    Matcher infoRid = Pattern.compile("\\\\?\"web_?rid\\\\?\"\\s*:\\s*\\\\?\"?(\\d+)", Pattern.CASE_INSENSITIVE).matcher(infoBody);
                    if (infoRid.find()) return "https://live.douyin.com/" + infoRid.group(1);
                } finally {
                    // The inner response is closed here, and the outer one in the outer finally.
                    if (infoResponse != null) infoResponse.close();
                }
            }
            return null;
        } catch (Exception e) {
            // Runs on the resolver thread, so this onError call is not on the main thread.
            if (listener != null && running) listener.onError("抖音短链解析失败，使用原始地址: " + e.getMessage());
            return null;
        } finally {
            if (response != null) response.close();
        }
    }

    /** 页面缩放（30%~300%）。 */
    public void setZoom(float zoom) {
        if (webView == null) return;
        try {
            // Clamped to 0.3..3.0; for example, 5.0 becomes 300 and 0.1 becomes 30 as a
            // percentage.
            float z = Math.max(0.3f, Math.min(3.0f, zoom));
            WebSettings s = webView.getSettings();
            s.setTextZoom((int) (z * 100));
            // 将初始缩放也设为相同百分比
            webView.setInitialScale((int) (z * 100));
        } catch (Exception ignore) {}
    }

    public boolean isRunning() { return running; }

    /** 注入 dom/*.js + _util.js，启动持续轮询采集。 */
    private void inject() {
        if (webView == null) return;
        String host = "";
        // currentUrl was just set from onPageFinished, so after a redirect the platform is matched
        // on the final host.
        try { host = Uri.parse(currentUrl).getHost(); } catch (Exception e) {}
        host = host == null ? "" : host.toLowerCase();

        String scraperFile = null;
        String platformKey = null;
        try {
            // Expects {"platforms":[{"key","scraper","match":[...]}]}. The first platform with a
            // non-empty match entry that is a substring of the host wins.
            JSONArray arr = new JSONObject(platformsJson).optJSONArray("platforms");
            if (arr != null) {
                for (int idx = 0; idx < arr.length(); idx++) {
                    JSONObject p = arr.getJSONObject(idx);
                    JSONArray matchArr = p.optJSONArray("match");
                    if (matchArr == null) continue;
                    for (int i = 0; i < matchArr.length(); i++) {
                        String m = matchArr.optString(i, "").toLowerCase();
                        if (!m.isEmpty() && host.contains(m)) {
                            // optString returns "" for missing keys, so a match always leaves both
                            // values non-null.
                            scraperFile = p.optString("scraper");
                            platformKey = p.optString("key");
                            break;
                        }
                    }
                    if (scraperFile != null) break;
                }
            }
        } catch (Exception e) {
            // A JSON error discards any partial match, so the check below reports unsupported.
            scraperFile = null;
        }

        if (scraperFile == null || platformKey == null) {
            if (listener != null) listener.onStatus("unsupported", host, "");
            return;
        }

        String scraperSrc;
        try {
            scraperSrc = readAsset("scraper/dom/" + scraperFile);
        } catch (Exception e) {
            if (listener != null) listener.onStatus("error", host, String.valueOf(e.getMessage()));
            return;
        }

        String js = buildScript(platformKey, scraperSrc, host);
        webView.evaluateJavascript(js, null);
        // Reported as soon as the script is sent, separately from the scrapeStatus call made
        // inside the page.
        if (listener != null) listener.onStatus("ready", host, platformKey);
    }

    /**
     * Wraps _util.js and the scraper as module-style functions, with each require of ./_util
     * rewritten to a cached requireUtil. The __hmInjected guard holds the platform key, so a
     * second injection into the same document only flushes.
     */
    private String buildScript(String platformKey, String scraperSrc, String host) {
        // flush sends to HmNative.barrage only when there are messages or onlineNum has changed.
        // For example, key douyin and path /123 give roomId "douyin:/123". DOM mutations trigger
        // flush, debounced to one call per 120 ms, along with a 4 s interval. Media is muted every
        // 1.5 s.
        return "(function(){\n"
            + "  if (window.__hmInjected === '" + platformKey + "') { window.__hmFlush && window.__hmFlush(); return; }\n"
            + "  window.__hmInjected = '" + platformKey + "';\n"
            + "  function requireUtil(){ if (window.__hmUtil) return window.__hmUtil; var module = {exports:{}}; (function(module, exports){\n"
            + utilSource.replace("</", "<\\/") + "\n})(module, module.exports); window.__hmUtil = module.exports; return module.exports; }\n"
            + "  var module = {exports:{}};\n"
            + "  (function(module, exports){\n" + scraperSrc.replace("</", "<\\/")
            .replace("require('./_util')", "requireUtil()")
            .replace("require(\"./_util\")", "requireUtil()") + "\n})(module, module.exports);\n"
            + "  var scrape = module.exports.scrape;\n"
            + "  if (typeof scrape !== 'function') { HmNative.scrapeStatus('error', '" + host + "', 'scrape 导出缺失'); return; }\n"
            + "  var lastOnline = null, scheduled = false;\n"
            + "  function flush(){\n"
            + "    var result;\n"
            + "    try { result = scrape(); } catch (e) { return; }\n"
            + "    if (!result) return;\n"
            + "    var hasMsg = result.msgList && result.msgList.length > 0;\n"
            + "    var onlineChanged = result.onlineNum && result.onlineNum !== lastOnline;\n"
            + "    if (!hasMsg && !onlineChanged) return;\n"
            + "    if (result.onlineNum) lastOnline = result.onlineNum;\n"
            + "    try {\n"
            + "      HmNative.barrage(JSON.stringify({ platformKey: '" + platformKey + "', roomId: '" + platformKey + ":' + location.pathname, onlineNum: result.onlineNum || '', msgList: result.msgList || [], detectedAt: Date.now() }));\n"
            + "    } catch (e) {}\n"
            + "  }\n"
            + "  window.__hmFlush = flush;\n"
            + "  function scheduleFlush(){ if (scheduled) return; scheduled = true; setTimeout(function(){ scheduled = false; flush(); }, 120); }\n"
            + "  try {\n"
            + "    var observer = new MutationObserver(scheduleFlush);\n"
            + "    observer.observe(document.documentElement, { childList: true, subtree: true, characterData: true });\n"
            + "  } catch (e) {}\n"
            + "  setInterval(flush, 4000);\n"
            + "  flush();\n"
            + "  setInterval(function(){ try { var ms=document.querySelectorAll('video,audio'); for(var i=0;i<ms.length;i++){ ms[i].muted=true; ms[i].volume=0; } } catch(e){} }, 1500);\n"
            + "  HmNative.scrapeStatus('ready', '" + host + "', '" + platformKey + "');\n"
            + "})();";
    }

    public WebView getWebView() { return webView; }

    /** 将采集事件转交给监听器。 */
    public void deliver(JSONObject eventJson) {
        // Forwards unchanged, with no check of running or generation.
        if (listener != null) listener.onEvent(eventJson);
    }
}
