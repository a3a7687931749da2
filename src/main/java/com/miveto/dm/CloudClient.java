/*
 * Keeps one WebSocket to a cloud endpoint for a chosen live position, sending events, speak
 * messages, settings and play state upward and passing server messages to a Listener. When the
 * resolved URL is empty, the client stays in local mode and the send methods answer without using
 * the network. start() leads to connect(). The socket's onOpen sends hello, replays unacknowledged
 * and queued events, re-sends cached settings and starts the heartbeat. onFailure and onClosed
 * hand off to scheduleReconnect, which retries with backoff until stop(). Events share a seq
 * counter: a sent event waits in pending until an ack with its seq arrives, and a failed send
 * waits in the offline queue. The seq counter, pending and offline are touched only inside
 * synchronized methods.
 */
package com.miveto.dm;

import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import org.json.JSONObject;

/**
 * 云端 WebSocket 通道。
 *
 * token = 账号 token，livePositionId = 选定的工位。负责上行 event / speak /
 * settings / playstate，下行消息（ack / ping / pong 内部处理，其余交给 Listener），
 * 断线重连 + ping/pong 心跳 + 上行 seq 缓存重传。
 *
 * hello 固定携带 audioUrl:true + pool:true。
 */
public class CloudClient {

    /**
     * Callbacks can arrive on OkHttp socket threads or scheduler threads as well as on the
     * caller's thread. onDown gets every downstream message except ping, pong and ack. onState
     * gets the new state plus a status() snapshot. onApiLog gets one entry per logged send,
     * received message or state change.
     */
    public interface Listener {
        void onDown(JSONObject msg);
        void onState(String state, JSONObject info);
        void onApiLog(JSONObject entry);
    }

    private final Listener listener;

    private String url = "";
    private String token = "";
    private String livePositionId = "";
    private int versionCode = 0;

    /**
     * Shared by every connection. OkHttp sends protocol-level pings every 20 s on top of the JSON
     * heartbeat, and a readTimeout of 0 disables the read timeout, so an idle socket is not closed
     * for lack of data.
     */
    private final OkHttpClient http = new OkHttpClient.Builder()
            .pingInterval(20, TimeUnit.SECONDS)
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(0, TimeUnit.SECONDS)
            .retryOnConnectionFailure(true)
            .build();

    /**
     * Two threads run delayed connect() retries and heartbeat ticks, so neither runs on the
     * caller's thread.
     */
    private final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(2);

    private WebSocket ws;
    /**
     * Starts true, so nothing connects or retries before start(). stop() sets it again, and queued
     * retries and heartbeat chains end at their next check.
     */
    private volatile boolean manualStop = true;
    private volatile String state = "idle"; // local|connecting|connected|reconnecting|idle
    /**
     * Counts failed attempts since the last successful open. It picks the backoff delay and makes
     * connect() report reconnecting rather than connecting.
     */
    private int reconnectAttempt = 0;

    /**
     * One counter numbers both events and speak messages, so event seqs can skip values.
     * Local-mode sendEvent also advances it, while local-mode sendSpeak does not.
     */
    private int seq = 0;
    /**
     * Holds events that were sent but not yet acked, keyed by seq in send order. An ack removes
     * its entry, and every open resends what remains. Once it holds PENDING_MAX entries, further
     * sent events are not tracked.
     */
    private final LinkedHashMap<Integer, Pending> pending = new LinkedHashMap<>();
    private static final int PENDING_MAX = 500;

    /**
     * Holds events whose send failed, oldest first. At OFFLINE_MAX the oldest is dropped to make
     * room, and flushOffline empties the queue on the next open.
     */
    private final ArrayDeque<JSONObject> offline = new ArrayDeque<>();
    private static final int OFFLINE_MAX = 500;

    // 待下发的设置（修改时正好离线，连上后补发）
    private volatile JSONObject pendingSettings = null;

