/*
 * Plays a live task's spoken audio, received from a remote server over a WebSocket and an HTTP
 * API, through the AudioPlayer in sequence order. With v6Mode on, which is how it starts and which
 * nothing in this class changes, the server pushes v6_batch messages of audio URLs. Otherwise the
 * client asks for text batches over the socket, sends each line to makeAudio, and downloads the
 * audio URLs that come back. Downloads are parked in orderedDownloads by sequence number, and
 * drainOrderedDownloadsLocked hands them to the player in order, waiting for gaps only up to a
 * timeout. A fixed-delay ticker, a 20-second heartbeat and the player's state callbacks keep
 * refilling the pipeline, while sessionGeneration lets stop() and voice changes void work still in
 * flight. When the socket drops, recently played audio is replayed from local files until the
 * connection returns.
 */
package com.miveto.dm;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import org.json.JSONArray;
import org.json.JSONObject;

public class CompatPullClient {
  /**
   * Content type of every body sent by postJson.
   */
  private static final MediaType JSON_TYPE = MediaType.parse("application/json; charset=utf-8");
  /**
   * Sizes the worker pool and caps pendingTts in fillPipeline; the same pool also runs audio
   * downloads, so synthesis and downloads compete for these threads.
   */
  private static final int MAX_TTS_WORKERS = 6;
  /**
   * Also the number of consecutive sequence numbers drainOrderedDownloadsLocked needs before the
   * first release, and the floor for maxAudioBuffer in loadRuntimeConfig.
   */
  private static final int INITIAL_AUDIO_BUFFER = 6;     /* 启动时至少凑齐这几条音频再起播 */
  /**
   * How long drainOrderedDownloadsLocked waits on a missing sequence number before it skips ahead
   * to the lowest one it holds.
   */
  private static final int AUDIO_SEQUENCE_TIMEOUT_MS = 25000;
  /**
   * Used when the mytask response has no appMaxAudio value.
   */
  private static final int DEFAULT_MAX_AUDIO = 20;
  private static final int DEFAULT_TEXT_TARGET = 12;
  /**
   * Upper bound on recentAudio; the oldest entries are dropped first.
   */
  private static final int RECENT_AUDIO_LIMIT = 1000;
  /**
   * Caps the offline replay snapshot, and sets the window of newest items that replayRecentV6
   * cycles through.
   */
  private static final int OFFLINE_REPLAY_LIMIT = 30;
  /**
   * Period of the pipeline ticker; checkV6Silence also uses it as its silence threshold.
   */
  private static final int PIPELINE_TICK_MS = 5000;
  /**
   * Base wait before the first stall recovery; each further attempt adds 3 s in v6 mode or 4 s
   * otherwise, up to a cap.
   */
  private static final int STALL_RECOVERY_THRESHOLD_MS = 8000; /* 队列持续为 0 且无补货动作 → 强制补货 */
  /**
   * After a failed or refused makeAudio call, fillPipeline starts no synthesis until this much
   * time has passed.
   */
  private static final int TTS_RETRY_BACKOFF_MS = 5000;
  /**
   * When the configured anchor voice equals this ID, configuredTtsRate raises the rate to at least
   * CF01_LEGACY_MIN_RATE.
   */
  private static final String VOICE_CF01 = "cosyvoice-v3.5-flash-hm787f24-ecf728bc81194caaa27b91b5a075f23b";
  private static final float CF01_LEGACY_MIN_RATE = 1.12f;

  private final AppConfig config;
  private final AudioPlayer audio;
  private final CloudClient.Listener listener;
  private final OkHttpClient http;
  /**
   * Two threads shared by reconnect timers, heartbeats and the pipeline ticker.
   */
  private final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(2);
  private final ExecutorService worker = Executors.newFixedThreadPool(MAX_TTS_WORKERS);
  /**
   * Runs bullet uploads and the mytask fetch, so those HTTP calls never wait behind synthesis or
   * downloads.
   */
  private final ExecutorService ioWorker = Executors.newCachedThreadPool();
  /**
   * Lines waiting for synthesis. Lines that fail or are interrupted go back at the front, so their
   * order is kept.
   */
  private final ArrayDeque<String> textQueue = new ArrayDeque<String>();
  /**
   * Downloaded but not yet played items keyed by sequence number; TreeMap ordering lets firstKey
   * find the lowest waiting number when a gap is skipped.
   */
  private final TreeMap<Integer, AudioItem> orderedDownloads = new TreeMap<Integer, AudioItem>();
  /**
   * Items already handed to the player; source for the offline snapshot and for v6 stall replay.
   */
  private final ArrayDeque<AudioItem> recentAudio = new ArrayDeque<AudioItem>();
  /**
   * Items frozen at the moment of going offline; filled by markOffline and read by
   * replayOfflineCacheIfNeeded.
   */
  private final List<AudioItem> offlineReplaySnapshot = new ArrayList<AudioItem>();
  private final File cacheDir;

  private volatile WebSocket ws;
  private volatile String wsUrl = "";
  private volatile String apiBase = "";
  private volatile String token = "";
  private volatile String livePositionId = "";
  /**
   * Starts true, so the ticker, callbacks and reconnects do nothing until start() is called.
   */
  private volatile boolean manualStop = true;
  private volatile boolean paused = false;
  private volatile boolean v6Mode = true;
  private volatile String state = "idle";
  private volatile int latestQueueLength = 0;
  private volatile boolean latestPlaying = false;
  /**
   * pendingTts and pendingDownloads count work in flight, and fillPipeline counts them against the
   * buffer target; they are zeroed whenever sessionGeneration advances.
   */
  private volatile int pendingTts = 0;
  private volatile int pendingDownloads = 0;
  /**
   * Local counter fed through nextAudioSeq; becomes the xuhao of makeAudio requests and the
   * fallback sequence number of their results.
   */
  private volatile int audioSeq = 0;
  private volatile int eventSeq = 0;
  /**
   * Async tasks capture this when they start and drop their results, and skip their counter
   * decrements, if stop() or a voice change has bumped it since.
   */
  private volatile int sessionGeneration = 0;
  /**
   * Next sequence number due at the player; everything below it has been handed over or skipped.
   */
  private volatile int nextPlaySeq = 1;
  private volatile int targetAudioBuffer = INITIAL_AUDIO_BUFFER;
  private volatile int maxAudioBuffer = DEFAULT_MAX_AUDIO;
  private volatile int textTarget = DEFAULT_TEXT_TARGET;
  private volatile long missingSequenceSince = 0L;
  private volatile long ttsRetryAt = 0L;
  private volatile long zeroQueueSince = 0L;       /* 队列持续为 0 的起始时间 */
  private volatile int stallRecoveryAttempts = 0;  /* 累计补货尝试，防抖 */
  private volatile boolean offlineDetected = false;
  private volatile boolean pipelineTickerStarted = false;
  /**
   * Not volatile, because every read and write of it happens while holding this object's monitor.
   */
  private boolean initialAudioReady = false;
  private volatile int reconnectAttempt = 0;
  private volatile long lastTextRequestAt = 0L;
  private volatile long lastHeartbeatAt = 0L;
  /**
   * The cursor and budget are only touched under this object's monitor, through the synchronized
   * offline helpers.
   */
  private int offlineReplayCursor = 0;
  private int offlineReplayBudget = 0;
  /**
   * Start time of a v6 period with nothing playing, queued or in flight; 0 means no such period is
   * being timed.
   */
  private volatile long v6StarvingSince = 0L;
  private volatile int v6ReplayCursor = 0;
  /**
   * Start of the current v6 playback silence as checkV6Silence measures it; 0 means none is being
   * timed.
   */
  private volatile long v6SilentSince = 0L;
  private volatile String activeVoiceId = "";
  /**
   * Replaced as a whole with an unmodifiable set, so readers take one reference and never see a
   * partly built set.
   */
  private volatile Set<String> allowedVoiceIds = Collections.emptySet();

  public CompatPullClient(Context context, AppConfig config, AudioPlayer audio, CloudClient.Listener listener) {
    this.config = config;
    this.audio = audio;
    this.listener = listener;
    // Downloaded audio is cached under the app's private files directory, in a fixed subfolder.
    this.cacheDir = new File(context.getApplicationContext().getFilesDir(), "compat-audio");
    if (!cacheDir.exists()) {
      cacheDir.mkdirs();
    }
    // Applies local speech settings before any server message arrives; changedByRemote is false,
    // so this can set the allowed voices but never clears queues.
    applyRuntimeSettings(config.all().optJSONObject("speech"), false);
    // A read timeout of 0 turns off the read timeout, so a quiet WebSocket is not dropped; the
    // 20-second ping keeps the connection alive instead.
    this.http = new OkHttpClient.Builder()
        .pingInterval(20, TimeUnit.SECONDS)
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(0, TimeUnit.SECONDS)
        .retryOnConnectionFailure(true)
        .build();
  }

