/*
 * Plays a queue of audio clips through Android's MediaPlayer, one clip at a time. Each input
 * becomes a cache file under cacheDir/tts: a base64 payload, a downloaded URL or an existing file.
 * It is wrapped in an Item and handed to enqueue, which posts to the main-thread Handler, so the
 * queue and player fields change on the main looper. Priority items jump to the head, and normal
 * items append and are trimmed at MAX_QUEUE. When a clip ends, scheduleNext waits a short random
 * gap before the next one, except that consecutive "v6" items are pre-chained with
 * setNextMediaPlayer and promoted when the chained player starts. Two self-reposting runnables
 * report progress and skip clips whose position stops advancing.
 */
package com.miveto.dm;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Iterator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * The public methods only post work to the main handler, except that play and testTone decode or
 * write their file on the caller's thread first, and status reads fields directly.
 */
public class AudioPlayer {
    /**
     * active is playing and not paused; id and text are null when idle; queueSize counts waiting
     * items and never the current one, because playNext polls it off the queue.
     */
    public interface Listener {
        void onState(boolean active, String id, String text, int queueSize);
    }

    /**
     * Called from the main looper every 120 ms while an item is playing or paused, with
     * MediaPlayer position and duration in milliseconds.
     */
    public interface ProgressListener {
        void onProgress(String id, String text, int position, int duration, boolean paused);
    }

    /**
     * Enforced only when a normal item is appended, and only normal, unchained items are dropped,
     * so priority items can keep the queue above this size.
     */
    private static final int MAX_QUEUE = 32;

    /**
     * One queued clip; retainFile true keeps the file on disk after playback, a drop or a clear,
     * while false lets the player delete it.
     */
    private static class Item {
        String id;
        File file;
        int priority;
        String text;
        String kind;
        float speed;
        boolean retainFile;
        Item(String id, File file, int priority, String text, String kind, float speed, boolean retainFile) {
            this.id = id;
            this.file = file;
            this.priority = priority;
            this.text = text;
            // A null kind becomes "" and a non-positive speed becomes 1, so later code can compare
            // kind and speed without null or zero checks.
            this.kind = kind == null ? "" : kind;
            this.speed = speed <= 0 ? 1f : speed;
            this.retainFile = retainFile;
        }
    }

    private final Context context;
    private final File dir;
    /**
     * Every queue, player and flag change runs on this handler, which also hosts the pause gap,
     * the ticker and the watchdog.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Deque<Item> queue = new ArrayDeque<>();
    /**
     * Player for current; null when idle or after releasePlayer.
     */
    private MediaPlayer player;
    /**
     * Prepared player linked to player through setNextMediaPlayer; its item, chainedNext, stays at
     * the queue head until promotion.
     */
    private MediaPlayer nextPlayer;
    private Listener listener;
    private ProgressListener progressListener;
    private Item current;
    private Item chainedNext;
    /**
     * Used only by playUrl downloads; a slow server fails after 15 s to connect or 45 s between
     * reads.
     */
    private final OkHttpClient http = new OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(45, TimeUnit.SECONDS)
            .build();
    /**
     * Single thread, so URL downloads run one at a time and are enqueued in the order playUrl was
     * called.
     */
    private final ExecutorService downloadExecutor = Executors.newSingleThreadExecutor();
    /**
     * Stays true from the start of an item through its pause gap; only an empty queue,
     * cancelPending, stopAll or skip set it false.
     */
    private boolean playing = false;
    private boolean paused = false;
    /**
     * Watchdog bookkeeping; -1 makes the first position read, even 0, count as progress.
     */
    private long lastPosition = -1L;
    private long lastProgressAt = 0L;
    private long silentSince = 0L;
    private float volume = 1f;
    private boolean muted = false;
    /**
     * Gap bounds in milliseconds; sentence gaps apply to ordinary text, topic gaps to text
     * starting with a transition word.
     */
    private int pauseMinMs = 20;
    private int pauseMaxMs = 50;
    private int topicPauseMinMs = 30;
    private int topicPauseMaxMs = 70;
    private boolean pauseEnabled = true;
    /**
     * Non-null only while a gap is counting down before the next item.
     */
    private Runnable pendingNext;