    // 事件类型映射
    private static final Map<String, String> EVENT_TYPE_MAP = new LinkedHashMap<>();
    static {
        // Translates local event kinds to cloud eventType names. sendEvent passes kinds not listed
        // here through unchanged.
        EVENT_TYPE_MAP.put("msg", "danmu");
        EVENT_TYPE_MAP.put("come", "welcome");
        EVENT_TYPE_MAP.put("follow", "follow");
        EVENT_TYPE_MAP.put("like", "like");
        EVENT_TYPE_MAP.put("gift", "gift");
        EVENT_TYPE_MAP.put("order", "order");
        EVENT_TYPE_MAP.put("alert", "system");
    }

    /**
     * Serves both as the interval between JSON pings and as the delay before the first ping after
     * an open.
     */
    private static final int HEARTBEAT_MS = 20000;
    private static final int PONG_TIMEOUT_MS = 10000;

    public CloudClient(Listener listener) {
        this.listener = listener;
    }

    // ---------- 公共 API ----------

    public String getLivePositionId() { return livePositionId; }

    /** mode：url 为空 = local，否则 remote。 */
    public String getMode() {
        return (url == null || url.isEmpty()) ? "local" : "remote";
    }

    public void setVersionCode(int vc) {
        // Negative codes are clamped to 0. The value goes out in each later hello.
        this.versionCode = Math.max(0, vc);
    }

    /**
     * Builds the snapshot under the lock, so the sizes of pending and offline are read while no
     * send method is changing them.
     */
    public synchronized JSONObject status() {
        JSONObject s = new JSONObject();
        try {
            s.put("mode", getMode());
            s.put("state", state);
            s.put("url", url);
            s.put("livePositionId", livePositionId);
            s.put("pending", pending.size());
            s.put("offline", offline.size());
        } catch (Exception ignored) {}
        return s;
    }

    /**
     * 解析云端 WS 地址。优先级：
     *   1) 明确配置项 cloud.url；
     *   2) 账号 API 主机 → ws/wss。
     * 返回空串 = local 模式。
     */
    public static String resolveUrl(AppConfig cfg) {
        // A non-blank cloud.url is returned as given, with no scheme change and no trailing slash
        // added.
        String explicit = safe(cfg.str("cloud.url", "")).trim();
        if (!explicit.isEmpty()) return explicit;
        String api = AccountClient.normalizeBase(cfg.str("account.apiBase", ""));
        if (api.isEmpty()) return "";
        String u;
        if (api.startsWith("https://")) u = "wss://" + api.substring("https://".length());
        else if (api.startsWith("http://")) u = "ws://" + api.substring("http://".length());
        else u = "ws://" + api;
        if (!u.endsWith("/")) u = u + "/";
        return u;
    }

    /** token：优先 cloud.token，回退登录态 token。 */
    public static String resolveToken(AppConfig cfg) {
        // Blank or whitespace-only values count as unset at both levels.
        String t = safe(cfg.str("cloud.token", "")).trim();
        if (!t.isEmpty()) return t;
        return safe(cfg.str("account.token", "")).trim();
    }

    private static String safe(String s) { return s == null ? "" : s; }

    public synchronized void configure(String newUrl, String newToken, String newLivePositionId) {
        // Null arguments compare as empty strings, so passing null for a value that is already
        // empty does not count as a change.
        boolean changed = !safe(newUrl).equals(url)
                || !safe(newToken).equals(token)
                || !safe(newLivePositionId).equals(livePositionId);
        url = safe(newUrl);
        token = safe(newToken);
        livePositionId = safe(newLivePositionId);
        // Only an existing socket triggers stop() then start(). That reconnects with the new
        // values, or switches to local when the new URL is empty. With ws null, the new values are
        // simply read by the next connect(), including a retry already scheduled.
        if (changed && ws != null) {
            stop();
            start();
        }
    }

    public synchronized void start() {
        manualStop = false;
        if ("local".equals(getMode())) {
            setState("local");
            return;
        }
        // Prevents a second socket when start() is called while one is open or still connecting.
        if (ws != null) return;
        connect();
    }