  public String getLivePositionId() {
    return livePositionId;
  }

  public String getMode() {
    return wsUrl.isEmpty() ? "local" : "pull";
  }

  /**
   * Records the endpoint and credentials, derives the HTTP base, and restarts the session only
   * when something changed and a socket exists.
   */
  public synchronized void configure(String inputWsUrl, String inputToken, String inputLivePositionId) {
    // Compared before assignment so the restart check sees the old values; null inputs count as
    // empty strings.
    final boolean changed = !safe(inputWsUrl).equals(wsUrl)
        || !safe(inputToken).equals(token)
        || !safe(inputLivePositionId).equals(livePositionId);
    this.wsUrl = safe(inputWsUrl);
    this.token = safe(inputToken);
    this.livePositionId = safe(inputLivePositionId);
    // A configured account API base takes precedence over one derived from the WebSocket URL.
    final String compatApiBase = AccountClient.normalizeBase(config.str("account.apiBase", ""));
    if (!compatApiBase.isEmpty()) {
      this.apiBase = compatApiBase;
    } else {
      this.apiBase = wsUrl
          .replaceFirst("^ws://", "http://")
          .replaceFirst("^wss://", "https://");
    }
    while (this.apiBase.endsWith("/")) {
      this.apiBase = this.apiBase.substring(0, this.apiBase.length() - 1);
    }
    // Without a socket there is no live session to restart, so the new values simply take effect
    // on the next start().
    if (changed && ws != null) {
      stop();
      start();
    }
  }

  /**
   * Clears pause and offline state, then connects only when URL, token and task ID are all
   * present.
   */
  public synchronized void start() {
    manualStop = false;
    paused = false;
    offlineDetected = false;
    zeroQueueSince = 0L;
    stallRecoveryAttempts = 0;
    // Runs even on the early returns below, so a repeated start() also discards any offline
    // snapshot.
    resetOfflineReplay();
    if (wsUrl.isEmpty() || token.isEmpty() || livePositionId.isEmpty()) {
      setState("local");
      return;
    }
    // An open or connecting socket already exists, so a second one is never created.
    if (ws != null) {
      return;
    }
    loadRuntimeConfig();
    // The ticker is started only once per instance; later calls return at once.
    startPipelineTicker();
    connect();
  }

  /**
   * Ends the session, discards all queued and in-flight work, and blocks reconnects.
   */
  public synchronized void stop() {
    // Set first so reconnect timers, heartbeats and callbacks that fire during shutdown stop at
    // once.
    manualStop = true;
    final WebSocket socket = ws;
    // Cleared before closing, so the close callback's socketLost sees a different socket and does
    // not mark offline or reconnect.
    ws = null;
    if (socket != null) {
      try {
        socket.close(1000, "client stop");
      } catch (Exception ignored) {
      }
    }
    textQueue.clear();
    synchronized (this) {
      orderedDownloads.clear();
      missingSequenceSince = 0L;
      audioSeq = 0;
      eventSeq = 0;
      // Voids results of synthesis and downloads still running, which is why the counters below
      // can be zeroed directly.
      sessionGeneration++;
      pendingTts = 0;
      pendingDownloads = 0;
      lastTextRequestAt = 0L;
      ttsRetryAt = 0L;
      nextPlaySeq = 1;
      initialAudioReady = false;
    }
    resetOfflineReplay();
    zeroQueueSince = 0L;
    stallRecoveryAttempts = 0;
    setState("idle");
  }

  /**
   * The server is told the pause state on every call, even when it did not change.
   */
  public synchronized void setPaused(boolean nextPaused) {
    final boolean changed = paused != nextPaused;
    paused = nextPaused;
    sendPauseState(paused);
    if (paused) {
      audio.pausePlayback();
      // While paused the player's queue is treated as empty, and the TTS backoff and stall timers
      // are dropped so nothing fires straight after resume.
      latestQueueLength = 0;
      ttsRetryAt = 0L;
      zeroQueueSince = 0L;
    } else {
      audio.resumePlayback();
      // In v6 mode the server pushes audio, so only the pull pipeline needs a manual refill on
      // resume.
      if (!v6Mode) {
        fillPipeline();
      }
    }
    if (changed) {
      Log.i("MivetoAudio", paused ? "已暂停：停止补货和播放" : "已继续：恢复补货");
    }
  }

  /**
   * Does nothing without a socket; send failures are ignored.
   */
  private void sendPauseState(boolean nextPaused) {
    final WebSocket socket = ws;
    if (socket == null) {
      return;
    }
    try {
      final JSONObject message = new JSONObject();
      message.put("type", nextPaused ? "pause" : "resume");
      message.put("task_id", livePositionId);
      message.put("timestamp", System.currentTimeMillis());
      socket.send(message.toString());
    } catch (Exception ignored) {
    }
  }

  /**
   * Player callback. It records what the player holds and, in pull mode, tops up text and audio.
   */
  public synchronized void onPlaybackState(boolean playing, int queueLength) {
    latestPlaying = playing;
    latestQueueLength = Math.max(0, queueLength);
    // Any queued audio ends a stall, so the stall timer and the attempt count both reset.
    if (queueLength > 0) {
      zeroQueueSince = 0L;
      stallRecoveryAttempts = 0;
    }
    // Sent before the pause check, so the server hears the play state even while paused.
    sendV6PlayState(playing, queueLength);
    if (paused || manualStop) {
      return;
    }
    // While offline, pull mode replays cached audio instead of asking for text it cannot get.
    if (!v6Mode && offlineDetected) {
      replayOfflineCacheIfNeeded();
      return;
    }
    if (!v6Mode) {
      maybeRequestText();
      fillPipeline();
    }
  }

  /**
   * Builds a status snapshot for the listener and UI.
   */
  public JSONObject status() {
    final JSONObject out = new JSONObject();
    try {
      out.put("mode", getMode());
      out.put("state", state);
      out.put("paused", paused);
      out.put("url", wsUrl);
      out.put("livePositionId", livePositionId);
      out.put("textQueue", textQueue.size());
      out.put("pendingTts", pendingTts);
      out.put("pendingDownloads", pendingDownloads);
      out.put("audioQueue", latestQueueLength);
      out.put("targetAudioBuffer", targetAudioBuffer);
      out.put("maxAudioBuffer", maxAudioBuffer);
      out.put("nextPlaySeq", nextPlaySeq);
      out.put("orderedDownloads", orderedDownloads.size());
      out.put("recentAudio", recentAudio.size());
      out.put("offlineDetected", offlineDetected);
      out.put("stallRecoveryAttempts", stallRecoveryAttempts);
      // How long the pull-mode queue has been empty, or 0 when no empty period is being timed.
      out.put("zeroQueueMs", zeroQueueSince == 0L
          ? 0L
          : Math.max(0L, System.currentTimeMillis() - zeroQueueSince));
    } catch (Exception ignored) {
    }
    return out;
  }

  /**
   * Answers at once with queued true and a local sequence number; the upload runs later on
   * ioWorker.
   */
  public JSONObject sendEvent(final JSONObject event) {
    final JSONObject out = new JSONObject();
    try {
      out.put("ok", true);
      out.put("queued", true);
      out.put("seq", nextEventSeq());
      final String eventType = event.optString("eventType", "msg");
      final String nickname = event.optString("nickname", "");
      final String content = event.optString("content", "");
      ioWorker.execute(new Runnable() {
        @Override public void run() {
          try {
            final JSONObject body = new JSONObject();
            body.put("live_id", livePositionId);
            body.put("type", eventType);
            body.put("nickname", nickname);
            body.put("content", content);
            postJson("/socket/httpapi/bullet", body);
          } catch (Exception e) {
            // Failures are only logged; the result already returned to the caller still says ok.
            apiLog("http", "/socket/httpapi/bullet", "弹幕上报失败：" + e.getMessage(), false);
          }
        }
      });
    } catch (Exception ignored) {
    }
    return out;
  }

