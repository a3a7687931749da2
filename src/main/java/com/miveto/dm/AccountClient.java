/*
 * Synchronous JSON-over-HTTP client for an account backend. Each public method builds a body or
 * query and sends it either straight through request() (login, register, redeem, refresh) or
 * through call(), which adds the stored token. Every outcome comes back as a JSONObject with an ok
 * flag rather than an exception. The base URL is read from config key account.apiBase on every
 * request, and account.token is read from config each time it is needed. Login, register, redeem,
 * refresh, smsLogin and logout write token and member fields back into the config. Voice uploads
 * use a second client: a ticket request, a streamed PUT that reports progress and can be cancelled
 * from another thread, then a form submission.
 */
package com.miveto.dm;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import okio.BufferedSink;

import org.json.JSONObject;

/**
 * 账号系统 HTTP 客户端。
 * 纯 OkHttp；所有方法都是同步的，调用方务必放到后台线程。
 *
 * 返回统一形如 {"ok":bool,"data":{...}} 或 {"ok":false,"reason":"...","error":"..."}。
 */
public class AccountClient {
    /**
     * Content type for every body built in request(); the upload PUT uses the content type from
     * the ticket instead.
     */
    private static final MediaType JSON_TYPE = MediaType.parse("application/json; charset=utf-8");

    /**
     * Called on the thread that runs the upload, after each chunk is written, with the running
     * byte count and the file length.
     */
    public interface UploadProgressListener {
        void onProgress(long uploadedBytes, long totalBytes);
    }

    /**
     * Client for all JSON API calls made by request(); its connection pool is cleared before each
     * retry attempt.
     */
    private final OkHttpClient http;
    /**
     * Used only for the presigned PUT in voiceUploadAndClone. The long write and read timeouts
     * allow a whole file to stream in one request.
     */
    private final OkHttpClient uploadHttp;
    private final AppConfig config;
    // 诊断日志监听：每条 API 日志触发一次。
    private ApiLogListener apiLogListener;
    /**
     * Volatile because cancelVoiceUpload reads it on a different thread than the one blocked in
     * execute(). It holds one call at a time, is set just before execute and is reset to null in
     * the finally block.
     */
    private volatile Call activeUploadCall;
    /**
     * Read once when an upload starts and handed to ProgressRequestBody, so replacing it
     * mid-upload does not affect the running transfer.
     */
    private UploadProgressListener uploadProgressListener;

    /**
     * The config is only stored here and not read until the first request, so the base URL may be
     * configured after construction.
     */
    public AccountClient(AppConfig config) {
        this.config = config;
        this.http = new OkHttpClient.Builder()
                .connectTimeout(12, TimeUnit.SECONDS)
                .readTimeout(12, TimeUnit.SECONDS)
                .retryOnConnectionFailure(true)
                .build();
        this.uploadHttp = new OkHttpClient.Builder()
                .connectTimeout(20, TimeUnit.SECONDS)
                .writeTimeout(10, TimeUnit.MINUTES)
                .readTimeout(10, TimeUnit.MINUTES)
                // 直传大文件不自动重试。
                .retryOnConnectionFailure(false)
                .build();
    }

    /**
     * Each entry has the keys time, kind, target, summary, detail, ok and duration. It is
     * delivered synchronously on the calling thread, so a slow listener delays the API result.
     */
    public interface ApiLogListener {
        void onApiLog(JSONObject entry);
    }

    /**
     * Passing null turns logging off; apiLog checks for a listener before building anything.
     */
    public void setApiLogListener(ApiLogListener l) {
        this.apiLogListener = l;
    }

    public void setUploadProgressListener(UploadProgressListener l) {
        this.uploadProgressListener = l;
    }

    /** 记录一条 API 调用（类别/目标/摘要/详情/耗时）供"API 日志"排查。 */
    private void apiLog(String kind, String target, String summary, Object detail, boolean ok, long ms) {
        if (apiLogListener == null) return;
        // The try also wraps the listener call, so an exception thrown inside onApiLog is
        // swallowed and never reaches the API caller.
        try {
            JSONObject e = new JSONObject();
            e.put("time", isoNow());
            e.put("kind", kind);
            e.put("target", target == null ? "" : target);
            String text = summary == null ? "" : summary;
            // Keeps only the first 300 characters; for example, a 450-character server message is
            // logged as its first 300.
            e.put("summary", text.length() > 300 ? text.substring(0, 300) : text);
            e.put("detail", detail == null ? JSONObject.NULL : detail);
            e.put("ok", ok);
            e.put("duration", ms);
            apiLogListener.onApiLog(e);
        } catch (Exception ignored) {}
    }

    /** 日志用：复制 JSON 并遮蔽密码与 token。 */
    private static Object redactSecrets(JSONObject json) {
        if (json == null) return JSONObject.NULL;
        try {
            // Copies by round-tripping through toString, so masking never alters the body already
            // sent or the response stored in the result under data. For example, login still reads
            // the real token from that data.
            JSONObject copy = new JSONObject(json.toString());
            // Only these exact top-level keys are replaced; nested objects are copied as they are.
            for (String key : new String[] {"password", "oldPassword", "newPassword", "token", "accessToken"}) {
                if (copy.has(key)) copy.put(key, "***");
            }
            return copy;
        } catch (Exception e) {
            return JSONObject.NULL;
        }
    }