    public synchronized void stop() {
        // ws is cleared before close(), so the old socket's onClosed finds itself replaced and
        // schedules no reconnect.
        manualStop = true;
        WebSocket w = ws;
        ws = null;
        if (w != null) {
            try { w.close(1000, "client stop"); } catch (Exception ignored) {}
        }
        setState("idle");
    }

    private void setState(String s) {
        this.state = s;
        if (listener != null) {
            // The listener is told synchronously, on whichever thread changed the state.
            listener.onState(s, status());
        }
        // 连接状态变化写入接口调用记录
        apiLog("state", s, "", null, true, 0);
    }

    /** 接口调用记录（一次上/下行或重要操作）。 */
    private void apiLog(String kind, String target, String summary, JSONObject detail, boolean ok, long ms) {
        // Entries are built only when a listener exists. The summary is cut to 300 characters
        // while detail keeps the whole message, and any JSON error drops the entry.
        if (listener == null) return;
        try {
            JSONObject e = new JSONObject();
            e.put("time", isoNow());
            e.put("kind", kind);
            e.put("target", target == null ? "" : target);
            final String sm = summary == null ? "" : summary;
            e.put("summary", sm.length() > 300 ? sm.substring(0, 300) : sm);
            e.put("detail", detail == null ? JSONObject.NULL : detail);
            e.put("ok", ok);
            e.put("duration", ms);
            listener.onApiLog(e);
        } catch (Exception ignored) {}
    }