  /**
   * Synthesizes an ad-hoc line outside the text queue; a blank or null text is refused with reason
   * "empty".
   */
  public JSONObject sendSpeak(String text, int priority) {
    final JSONObject out = new JSONObject();
    try {
      final String cleanText = text == null ? "" : text.trim();
      if (cleanText.isEmpty()) {
        out.put("ok", false);
        out.put("reason", "empty");
        return out;
      }
      out.put("ok", true);
      out.put("queued", true);
      // A priority of at least 1 makes handleAudioItem pass the result straight to the player,
      // bypassing sequence ordering.
      final int finalPriority = priority > 0 ? priority : 1;
      worker.execute(new Runnable() {
        @Override public void run() {
          synthesize(cleanText, finalPriority);
        }
      });
    } catch (Exception ignored) {
    }
    return out;
  }

  /**
   * Runs the HTTP call on the caller's thread; ok is true only when the response body carries code
   * 200.
   */
  public JSONObject sendSettings(JSONObject settings) {
    final JSONObject out = new JSONObject();
    try {
      final JSONObject body = new JSONObject();
      body.put("task_id", livePositionId);
      body.put("settings", settings == null ? new JSONObject() : settings);
      final JSONObject result = postJson("/api/v1.live/upset", body);
      out.put("ok", result.optInt("code", 0) == 200);
    } catch (Exception e) {
      try {
        out.put("ok", false);
        out.put("error", String.valueOf(e.getMessage()));
      } catch (Exception ignored) {
      }
    }
    return out;
  }

  /**
   * Lets the player report its state directly; in pull mode the queue length still feeds
   * fillPipeline's budget.
   */
  public void sendPlayState(boolean playing, int queueLength) {
    latestQueueLength = Math.max(0, queueLength);
    sendV6PlayState(playing, queueLength);
  }

  /**
   * Tells the server what the player holds; only in v6 mode and only with an open socket.
   */
  private void sendV6PlayState(boolean playing, int queueLength) {
    final WebSocket socket = ws;
    if (socket == null || !v6Mode) {
      return;
    }
    try {
      final JSONObject out = new JSONObject();
      out.put("type", "playstate");
      out.put("livePositionId", livePositionId);
      out.put("playing", playing);
      out.put("queueLength", Math.max(0, queueLength));
      // nextXuhao estimates the number now playing, assuming the player holds consecutive items:
      // nextPlaySeq 15 with 3 queued and one playing gives 15 - 4 = 11. The result is kept at 1 or
      // more.
      final int queueHead = Math.max(0, queueLength) + (playing ? 1 : 0);
      out.put("nextXuhao", Math.max(1, nextPlaySeq - queueHead));
      out.put("remainingMs", 0);
      out.put("ts", System.currentTimeMillis());
      socket.send(out.toString());
    } catch (Exception ignored) {
    }
  }

  /**
   * Opens the socket; the listener below drives state, message handling and reconnects.
   */
  private synchronized void connect() {
    if (manualStop || wsUrl.isEmpty()) {
      return;
    }
    setState(reconnectAttempt > 0 ? "reconnecting" : "connecting");
    final String sep = wsUrl.contains("?") ? "&" : "?";
    final String url = wsUrl + sep + "token=" + enc(token)
        + "&from=1&task_id=" + enc(livePositionId)
        + "&v6=" + (v6Mode ? "1" : "0");
    try {
      final Request req = new Request.Builder().url(url).build();
      ws = http.newWebSocket(req, new WebSocketListener() {
        @Override public void onOpen(WebSocket webSocket, Response response) {
          reconnectAttempt = 0;
          setState("connected");
          // markOnline returns true when leaving offline, and in that case it already requests
          // text itself, so a forced batch is sent only on an ordinary connect.
          if (!markOnline() && !paused && !v6Mode) {
            requestTextBatch(true);
          }
          // A new socket does not know the client is paused, so the pause is sent again.
          if (paused) {
            sendPauseState(true);
          }
          // Each socket gets its own heartbeat chain, which ends once ws points to another socket.
          scheduleHeartbeat(webSocket);
        }

        @Override public void onMessage(WebSocket webSocket, String text) {
          try {
            // Malformed JSON frames are dropped silently.
            handleMessage(new JSONObject(text));
          } catch (Exception ignored) {
          }
        }

        @Override public void onFailure(WebSocket webSocket, Throwable t, Response response) {
          apiLog("ws-down", "连接失败", String.valueOf(t == null ? "unknown" : t.getMessage()), false);
          socketLost(webSocket);
        }

        @Override public void onClosed(WebSocket webSocket, int code, String reason) {
          apiLog("ws-down", "连接关闭", "code=" + code + " " + reason, false);
          socketLost(webSocket);
        }
      });
    } catch (Exception ignored) {
      // Reached when building the request or socket throws, e.g. for a malformed URL; the retry
      // uses the same backoff as a dropped connection.
      scheduleReconnect();
    }
  }

  private void socketLost(WebSocket webSocket) {
    // A socket already replaced by stop() and start() no longer touches the current one.
    synchronized (this) {
      if (webSocket != ws) {
        return;
      }
    }
    // Offline first, so cached audio can start playing while the reconnect waits.
    markOffline();
    scheduleReconnect();
  }

  /**
   * Clears the socket and schedules connect() with exponential backoff, unless stopped by hand.
   */
  private synchronized void scheduleReconnect() {
    ws = null;
    if (manualStop) {
      return;
    }
    reconnectAttempt++;
    // Delay is 2^(attempt-1) seconds: attempts 1 to 5 give 1, 2, 4, 8 and 16 s, and from attempt 6
    // on the 32 is held to 30 s.
    final int seconds = Math.min(30, 1 << Math.min(reconnectAttempt - 1, 5));
    setState("reconnecting");
    scheduler.schedule(new Runnable() {
      @Override public void run() {
        connect();
      }
    }, seconds, TimeUnit.SECONDS);
  }

  /**
   * Every 20 s, posts needLogin for the task and nudges text requests, for as long as this socket
   * stays current.
   */
  private void scheduleHeartbeat(final WebSocket socket) {
    scheduler.schedule(new Runnable() {
      @Override public void run() {
        if (manualStop || ws != socket) {
          return;
        }
        lastHeartbeatAt = System.currentTimeMillis();
        try {
          final JSONObject body = new JSONObject();
          body.put("task_id", livePositionId);
          postJson("/socket/xiecheng_login/needLogin", body);
        } catch (Exception ignored) {
        }
        maybeRequestText();
        // Reschedules the same Runnable, forming a chain that ends only through the check at the
        // top.
        scheduler.schedule(this, 20, TimeUnit.SECONDS);
      }
    }, 20, TimeUnit.SECONDS);
  }

  /**
   * Handles settings and v6 resets first, then passes every message to the listener, then acts on
   * the type.
   */
  private void handleMessage(JSONObject msg) {
    final String type = msg.optString("type");
    if ("settings".equals(type) || "upset".equals(type)) {
      // Applied before the listener sees the message, so the listener observes the new allowed
      // voices.
      applyRuntimeSettings(msg.optJSONObject("settings"), true);
    } else if ("v6_reset".equals(type)) {
      resetV6AfterVoiceChange(msg.optInt("nextXuhao", 1), msg.optString("voiceId", ""));
    }
    if (listener != null) {
      listener.onDown(msg);
    }
    if ("welcome".equals(type)) {
      if (!v6Mode) {
        maybeRequestText();
      }
    } else if ("RetxtRes".equals(type)) {
      final JSONArray txt = msg.optJSONArray("txt");
      synchronized (this) {
        if (txt != null) {
          for (int i = 0; i < txt.length(); i++) {
            final String s = txt.optString(i, "").trim();
            if (!s.isEmpty()) {
              textQueue.addLast(s);
            }
          }
        }
        maybeRequestText();
        fillPipeline();
      }
    } else if ("v6_batch".equals(type)) {
      handleV6Batch(msg);
    } else if ("audioRes".equals(type) || "suiaRes".equals(type)) {
      // audioRes and suiaRes are ordered by their own xuhao; without one the fallback is -1.
      handleAudioItem(msg, 0, -1);
    } else if ("addAudio".equals(type) || "clockAudio".equals(type)) {
      // Priority 1 plays these as soon as they download, out of sequence.
      handleAudioItem(msg, 1, -1);
    } else if ("close".equals(type) || "nocloselive".equals(type)) {
      // Only the reported state changes here; the socket stays open.
      setState("idle");
    }
  }

  /**
   * Asks for more text only in pull mode, while online and unpaused, when the text supply is short
   * and the throttle allows.
   */
  private synchronized void maybeRequestText() {
    if (v6Mode) {
      return;
    }
    if (manualStop || paused || ws == null || offlineDetected) {
      return;
    }
    // Text queued plus lines being synthesized is compared with textTarget: with 12 as target, 8
    // queued and 4 pending send no request.
    if (textQueue.size() + pendingTts >= textTarget) {
      return;
    }
    final long now = System.currentTimeMillis();
    // At most one text request every 2 s.
    if (now - lastTextRequestAt < 2000) {
      return;
    }
    requestTextBatch(false);
  }