    /**
     * The application context keeps no Activity alive; both runnables repost themselves, so they
     * start once here.
     */
    public AudioPlayer(Context ctx) {
        context = ctx.getApplicationContext();
        dir = new File(context.getCacheDir(), "tts");
        if (!dir.exists()) dir.mkdirs();
        main.postDelayed(watchdog, 5000);
        main.postDelayed(progressTicker, 120);
    }

    public void setListener(Listener value) {
        listener = value;
    }

    public void setProgressListener(ProgressListener value) {
        progressListener = value;
    }

    /** 设置音量并同步到当前播放器；静音时左右声道为 0。 */
    public void setVolume(float value, boolean mutedValue) {
        // Clamped into 0..1, e.g. 1.4 becomes 1 and -0.2 becomes 0; muted overrides it with 0 on
        // both channels.
        volume = Math.max(0f, Math.min(1f, value));
        muted = mutedValue;
        if (player != null) {
            try {
                player.setVolume(mutedValue ? 0f : volume, mutedValue ? 0f : volume);
            } catch (Exception ignored) {}
        }
    }

    /**
     * Example: minMs -5, maxMs 20000 gives 0..10000; minMs 40, maxMs 20 gives 40..40; a max of 0
     * disables gaps even when enabled is true.
     */
    public void setPauseRange(int minMs, int maxMs, boolean enabled) {
        pauseMinMs = Math.max(0, minMs);
        pauseMaxMs = Math.max(pauseMinMs, Math.min(10000, maxMs));
        pauseEnabled = enabled && pauseMaxMs > 0;
    }

    /**
     * Topic bounds are clamped the same way but never affect pauseEnabled, which only the sentence
     * range decides.
     */
    public void setPauseProfile(int sentenceMinMs, int sentenceMaxMs, int topicMinMs, int topicMaxMs, boolean enabled) {
        setPauseRange(sentenceMinMs, sentenceMaxMs, enabled);
        topicPauseMinMs = Math.max(0, topicMinMs);
        topicPauseMaxMs = Math.max(topicPauseMinMs, Math.min(10000, topicMaxMs));
    }

    public void play(String id, String base64Data, String extHint, int priority, String text) {
        // Defaults the kind to "cloud", which is not "v6", so these clips are never chained
        // gaplessly.
        play(id, base64Data, extHint, priority, text, "cloud");
    }