    private static String isoNow() {
        // A new formatter is made on each call because SimpleDateFormat instances must not be
        // shared between threads, and apiLog runs on socket, scheduler and caller threads. Times
        // are UTC with a literal Z suffix.
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date());
    }

    /** 把一条上行消息转成人可读摘要。 */
    private String describe(JSONObject msg) {
        // Used only for log summaries. An unknown type is summarised by the type string itself.
        String t = msg.optString("type");
        switch (t) {
            case "hello": return "握手 livePositionId=" + msg.optString("livePositionId");
            case "event": return "#" + msg.optInt("seq") + " [" + msg.optString("eventType") + "] " + msg.optString("nickname") + "：" + msg.optString("content");
            case "settings": return "下发设置 mode=" + (msg.optJSONObject("settings") == null ? "-" : msg.optJSONObject("settings").optString("mode"));
            case "speak": return "#" + msg.optInt("seq") + " 插话：" + msg.optString("text");
            case "ping": return "心跳";
            default: return t;
        }
    }

    /** 上行消息：先发出，再记一条接口调用。返回是否发出成功。 */
    private boolean sendLogged(JSONObject m) {
        // A failed send is logged as ws-up-fail. The caller decides whether to queue the message.
        boolean ok = send(m);
        apiLog(ok ? "ws-up" : "ws-up-fail", m.optString("type"), describe(m), m, ok, 0);
        return ok;
    }

    // ---------- 连接 ----------

    private synchronized void connect() {
        // A delayed reconnect that fires after stop(), after the url was cleared, or after start()
        // already connected does nothing.
        if (manualStop || url.isEmpty() || ws != null) return;
        // A scheduled retry reports reconnecting, while a first attempt reports connecting.
        setState(reconnectAttempt > 0 ? "reconnecting" : "connecting");
        try {
            Request req = new Request.Builder().url(url).build();
            // newWebSocket returns at once. connect() holds the lock until ws is assigned, so the
            // synchronized replay methods called from onOpen wait until send() can find the
            // socket.
            ws = http.newWebSocket(req, new WebSocketListener() {
                @Override
                public void onOpen(WebSocket webSocket, Response response) {
                    // Resets backoff, so the next drop starts again at 1 s.
                    reconnectAttempt = 0;
                    setState("connected");
                    // hello：固定 audioUrl:true + pool:true
                    JSONObject hello = new JSONObject();
                    try {
                        hello.put("type", "hello");
                        hello.put("token", token);
                        hello.put("livePositionId", livePositionId);
                        hello.put("client", "miveto-android");
                        hello.put("version", "0.4.0");
                        hello.put("versionCode", versionCode);
                        hello.put("audioUrl", true);
                        hello.put("pool", true);
                        hello.put("ts", System.currentTimeMillis());
                    } catch (Exception ignored) {}
                    // hello goes straight to this socket before the replays, so on this connection
                    // it comes before every resent event and before the cached settings.
                    webSocket.send(hello.toString());
                    apiLog("ws-up", "hello", describe(hello), hello, true, 0);
                    // Unacked events go first with their old seqs, then events that never left,
                    // then the latest settings.
                    resendPending();
                    flushOffline();
                    flushPendingSettings();
                    // Each open starts its own heartbeat chain bound to this socket.
                    startHeartbeat(webSocket);
                }

                @Override
                public void onMessage(WebSocket webSocket, String text) {
                    try {
                        // Text that is not a JSON object is dropped without a log entry.
                        JSONObject msg = new JSONObject(text);
                        handleDown(msg);
                    } catch (Exception ignored) {}
                }

                @Override
                public void onFailure(WebSocket webSocket, Throwable t, Response response) {
                    apiLog("ws-down", "连接失败", "原因：" + (t == null ? "未知" : t.getMessage()), null, false, 0);
                    // A failure and a normal close both lead to a retry unless stop() was called.
                    // A close with code 1000 from the server is retried too.
                    scheduleReconnect(webSocket);
                }

                @Override
                public void onClosed(WebSocket webSocket, int code, String reason) {
                    apiLog("ws-down", "连接关闭", "code=" + code + " reason=" + (reason == null ? "" : reason), null, false, 0);
                    scheduleReconnect(webSocket);
                }
            });
        } catch (Exception e) {
            // Request building or socket creation threw, for example on a malformed URL. Passing
            // null skips the stale-socket check, so a retry is scheduled unless the client was
            // stopped.
            scheduleReconnect(null);
        }
    }

    private void scheduleReconnect(WebSocket from) {
        synchronized (this) {
            // 已被 stop/start 换下的旧连接关闭时，不再清掉当前连接。
            if (from != null && from != ws) return;
            ws = null;
            if (manualStop) return;
            // 指数退避，上限 30s
            long delay = Math.min(30000L, 1000L * (1L << Math.min(reconnectAttempt++, 5)));
            setState("reconnecting");
            // The retried connect() re-reads url, manualStop and ws under the lock, so a stop or a
            // newer connection in the meantime turns it into a no-op.
            scheduler.schedule(this::connect, delay, TimeUnit.MILLISECONDS);
        }
    }

    // ---------- 心跳 ----------

    private void startHeartbeat(final WebSocket socket) {
        // Reschedules itself every 20 s until its socket is no longer current or the client
        // stopped; that ends the chain. Each onOpen starts a new one.
        scheduler.schedule(new Runnable() {
            @Override
            public void run() {
                WebSocket w = ws;
                // ws differs once the socket is replaced or dropped.
                if (w != socket || manualStop) return;
                JSONObject ping = new JSONObject();
                try { ping.put("type", "ping"); ping.put("ts", System.currentTimeMillis()); } catch (Exception ignored) {}
                // The send result is not checked; the tick logs and reschedules either way.
                w.send(ping.toString());
                apiLog("ws-ping", "ping", "心跳已发送", null, true, 0);
                scheduler.schedule(this, HEARTBEAT_MS, TimeUnit.MILLISECONDS);
            }
        }, HEARTBEAT_MS, TimeUnit.MILLISECONDS);
    }

    // ---------- 下行 ----------

    private synchronized void handleDown(JSONObject msg) {
        String t = msg.optString("type");
        // Log summary: an ack shows its seq, a pong gets a fixed label, any message with a text
        // field shows that text, a control message shows its action, and everything else is empty.
        String sum = "ack".equals(t) ? ("确认 #" + msg.optInt("seq"))
                : ("pong".equals(t) ? "心跳应答"
                : (msg.has("text") ? msg.optString("text")
                : ("control".equals(t) ? "控制指令 " + msg.optString("action") : "")));
        apiLog("ws-down", t, sum, msg, true, 0);
        if ("ping".equals(t)) {
            JSONObject pong = new JSONObject();
            // A server ping is answered with a pong echoing its ts, or the current time if ts is
            // absent. The reply goes through send() and is not logged as upstream.
            try { pong.put("type", "pong"); pong.put("ts", msg.optLong("ts", System.currentTimeMillis())); } catch (Exception ignored) {}
            send(pong);
            return;
        }
        if ("pong".equals(t)) return;
        if ("ack".equals(t)) {
            // An ack without seq yields -1 and removes nothing. Acks for speak seqs or unknown
            // seqs find no entry.
            int s = msg.optInt("seq", -1);
            if (s >= 0) pending.remove(s);
            return;
        }
        // Every other type, including control and unknown types, reaches the listener while this
        // instance's lock is held.
        if (listener != null) listener.onDown(msg);
    }

    private boolean send(JSONObject o) {
        // ws is read once, so a concurrent stop() cannot null it between the check and the send.
        // false also covers OkHttp refusing the message when the socket is closing or its outgoing
        // buffer is full.
        WebSocket w = ws;
        if (w == null) return false;
        try {
            return w.send(o.toString());
        } catch (Exception e) {
            return false;
        }
    }

    // ---------- 上行 ----------

    /** 上报事件。离线/断链入队重发。 */
    public synchronized JSONObject sendEvent(JSONObject event) {
        JSONObject result = new JSONObject();
        try {
            // Local mode only advances seq and reports it, without building or storing a message.
            if ("local".equals(getMode())) {
                seq++;
                result.put("ok", true);
                result.put("mode", "local");
                result.put("seq", seq);
                return result;
            }

            seq++;
            int s = seq;
            JSONObject msg = new JSONObject();
            msg.put("type", "event");
            msg.put("seq", s);
            // The event's own livePositionId overrides the configured one when present.
            msg.put("livePositionId", event.optString("livePositionId", livePositionId));
            String type = event.optString("eventType");
            // Examples: eventType come becomes welcome, an unlisted share stays share, and an
            // event with no eventType key becomes danmu.
            String mapped = EVENT_TYPE_MAP.containsKey(type) ? EVENT_TYPE_MAP.get(type) : event.optString("eventType", "danmu");
            msg.put("eventType", mapped);
            msg.put("nickname", event.optString("nickname", ""));
            msg.put("content", event.optString("content", ""));
            msg.put("roomId", event.optString("roomId", ""));
            msg.put("timestamp", event.optLong("timestamp", System.currentTimeMillis()));

            boolean sent = sendLogged(msg);
            // A queued event keeps the seq given here, so its later send carries the same number.
            if (!sent) {
                if (offline.size() >= OFFLINE_MAX) offline.pollFirst();
                offline.addLast(msg);
                result.put("ok", false);
                result.put("queued", true);
                result.put("seq", s);
                return result;
            }
            // Tracking starts only after a successful send. An ack for an untracked seq is ignored
            // in handleDown.
            if (pending.size() < PENDING_MAX) {
                pending.put(s, new Pending(msg, System.currentTimeMillis()));
            }
            result.put("ok", true);
            result.put("seq", s);
        } catch (Exception ignored) {}
        return result;
    }

    /** 上报插话（文本 + 优先级）。未连接时不缓存，直接返回 offline。 */
    public synchronized JSONObject sendSpeak(String text, int priority) {
        JSONObject result = new JSONObject();
        try {
            // Text is trimmed before the empty check and before sending, so whitespace-only input
            // returns reason empty.
            String t = text == null ? "" : text.trim();
            if (t.isEmpty()) {
                result.put("ok", false);
                result.put("reason", "empty");
                return result;
            }
            if ("local".equals(getMode())) {
                result.put("ok", true);
                result.put("mode", "local");
                return result;
            }
            // Unlike events, speak messages are neither queued nor tracked for ack, so one lost in
            // transit is not resent.
            if (ws == null) {
                result.put("ok", false);
                result.put("reason", "offline");
                return result;
            }
            // seq is taken only once a socket exists, so refused calls do not use up numbers.
            seq++;
            int s = seq;
            JSONObject msg = new JSONObject();
            msg.put("type", "speak");
            msg.put("seq", s);
            msg.put("livePositionId", livePositionId);
            msg.put("text", t);
            msg.put("priority", priority);
            msg.put("timestamp", System.currentTimeMillis());
            result.put("ok", sendLogged(msg));
            result.put("seq", s);
        } catch (Exception ignored) {}
        return result;
    }

    /** 上报设置。连接中立即下发；断开时缓存最新一份，连上/重连后补发。 */
    public synchronized JSONObject sendSettings(JSONObject settings) {
        JSONObject result = new JSONObject();
        try {
            // The latest settings are kept even when sent live, so flushPendingSettings sends them
            // again on every later open. A null argument becomes an empty object.
            pendingSettings = settings == null ? new JSONObject() : settings;
            if (ws == null) {
                // 未连接：缓存最新设置，连上后自动补发；有地址时顺带发起连接
                if (!url.isEmpty() && !"local".equals(getMode())) {
                    // start() also clears manualStop, so calling this after stop() makes the
                    // client connect again.
                    start();
                }
                // The entry is logged as ok although nothing has gone out yet; the result marks it
                // queued.
                apiLog("ws-up", "settings", "云端未连接，设置已缓存，连上后自动下发", settings, true, 0);
                result.put("ok", true);
                result.put("queued", true);
                return result;
            }
            JSONObject msg = new JSONObject();
            msg.put("type", "settings");
            msg.put("livePositionId", livePositionId);
            msg.put("settings", pendingSettings);
            msg.put("timestamp", System.currentTimeMillis());
            // Settings messages carry no seq and are not tracked for ack.
            result.put("ok", sendLogged(msg));
        } catch (Exception ignored) {}
        return result;
    }

    /** 连接建立后补发缓存的设置（sendSettings 在离线时缓存过） */
    private synchronized void flushPendingSettings() {
        // Reads livePositionId at send time, so settings cached before a configure() go out under
        // the new position.
        if (pendingSettings == null) return;
        try {
            JSONObject msg = new JSONObject();
            msg.put("type", "settings");
            msg.put("livePositionId", livePositionId);
            msg.put("settings", pendingSettings);
            msg.put("timestamp", System.currentTimeMillis());
            sendLogged(msg);
        } catch (Exception ignored) {}
    }

    /** 上报播放状态（best-effort 单发；断链时丢弃）。 */
    public void sendPlayState(boolean playing, int queueLength) {
        // Sent without a log entry or seq. A negative queue length is sent as 0.
        if ("local".equals(getMode())) return;
        WebSocket w = ws;
        if (w == null) return;
        try {
            JSONObject msg = new JSONObject();
            msg.put("type", "playstate");
            msg.put("livePositionId", livePositionId);
            msg.put("playing", playing);
            msg.put("queueLength", Math.max(0, queueLength));
            msg.put("ts", System.currentTimeMillis());
            w.send(msg.toString());
        } catch (Exception ignored) {}
    }

    private synchronized void flushOffline() {
        // The queue is copied and cleared first. Events whose send fails here are not put back,
        // and sent ones join pending under their original seq.
        List<JSONObject> items = new ArrayList<>(offline);
        offline.clear();
        for (JSONObject m : items) {
            if (send(m)) {
                int s = m.optInt("seq");
                if (pending.size() < PENDING_MAX) pending.put(s, new Pending(m, System.currentTimeMillis()));
            }
        }
    }

    private synchronized void resendPending() {
        // Entries are resent in the order they were first sent. They stay in pending until acked,
        // so a later open sends them again.
        for (Map.Entry<Integer, Pending> e : pending.entrySet()) {
            e.getValue().sentAt = System.currentTimeMillis();
            send(e.getValue().payload);
        }
    }

    private static class Pending {
        JSONObject payload;
        long sentAt;
        Pending(JSONObject p, long t) { payload = p; sentAt = t; }
    }
}