  /**
   * Sends a getRetxt request over the socket; force skips the 2-second throttle.
   */
  private synchronized void requestTextBatch(boolean force) {
    final WebSocket socket = ws;
    if (socket == null || manualStop) {
      return;
    }
    final long now = System.currentTimeMillis();
    if (!force && now - lastTextRequestAt < 2000) {
      return;
    }
    // Stamped before sending, so even a failed send holds off the next request for 2 s.
    lastTextRequestAt = now;
    try {
      final JSONObject data = new JSONObject();
      data.put("task_id", livePositionId);
      final JSONObject request = new JSONObject();
      request.put("type", "socketapi");
      request.put("path", "/socket/index/getRetxt");
      request.put("data", data);
      socket.send(request.toString());
    } catch (Exception ignored) {
    }
  }

  /**
   * Releases ready audio, then starts synthesis until the audio buffer target is covered.
   */
  private synchronized void fillPipeline() {
    if (v6Mode) {
      return;
    }
    if (manualStop || paused) {
      return;
    }
    // Drained first, so items just released move from orderedDownloads into
    // latestQueueLength-based accounting before the budget is computed.
    drainOrderedDownloadsLocked();
    if (offlineDetected) {
      replayOfflineCacheIfNeeded();
      return;
    }
    if (System.currentTimeMillis() < ttsRetryAt) {
      return;
    }
    // Target is targetAudioBuffer held to 1..maxAudioBuffer.
    int effectiveTarget = Math.max(1, Math.min(targetAudioBuffer, maxAudioBuffer));
    // Everything held or in flight counts against the target: target 6, 2 in the player, 1
    // downloaded, 1 synthesizing and 0 downloading total 4, so two more lines start, each raising
    // pendingTts.
    while (!textQueue.isEmpty()
        && pendingTts < MAX_TTS_WORKERS
        && (latestQueueLength + orderedDownloads.size() + pendingTts + pendingDownloads) < effectiveTarget) {
      final String text = textQueue.pollFirst();
      if (text == null || text.isEmpty()) {
        continue;
      }
      pendingTts++;
      worker.execute(new Runnable() {
        @Override public void run() {
          synthesize(text, 0);
        }
      });
    }
    // Asks for more text after taking lines from the queue.
    maybeRequestText();
  }

  /**
   * Worker task: sends one line to makeAudio and routes the audio items it returns; each path
   * returns the line to the queue or releases its pendingTts slot.
   */
  private void synthesize(String text, int priority) {
    // Stopped, paused or offline: the line goes back at the front of the queue and its slot is
    // released unsynthesized.
    if (manualStop || paused || offlineDetected) {
      synchronized (this) {
        if (text != null && !text.isEmpty()) {
          textQueue.addFirst(text);
        }
        pendingTts = Math.max(0, pendingTts - 1);
      }
      return;
    }
    // Captured before the blocking call, so a stop or voice change made during it can be detected
    // afterward.
    final int generation = sessionGeneration;
    final int seq = nextAudioSeq();
    try {
      final JSONObject body = new JSONObject();
      body.put("txt", text);
      body.put("task_id", livePositionId);
      body.put("audio", latestQueueLength);
      body.put("txtnum", textQueue.size());
      body.put("daudio", seq);
      body.put("xuhao", seq);
      body.put("rate", configuredTtsRate());
      final JSONObject response = postJson("/api/v1.liveapi/makeAudio", body);
      // Results from an old session are dropped; only a pause keeps the line, so it is synthesized
      // again on resume.
      if (generation != sessionGeneration || manualStop || paused) {
        if (paused && !text.isEmpty()) {
          synchronized (this) {
            textQueue.addFirst(text);
          }
        }
        return;
      }
      final JSONObject data = response.optJSONObject("data");
      // A txtcode of 2 is taken as a refusal: the line is kept and synthesis backs off for
      // TTS_RETRY_BACKOFF_MS.
      if ((data == null ? new JSONObject() : data).optInt("txtcode", 0) == 2) {
        synchronized (this) {
          textQueue.addFirst(text);
        }
        ttsRetryAt = System.currentTimeMillis() + TTS_RETRY_BACKOFF_MS;
        return;
      }
      final JSONArray list = data == null ? null : data.optJSONArray("relist");
      if (list != null) {
        for (int i = 0; i < list.length(); i++) {
          final JSONObject item = list.optJSONObject(i);
          if (item != null && "audioRes".equals(item.optString("type"))) {
            // seq is the fallback sequence number for items whose xuhao field is missing.
            handleAudioItem(item, priority, seq);
          }
        }
      }
    } catch (Exception e) {
      synchronized (this) {
        textQueue.addFirst(text);
      }
      ttsRetryAt = System.currentTimeMillis() + TTS_RETRY_BACKOFF_MS;
      apiLog("tts", "makeAudio", "失败：" + e.getMessage(), false);
    } finally {
      synchronized (this) {
        if (generation == sessionGeneration) {
          pendingTts = Math.max(0, pendingTts - 1);
          fillPipeline();
        }
      }
    }
  }

  /**
   * Derives the TTS rate from speech.speedMin and speech.speedMax; missing, non-finite,
   * non-positive or inverted values give 1.
   */
  private float configuredTtsRate() {
    try {
      final JSONObject all = config.all();
      final JSONObject speech = all.optJSONObject("speech");
      if (speech == null) {
        return 1f;
      }
      double min = speech.optDouble("speedMin", 1.0d);
      double max = speech.optDouble("speedMax", min);
      if (!Double.isFinite(min) || !Double.isFinite(max) || min <= 0 || max <= 0 || max < min) {
        return 1f;
      }
      // Both bounds are held to 0.9..1.2 and their midpoint is rounded to two decimals: 0.95 and
      // 1.2 give 1.075, and then 1.08.
      min = Math.max(0.9d, Math.min(1.2d, min));
      max = Math.max(0.9d, Math.min(1.2d, max));
      final float rate = Math.round(((min + max) / 2d) * 100d) / 100f;
      final JSONObject voices = speech.optJSONObject("voices");
      final String anchor = voices == null ? "" : voices.optString("anchor", "");
      // For this voice the rate is raised to at least 1.12, so 1.08 becomes 1.12.
      if (VOICE_CF01.equals(anchor)) {
        return Math.max(rate, CF01_LEGACY_MIN_RATE);
      }
      return rate;
    } catch (Exception ignored) {
      return 1f;
    }
  }

  /**
   * Plays inline audio at once, or downloads a URL and either plays it directly (priority above 0)
   * or queues it by sequence number.
   */
  private void handleAudioItem(JSONObject msg, int priority, int fallbackSeq) {
    final String url = msg.optString("url", "");
    final String text = msg.optString("txt", "");
    final String fallbackAudioData = msg.optString("audioData", "");
    final int xuhao = msg.optInt("xuhao", fallbackSeq);
    final String type = msg.optString("type", priority > 0 ? "compat-reply" : "compat");
    // Inline audio skips ordering and the cache; it gets a fresh id from nextAudioSeq.
    if (!fallbackAudioData.isEmpty()) {
      if (paused) {
        // While paused, inline audio is dropped; queue text is put back for later synthesis, but a
        // priority reply is lost.
        if (priority <= 0 && text != null && !text.isEmpty()) {
          synchronized (this) {
            textQueue.addFirst(text);
          }
        }
        return;
      }
      audio.play("compat-" + nextAudioSeq(), fallbackAudioData,
          msg.optString("format", "mp3"), priority, text);
      return;
    }
    if (url.isEmpty()) {
      return;
    }
    final int generation = sessionGeneration;
    synchronized (this) {
      // Counted before the task is queued, so fillPipeline counts the download at once.
      pendingDownloads++;
    }
    worker.execute(new Runnable() {
      @Override public void run() {
        try {
          final File file = downloadCached(url);
          if (file == null || !file.isFile() || file.length() == 0L) {
            throw new Exception("下载结果为空");
          }
          if (generation != sessionGeneration || manualStop || paused) {
            if (paused && priority <= 0 && text != null && !text.isEmpty()) {
              synchronized (CompatPullClient.this) {
                textQueue.addFirst(text);
              }
            }
            return;
          }
          // A finished download counts as proof the network is up, which ends offline mode.
          markOnline();
          final AudioItem item = new AudioItem(xuhao, file, text, type, priority);
          if (priority > 0) {
            enqueueAndRemember(item);
          } else {
            synchronized (CompatPullClient.this) {
              // A repeated xuhao replaces the earlier item with the same number.
              orderedDownloads.put(xuhao, item);
              drainOrderedDownloadsLocked();
            }
          }
        } catch (Exception e) {
          apiLog("audio", "下载失败", String.valueOf(e.getMessage()), false);
        } finally {
          // Same generation rule as synthesize: the counter is released and the pipeline refilled
          // only for the current session.
          synchronized (CompatPullClient.this) {
            if (generation == sessionGeneration) {
              pendingDownloads = Math.max(0, pendingDownloads - 1);
              fillPipeline();
            }
          }
        }
      }
    });
  }