    public void play(String id, String base64Data, String extHint, int priority, String text, String kind) {
        // Decoding and the file write happen on the caller's thread; a null id throws inside the
        // try and is only logged.
        if (base64Data == null || base64Data.isEmpty()) {
            Log.w("MivetoAudio", "play 跳过：音频数据为空 id=" + id);
            return;
        }
        try {
            // A data URL such as "data:audio/mpeg;base64,AAAA" keeps only the part after the first
            // comma; plain base64 passes through unchanged.
            int comma = base64Data.indexOf(",");
            String raw = base64Data.startsWith("data:") && comma > 0 ? base64Data.substring(comma + 1) : base64Data;
            byte[] bytes = Base64.decode(raw, Base64.DEFAULT);
            String ext = extHint == null || extHint.isEmpty() ? "mp3" : extHint.toLowerCase();
            // The current time plus the id's hash names the file, so repeated ids still get
            // separate files.
            File file = new File(dir, "tts-" + System.currentTimeMillis() + "-" + Math.abs(id.hashCode()) + "." + ext);
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(bytes);
            }
            Log.i("MivetoAudio", "play 入队 id=" + id + " bytes=" + bytes.length + " ext=" + ext);
            enqueue(new Item(id, file, priority, text, kind, 1f, false));
        } catch (Exception e) {
            Log.w("MivetoAudio", "play 解码/写文件失败: " + e.getMessage());
        }
    }

    /**
     * URL 音频入队入口。
     *
     * <p>网络下载在 AudioPlayer 自己的后台线程完成，下载成功后转换成
     * File 队列项。这样 playUrl 和 playFile 进入播放器后都是“存在的音频文件”，
     * 复用现有优先级、跳播、预加载、卡顿检测和进度上报。</p>
     */
    public void playUrl(String id, String url, String extHint, int priority, String text, String kind) {
        if (url == null || url.isEmpty()) {
            Log.w("MivetoAudio", "playUrl 跳过：URL 为空 id=" + id);
            return;
        }
        // A null id is replaced by the current time so the file name and listener callbacks still
        // have an id.
        final String itemId = id == null ? String.valueOf(System.currentTimeMillis()) : id;
        final String itemKind = kind == null || kind.isEmpty() ? "cloud" : kind;
        // Runs off the main thread; enqueue then posts the finished item back to the main looper.
        downloadExecutor.execute(() -> {
            File target = null;
            Response response = null;
            try {
                Request request = new Request.Builder().url(url).get().build();
                response = http.newCall(request).execute();
                if (!response.isSuccessful() || response.body() == null) {
                    throw new IllegalStateException("HTTP " + response.code());
                }
                String ext = normalizedExtension(extHint, url);
                target = new File(dir, "tts-url-" + System.currentTimeMillis() + "-" + Math.abs(itemId.hashCode()) + "." + ext);
                try (InputStream input = response.body().byteStream();
                     FileOutputStream output = new FileOutputStream(target)) {
                    byte[] buffer = new byte[8192];
                    int read;
                    while ((read = input.read(buffer)) > 0) {
                        output.write(buffer, 0, read);
                    }
                }
                // A 200 response with an empty body counts as a failure so no zero-length file
                // reaches MediaPlayer.
                if (target.length() <= 0) {
                    throw new IllegalStateException("下载结果为空");
                }
                Log.i("MivetoAudio", "URL 音频下载完成 id=" + itemId + " bytes=" + target.length() + " kind=" + itemKind);
                enqueue(new Item(itemId, target, priority, text, itemKind, 1f, false));
            } catch (Exception e) {
                Log.w("MivetoAudio", "URL 音频下载失败: " + e.getMessage());
                // target is still null if the failure came before the file was named;
                // deleteQuietly accepts null.
                deleteQuietly(target);
            } finally {
                if (response != null) response.close();
            }
        });
    }

    /**
     * Example: hint " OGG " gives "ogg"; hint null with a URL ending "/voice.WAV?sig=1" strips the
     * query and gives "wav"; a six-letter hint or extensionless URL falls back to "mp3".
     */
    private static String normalizedExtension(String extHint, String url) {
        String hint = extHint == null ? "" : extHint.trim().toLowerCase();
        if (hint.matches("[a-z0-9]{2,5}")) return hint;
        String clean = url == null ? "" : url;
        int query = clean.indexOf('?');
        if (query >= 0) clean = clean.substring(0, query);
        int dot = clean.lastIndexOf('.');
        // A trailing dot, as in "name.", is rejected so the substring is never empty.
        if (dot >= 0 && dot < clean.length() - 1) {
            String ext = clean.substring(dot + 1).toLowerCase();
            if (ext.matches("[a-z0-9]{2,5}")) return ext;
        }
        return "mp3";
    }

    public void playFile(String id, File file, int priority, String text, String kind, float speed, boolean retainFile) {
        // Checked on the caller's thread; missing or empty files are dropped before reaching the
        // queue.
        if (file == null || !file.isFile() || file.length() <= 0) {
            Log.w("MivetoAudio", "playFile 跳过：文件不存在 id=" + id);
            return;
        }
        enqueue(new Item(id, file, priority, text, kind, speed, retainFile));
    }

    private void enqueue(Item item) {
        main.post(() -> {
            // Priority 0 or below is a normal item and goes to the tail; anything above 0 goes to
            // the head.
            if (item.priority <= 0) {
                queue.addLast(item);
                while (queue.size() > MAX_QUEUE) {
                    // 队列超长时丢弃最旧的普通项；已预加载项保留。
                    Item dropped = null;
                    Iterator<Item> iterator = queue.iterator();
                    while (iterator.hasNext()) {
                        Item next = iterator.next();
                        // The chained item is skipped because nextPlayer already holds its file
                        // open.
                        if (next.priority <= 0 && next != chainedNext) {
                            iterator.remove();
                            dropped = next;
                            break;
                        }
                    }
                    // Only priority or chained items remain, so trimming stops rather than looping
                    // forever.
                    if (dropped == null) break;
                    Log.i("MivetoAudio", "队列积压，丢弃过期播报：" + (dropped.text == null ? "" : dropped.text));
                    try { if (!dropped.retainFile && dropped.file != null && dropped.file.exists()) dropped.file.delete(); } catch (Exception ignored) {}
                }
            } else {
                // addFirst makes the newest priority item play before earlier ones still waiting.
                queue.addFirst(item);
            }
            if (paused) {
                // priority 项已接管队头，释放绑定到旧队头的 nextPlayer。
                if (item.priority > 0) releaseNextPlayer();
                notifyState();
            } else if (playing && item.priority > 0) {
                prepareGaplessNext();
                notifyState();
            } else if (pendingNext != null) {
                if (item.priority > 0) {
                    cancelPending();
                    playNext();
                } else {
                    notifyState();
                }
            } else if (!playing) {
                playNext();
            } else {
                prepareGaplessNext();
                notifyState();
            }
        });
    }

    /**
     * Called when a clip completes. A non-null nextPlayer means setNextMediaPlayer already hands
     * off, so nothing is scheduled here.
     */
    private void scheduleNext() {
        if (nextPlayer != null) return;
        Item next = queue.peekFirst();
        if (next == null) {
            playNext();
            return;
        }
        long pause = 0;
        // Only normal items get a gap. Example: range 20..50 gives 20 + floor(random*30), so 20 to
        // 49 ms; a topic range 30..70 gives 30 to 69 ms.
        if (next.priority <= 0 && pauseEnabled) {
            pause = isTopicTransition(next.text)
                    ? topicPauseMinMs + (long) (Math.random() * Math.max(0, topicPauseMaxMs - topicPauseMinMs))
                    : pauseMinMs + (long) (Math.random() * Math.max(0, pauseMaxMs - pauseMinMs));
        }
        if (pause <= 0) {
            playNext();
            return;
        }
        pendingNext = () -> {
            pendingNext = null;
            playNext();
        };
        main.postDelayed(pendingNext, pause);
        Log.i("MivetoAudio", "段间留白 " + pause + "ms");
    }

    /**
     * True when the trimmed text begins with one of the fixed transition words in the pattern;
     * null counts as empty and never matches.
     */
    private boolean isTopicTransition(String value) {
        String text = value == null ? "" : value.trim();
        return text.matches("^(接下来|再说|另外|不过|所以|最后|第一|第二|第三|说完|除了|要是|如果|很多人|还有).*");
    }

    private void cancelPending() {
        if (pendingNext != null) {
            // The gap follows a sentence that has already ended, so after it nothing is playing
            // and the next item starts at once, or on resume.
            playing = false;
            main.removeCallbacks(pendingNext);
            pendingNext = null;
        }
    }

    /**
     * Pops the head and makes it current; an empty queue instead switches to idle and notifies
     * listeners.
     */
    private void playNext() {
        Item item = queue.pollFirst();
        if (item == null) {
            playing = false;
            current = null;
            releaseNextPlayer();
            notifyState();
            return;
        }
        // Releasing first stops the old player and deletes the old current file before current is
        // overwritten.
        releasePlayer();
        current = item;
        playing = true;
        // Resets the watchdog so the new item gets a full stall window.
        lastPosition = -1L;
        lastProgressAt = System.currentTimeMillis();
        silentSince = 0L;
        try {
            player = createPreparedPlayer(item);
            player.start();
            Log.i("MivetoAudio", "play 开始 " + item.file.getName() + " vol=" + (muted ? 0f : volume));
            notifyState();
            prepareGaplessNext();
        } catch (Exception e) {
            Log.w("MivetoAudio", "play 启动失败: " + e.getMessage());
            deleteQuietly(item.file);
            playNext();
        }
    }

    /**
     * Prepares synchronously on the calling thread; each listener captures item so callbacks from
     * an old player can be told apart by comparing with current and chainedNext.
     */
    private MediaPlayer createPreparedPlayer(Item item) throws Exception {
        MediaPlayer mp = new MediaPlayer();
        mp.setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                .build());
        mp.setDataSource(item.file.getAbsolutePath());
        mp.setVolume(muted ? 0f : volume, muted ? 0f : volume);
        // Speed needs PlaybackParams, available from API 23; values within 0.01 of 1 skip the
        // call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Math.abs(item.speed - 1f) > 0.01f) {
            PlaybackParams params = mp.getPlaybackParams();
            params.setSpeed(item.speed);
            mp.setPlaybackParams(params);
        }
        mp.setOnCompletionListener(done -> {
            // Completion from a player whose item is no longer current, such as one replaced by
            // promotion, is ignored.
            if (item != current) return;
            if (!item.retainFile) deleteQuietly(item.file);
            scheduleNext();
        });
        mp.setOnErrorListener((MediaPlayer err, int what, int extra) -> {
            Log.w("MivetoAudio", "play 出错 what=" + what + " extra=" + extra + " file=" + item.file.getName());
            if (!item.retainFile) deleteQuietly(item.file);
            // The failed player is the chained one, so only the chain is dropped and the item
            // stays queued.
            if (item == chainedNext) {
                releaseNextPlayer();
                // While the current sentence still plays or is paused, its own completion moves on.
                boolean currentPlaying = false;
                try { currentPlaying = player != null && player.isPlaying(); } catch (Exception ignored) {}
                // If the current clip has already ended, no completion will follow, so the queue
                // is advanced here instead.
                if (!currentPlaying && !paused) scheduleNext();
            } else if (item == current) {
                playNext();
            }
            // Returning true marks the error handled, so MediaPlayer does not also call the
            // completion listener.
            return true;
        });
        mp.setOnInfoListener((MediaPlayer source, int what, int extra) -> {
            // STARTED_AS_NEXT：下一段播放器的输出已开始
            if (what == MediaPlayer.MEDIA_INFO_STARTED_AS_NEXT) {
                // The ticker's polling is a second route; promoteChainedPlayer's identity checks
                // make the later of the two calls do nothing.
                promoteChainedPlayer(source, item);
            }
            return false;
        });
        mp.prepare();
        return mp;
    }

    private void prepareGaplessNext() {
        // Chaining is limited to consecutive "v6" items while actively playing; any other state
        // drops the chain.
        if (!playing || paused || player == null || current == null || !"v6".equals(current.kind)) {
            releaseNextPlayer();
            return;
        }
        Item next = queue.peekFirst();
        // A priority head is never chained, so it can still cut in before the head it displaced.
        if (next == null || next.priority > 0 || !"v6".equals(next.kind)) {
            releaseNextPlayer();
            return;
        }
        // The head is already chained, so it is not prepared a second time.
        if (nextPlayer != null && chainedNext == next) return;
        releaseNextPlayer();
        try {
            MediaPlayer candidate = createPreparedPlayer(next);
            // Fields are set only after linking succeeds; a failed prepare or link releases
            // whatever was half built.
            player.setNextMediaPlayer(candidate);
            nextPlayer = candidate;
            chainedNext = next;
            Log.i("MivetoAudio", "已预加载下一段 " + next.file.getName());
        } catch (Exception e) {
            Log.w("MivetoAudio", "下一段预加载失败: " + e.getMessage());
            releaseNextPlayer();
        }
    }

    /**
     * progressTicker 每 120ms 检查预加载的下一段播放器是否已开始播放，
     * 若已开始则将其提升为当前播放器，使队头和 UI 跟上实际播放。
     */
    private void promoteChainedPlayerIfStarted() {
        // Skipped while paused so a paused session is not promoted.
        if (nextPlayer == null || chainedNext == null || paused) return;
        try {
            if (nextPlayer.isPlaying()) {
                promoteChainedPlayer(nextPlayer, chainedNext);
            }
        } catch (Exception ignored) {}
    }

    private void promoteChainedPlayer(MediaPlayer source, Item target) {
        // Stale calls are ignored: the source and item must still be the chained pair.
        if (source == null || source != nextPlayer || target == null || target != chainedNext) return;
        // The chained item is normally still the head; the check avoids polling a different item
        // if the queue changed.
        if (!queue.isEmpty() && queue.peekFirst() == target) queue.pollFirst();
        MediaPlayer previousPlayer = player;
        Item previousItem = current;
        player = nextPlayer;
        nextPlayer = null;
        chainedNext = null;
        current = target;
        playing = true;
        lastPosition = -1L;
        lastProgressAt = System.currentTimeMillis();
        silentSince = 0L;
        if (previousPlayer != null) {
            // Unlinking before stop and release keeps the old player from driving the new current
            // player.
            try { previousPlayer.setNextMediaPlayer(null); } catch (Exception ignored) {}
            try { previousPlayer.stop(); } catch (Exception ignored) {}
            try { previousPlayer.release(); } catch (Exception ignored) {}
        }
        // Files follow their item: the finished clip's file goes unless retained.
        if (previousItem != null && !previousItem.retainFile) deleteQuietly(previousItem.file);
        Log.i("MivetoAudio", "无缝切换 " + target.file.getName());
        notifyState();
        // Re-chains so a run of "v6" items plays without gaps.
        prepareGaplessNext();
    }

    private void deleteQuietly(File file) {
        try { if (file != null && file.exists()) file.delete(); } catch (Exception ignored) {}
    }

    /**
     * Unlinks the current player first so its completion cannot hand off to a released player; the
     * chained item itself stays in the queue.
     */
    private void releaseNextPlayer() {
        if (player != null) {
            try { player.setNextMediaPlayer(null); } catch (Exception ignored) {}
        }
        if (nextPlayer != null) {
            try { nextPlayer.release(); } catch (Exception ignored) {}
            nextPlayer = null;
        }
        chainedNext = null;
    }

    /**
     * Deletes current's file but leaves current set; callers replace or clear it afterwards.
     */
    private void releasePlayer() {
        releaseNextPlayer();
        if (player != null) {
            try { player.stop(); } catch (Exception ignored) {}
            try { player.release(); } catch (Exception ignored) {}
            player = null;
        }
        if (current != null && !current.retainFile) deleteQuietly(current.file);
    }

    public void stopAll() {
        main.post(() -> {
            cancelPending();
            // Waiting items' files are deleted before the queue is cleared, except retained ones.
            for (Item item : queue) if (!item.retainFile) deleteQuietly(item.file);
            queue.clear();
            playing = false;
            paused = false;
            // releasePlayer deletes the current item's file, so current is cleared after it.
            releasePlayer();
            current = null;
            notifyState();
        });
    }

    /** 保留当前句，清空待播队列并删除其缓存文件。 */
    public void clearPending() {
        main.post(() -> {
            cancelPending();
            releaseNextPlayer();
            while (!queue.isEmpty()) {
                Item item = queue.pollFirst();
                if (item != null && !item.retainFile) deleteQuietly(item.file);
            }
            notifyState();
        });
    }

    public void pausePlayback() {
        main.post(() -> {
            // Cancelling a gap sets playing false, so resume starts the next item instead of a
            // finished player.
            cancelPending();
            paused = true;
            if (player != null && playing) {
                try { player.pause(); } catch (Exception ignored) {}
            }
            notifyState();
        });
    }

    public void resumePlayback() {
        main.post(() -> {
            // An ordinary pause restarts the same player and re-chains; a failed start falls
            // through with playing still true and only notifies.
            paused = false;
            if (player != null && playing) {
                try {
                    player.start();
                    lastPosition = -1L;
                    lastProgressAt = System.currentTimeMillis();
                    silentSince = 0L;
                    prepareGaplessNext();
                    notifyState();
                    return;
                } catch (Exception ignored) {}
            }
            // Reached after a pause during a gap or when idle, starting the next queued item.
            if (!playing) playNext();
            else notifyState();
        });
    }

    public void skip() {
        main.post(() -> {
            cancelPending();
            // No-op when idle and the queue is empty; otherwise the current clip is stopped and
            // its file removed before the next starts.
            if (playing || !queue.isEmpty()) {
                playing = false;
                releasePlayer();
                playNext();
            }
        });
    }

    /**
     * 22050 samples at 44100 Hz is 0.5 s of 440 Hz; priority 1 puts it at the head, and the fixed
     * name means each call overwrites the last tone file.
     */
    public void testTone() {
        try {
            int sampleRate = 44100;
            int sampleCount = 22050;
            int hz = 440;
            byte[] wav = new byte[44 + sampleCount * 2];
            writeWav(wav, sampleRate, sampleCount, hz);
            File file = new File(dir, "test-tone.wav");
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(wav);
            }
            enqueue(new Item("test-tone", file, 1, "测试音", "test", 1f, false));
        } catch (Exception ignored) {}
    }

    /**
     * Writes a 44-byte header for mono 16-bit PCM, then the samples; example: 22050 samples give
     * dataSize 44100 and RIFF size 44136.
     */
    private static void writeWav(byte[] out, int sampleRate, int sampleCount, int hz) {
        int dataSize = sampleCount * 2;
        writeLE(out, 0, "RIFF");
        writeIntLE(out, 4, 36 + dataSize);
        writeLE(out, 8, "WAVE");
        writeLE(out, 12, "fmt ");
        writeIntLE(out, 16, 16);
        writeShortLE(out, 20, 1);
        writeShortLE(out, 22, 1);
        writeIntLE(out, 24, sampleRate);
        // Byte rate and block align follow from one channel of 2-byte samples: sampleRate*2 and 2.
        writeIntLE(out, 28, sampleRate * 2);
        writeShortLE(out, 32, 2);
        writeShortLE(out, 34, 16);
        writeLE(out, 36, "data");
        writeIntLE(out, 40, dataSize);
        for (int i = 0; i < sampleCount; i++) {
            // The last 0.1 s (4410 samples) ramps linearly toward zero; 2205 samples from the end
            // fade is 0.5, and peak amplitude is 0.35 of full scale.
            double fade = Math.min(1, (sampleCount - i) / (sampleRate * 0.1));
            short value = (short) (Math.sin((Math.PI * 2 * hz * i) / sampleRate) * 0.35 * Short.MAX_VALUE * fade);
            // Each 16-bit sample is stored low byte first, as WAV requires.
            out[44 + i * 2] = (byte) (value & 255);
            out[45 + i * 2] = (byte) ((value >> 8) & 255);
        }
    }

    /**
     * Copies each char as one byte, which suits the ASCII chunk tags.
     */
    private static void writeLE(byte[] buf, int o, String s) { for (int i = 0; i < s.length(); i++) buf[o + i] = (byte) s.charAt(i); }
    private static void writeIntLE(byte[] buf, int o, int v) { buf[o] = (byte) (v & 255); buf[o + 1] = (byte) ((v >> 8) & 255); buf[o + 2] = (byte) ((v >> 16) & 255); buf[o + 3] = (byte) ((v >> 24) & 255); }
    private static void writeShortLE(byte[] buf, int o, int v) { buf[o] = (byte) (v & 255); buf[o + 1] = (byte) ((v >> 8) & 255); }

    // ---------------------------------------------------------------
    // progressTicker 每 120ms 上报播放进度。
    // watchdog 卡住自检：每 5 秒检查一次；播放期间进度 5 秒未推进
    // 判定无声，持续 10 秒以上判定卡死，强制跳到下一条，避免队列永久阻塞。
    // ---------------------------------------------------------------
    private final Runnable progressTicker = new Runnable() {
        @Override
        public void run() {
            // Polling fallback that promotes the chained player if its start was not reported
            // through the info listener.
            promoteChainedPlayerIfStarted();
            ProgressListener listener = progressListener;
            Item item = current;
            // Reports both while playing and while paused, so the UI can show a frozen position.
            if (listener != null && item != null && player != null && (playing || paused)) {
                try {
                    listener.onProgress(item.id, item.text, player.getCurrentPosition(), player.getDuration(), paused);
                } catch (Exception ignored) {}
            }
            main.postDelayed(this, 120);
        }
    };

    /**
     * Example: the position stops at time t; the check at t+5 s logs a silence of about 5000 ms,
     * and the next one, at or past t+10 s, calls skip, so a stall is cleared 10 to 15 s after it
     * begins.
     */
    private final Runnable watchdog = new Runnable() {
        @Override
        public void run() {
            long now = System.currentTimeMillis();
            if (playing && !paused && player != null) {
                try {
                    long pos = player.getCurrentPosition();
                    // Any forward move resets the stall clock; the -1 start makes the first
                    // reading count.
                    if (pos > lastPosition) {
                        lastPosition = pos;
                        lastProgressAt = now;
                        silentSince = 0;
                    } else if (lastProgressAt > 0 && now - lastProgressAt >= 5000) {
                        silentSince = now - lastProgressAt;
                        Log.w("MivetoAudio", "播放进度 5 秒未推进，判定无声 " + silentSince + "ms");
                        if (silentSince >= 10000) {
                            Log.w("MivetoAudio", "播放器卡死超过 10 秒，强制下一条");
                            skip();
                        }
                    }
                } catch (Exception ignored) {}
            } else {
                // Paused and idle time is not counted as stalling, and the next active check
                // starts fresh.
                lastPosition = -1L;
                lastProgressAt = 0;
                silentSince = 0;
            }
            main.postDelayed(this, 5000);
        }
    };

    /**
     * The count includes a chained item until it is promoted and polled.
     */
    private void notifyState() {
        if (listener != null) listener.onState(playing && !paused, current == null ? null : current.id, current == null ? null : current.text, queue.size());
    }

    /**
     * A snapshot read without posting; "playing" is false while paused, "silentMs" is the last
     * stall length the watchdog measured, and "current" is omitted when idle.
     */
    public JSONObject status() {
        JSONObject obj = new JSONObject();
        try {
            obj.put("playing", playing && !paused);
            obj.put("paused", paused);
            obj.put("silentMs", silentSince);
            obj.put("queueLength", queue.size());
            obj.put("volume", volume);
            obj.put("muted", muted);
            if (current != null) {
                JSONObject item = new JSONObject();
                item.put("id", current.id);
                item.put("text", current.text == null ? "" : current.text);
                item.put("kind", current.kind);
                obj.put("current", item);
            }
        } catch (Exception ignored) {}
        return obj;
    }
}