    /** 日志用：遮蔽路径中的 token 查询参数。 */
    private static String redactPath(String path) {
        // Masks everything from token= up to the next &; for example,
        // /account/status?token=abc&x=1 becomes /account/status?token=***&x=1.
        return path == null ? "" : path.replaceAll("token=[^&]*", "token=***");
    }

    private static String isoNow() {
        // A new formatter on each call, because SimpleDateFormat is not thread-safe. The literal Z
        // in the pattern is correct only because the zone is set to UTC on the next line.
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date());
    }

    /** 规范化后端地址：自动补协议、去尾斜杠 */
    static String normalizeBase(String base) {
        String b = base == null ? "" : base.trim();
        if (b.isEmpty()) return "";
        if (!b.startsWith("http://") && !b.startsWith("https://")) b = "http://" + b;
        while (b.endsWith("/")) b = b.substring(0, b.length() - 1);
        return b;
    }

    /**
     * Called at the start of every request, so a changed account.apiBase takes effect on the next
     * call without rebuilding the client.
     */
    private String base() {
        String raw = config.str("account.apiBase", "");
        String b = normalizeBase(raw);
        // Writes back only a non-empty value that normalization changed. After one write the
        // stored value already equals its normalized form, so later calls skip the patch. An empty
        // value is left alone, and request() reports it as no-api-base.
        if (!b.isEmpty() && !b.equals(raw)) {
            // 配置中的地址不规范时，把规范化后的地址写回配置。
            try {
                JSONObject patch = new JSONObject();
                JSONObject account = new JSONObject();
                account.put("apiBase", b);
                patch.put("account", account);
                config.patch(patch);
            } catch (Exception ignored) {}
        }
        return b;
    }

    // ---- 底层请求 ----
    // 返回 {"ok":bool,"status":int,"data":JSONObject,"error":"..."}
    private JSONObject request(String pathAndQuery, String method, JSONObject body) {
        // One attempt by default; only call() with GET (three tries) and captcha (four tries) ask
        // for retries.
        return request(pathAndQuery, method, body, 1);
    }

    /**
     * The result always has ok. status is set whenever a response or IO failure occurred, data is
     * set only when the body parsed as a JSON object, error is set on failure, and reason is set
     * only for a missing base.
     */
    private JSONObject request(String pathAndQuery, String method, JSONObject body, int maxTries) {
        JSONObject out = new JSONObject();
        String b = base();
        if (b.isEmpty()) {
            try { out.put("ok", false); out.put("reason", "no-api-base"); out.put("error", "未配置账号服务地址"); } catch (Exception ignored) {}
            apiLog("http", method + " " + redactPath(pathAndQuery), "未配置账号服务地址，已跳过", null, false, 0);
            return out;
        }
        // Zero or negative maxTries is treated as a single attempt.
        int maxAttempts = Math.max(1, maxTries);
        for (int attempt = 1; attempt <= maxAttempts; attempt++) {
            // Timed per attempt, so the logged duration covers only the final attempt, not earlier
            // attempts or the backoff sleep.
            final long reqStart = System.currentTimeMillis();
            try {
                if (attempt > 1) {
                    // 重试前清空连接池，不复用旧连接。
                    http.connectionPool().evictAll();
                    // Linear backoff: attempt 2 waits 220 ms, attempt 3 waits 440 ms and attempt 4
                    // waits 660 ms. With four tries that adds 1320 ms of waiting in total.
                    Thread.sleep(220L * (attempt - 1));
                }
                // Plain concatenation: pathAndQuery must begin with "/" because base() strips
                // trailing slashes.
                Request.Builder rb = new Request.Builder()
                        .url(b + pathAndQuery)
                        .header("Accept", "application/json")
                        // 禁用压缩
                        .header("Accept-Encoding", "identity")
                        // 禁止缓存
                        .header("Cache-Control", "no-cache, no-store")
                        .header("Pragma", "no-cache");
                // 验证码请求不复用连接。
                if (pathAndQuery.startsWith("/account/captcha")) rb.header("Connection", "close");
                // The method name is matched case-sensitively. Any other value, including "get",
                // falls through to GET and the body is not sent.
                if ("POST".equals(method)) {
                    // POST, PUT and PATCH always carry a body, "{}" when none is given.
                    rb.post(RequestBody.create(JSON_TYPE, body == null ? "{}" : body.toString()));
                } else if ("PUT".equals(method)) {
                    rb.put(RequestBody.create(JSON_TYPE, body == null ? "{}" : body.toString()));
                } else if ("DELETE".equals(method)) {
                    // DELETE 可带 body
                    if (body == null) rb.delete();
                    else rb.delete(RequestBody.create(JSON_TYPE, body.toString()));
                } else if ("PATCH".equals(method)) {
                    // body 为空时发送 {}
                    rb.patch(RequestBody.create(JSON_TYPE, body == null ? "{}" : body.toString()));
                } else {
                    // A GET sends no body, which is why call() moves the token into the query
                    // string for GET.
                    rb.get();
                }
                // Try-with-resources closes the response so its connection is released, even on
                // the retry continue.
                try (Response resp = http.newCall(rb.build()).execute()) {
                    String text = resp.body() != null ? resp.body().string() : "";
                    JSONObject json = null;
                    // Blank text, text that is not JSON and a top-level JSON array all leave json
                    // null, and that case is handled as an incomplete response below.
                    if (!text.trim().isEmpty()) {
                        try { json = new JSONObject(text); } catch (Exception ignored) {}
                    }
                    if (json != null) {
                        long ms = System.currentTimeMillis() - reqStart;
                        // ok follows the HTTP status (200–299), not any field in the JSON; a 200
                        // response whose body reports failure still counts as ok.
                        out.put("ok", resp.isSuccessful());
                        out.put("status", resp.code());
                        out.put("data", json);
                        // 诊断详情：请求 + 服务器响应
                        JSONObject detail = new JSONObject();
                        detail.put("request", redactSecrets(body));
                        detail.put("response", redactSecrets(json));
                        if (resp.isSuccessful()) {
                            apiLog("http", method + " " + redactPath(pathAndQuery), "HTTP " + resp.code() + " 成功", detail, true, ms);
                        } else {
                            // The error text is the server's message field, or else "HTTP <code>";
                            // for example, a 401 without a message gives "HTTP 401".
                            String sm = json.optString("message", "HTTP " + resp.code());
                            out.put("error", sm);
                            apiLog("http", method + " " + redactPath(pathAndQuery), "HTTP " + resp.code() + " " + sm, detail, false, ms);
                        }
                        return out;
                    }
                    // 响应为空或不是 JSON 时换一条连接重试。
                    if (attempt < maxAttempts) continue;
                    // Reached only on the last attempt with an empty or non-JSON body. Throwing
                    // here sends it to the IOException handler, so it is reported like a network
                    // failure with status 0.
                    throw new IOException("账号服务返回数据不完整");
                }
            } catch (IOException e) {
                long ms = System.currentTimeMillis() - reqStart;
                // IO failures on earlier attempts retry silently. Only the last failure is written
                // to the result and logged, after which the loop ends and out is returned at the
                // bottom.
                if (attempt < maxAttempts) continue;
                try {
                    out.put("ok", false);
                    out.put("status", 0);
                    out.put("error", friendlyNetworkError(e));
                } catch (Exception ignored) {}
                // The log keeps the raw exception text while the caller gets the friendlier
                // message.
                apiLog("http", method + " " + redactPath(pathAndQuery), "请求异常：" + e.getMessage(), null, false, ms);
            } catch (InterruptedException e) {
                // Restores the interrupt flag so the calling thread still sees the interruption.
                // This path writes no log entry.
                Thread.currentThread().interrupt();
                try { out.put("ok", false); out.put("status", 0); out.put("error", "网络请求已取消"); } catch (Exception ignored) {}
                return out;
            } catch (Exception e) {
                // Other exceptions, such as an invalid URL rejected by Request.Builder.url, return
                // without a status and without a log entry.
                try { out.put("ok", false); out.put("error", String.valueOf(e.getMessage())); } catch (Exception ignored) {}
                return out;
            }
        }
        return out;
    }

    private static String friendlyNetworkError(IOException e) {
        // A null message becomes the text "null". Matching is on lower-cased substrings: for
        // example, "Connection reset" becomes "connection reset" and selects the first message.
        // Anything unmatched gets the general one.
        String msg = e == null ? "" : String.valueOf(e.getMessage()).toLowerCase(Locale.US);
        // 连接中断类异常提示切换网络，其余给出通用提示。
        if (msg.contains("unexpected end of stream") || msg.contains("connection reset") ||
                msg.contains("broken pipe") || msg.contains("failed to connect") ||
                msg.contains("timeout") || msg.contains("eof")) {
            return "验证码网络连接中断，请关闭 VPN 或切换网络后重试";
        }
        return "网络连接失败，请检查网络后重试";
    }

    /**
     * Accepts alternative field names: level or memberLevel, expiresAt or expireAt, balance or
     * compute. Missing fields become "". Example: {"memberLevel":"vip","compute":12} stores level
     * "vip", expiresAt "" and balance "12". A null user leaves the stored member untouched.
     */
    private void saveMember(JSONObject user) {
        if (user == null) return;
        try {
            JSONObject patch = new JSONObject();
            JSONObject account = new JSONObject();
            JSONObject member = new JSONObject();
            member.put("level", user.optString("level", user.optString("memberLevel", "")));
            member.put("expiresAt", user.optString("expiresAt", user.optString("expireAt", "")));
            member.put("balance", user.has("balance") ? user.optString("balance")
                    : (user.has("compute") ? user.optString("compute") : ""));
            account.put("member", member);
            patch.put("account", account);
            config.patch(patch);
        } catch (Exception ignored) {}
    }

    // ---- 登录 ----
    public JSONObject login(String apiBase, String username, String password) {
        // Base and username are written before the network call, so they persist even when login
        // fails, and request() reads the newly stored base.
        try {
            JSONObject patch = new JSONObject();
            JSONObject account = new JSONObject();
            // A null apiBase keeps the current base. An empty string stores "", and request() then
            // fails with no-api-base.
            if (apiBase != null) {
                String b = normalizeBase(apiBase);
                account.put("apiBase", b);
                // 同时把 cloud.url 指向账号服务地址（ws/wss）。
                if (!b.isEmpty()) {
                    JSONObject cloud = new JSONObject();
                    cloud.put("url", b.startsWith("https://")
                            ? "wss://" + b.substring(8) + "/" : "ws://" + b.substring(7) + "/");
                    patch.put("cloud", cloud);
                }
            }
            if (username != null) account.put("username", username);
            patch.put("account", account);
            config.patch(patch);
        } catch (Exception ignored) {}

        JSONObject body = new JSONObject();
        try { body.put("username", username == null ? "" : username);
              body.put("password", password == null ? "" : password); } catch (Exception ignored) {}
        // Single attempt; a failed login returns request()'s result as it is, including status and
        // any server data.
        JSONObject r = request("/account/login", "POST", body);
        if (!r.optBoolean("ok")) return r;
        JSONObject data = r.optJSONObject("data") == null ? new JSONObject() : r.optJSONObject("data");
        // Takes token, falling back to accessToken. If both are absent, "" is stored, and redeem
        // and refresh then answer no-token.
        String token = data.optString("token", data.optString("accessToken", ""));
        try {
            JSONObject patch = new JSONObject();
            JSONObject account = new JSONObject(); account.put("token", token);
            patch.put("account", account);
            config.patch(patch);
        } catch (Exception ignored) {}
        // The member may be under member or user. If neither exists, saveMember does nothing and
        // the previously stored member values stay.
        JSONObject user = data.optJSONObject("member");
        if (user == null) user = data.optJSONObject("user");
        saveMember(user);
        JSONObject out = new JSONObject();
        try { out.put("ok", true);
              // Returns the member as read back from config after the patches, not the raw server
              // object, so the caller sees the normalized field names.
              out.put("member", config.all().optJSONObject("account") == null ? new JSONObject()
                      : config.all().optJSONObject("account").optJSONObject("member")); } catch (Exception ignored) {}
        return out;
    }

    // ---- 注册 ----
    public JSONObject register(String apiBase, String username, String nickname, String email,
                               String password, String captchaId, String captchaCode) {
        // Unlike login, the base is saved even when null (as ""), and the socket URL is not
        // updated.
        String b = normalizeBase(apiBase);
        JSONObject body = new JSONObject();
        try {
            body.put("username", username == null ? "" : username);
            body.put("nickname", nickname == null ? "" : nickname);
            body.put("email", email == null ? "" : email);
            body.put("password", password == null ? "" : password);
            body.put("captchaId", captchaId == null ? "" : captchaId);
            body.put("captchaCode", captchaCode == null ? "" : captchaCode);
            // 保存服务地址与用户名
            JSONObject patch = new JSONObject();
            JSONObject account = new JSONObject();
            account.put("apiBase", b);
            account.put("username", username == null ? "" : username);
            patch.put("account", account);
            config.patch(patch);
        } catch (Exception ignored) {}
        JSONObject r = request("/account/register", "POST", body);
        if (!r.optBoolean("ok")) return r;
        JSONObject data = r.optJSONObject("data") == null ? new JSONObject() : r.optJSONObject("data");
        // 注册后自动写入 token。
        try {
            JSONObject patch = new JSONObject();
            JSONObject account = new JSONObject();
            // Only the token key is read here; an accessToken field is not consulted.
            account.put("token", data.optString("token", ""));
            patch.put("account", account);
            config.patch(patch);
        } catch (Exception ignored) {}
        JSONObject user = data.optJSONObject("member");
        if (user == null) user = data.optJSONObject("user");
        saveMember(user);
        JSONObject out = new JSONObject();
        try { out.put("ok", true);
              out.put("member", config.all().optJSONObject("account") == null ? new JSONObject()
                      : config.all().optJSONObject("account").optJSONObject("member")); } catch (Exception ignored) {}
        return out;
    }

    /** 获取图形验证码：最多尝试 4 次。 */
    public JSONObject captcha() {
        // The millisecond timestamp makes each URL unique. Since the path already has "?", call()
        // appends the token with "&" when one is stored. Each retry uses a fresh connection
        // because of the Connection: close header and the pool eviction in request().
        return call("/account/captcha?_=" + System.currentTimeMillis(), "GET", null, 4);
    }

    // ---- 卡密 ----
    public JSONObject redeem(String code) {
        // Checks for a token locally, so no request is sent when logged out.
        String token = config.str("account.token", "");
        JSONObject out = new JSONObject();
        if (token.isEmpty()) {
            try { out.put("ok", false); out.put("reason", "no-token"); out.put("error", "请先登录"); } catch (Exception ignored) {}
            return out;
        }
        JSONObject body = new JSONObject();
        // The token goes in the body, and request() is used directly, so a failure returns
        // request()'s shape (status, data, error) rather than call()'s.
        try { body.put("token", token); body.put("code", code == null ? "" : code); } catch (Exception ignored) {}
        JSONObject r = request("/account/redeem", "POST", body);
        if (!r.optBoolean("ok")) return r;
        JSONObject data = r.optJSONObject("data") == null ? new JSONObject() : r.optJSONObject("data");
        JSONObject member = data.optJSONObject("member");
        // Without a member object, the whole data object is passed to saveMember, so top-level
        // level, expiresAt and balance fields are used.
        saveMember(member == null ? data : member);
        try {
            out.put("ok", true);
            out.put("member", config.all().optJSONObject("account").optJSONObject("member"));
            // The server's message is passed through, defaulting to a fixed success text.
            out.put("message", data.optString("message", "充值成功"));
        } catch (Exception ignored) {}
        return out;
    }

    // ---- 刷新会员 ----
    public JSONObject refresh() {
        String token = config.str("account.token", "");
        JSONObject out = new JSONObject();
        if (token.isEmpty()) {
            try { out.put("ok", false); out.put("reason", "no-token"); out.put("error", "请先登录"); } catch (Exception ignored) {}
            return out;
        }
        // The token is in the query string; redactPath masks it in the API log.
        JSONObject r = request("/account/status?token=" + token, "GET", null);
        if (!r.optBoolean("ok")) return r;
        JSONObject data = r.optJSONObject("data") == null ? new JSONObject() : r.optJSONObject("data");
        JSONObject member = data.optJSONObject("member");
        // Same fallback as redeem: top-level fields are used when there is no member object.
        saveMember(member == null ? data : member);
        try {
            out.put("ok", true);
            out.put("member", config.all().optJSONObject("account").optJSONObject("member"));
        } catch (Exception ignored) {}
        return out;
    }

    // ---- 退出 ----
    public JSONObject logout() {
        // Purely local: no server call. It blanks the token and the three member fields, keeps
        // apiBase and username, and always reports ok.
        try {
            JSONObject patch = new JSONObject();
            JSONObject account = new JSONObject();
            account.put("token", "");
            JSONObject member = new JSONObject();
            member.put("level", ""); member.put("expiresAt", ""); member.put("balance", "");
            account.put("member", member);
            patch.put("account", account);
            config.patch(patch);
        } catch (Exception ignored) {}
        JSONObject out = new JSONObject();
        try { out.put("ok", true); } catch (Exception ignored) {}
        return out;
    }

    private String token() { return config.str("account.token", ""); }

    /** 通用：把 token 注入 GET query 或请求 body，然后请求并把
     *  成功/失败折叠成 {"ok":bool,"data":JSONObject,"error":...,"status":...}。 */
    private JSONObject call(String path, String method, JSONObject body) {
        // GET is tried up to three times, every other method once, so a POST, PUT, PATCH or DELETE
        // is never sent twice by this client.
        return call(path, method, body, "GET".equals(method) ? 3 : 1);
    }

    private JSONObject call(String path, String method, JSONObject body, int maxTries) {
        // A null body is replaced, so every non-GET request carries a JSON body; DELETE therefore
        // always sends one, containing at least the token when logged in.
        if (body == null) body = new JSONObject();
        String token = token();
        try {
            if ("GET".equals(method)) {
                if (!token.isEmpty()) {
                    // Example: /live/rooms becomes /live/rooms?token=abc, and /x?a=1 becomes
                    // /x?a=1&token=abc. The token is URL-encoded as UTF-8.
                    String sep = path.contains("?") ? "&" : "?";
                    path = path + sep + "token=" + URLEncoder.encode(token, "UTF-8");
                }
            } else {
                // A token the caller already put in the body is kept. Otherwise the stored token
                // is added to the caller's own JSONObject.
                if (!token.isEmpty() && !body.has("token")) body.put("token", token);
            }
        } catch (Exception ignored) {}
        JSONObject r = request(path, method, body, maxTries);
        JSONObject out = new JSONObject();
        try {
            // On success only data is returned. On failure the server's JSON body and any reason
            // are dropped, keeping only error and status. status is 0 for network errors, and
            // optInt also yields 0 when request() set no status.
            if (r.optBoolean("ok")) {
                out.put("ok", true);
                JSONObject data = r.optJSONObject("data");
                out.put("data", data == null ? new JSONObject() : data);
            } else {
                out.put("ok", false);
                out.put("error", r.optString("error", "请求失败"));
                out.put("status", r.optInt("status"));
            }
        } catch (Exception ignored) {}
        return out;
    }

    // ---- 直播间 HTTP ----
    public JSONObject liveRooms() { return call("/live/rooms", "GET", null); }
    /**
     * A null name is sent as "".
     */
    public JSONObject liveRoomCreate(String name) {
        JSONObject b = new JSONObject();
        try { b.put("name", name == null ? "" : name); } catch (Exception ignored) {}
        return call("/live/rooms", "POST", b);
    }
    /**
     * The id is inserted directly into the path.
     */
    public JSONObject liveRoomStart(int id) { return call("/live/rooms/" + id + "/start", "POST", null); }
    public JSONObject liveRoomSettings(int id) { return call("/live/rooms/" + id + "/settings", "GET", null); }
    public JSONObject liveRoomSaveSettings(int id, JSONObject settings) {
        JSONObject b = new JSONObject();
        try { b.put("settings", settings == null ? new JSONObject() : settings); } catch (Exception ignored) {}
        return call("/live/rooms/" + id + "/settings", "POST", b);
    }
    public JSONObject liveRoomStop(int id) { return call("/live/rooms/" + id + "/stop", "POST", null); }
    /**
     * Sent with a body holding only the token, because call() never passes a null body.
     */
    public JSONObject liveRoomDelete(int id) { return call("/live/rooms/" + id, "DELETE", null); }

    /** 停止全部推流：POST /live/stop-all。 */
    public JSONObject liveStopAll() {
        return call("/live/stop-all", "POST", null);
    }

    // ---- 直播间兼容接口 ----
    /** POST /api/v1.live/opent {task_id,gethost,open_type}。 */
    public JSONObject compatOpen(String taskId) {
        JSONObject body = new JSONObject();
        // gethost and open_type are always sent as 1.
        try { body.put("task_id", taskId == null ? "" : taskId); body.put("gethost", 1); body.put("open_type", 1); } catch (Exception ignored) {}
        return call("/api/v1.live/opent", "POST", body);
    }

    // ---- 应用、账号与声纹接口 ----

    /** 应用版本/更新：GET /app/version。 */
    public JSONObject appVersion() { return call("/app/version", "GET", null); }

    /** 隐私政策：GET /app/privacy。 */
    public JSONObject privacy() { return call("/app/privacy", "GET", null); }

    /** 账号安全摘要：GET /account/security。 */
    public JSONObject security() { return call("/account/security", "GET", null); }

    /** 修改密码：POST /account/password {oldPassword,newPassword}。 */
    public JSONObject changePassword(String oldPwd, String newPwd) {
        JSONObject b = new JSONObject();
        try { b.put("oldPassword", oldPwd == null ? "" : oldPwd);
              b.put("newPassword", newPwd == null ? "" : newPwd); } catch (Exception ignored) {}
        return call("/account/password", "POST", b);
    }

    /** 修改昵称：POST /account/nickname {nickname}。 */
    public JSONObject setNickname(String nickname) {
        JSONObject b = new JSONObject();
        try { b.put("nickname", nickname == null ? "" : nickname); } catch (Exception ignored) {}
        return call("/account/nickname", "POST", b);
    }

    /** 绑定邮箱：POST /account/email {email,password}。 */
    public JSONObject setEmail(String email, String password) {
        JSONObject b = new JSONObject();
        try { b.put("email", email == null ? "" : email);
              b.put("password", password == null ? "" : password); } catch (Exception ignored) {}
        return call("/account/email", "POST", b);
    }

    /** 忘记密码：发送验证码 {username,email}。 */
    public JSONObject passwordResetSend(String username, String email) {
        JSONObject b = new JSONObject();
        try { b.put("username", username == null ? "" : username);
              b.put("email", email == null ? "" : email); } catch (Exception ignored) {}
        return call("/account/password-reset/send", "POST", b);
    }

    /** 忘记密码：校验验证码并重置 {username,email,code,newPassword}。 */
    public JSONObject passwordResetConfirm(String username, String email, String code, String newPassword) {
        JSONObject b = new JSONObject();
        try { b.put("username", username == null ? "" : username);
              b.put("email", email == null ? "" : email);
              b.put("code", code == null ? "" : code);
              b.put("newPassword", newPassword == null ? "" : newPassword); } catch (Exception ignored) {}
        return call("/account/password-reset/confirm", "POST", b);
    }

    /** 发送手机验证码：POST /account/sms/send {phone,purpose}，purpose 默认 'bind'。 */
    public JSONObject smsSend(String phone, String purpose) {
        JSONObject b = new JSONObject();
        try { b.put("phone", phone == null ? "" : phone);
              // purpose defaults to "bind" only when null; an empty string is sent as it is.
              b.put("purpose", purpose == null ? "bind" : purpose); } catch (Exception ignored) {}
        return call("/account/sms/send", "POST", b);
    }

    /** 短信验证码登录：POST /account/sms-login {phone,code}。
     *  成功且返回 token 时把 token（及 member）写入配置。 */
    public JSONObject smsLogin(String phone, String code) {
        JSONObject b = new JSONObject();
        try { b.put("phone", phone == null ? "" : phone);
              b.put("code", code == null ? "" : code); } catch (Exception ignored) {}
        JSONObject r = call("/account/sms-login", "POST", b);
        try {
            if (r.optBoolean("ok")) {
                JSONObject d = r.optJSONObject("data");
                // Stores the token only when it is non-empty. The member is stored as received,
                // without saveMember's name mapping, and the caller gets call()'s shape rather
                // than login's.
                if (d != null && d.optString("token", "").length() > 0) {
                    JSONObject patch = new JSONObject();
                    JSONObject account = new JSONObject();
                    account.put("token", d.optString("token"));
                    JSONObject member = d.optJSONObject("member");
                    if (member != null) account.put("member", member);
                    patch.put("account", account);
                    config.patch(patch);
                }
            }
        } catch (Exception ignored) {}
        return r;
    }

    /** 绑定手机号：POST /account/bind-phone {phone,code}。 */
    public JSONObject bindPhone(String phone, String code) {
        JSONObject b = new JSONObject();
        try { b.put("phone", phone == null ? "" : phone);
              b.put("code", code == null ? "" : code); } catch (Exception ignored) {}
        return call("/account/bind-phone", "POST", b);
    }

    public JSONObject fragmentList() { return call("/voices/fragments", "GET", null); }
    /** 上传一条音素片段：POST /voices/fragments {name,tag,audioBase64,audioName}。 */
    public JSONObject fragmentUpload(String name, String tag, String audioBase64, String audioName) {
        JSONObject b = new JSONObject();
        try { b.put("name", name == null ? "" : name);
              // tag defaults to "other".
              b.put("tag", tag == null ? "other" : tag);
              b.put("audioBase64", audioBase64 == null ? "" : audioBase64);
              b.put("audioName", audioName == null ? "" : audioName); } catch (Exception ignored) {}
        return call("/voices/fragments", "POST", b);
    }
    public JSONObject fragmentDelete(int id) { return call("/voices/fragments/" + id, "DELETE", null); }
    public JSONObject fragmentSettings(boolean enabled, int ratio) {
        JSONObject b = new JSONObject();
        // enabled and ratio are sent as given.
        try { b.put("enabled", enabled); b.put("ratio", ratio); } catch (Exception ignored) {}
        return call("/voices/fragments/settings", "POST", b);
    }
    /** 个人中心资料：GET /account/profile。 */
    public JSONObject profile() { return call("/account/profile", "GET", null); }
    public JSONObject voiceModels() { return call("/voices/models", "GET", null); }
    /**
     * A null body becomes an empty object. Otherwise the token is added into the caller's
     * JSONObject itself.
     */
    public JSONObject voiceClone(JSONObject body) { return call("/voices/clone", "POST", body); }

    /**
     * 大文件声纹直传：
     * "取上传凭证 → PUT 到预签名地址 → 提交 /voices/clone 表单"。
     * args 含 path/name/audioName/contentType/model/mode。
     * 成功后删除本地缓存文件。
     */
    public JSONObject voiceUploadAndClone(JSONObject args) {
        JSONObject out = new JSONObject();
        try {
            File f = new File(args.optString("path", ""));
            // A missing or empty file is rejected before any network traffic.
            if (!f.isFile() || f.length() <= 0) {
                out.put("ok", false); out.put("error", "本地音频缓存不存在，请重新选择"); return out;
            }
            // 1) 取直传凭证（预签名 PUT 地址 + objectKey）
            JSONObject t = new JSONObject();
            // The ticket asks for this file name and size; audioName defaults to the file's own
            // name.
            t.put("fileName", args.optString("audioName", f.getName()));
            t.put("size", f.length());
            t.put("mode", args.optString("mode", "clone"));
            // A failed ticket is returned in call()'s shape, and no upload is attempted.
            JSONObject ticket = call("/voices/upload-ticket", "POST", t);
            if (!ticket.optBoolean("ok")) return ticket;
            JSONObject d = ticket.optJSONObject("data") == null ? new JSONObject() : ticket.optJSONObject("data");
            String uploadUrl = d.optString("uploadUrl", "");
            String objectKey = d.optString("objectKey", "");
            // Content type precedence: the ticket's value, then args.contentType, then
            // application/octet-stream. The same value is later sent with the clone form.
            String contentType = d.optString("contentType", args.optString("contentType", "application/octet-stream"));
            if (uploadUrl.isEmpty() || objectKey.isEmpty()) {
                out.put("ok", false); out.put("error", "服务端未返回有效上传地址"); return out;
            }
            // 2) 流式直传原文件→对象存储。
            Request.Builder put = new Request.Builder().url(uploadUrl)
                    .put(new ProgressRequestBody(f, MediaType.parse(contentType), uploadProgressListener));
            // Ticket headers are copied as given, so the PUT carries whatever headers the ticket
            // specifies.
            JSONObject rh = d.optJSONObject("headers");
            if (rh != null) {
                Iterator<String> keys = rh.keys();
                while (keys.hasNext()) {
                    String k = keys.next();
                    put.header(k, rh.optString(k));
                }
            }
            long start = System.currentTimeMillis();
            String detail = "";
            // Stored before execute() so cancelVoiceUpload can abort it. Cancelling makes execute
            // throw, which the outer catch turns into ok false with the exception text.
            activeUploadCall = uploadHttp.newCall(put.build());
            try (Response pr = activeUploadCall.execute()) {
                String body = pr.body() != null ? pr.body().string() : "";
                if (!pr.isSuccessful()) {
                    // Example: a 403 with body text X gives detail "HTTP 403：X", and the error
                    // becomes "音频直传失败 HTTP 403：X".
                    detail = "HTTP " + pr.code() + (body.isEmpty() ? "" : "：" + body);
                    out.put("ok", false); out.put("status", pr.code());
                    out.put("error", "音频直传失败 " + detail);
                    apiLog("upload", "COS PUT", out.optString("error"), null, false, System.currentTimeMillis() - start);
                    return out;
                }
            }
            // Reached only after a 2xx PUT response.
            apiLog("upload", "COS PUT", "音频直传成功", null, true, System.currentTimeMillis() - start);
            // 3) 提交声纹表单
            JSONObject b = new JSONObject();
            b.put("name", args.optString("name", ""));
            b.put("model", args.optString("model", "latest"));
            b.put("mode", args.optString("mode", "clone"));
            b.put("audioName", args.optString("audioName", f.getName()));
            // audioSize is the local file length, the same size declared in the ticket request.
            b.put("audioSize", f.length());
            b.put("audioKey", objectKey);
            b.put("contentType", contentType);
            // Submitted once; this result is what the caller gets back on the success path.
            JSONObject r = call("/voices/clone", "POST", b);
            // 4) 成功后删除本地缓存文件
            if (r.optBoolean("ok")) {
                // The delete result is ignored. On failure the file is kept, so the caller can
                // retry with the same path.
                try { f.delete(); } catch (Exception ignored) {}
            }
            return r;
        } catch (Exception e) {
            // Covers cancellation, IO errors and JSON errors in any step; the message text is
            // returned as the error.
            try { out.put("ok", false); out.put("error", String.valueOf(e.getMessage())); } catch (Exception ignored) {}
            return out;
        } finally {
            // Reset on every exit path, so a later cancel never reaches a finished call.
            activeUploadCall = null;
        }
    }

    /**
     * Does nothing when no upload is active. The field is read once into a local, so the finally
     * block resetting it concurrently cannot cause a null dereference here.
     */
    public void cancelVoiceUpload() {
        Call call = activeUploadCall;
        if (call != null && !call.isCanceled()) call.cancel();
    }

    /**
     * Streams the file from disk in chunks instead of loading it into memory, and reports progress
     * as it writes.
     */
    private static final class ProgressRequestBody extends RequestBody {
        private final File file;
        private final MediaType contentType;
        private final UploadProgressListener listener;

        ProgressRequestBody(File file, MediaType contentType, UploadProgressListener listener) {
            this.file = file;
            this.contentType = contentType;
            this.listener = listener;
        }

        @Override public MediaType contentType() { return contentType; }
        /**
         * Gives the request a fixed Content-Length equal to the file size at the moment the
         * request is sent.
         */
        @Override public long contentLength() { return file.length(); }
        /**
         * Reads 64 KB at a time. For a 204800-byte file with full reads, progress is reported at
         * 65536, 131072, 196608 and 204800 bytes. Under execute() this runs on the calling thread,
         * so the listener does too.
         */
        @Override public void writeTo(BufferedSink sink) throws IOException {
            long total = file.length();
            long sent = 0;
            byte[] buffer = new byte[64 * 1024];
            try (FileInputStream in = new FileInputStream(file)) {
                int n;
                while ((n = in.read(buffer)) > 0) {
                    sink.write(buffer, 0, n);
                    sent += n;
                    // A null listener simply skips progress reporting; the upload still proceeds.
                    if (listener != null) listener.onProgress(sent, total);
                }
            }
        }
    }

    public JSONObject voiceCloneStatus(String taskId) {
        // taskId is inserted into the path as given; the GET is retried up to three times.
        return call("/voices/clone/" + taskId + "/status", "GET", null);
    }
    public JSONObject voiceMine() { return call("/voices/mine", "GET", null); }
    public JSONObject voiceDelete(int id) { return call("/voices/" + id, "DELETE", null); }
    /**
     * Passes an empty object, so the body holds only the token when one is stored.
     */
    public JSONObject voiceSave(int id) { return call("/voices/" + id + "/save", "POST", new JSONObject()); }
    public JSONObject voiceRename(int id, String name) {
        JSONObject b = new JSONObject();
        try { b.put("name", name == null ? "" : name); } catch (Exception ignored) {}
        // A null name is sent as "".
        return call("/voices/" + id + "/rename", "POST", b);
    }

    // ---- AI 文案 ----
    public JSONObject scriptGenerate(String productInfo) {
        JSONObject b = new JSONObject();
        try { b.put("productInfo", productInfo == null ? "" : productInfo); } catch (Exception ignored) {}
        // Sent once, as with every non-GET call; the server's reply is returned in call()'s shape.
        return call("/script/generate", "POST", b);
    }
    public JSONObject scriptTask(String taskId) {
        // taskId is inserted into the path as given, and this GET may be retried up to three
        // times.
        return call("/script/task/" + taskId, "GET", null);
    }
    public JSONObject scriptRewrite(String content) {
        JSONObject b = new JSONObject();
        try { b.put("content", content == null ? "" : content); } catch (Exception ignored) {}
        // A null content is sent as "".
        return call("/script/rewrite", "POST", b);
    }
}