  /**
   * Takes a v6 chunk list, filters chunks by voice, and downloads each into orderedDownloads; the
   * whole batch is dropped while paused or stopped.
   */
  private void handleV6Batch(JSONObject msg) {
    final JSONArray chunks = msg.optJSONArray("chunks");
    if (chunks == null || chunks.length() == 0 || paused || manualStop) {
      return;
    }
    // Lowest xuhao in the batch; chunks without one count as Integer.MAX_VALUE, so they do not
    // lower it.
    int minSeq = Integer.MAX_VALUE;
    for (int j = 0; j < chunks.length(); j++) {
      final JSONObject item = chunks.optJSONObject(j);
      if (item != null) {
        minSeq = Math.min(minSeq, item.optInt("xuhao", Integer.MAX_VALUE));
      }
    }
    // nextPlaySeq only moves forward here; a batch starting below it leaves it unchanged.
    synchronized (this) {
      /* 播放器空闲且没有待排音频时，直接从本批最小序号开始接收，跳过之前的空洞。 */
      if (minSeq != Integer.MAX_VALUE
          && !latestPlaying && latestQueueLength == 0 && orderedDownloads.isEmpty()
          && nextPlaySeq < minSeq) {
        nextPlaySeq = minSeq;
        missingSequenceSince = 0L;
        initialAudioReady = false;
        apiLog("audio", "V6 序号已对齐", "从 #" + minSeq + " 开始接收新会话", true);
      }
    }
    for (int i = 0; i < chunks.length(); i++) {
      final JSONObject item = chunks.optJSONObject(i);
      if (item == null) {
        continue;
      }
      // Chunks with no positive xuhao or no URL are skipped.
      final int xuhao = item.optInt("xuhao", 0);
      final String url = item.optString("url", "");
      if (xuhao <= 0 || url.isEmpty()) {
        continue;
      }
      final String speakerId = item.optString("speaker_id", "");
      // Chunks from a voice outside allowedVoiceIds are discarded, with a log entry.
      if (!voiceAllowed(speakerId)) {
        apiLog("audio", "V6 旧音色切片已丢弃",
            "序号=" + xuhao + " 音色=" + speakerId + " 当前=" + activeVoiceId, false);
        continue;
      }
      // Spoken text is tts_text, else text; display_lines joined with newlines take precedence for
      // what is shown.
      final String ttsText = item.optString("tts_text", item.optString("text", ""));
      final JSONArray displayLines = item.optJSONArray("display_lines");
      final String displayText;
      if (displayLines != null && displayLines.length() > 0) {
        final StringBuilder builder = new StringBuilder();
        for (int line = 0; line < displayLines.length(); line++) {
          if (builder.length() > 0) {
            builder.append('\n');
          }
          builder.append(displayLines.optString(line, ""));
        }
        displayText = builder.toString();
      } else {
        displayText = ttsText;
      }
      final int durationMs = item.optInt("duration_ms", 0);
      final int generation = sessionGeneration;
      synchronized (this) {
        pendingDownloads++;
      }
      worker.execute(new Runnable() {
        @Override public void run() {
          try {
            final File file = downloadCached(url);
            if (file == null || !file.isFile() || file.length() == 0L) {
              throw new Exception("下载结果为空");
            }
            // Unlike the pull path, a pause does not drop the result; it waits in orderedDownloads
            // until drain runs after resume.
            if (generation != sessionGeneration || manualStop) {
              return;
            }
            final AudioItem audioItem = new AudioItem(xuhao, file, displayText, "v6", 0);
            audioItem.durationMs = durationMs;
            synchronized (CompatPullClient.this) {
              orderedDownloads.put(xuhao, audioItem);
              drainOrderedDownloadsLocked();
            }
          } catch (Exception e) {
            final String errorText = String.valueOf(e.getMessage());
            apiLog("audio", "V6 下载失败", errorText, false);
            // downloadCached reports HTTP failures as "HTTP <code>", so only 404 and 410 are
            // reported to the server as missing numbers.
            if (errorText.contains("HTTP 404") || errorText.contains("HTTP 410")) {
              reportV6Missing(xuhao);
            }
          } finally {
            synchronized (CompatPullClient.this) {
              if (generation == sessionGeneration) {
                pendingDownloads = Math.max(0, pendingDownloads - 1);
              }
            }
          }
        }
      });
    }
  }

  /**
   * Collects every voice ID in the settings: the current voices under four role keys, plus the
   * anchor and service lists in voiceSwitch. Blank values are skipped, and no voices give an empty
   * set.
   */
  private static Set<String> voicesFromSettings(JSONObject settings) {
    if (settings == null) {
      return Collections.emptySet();
    }
    final HashSet<String> voices = new HashSet<String>();
    final JSONObject activeVoices = settings.optJSONObject("voices");
    if (activeVoices != null) {
      final String[] keys = new String[]{"anchor", "service", "time", "interrupt"};
      for (String key : keys) {
        final String voice = activeVoices.optString(key, "").trim();
        if (!voice.isEmpty()) {
          voices.add(voice);
        }
      }
    }
    final JSONObject voiceSwitch = settings.optJSONObject("voiceSwitch");
    if (voiceSwitch != null) {
      final String[] keys = new String[]{"anchor", "service"};
      for (String key : keys) {
        final JSONArray array = voiceSwitch.optJSONArray(key);
        if (array == null) {
          continue;
        }
        for (int i = 0; i < array.length(); i++) {
          final String voice = array.optString(i, "").trim();
          if (!voice.isEmpty()) {
            voices.add(voice);
          }
        }
      }
    }
    return Collections.unmodifiableSet(voices);
  }

  /**
   * Anchor voice, or the service voice when the anchor is blank; "" if neither is set.
   */
  private static String primaryVoiceFromSettings(JSONObject settings) {
    if (settings == null) {
      return "";
    }
    final JSONObject voices = settings.optJSONObject("voices");
    if (voices == null) {
      return "";
    }
    final String anchor = voices.optString("anchor", "").trim();
    return anchor.isEmpty() ? voices.optString("service", "").trim() : anchor;
  }

  /**
   * Blank speaker IDs always pass, and an empty allow list admits every voice.
   */
  private boolean voiceAllowed(String voiceId) {
    final String voice = voiceId == null ? "" : voiceId.trim();
    final Set<String> allowed = allowedVoiceIds;
    return voice.isEmpty() || allowed.isEmpty() || allowed.contains(voiceId);
  }

  /**
   * Applies voice settings, then a pause range from pauseMin and pauseMax in seconds. Both must be
   * finite and non-negative, or the range is left alone.
   */
  private void applyRuntimeSettings(JSONObject settings, boolean changedByRemote) {
    applyVoiceSettings(settings, changedByRemote);
    if (settings == null) {
      return;
    }
    final double min = settings.optDouble("pauseMin", Double.NaN);
    final double max = settings.optDouble("pauseMax", Double.NaN);
    if (!Double.isFinite(min) || !Double.isFinite(max) || min < 0 || max < 0) {
      return;
    }
    // Both bounds are held to 10 s, and max is raised to min when lower: 0.4 and 12 give
    // 400..10000 ms. Both at 0 turn the pause off.
    final double clippedMin = Math.min(10d, min);
    final double clippedMax = Math.min(10d, Math.max(clippedMin, max));
    final int cleanMinMs = (int) Math.round(clippedMin * 1000d);
    final int cleanMaxMs = (int) Math.round(clippedMax * 1000d);
    audio.setPauseRange(cleanMinMs, cleanMaxMs, cleanMaxMs > 0);
  }

  /**
   * Updates the allowed voices and the active voice; a remote change of voice clears queued audio.
   */
  private void applyVoiceSettings(JSONObject settings, boolean changedByRemote) {
    final Set<String> voices = voicesFromSettings(settings);
    // Settings without any voice leave the current allow list as it is.
    if (voices.isEmpty()) {
      return;
    }
    final String primaryVoice = primaryVoiceFromSettings(settings);
    final String oldVoice = activeVoiceId;
    allowedVoiceIds = voices;
    if (primaryVoice.isEmpty()) {
      return;
    }
    activeVoiceId = primaryVoice;
    // A first voice, or a locally loaded one, never clears the queues; only a remote switch
    // between two different voices does.
    if (changedByRemote && !oldVoice.isEmpty() && !oldVoice.equals(primaryVoice)) {
      invalidateV6QueuesForVoiceChange(primaryVoice);
    }
  }

  /**
   * Drops all queued and in-flight audio for the old voice, stores the new anchor in config, and
   * tells the server where to resume.
   */
  private void invalidateV6QueuesForVoiceChange(String voiceId) {
    final int resumeSeq;
    synchronized (this) {
      sessionGeneration++;  /* 让已经下载中的旧音色请求自动作废 */
      textQueue.clear();
      orderedDownloads.clear();
      recentAudio.clear();
      resetOfflineReplay();
      pendingTts = 0;
      pendingDownloads = 0;
      missingSequenceSince = 0L;
      initialAudioReady = false;
      v6ReplayCursor = 0;
      v6StarvingSince = 0L;
      v6SilentSince = 0L;
      // nextPlaySeq is kept, so playback resumes from the current position in the new voice.
      resumeSeq = Math.max(1, nextPlaySeq);
    }
    /* 切换音色后清空播放器中尚未开始的旧音色队列。 */
    audio.clearPending();
    final JSONObject speechPatch = new JSONObject();
    final JSONObject voices = new JSONObject();
    final JSONObject root = new JSONObject();
    try {
      voices.put("anchor", voiceId);
      speechPatch.put("voices", voices);
      root.put("speech", speechPatch);
      // Patching the config makes the new voice persist and also feeds configuredTtsRate's check
      // on the anchor voice.
      config.patch(root);
    } catch (Exception ignored) {
    }
    sendVoiceChanged(voiceId, resumeSeq);
    apiLog("audio", "音色已切换", "旧 V6 队列已清理，当前句播完后从序号 " + resumeSeq
        + " 使用新音色", true);
  }

  /**
   * Server-ordered reset: clears like a local voice change, but restarts numbering at the server's
   * nextXuhao, kept to 1 or more.
   */
  private void resetV6AfterVoiceChange(int nextXuhao, String voiceId) {
    final int resumeSeq = Math.max(1, nextXuhao);
    synchronized (this) {
      sessionGeneration++;
      textQueue.clear();
      orderedDownloads.clear();
      recentAudio.clear();
      resetOfflineReplay();
      pendingTts = 0;
      pendingDownloads = 0;
      missingSequenceSince = 0L;
      initialAudioReady = false;
      nextPlaySeq = resumeSeq;
      v6ReplayCursor = 0;
      v6StarvingSince = 0L;
      v6SilentSince = 0L;
    }
    // A blank voiceId keeps the current active voice.
    if (!voiceId.isEmpty()) {
      activeVoiceId = voiceId;
    }
    audio.clearPending();
    // Reports an empty, idle player so the server's view matches the cleared state.
    sendV6PlayState(false, 0);
    apiLog("audio", "V6 音色切换完成", "新会话序号=" + resumeSeq +
        " 音色=" + activeVoiceId, true);
  }

  /**
   * Tells the server the new voice and the sequence number to resume from; does nothing without a
   * socket.
   */
  private void sendVoiceChanged(String voiceId, int resumeSeq) {
    final WebSocket socket = ws;
    if (socket == null) {
      return;
    }
    try {
      final JSONObject message = new JSONObject();
      message.put("type", "v6_voice_changed");
      message.put("livePositionId", livePositionId);
      message.put("voiceId", voiceId);
      message.put("nextXuhao", Math.max(1, resumeSeq));
      socket.send(message.toString());
    } catch (Exception ignored) {
    }
  }

  /**
   * Reports one sequence number that could not be downloaded; does nothing without a socket.
   */
  private void reportV6Missing(int xuhao) {
    final WebSocket socket = ws;
    if (socket == null) {
      return;
    }
    try {
      final JSONObject message = new JSONObject();
      message.put("type", "v6_missing");
      message.put("livePositionId", livePositionId);
      final JSONArray xuhaos = new JSONArray();
      xuhaos.put(xuhao);
      message.put("xuhaos", xuhaos);
      socket.send(message.toString());
    } catch (Exception ignored) {
    }
  }

  /**
   * 定时扫描流水线：送出已就绪音频、检查静默与卡顿、主动补货。
   */
  private void startPipelineTicker() {
    // The ticker keeps running after stop(), but every run returns at once while manualStop is
    // set.
    if (pipelineTickerStarted) {
      return;
    }
    pipelineTickerStarted = true;
    scheduler.scheduleWithFixedDelay(new Runnable() {
      @Override public void run() {
        try {
          if (manualStop || paused) {
            return;
          }
          synchronized (CompatPullClient.this) {
            drainOrderedDownloadsLocked();  /* 即使丢包等待超时也要把已就绪序号继续送进播放器 */
          }
          checkV6Silence();
          if (offlineDetected) {
            replayOfflineCacheIfNeeded();
            return;
          }
          checkStallRecovery();
          maybeRequestText();
          fillPipeline();
        } catch (Exception e) {
          apiLog("pipeline", "tick", "补货异常：" + e.getMessage(), false);
        }
      }
    }, PIPELINE_TICK_MS, PIPELINE_TICK_MS, TimeUnit.MILLISECONDS);
  }

  /* V6 模式下播放静默达到 5s 时向服务端上报健康状态。 */
  private void checkV6Silence() {
    // Sends a v6_health report after 5 s of silence, using the player's own silentMs when it has
    // one.
    final WebSocket socket = ws;
    if (!v6Mode || socket == null || paused || manualStop) {
      v6SilentSince = 0L;
      return;
    }
    final long now = System.currentTimeMillis();
    long occupiedSilence = 0L;
    try {
      occupiedSilence = audio.status().optLong("silentMs", 0L);
    } catch (Exception ignored) {
    }
    // A short silence while the player holds, plays or downloads anything is normal, so timing
    // resets.
    if (occupiedSilence < PIPELINE_TICK_MS && (latestPlaying || latestQueueLength > 0 || pendingDownloads > 0)) {
      v6SilentSince = 0L;
      return;
    }
    // Example: silentMs 7000 sets the start 7 s back, so a report goes out on this same tick.
    if (occupiedSilence >= PIPELINE_TICK_MS && v6SilentSince == 0L) {
      /* 静默起点按播放器报告的静默时长回推。 */
      v6SilentSince = now - occupiedSilence;
    }
    // Nothing is active but the player reports under 5 s of silence, so timing starts now and
    // reporting waits for a later tick.
    if (v6SilentSince == 0L) {
      v6SilentSince = now;
      return;
    }
    if (now - v6SilentSince < PIPELINE_TICK_MS) {
      return;
    }
    // v6SilentSince is not reset after sending, so a report goes out on every tick for as long as
    // the silence lasts.
    try {
      final JSONObject out = new JSONObject();
      out.put("type", "v6_health");
      out.put("livePositionId", livePositionId);
      out.put("silentMs", now - v6SilentSince);
      out.put("queueLength", latestQueueLength);
      final int queueHead = Math.max(0, latestQueueLength) + (latestPlaying ? 1 : 0);
      out.put("nextXuhao", Math.max(1, nextPlaySeq - queueHead));
      out.put("ts", now);
      socket.send(out.toString());
    } catch (Exception ignored) {
    }
  }

  /**
   * 队列持续为空时的自愈：V6 模式回放最近播放过的音频，其他模式重新索取文本并补货。
   */
  private synchronized void checkStallRecovery() {
    // The first qualifying tick only starts a timer, so recovery needs at least one more tick.
    if (manualStop || paused || offlineDetected || ws == null) {
      zeroQueueSince = 0L;
      return;
    }
    /* 队列、TTS 或下载任一非空时重置计时 */
    if (latestQueueLength > 0 || pendingTts > 0 || pendingDownloads > 0) {
      zeroQueueSince = 0L;
      stallRecoveryAttempts = 0;
      v6StarvingSince = 0L;
      return;
    }
    final long now = System.currentTimeMillis();
    if (v6Mode) {
      if (latestPlaying) {
        v6StarvingSince = 0L;
        return;
      }
      if (v6StarvingSince == 0L) {
        v6StarvingSince = now;
        return;
      }
      // v6 wait is 8 s plus 3 s per earlier attempt, at most 20 s: attempt 0 waits 8 s, attempt 2
      // waits 14 s.
      final long waitMs = Math.min(20000L, STALL_RECOVERY_THRESHOLD_MS + stallRecoveryAttempts * 3000L);
      if (now - v6StarvingSince < waitMs) {
        return;
      }
      stallRecoveryAttempts++;
      v6StarvingSince = now;
      // Recovery replays up to six recent items, since in v6 mode the client cannot ask for text.
      replayRecentV6(6);
      apiLog("pipeline", "v6-last-audio",
          "V6 缓冲耗尽，回放最近音频（第 " + stallRecoveryAttempts + " 次）", true);
      return;
    }
    if (zeroQueueSince == 0L) {
      zeroQueueSince = now;
      return;
    }
    /* 每次补货后等待时间递增，避免频繁补货 */
    final long waitMs = Math.min(30000L, STALL_RECOVERY_THRESHOLD_MS + stallRecoveryAttempts * 4000L);
    if (now - zeroQueueSince < waitMs) {
      return;
    }
    stallRecoveryAttempts++;
    zeroQueueSince = now;
    // Cancels any TTS backoff so the refill below can start synthesis at once.
    ttsRetryAt = 0L;
    /* 文本队列为空时强制向服务端索取一批文本 */
    if (textQueue.isEmpty()) {
      requestTextBatch(true);
    }
    apiLog("pipeline", "stall-recovery", "音频队列为空，执行第 " + stallRecoveryAttempts + " 次补货恢复", true);
    fillPipeline();
  }

  /* 从最近播放过的音频中重新送入至多 limit 条。 */
  private synchronized void replayRecentV6(int limit) {
    // Cursor starts in the newest OFFLINE_REPLAY_LIMIT items: with 100 recent items it starts at
    // 70, plays 70 to 75, then 76 to 81 on the next call, and starts again at 70 once it passes
    // the end.
    if (recentAudio.isEmpty()) {
      return;
    }
    final List<AudioItem> all = new ArrayList<AudioItem>(recentAudio);
    if (v6ReplayCursor <= 0 || v6ReplayCursor >= all.size()) {
      v6ReplayCursor = Math.max(0, all.size() - OFFLINE_REPLAY_LIMIT);
    }
    int count = 0;
    while (count < limit && v6ReplayCursor < all.size()) {
      final AudioItem item = all.get(v6ReplayCursor++);
      // Items whose file is gone or empty are skipped without using up the limit.
      if (item == null || item.file == null || !item.file.isFile() || item.file.length() == 0L) {
        continue;
      }
      // The cursor is part of the id, so replays of the same item get distinct ids.
      final String id = "v6-last-" + item.seq + "-" + v6ReplayCursor;
      audio.playFile(id, item.file, 0, item.text, "v6-last", 1f, true);
      count++;
    }
  }

  /**
   * Fetches the task's buffer sizes in the background; failures are only logged and the defaults
   * remain.
   */
  private void loadRuntimeConfig() {
    final String base = apiBase;
    final String taskId = livePositionId;
    if (base.isEmpty() || taskId.isEmpty()) {
      return;
    }
    ioWorker.execute(new Runnable() {
      @Override public void run() {
        try {
          final JSONObject result = getJson("/api/v1.live/mytask?task_id=" + enc(taskId));
          final JSONObject data = result.optJSONObject("data");
          if (data == null || result.optInt("code", 0) != 200) {
            return;
          }
          // Both camelCase and lowercase keys are accepted.
          final int appMax = data.optInt("appMaxAudio", data.optInt("appmaxaudio", DEFAULT_MAX_AUDIO));
          final int txtLength = data.optInt("txtLength", data.optInt("txtlength", DEFAULT_TEXT_TARGET));
          synchronized (CompatPullClient.this) {
            // maxAudioBuffer is held to 6..50 (e.g. 80 becomes 50), and since it is at least 6 the
            // target always comes out at INITIAL_AUDIO_BUFFER.
            maxAudioBuffer = Math.max(INITIAL_AUDIO_BUFFER, Math.min(50, appMax));
            targetAudioBuffer = Math.min(INITIAL_AUDIO_BUFFER, maxAudioBuffer);
            textTarget = Math.max(6, Math.min(60, txtLength));
          }
          apiLog("config", "mytask", "音频缓冲=" + targetAudioBuffer + "，最大队列=" + maxAudioBuffer
              + "，文本目标=" + textTarget, true);
          fillPipeline();
        } catch (Exception e) {
          apiLog("config", "mytask", "读取失败：" + e.getMessage(), false);
        }
      }
    });
  }

  /**
   * Moves audio from orderedDownloads to the player in sequence, waiting for gaps up to
   * AUDIO_SEQUENCE_TIMEOUT_MS.
   */
  private synchronized void drainOrderedDownloadsLocked() {
    // While paused the player takes nothing, so items wait here until the ticker drains them after
    // resume.
    if (paused) {
      return;
    }
    // Before the first release, nextPlaySeq and the five numbers after it must all be present, or
    // the 25 s wait must run out.
    if (!initialAudioReady) {
      final long now = System.currentTimeMillis();
      boolean sequentialReady = true;
      for (int i = 0; i < INITIAL_AUDIO_BUFFER; i++) {
        if (!orderedDownloads.containsKey(nextPlaySeq + i)) {
          sequentialReady = false;
          break;
        }
      }
      if (!sequentialReady) {
        if (missingSequenceSince == 0L) {
          missingSequenceSince = now;
        }
        /* 启动阶段缺口多等一会儿凑满缓冲，避免前几条音频在重传中被跳过；
           但无论是否等到凑齐缓冲，都必须在超时后放行已就绪音频起播 */
        if (now - missingSequenceSince < AUDIO_SEQUENCE_TIMEOUT_MS) {
          return;
        }
      }
      initialAudioReady = true;
      missingSequenceSince = 0L;
    }
    // Releases the unbroken run starting at nextPlaySeq.
    while (true) {
      final AudioItem item = orderedDownloads.remove(nextPlaySeq);
      if (item == null) {
        break;
      }
      enqueueAndRemember(item);
      nextPlaySeq++;
      missingSequenceSince = 0L;
    }
    // Items below nextPlaySeq are late or duplicate arrivals for numbers already passed, so they
    // are discarded.
    while (!orderedDownloads.isEmpty() && orderedDownloads.firstKey() < nextPlaySeq) {
      orderedDownloads.pollFirstEntry();
    }
    if (orderedDownloads.isEmpty()) {
      missingSequenceSince = 0L;
      return;
    }
    final long now = System.currentTimeMillis();
    if (missingSequenceSince == 0L) {
      missingSequenceSince = now;
      return;
    }
    if (now - missingSequenceSince < AUDIO_SEQUENCE_TIMEOUT_MS) {
      return;
    }
    // Gap timed out: e.g. nextPlaySeq 10 with {12, 13} held jumps to 12, releases both and leaves
    // nextPlaySeq at 14.
    nextPlaySeq = orderedDownloads.firstKey();
    missingSequenceSince = 0L;
    while (true) {
      final AudioItem item = orderedDownloads.remove(nextPlaySeq);
      if (item == null) {
        break;
      }
      enqueueAndRemember(item);
      nextPlaySeq++;
    }
  }

  /**
   * Hands one item to the player and remembers it for replay; paused or missing-file items are
   * neither played nor remembered.
   */
  private void enqueueAndRemember(AudioItem item) {
    if (paused || item == null || item.file == null || !item.file.isFile() || item.file.length() == 0L) {
      return;
    }
    // The id combines sequence number and a text hash; under drain this runs while holding the
    // client's monitor.
    audio.playFile("compat-" + item.seq + "-" + Math.abs(item.text.hashCode()),
        item.file, item.priority, item.text, item.kind, 1f, true);
    synchronized (this) {
      recentAudio.addLast(item);
      while (recentAudio.size() > RECENT_AUDIO_LIMIT) {
        recentAudio.removeFirst();
      }
    }
  }

  /**
   * Leaves offline mode and returns whether it was offline; the refill runs only on that change.
   */
  private boolean markOnline() {
    final boolean wasOffline;
    synchronized (this) {
      wasOffline = offlineDetected;
      offlineDetected = false;
      ttsRetryAt = 0L;
      resetOfflineReplay();
    }
    if (wasOffline) {
      apiLog("network", "reconnect", "网络恢复，切回在线补货", true);
      maybeRequestText();
      fillPipeline();
    }
    return wasOffline;
  }

  /**
   * On the first failure of a period, snapshots the newest 30 recent items as a replay pool and
   * starts replaying them.
   */
  private void markOffline() {
    if (manualStop) {
      return;
    }
    final boolean first;
    synchronized (this) {
      first = !offlineDetected;
      offlineDetected = true;
      if (first) {
        resetOfflineReplay();
        for (AudioItem item : recentAudio) {
          offlineReplaySnapshot.add(item);
        }
        while (offlineReplaySnapshot.size() > OFFLINE_REPLAY_LIMIT) {
          offlineReplaySnapshot.remove(0);
        }
        // Budget equals snapshot size, so each snapshot item plays at most once per offline
        // period.
        offlineReplayBudget = offlineReplaySnapshot.size();
        apiLog("network", "offline",
            "网络中断，启用本地音频备用池 " + offlineReplayBudget + " 条", true);
      }
    }
    if (first) {
      replayOfflineCacheIfNeeded();
    }
  }

  /**
   * Synchronized because callers include the ticker, socket callbacks and public methods.
   */
  private synchronized void resetOfflineReplay() {
    offlineReplaySnapshot.clear();
    offlineReplayCursor = 0;
    offlineReplayBudget = 0;
  }

  /**
   * Feeds snapshot items to the player up to the buffer target, continuing from where the last
   * call stopped.
   */
  private synchronized void replayOfflineCacheIfNeeded() {
    if (!offlineDetected || paused || manualStop || offlineReplaySnapshot.isEmpty()) {
      return;
    }
    // Free slots are target minus player queue: target 6 with 2 queued allows 4; unusable items
    // still use up a slot and budget.
    int available = Math.max(0, targetAudioBuffer - latestQueueLength);
    while (available > 0 && offlineReplayBudget > 0 && offlineReplayCursor < offlineReplaySnapshot.size()) {
      final AudioItem item = offlineReplaySnapshot.get(offlineReplayCursor++);
      offlineReplayBudget--;
      available--;
      if (item == null || item.file == null || !item.file.isFile() || item.file.length() <= 0L) {
        continue;
      }
      audio.playFile("offline-" + item.seq + "-" + offlineReplayCursor,
          item.file, 0, item.text, "compat-offline", 1f, true);
    }
  }

  /**
   * Blocking POST to apiBase plus path with the raw token as Authorization; a null body sends
   * "{}". Callers judge success from the parsed body, such as its code field.
   */
  private JSONObject postJson(String path, JSONObject body) throws Exception {
    final Request req = new Request.Builder()
        .url(apiBase + path)
        .header("Authorization", token)
        .post(RequestBody.create(JSON_TYPE, body == null ? "{}" : body.toString()))
        .build();
    final Response res = http.newCall(req).execute();
    try {
      final String text = res.body() == null ? "{}" : res.body().string();
      return new JSONObject(text);
    } finally {
      res.close();
    }
  }

  /**
   * Blocking GET with the same base, header and JSON parsing as postJson.
   */
  private JSONObject getJson(String path) throws Exception {
    final Request req = new Request.Builder()
        .url(apiBase + path)
        .header("Authorization", token)
        .get()
        .build();
    final Response res = http.newCall(req).execute();
    try {
      final String text = res.body() == null ? "{}" : res.body().string();
      return new JSONObject(text);
    } finally {
      res.close();
    }
  }

  /**
   * Returns a cached file for the URL, downloading it first if needed; the cache key ignores the
   * query string, so URLs that differ only in the query share a file.
   */
  private File downloadCached(String url) throws Exception {
    final String ext = extensionOf(url);
    final File target = new File(cacheDir, "compat-" + shortHash(stripQuery(url)) + "." + ext);
    if (target.isFile() && target.length() > 0L) {
      return target;
    }
    // Written to a .part file and renamed only when complete, so a partial download is never
    // mistaken for a cached file.
    final File tmp = new File(target.getAbsolutePath() + ".part");
    final Request req = new Request.Builder().url(url).get().build();
    final Response res = http.newCall(req).execute();
    try {
      if (!res.isSuccessful() || res.body() == null) {
        // The message format is what handleV6Batch matches to spot 404 and 410.
        throw new Exception("HTTP " + res.code());
      }
      final InputStream in = res.body().byteStream();
      try (FileOutputStream out = new FileOutputStream(tmp)) {
        final byte[] buffer = new byte[8192];
        int read;
        // read returns -1 at end of stream; 0 is impossible with a non-empty buffer.
        while ((read = in.read(buffer)) > 0) {
          out.write(buffer, 0, read);
        }
      } finally {
        try {
          in.close();
        } catch (Exception ignored) {
        }
      }
    } finally {
      res.close();
    }
    if (target.exists()) {
      target.delete();
    }
    if (!tmp.renameTo(target)) {
      tmp.delete();
      throw new Exception("缓存写入失败");
    }
    return target;
  }

  private synchronized int nextAudioSeq() {
    // Wraps from 1,000,000,000 back to 1, so numbers stay positive and never overflow int.
    audioSeq = audioSeq % 1000000000 + 1;
    return audioSeq;
  }

  private synchronized int nextEventSeq() {
    eventSeq = eventSeq % 1000000000 + 1;
    return eventSeq;
  }

  /**
   * Updates the state, pushes a full status to the listener and logs the change.
   */
  private void setState(String nextState) {
    state = nextState;
    if (listener != null) {
      listener.onState(state, status());
    }
    apiLog("state", nextState, "", true);
  }

  /**
   * Sends a timestamped log entry to the listener; nothing happens without a listener.
   */
  private void apiLog(String kind, String target, String summary, boolean ok) {
    if (listener == null) {
      return;
    }
    try {
      final JSONObject item = new JSONObject();
      // A new formatter per call, because SimpleDateFormat is not thread-safe and this runs on
      // many threads.
      final SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
      fmt.setTimeZone(TimeZone.getTimeZone("UTC"));
      item.put("time", fmt.format(new Date()));
      item.put("kind", kind);
      item.put("target", target);
      item.put("summary", summary);
      item.put("ok", ok);
      listener.onApiLog(item);
    } catch (Exception ignored) {
    }
  }

  private static String safe(String value) {
    return value == null ? "" : value;
  }

  /**
   * Form-encodes as UTF-8, so spaces become "+"; encoding errors yield "".
   */
  private static String enc(String value) {
    try {
      return URLEncoder.encode(value, "UTF-8");
    } catch (Exception e) {
      return "";
    }
  }

  /**
   * Drops everything from the first '?'; null becomes "".
   */
  private static String stripQuery(String url) {
    final int q = url == null ? -1 : url.indexOf('?');
    return q >= 0 ? url.substring(0, q) : (url == null ? "" : url);
  }

  /**
   * Lowercase extension of the URL path, e.g. …/b.WAV?x=1 gives "wav"; anything not 2 to 5 letters
   * or digits falls back to "mp3".
   */
  private static String extensionOf(String url) {
    try {
      final String clean = stripQuery(url);
      final URI uri = URI.create(clean);
      final String path = uri.getPath();
      final int dot = path == null ? -1 : path.lastIndexOf('.');
      if (dot >= 0 && dot < path.length() - 1) {
        final String ext = path.substring(dot + 1).toLowerCase();
        if (ext.matches("[a-z0-9]{2,5}")) {
          return ext;
        }
      }
    } catch (Exception ignored) {
    }
    return "mp3";
  }

  /**
   * First 10 SHA-256 bytes as 20 hex characters; if the digest cannot be created, the string's
   * hashCode in hex is used.
   */
  private static String shortHash(String text) {
    try {
      final MessageDigest digest = MessageDigest.getInstance("SHA-256");
      final byte[] bytes = digest.digest(text.getBytes(StandardCharsets.UTF_8));
      final StringBuilder out = new StringBuilder();
      for (int i = 0; i < 10 && i < bytes.length; i++) {
        out.append(String.format("%02x", bytes[i]));
      }
      return out.toString();
    } catch (Exception e) {
      return Integer.toHexString(text.hashCode());
    }
  }

  public void setVersionCode(int versionCode) {
  }

  /**
   * One downloaded clip: seq is its sequence number, kind the label passed to the player, and
   * priority 0 for ordered playback.
   */
  private static class AudioItem {
    int durationMs;
    int seq;
    File file;
    String text;
    String kind;
    int priority;

    AudioItem(int seq, File file, String text, String kind, int priority) {
      this.seq = seq;
      this.file = file;
      this.text = text == null ? "" : text;
      this.kind = kind == null ? "" : kind;
      this.priority = priority;
    }
  }
}
