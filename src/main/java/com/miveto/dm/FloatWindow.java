/*
 * Builds a draggable system overlay card that shows live-stream stats, the newest captured event
 * and a two-line subtitle, and forwards button taps to a Listener. show() checks the overlay
 * permission, rebuilds the whole view tree from the counters and flags kept in fields, adds it
 * through WindowManager and starts a one-second ticker for the elapsed time. hide() removes the
 * view, but the counters, the collapsed, paused and connected flags and the start time stay for
 * the next show(). Most update methods return at once while hidden and otherwise post their view
 * work to the main looper. Subtitle text is cut into short segments, and a playback position picks
 * which adjacent pair is drawn.
 */
package com.miveto.dm;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/*
 * 系统悬浮窗。
 *
 * 自上而下：头(标题+收起+关) / 已播时长·在线人数·累计人数 / 弹幕数量·AI回复次数·算力剩余
 *   / 最新事件条 / 字幕 / 弹幕连接+开 + 状态 / 暂停+关闭直播+重连弹幕
 * 弹幕连接是手动总开关，状态为一行文本。暂停/关闭/重连交由 Listener 执行。
 */
public class FloatWindow {

    /**
     * Every callback here is invoked from a click or touch handler on the overlay, so it runs on
     * the main thread.
     */
    public interface Listener {
        void onToggleConnect(boolean on);   // 弹幕连接开关
        void onCloseFloat();                 // 关悬浮窗
        void onOpenApp();                    // 点击悬浮窗头部（非拖动）
        void onPauseToggle(boolean paused);  // 暂停 / 继续
        void onStopCapture();                // 关闭直播
        void onReconnect();                  // 重连弹幕
    }

    /**
     * Soft length limit for one subtitle segment; appendSubtitleSegments may still produce 25
     * characters when a separator sits exactly at index 24.
     */
    private static final int SUBTITLE_MAX_LINE_CHARS = 24;
    /**
     * Each match is a run of characters that are not line breaks or sentence terminators, plus at
     * most one terminator, so "你好。今天好吗？" yields "你好。" and "今天好吗？". A terminator with no text
     * before it is never matched and is dropped.
     */
    private static final Pattern SUBTITLE_SENTENCE = Pattern.compile(
            "[^\\r\\n。！？!?；;]+[。！？!?；;]?");

    private final Activity activity;
    private final Listener listener;
    /**
     * Bound to the main looper so that posted work touches views on the UI thread even when
     * callers are on other threads.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * Segments of subtitleSource in order; rebuilt only when the source text changes.
     */
    private final List<String> subtitleSegments = new ArrayList<>();
    private String subtitleSource = "";
    /**
     * Index of the segment currently drawn on the first subtitle line; -1 means nothing is drawn,
     * which forces the next render.
     */
    private int subtitleOffset = -1;

    private WindowManager windowManager;
    private View root;
    private LinearLayout bodyBox;
    /**
     * True only between a successful windowManager.addView in show() and hide(); the public update
     * methods check it before posting.
     */
    private boolean showing = false;
    private boolean collapsed = false;
    private boolean connected = true;   // 弹幕连接（默认开）
    private boolean paused = false;     // 暂停播报

    private TextView tvDuration, tvOnline, tvTotal, tvDanmaku, tvReplies, tvBalance;
    private TextView tvEvent;           // 最新事件一行
    private TextView tvSubtitle;        // 滚动字幕
    private TextView tvConnectState, tvStatus, collapseBtn, pauseBtn;

    /**
     * Local counters fed by onCaptureEvent and onReply; once they are non-zero, updateStats no
     * longer overwrites their views.
     */
    private int danmakuCount = 0, replyCount = 0;
    private String onlineText = "";
    /**
     * Distinct non-empty sender names; its size is the cumulative-viewers figure.
     */
    private final HashSet<String> seenPeople = new HashSet<>();
    /**
     * Used only inside runnables posted to the main looper.
     */
    private final SimpleDateFormat clockFmt = new SimpleDateFormat("HH:mm:ss", Locale.US);
    /**
     * Zero means the timer has not started; show() sets it once, and only resetTimer moves it
     * later.
     */
    private long startedAt = 0;

    public FloatWindow(Activity activity, Listener listener) {
        this.activity = activity;
        this.listener = listener;
    }

    // ---- 权限 ----
    public boolean hasPermission() {
        // Before API 23 the overlay permission is granted at install time. Any exception from the
        // check counts as not granted.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return true;
        try { return Settings.canDrawOverlays(activity); } catch (Exception e) { return false; }
    }
    /**
     * Opens this package's overlay-permission settings page; if that intent cannot be started,
     * falls back to the general overlay-permission list.
     */
    public void requestPermission() {
        try {
            Intent it = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + activity.getPackageName()));
            activity.startActivity(it);
        } catch (Exception e) {
            try { activity.startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION)); } catch (Exception ignored) {}
        }
    }
    public boolean isShowing() { return showing; }

    /**
     * Converts dp to pixels and truncates, so with density 2.75, dp(4) = (int) 11.0 = 11.
     */
    private int dp(int v) { return (int) (v * activity.getResources().getDisplayMetrics().density); }

    private TextView label(String t, int color, float sp, boolean bold) {
        TextView v = new TextView(activity);
        v.setText(t);
        v.setTextColor(color);
        v.setTextSize(sp);
        if (bold) v.setTypeface(android.graphics.Typeface.DEFAULT_BOLD);
        return v;
    }

    // 上标题 下数值（居中）
    private LinearLayout column(String title, TextView value) {
        // Zero width plus weight 1 makes the three columns of a row3 share the width equally.
        LinearLayout col = new LinearLayout(activity);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setGravity(Gravity.CENTER);
        // The value view gets its colour, size, bold face and centring here, so callers pass bare
        // TextViews.
        col.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        col.addView(label(title, Color.parseColor("#A5BBC4"), 10, false));
        value.setTextColor(Color.parseColor("#F4FBFF"));
        value.setTextSize(12);
        value.setTypeface(android.graphics.Typeface.DEFAULT_BOLD);
        value.setGravity(Gravity.CENTER);
        col.addView(value);
        return col;
    }

    // 三列一行
    private LinearLayout row3(String t1, TextView v1, String t2, TextView v2, String t3, TextView v3) {
        // Adds three equal-width columns in the order given.
        LinearLayout row = new LinearLayout(activity);
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setPadding(0, dp(3), 0, dp(3));
        row.addView(column(t1, v1));
        row.addView(column(t2, v2));
        row.addView(column(t3, v3));
        return row;
    }

    /**
     * Zero width with weight 1 gives every pill in a row the same share of the width; the 2dp side
     * margins separate them.
     */
    private TextView pillButton(String text, int bgColor, int textColor) {
        TextView v = new TextView(activity);
        v.setText(text);
        v.setTextColor(textColor);
        v.setTextSize(11);
        v.setGravity(Gravity.CENTER);
        v.setSingleLine(true);
        v.setPadding(dp(4), dp(5), dp(4), dp(5));
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(bgColor);
        bg.setCornerRadius(dp(10));
        v.setBackground(bg);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
        lp.setMargins(dp(2), 0, dp(2), 0);
        v.setLayoutParams(lp);
        return v;
    }

    // 拖动悬浮窗（未移动的抬起可通知打开应用）
    private boolean handleWindowDrag(MotionEvent e, WindowManager.LayoutParams lp,
                                     int[] downPos, float[] downTouch, boolean[] moved,
                                     boolean notifyClick) {
        // The position arrays and moved flag are shared by the header and body listeners, so one
        // gesture is tracked in one place whichever view it started on.
        switch (e.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downPos[0] = lp.x; downPos[1] = lp.y;
                downTouch[0] = e.getRawX(); downTouch[1] = e.getRawY();
                // Returning true on ACTION_DOWN is needed, or the view would not receive the MOVE
                // and UP events that follow.
                moved[0] = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                int dx = (int) (e.getRawX() - downTouch[0]);
                int dy = (int) (e.getRawY() - downTouch[1]);
                // A movement over 4dp on either axis marks the gesture as a drag, so a small
                // jitter still counts as a tap on ACTION_UP.
                if (Math.abs(dx) > dp(4) || Math.abs(dy) > dp(4)) moved[0] = true;
                DisplayMetrics dm = activity.getResources().getDisplayMetrics();
                // Before the view is measured the card is assumed to be 250 by 220 dp; afterwards
                // its real size is used, with floors of 120 by 80 dp.
                int w = root == null ? dp(250) : Math.max(dp(120), root.getWidth());
                int h = root == null ? dp(220) : Math.max(dp(80), root.getHeight());
                int screenW = dm.widthPixels;
                int screenH = dm.heightPixels;
                int minX = 0;
                int maxX = Math.max(minX, screenW - w);
                int minY = dp(24);
                // Keeps the card 24dp clear of the top and bottom edges. If the card is taller
                // than that space, maxY collapses to minY and the card pins to the top.
                int maxY = Math.max(minY, screenH - h - dp(24));
                // The new position is the position at touch-down plus the finger's displacement,
                // clamped inside the screen, so with maxX 800 and downPos 700 a 150px drag right
                // gives 800.
                lp.x = Math.max(minX, Math.min(maxX, downPos[0] + dx));
                lp.y = Math.max(minY, Math.min(maxY, downPos[1] + dy));
                try { windowManager.updateViewLayout(root, lp); } catch (Exception ignored) {}
                return true;
            case MotionEvent.ACTION_UP:
                // Only a header gesture (notifyClick true) that never crossed the drag threshold
                // counts as a tap that asks to open the app.
                if (!moved[0] && notifyClick && listener != null) listener.onOpenApp();
                return true;
        }
        return false;
    }

    private void installDrag(View v, WindowManager.LayoutParams lp, int[] downPos, float[] downTouch, boolean[] moved) {
        // A clickable view and its whole subtree are skipped, so buttons keep their own click
        // handling and are not turned into drag handles.
        if (v == null || v.isClickable()) return;
        v.setOnTouchListener((view, e) -> handleWindowDrag(e, lp, downPos, downTouch, moved, false));
        if (v instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) v;
            // Recurses so every non-clickable descendant of the body can start a drag.
            for (int i = 0; i < group.getChildCount(); i++) installDrag(group.getChildAt(i), lp, downPos, downTouch, moved);
        }
    }

    // ---- 搭UI ----
    public void show() {
        // A repeated call while showing does nothing. Without permission the settings page is
        // opened and nothing is shown; the caller must call show() again after returning.
        if (showing) return;
        if (!hasPermission()) { requestPermission(); return; }
        try {
            windowManager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
            // Kept across hide and reshow, so the elapsed time keeps counting from the first show.
            if (startedAt == 0) startedAt = System.currentTimeMillis();

            // 整体容器：深蓝灰卡片 + 细边
            LinearLayout root = new LinearLayout(activity);
            root.setOrientation(LinearLayout.VERTICAL);
            GradientDrawable bg = new GradientDrawable();
            bg.setColor(Color.parseColor("#142C37"));
            bg.setCornerRadius(dp(12));
            bg.setStroke(dp(1), Color.parseColor("#466A76"));
            root.setBackground(bg);
            root.setPadding(dp(10), dp(8), dp(10), dp(10));
            root.setElevation(dp(14));

            // 头：标题 · 收起 · 关
            LinearLayout head = new LinearLayout(activity);
            head.setOrientation(LinearLayout.HORIZONTAL);
            head.setGravity(Gravity.CENTER_VERTICAL);
            head.setPadding(dp(8), dp(6), dp(4), dp(6));
            GradientDrawable headBg = new GradientDrawable();
            headBg.setColor(Color.parseColor("#1D3B48"));
            headBg.setCornerRadius(dp(8));
            head.setBackground(headBg);

            View dot = new View(activity);
            GradientDrawable dotBg = new GradientDrawable();
            dotBg.setShape(GradientDrawable.OVAL);
            dotBg.setColor(Color.parseColor("#20CFA3"));
            dot.setBackground(dotBg);
            LinearLayout.LayoutParams dotLp = new LinearLayout.LayoutParams(dp(8), dp(8));
            dotLp.rightMargin = dp(6);
            head.addView(dot, dotLp);

            TextView brand = label("云帆助手", Color.parseColor("#F5FCFF"), 13, true);
            brand.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
            head.addView(brand);

            // collapsed survives hide and reshow, like paused and connected.
            collapseBtn = label(collapsed ? "展开" : "收起", Color.parseColor("#BFD3DA"), 11, false);
            collapseBtn.setPadding(dp(8), dp(2), dp(6), dp(2));
            head.addView(collapseBtn);

            TextView closeBtn = label("✕", Color.parseColor("#FF9CA6"), 15, true);
            closeBtn.setPadding(dp(6), dp(2), dp(2), dp(2));
            closeBtn.setOnClickListener(v -> { hide(); if (listener != null) listener.onCloseFloat(); });
            head.addView(closeBtn);
            root.addView(head);

            bodyBox = new LinearLayout(activity);
            bodyBox.setOrientation(LinearLayout.VERTICAL);
            bodyBox.setPadding(dp(2), dp(5), dp(2), 0);
            // The body starts hidden when the card was collapsed before the previous hide.
            bodyBox.setVisibility(collapsed ? View.GONE : View.VISIBLE);

            // 已播时长 / 在线人数 / 累计人数
            tvDuration = new TextView(activity);
            // tvOnline and tvTotal are created inline here and are filled with the stored values a
            // few lines below.
            bodyBox.addView(row3("已播时长", tvDuration, "在线人数", tvOnline = new TextView(activity),
                    "累计人数", tvTotal = new TextView(activity)));

            // 弹幕数量 / AI回复次数 / 算力剩余
            tvDanmaku = new TextView(activity);
            tvReplies = new TextView(activity);
            tvBalance = new TextView(activity);
            bodyBox.addView(row3("弹幕数量", tvDanmaku, "AI回复次数", tvReplies, "算力剩余", tvBalance));

            // 预填数据
            tvOnline.setText(onlineText.isEmpty() ? "0" : onlineText);
            tvTotal.setText(String.valueOf(seenPeople.size()));
            tvDanmaku.setText(String.valueOf(danmakuCount));
            tvReplies.setText(String.valueOf(replyCount));
            // The balance is not stored, so it shows a dash until the next updateStats with a
            // non-empty balance.
            tvBalance.setText("-");

            // 弹幕连接提示条（最新事件）
            tvEvent = label("等待弹幕…", Color.parseColor("#D8E8ED"), 11, false);
            tvEvent.setSingleLine(true);
            tvEvent.setEllipsize(TextUtils.TruncateAt.END);
            tvEvent.setPadding(dp(8), dp(5), dp(8), dp(5));
            GradientDrawable evBg = new GradientDrawable();
            evBg.setColor(Color.parseColor("#203B47"));
            evBg.setCornerRadius(dp(8));
            evBg.setStroke(dp(1), Color.parseColor("#355763"));
            tvEvent.setBackground(evBg);
            LinearLayout.LayoutParams evLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            evLp.setMargins(0, dp(3), 0, dp(3));
            tvEvent.setLayoutParams(evLp);
            bodyBox.addView(tvEvent);

            tvSubtitle = label("", Color.parseColor("#F2FBFF"), 12, false);
            tvSubtitle.setMinLines(2);
            tvSubtitle.setMaxLines(2);
            tvSubtitle.setLineSpacing(dp(2), 1f);
            tvSubtitle.setGravity(Gravity.CENTER_VERTICAL);
            tvSubtitle.setPadding(dp(8), dp(5), dp(8), dp(5));
            GradientDrawable subtitleBg = new GradientDrawable();
            subtitleBg.setColor(Color.parseColor("#1D4656"));
            subtitleBg.setCornerRadius(dp(8));
            subtitleBg.setStroke(dp(1), Color.parseColor("#356778"));
            tvSubtitle.setBackground(subtitleBg);
            LinearLayout.LayoutParams subtitleLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            subtitleLp.setMargins(0, dp(2), 0, dp(3));
            tvSubtitle.setLayoutParams(subtitleLp);
            bodyBox.addView(tvSubtitle);
            // The new view is blank, so the next subtitle is drawn even when its text is unchanged.
            subtitleOffset = -1;

            // 弹幕连接 + 开（手动总开关）
            LinearLayout connRow = new LinearLayout(activity);
            connRow.setOrientation(LinearLayout.HORIZONTAL);
            connRow.setGravity(Gravity.CENTER_VERTICAL);
            connRow.setPadding(0, dp(3), 0, dp(3));
            connRow.addView(label("弹幕连接", Color.parseColor("#A5BBC4"), 11, false));
            // Reflects a switch turned off before this show().
            TextView swBtn = label(connected ? "开" : "关", Color.parseColor(connected ? "#04220F" : "#D1DEE2"), 11, true);
            swBtn.setGravity(Gravity.CENTER);
            GradientDrawable swBg = new GradientDrawable();
            swBg.setColor(Color.parseColor(connected ? "#11E27D" : "#465B64"));
            swBg.setCornerRadius(dp(10));
            swBtn.setBackground(swBg);
            swBtn.setPadding(dp(10), dp(2), dp(10), dp(2));
            LinearLayout.LayoutParams swLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            swLp.leftMargin = dp(6);
            swBtn.setLayoutParams(swLp);
            // Toggles the local flag and restyles before notifying, so the switch changes state
            // even without a listener; the listener receives the new value.
            swBtn.setOnClickListener(v -> {
                connected = !connected;
                swBtn.setText(connected ? "开" : "关");
                swBg.setColor(Color.parseColor(connected ? "#20CFA3" : "#465B64"));
                swBtn.setTextColor(Color.parseColor(connected ? "#062A20" : "#D1DEE2"));
                if (listener != null) listener.onToggleConnect(connected);
            });
            connRow.addView(swBtn);
            tvConnectState = label("等待连接", Color.parseColor("#A9BEC6"), 10, false);
            LinearLayout.LayoutParams csLp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
            csLp.leftMargin = dp(8);
            tvConnectState.setLayoutParams(csLp);
            connRow.addView(tvConnectState);
            // Keeps the paused wording across a reshow, so the status matches the pause button's
            // label.
            tvStatus = label(paused ? "已暂停播报" : "准备就绪", paused ? Color.parseColor("#FFC56A") : Color.parseColor("#75E7C1"), 11, false);
            tvStatus.setPadding(dp(6), 0, 0, 0);
            tvStatus.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            connRow.addView(tvStatus);
            bodyBox.addView(connRow);

            // 暂停 + 关闭直播 + 重连
            LinearLayout capRow = new LinearLayout(activity);
            capRow.setOrientation(LinearLayout.HORIZONTAL);
            pauseBtn = pillButton(paused ? "继续" : "暂停", Color.parseColor("#D99A22"), Color.WHITE);
            // Flips paused first, so the label, status line and listener all see the new state;
            // the status reads "正在直播" after resuming.
            pauseBtn.setOnClickListener(v -> {
                paused = !paused;
                pauseBtn.setText(paused ? "继续" : "暂停");
                if (tvStatus != null) {
                    tvStatus.setText(paused ? "已暂停播报" : "正在直播");
                    tvStatus.setTextColor(paused ? Color.parseColor("#FFC56A") : Color.parseColor("#75E7C1"));
                }
                if (listener != null) listener.onPauseToggle(paused);
            });

            TextView closeCapBtn = pillButton("关闭直播", Color.parseColor("#E25C6C"), Color.WHITE);
            // Only notifies the listener; the overlay itself stays as it is.
            closeCapBtn.setOnClickListener(v -> { if (listener != null) listener.onStopCapture(); });

            TextView reconnectBtn = pillButton("重连弹幕", Color.parseColor("#4A83EA"), Color.WHITE);
            reconnectBtn.setOnClickListener(v -> { if (listener != null) listener.onReconnect(); });
            capRow.addView(pauseBtn);
            capRow.addView(closeCapBtn);
            capRow.addView(reconnectBtn);
            LinearLayout.LayoutParams capLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            capLp.setMargins(0, dp(5), 0, 0);
            capRow.setLayoutParams(capLp);
            bodyBox.addView(capRow);

            root.addView(bodyBox);

            // 收起/展开
            collapseBtn.setOnClickListener(v -> {
                collapsed = !collapsed;
                bodyBox.setVisibility(collapsed ? View.GONE : View.VISIBLE);
                collapseBtn.setText(collapsed ? "展开" : "收起");
            });

            // From API 26 overlays must use TYPE_APPLICATION_OVERLAY; older releases use
            // TYPE_PHONE.
            int type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                    ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                    : WindowManager.LayoutParams.TYPE_PHONE;
            // FLAG_NOT_FOCUSABLE leaves key input with the window underneath; the card is 250dp
            // wide and its height wraps its content.
            WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
                    dp(250), WindowManager.LayoutParams.WRAP_CONTENT, type,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                            | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, PixelFormat.TRANSLUCENT);
            // With START|TOP gravity, lp.x and lp.y are offsets from the top-left corner, which
            // the drag code clamps.
            lp.gravity = Gravity.START | Gravity.TOP;
            lp.x = dp(12);
            lp.y = dp(120);

            int[] downPos = new int[2];
            float[] downTouch = new float[2];
            boolean[] moved = new boolean[1];
            // 头部可拖动并在点击时通知；主体中不可点击的部分只拖动
            head.setOnTouchListener((v, e) -> handleWindowDrag(e, lp, downPos, downTouch, moved, true));
            // Clickable header buttons consume their own touches, so the header listener sees only
            // drags and taps on non-clickable parts of the header.
            installDrag(bodyBox, lp, downPos, downTouch, moved);

            // Stored before addView because the drag code reads root's size.
            this.root = root;
            windowManager.addView(root, lp);
            // Set only after addView succeeds; any exception in the build leaves the card marked
            // as not showing.
            showing = true;
            updateDuration();
            // The ticker stops itself once showing is false, and hide() also removes it.
            ui.postDelayed(ticker, 1000);
        } catch (Exception e) {
            showing = false;
        }
    }

    /**
     * Shows whole hours and minutes and drops seconds, so 3725 seconds gives "1小时2分". It does
     * nothing before the timer starts or before the first show().
     */
    private void updateDuration() {
        if (startedAt == 0 || tvDuration == null) return;
        long sec = (System.currentTimeMillis() - startedAt) / 1000;
        long h = sec / 3600, m = (sec % 3600) / 60;
        tvDuration.setText(h + "小时" + m + "分");
    }

    /**
     * Re-posts itself every second while the card is showing.
     */
    private final Runnable ticker = new Runnable() {
        @Override public void run() {
            if (!showing) return;
            updateDuration();
            ui.postDelayed(this, 1000);
        }
    };

    // ---- 外部刷新 ----

    // 刷新在线/累计/弹幕/回复/算力/连接状态（本地已有计数时不覆盖）
    public void updateStats(final int online, final int total, final int msgCount, final int replyCount, final String balance, final String statusText, final boolean connected) {
        // Caller-supplied counts only fill fields whose local counterpart is still zero or empty.
        // Once onCaptureEvent or onReply has counted locally, the local value wins. The balance is
        // applied whenever it is non-empty. While paused, the status line is left alone so "已暂停播报"
        // stays visible; tvConnectState still updates.
        if (!showing) return;
        // The connected parameter here shadows the field and only chooses colours; it never
        // changes the switch state.
        ui.post(new Runnable() { public void run() { try {
            if (tvOnline != null && onlineText.isEmpty() && online > 0) tvOnline.setText(String.valueOf(online));
            if (tvTotal != null && seenPeople.isEmpty() && total > 0) tvTotal.setText(String.valueOf(total));
            if (tvDanmaku != null && danmakuCount == 0 && msgCount > 0) tvDanmaku.setText(String.valueOf(msgCount));
            // FloatWindow.this is needed because the parameter has the same name as the field.
            if (tvReplies != null && FloatWindow.this.replyCount == 0 && replyCount > 0) tvReplies.setText(String.valueOf(replyCount));
            if (tvBalance != null && balance != null && !balance.isEmpty()) tvBalance.setText(balance);
            if (tvStatus != null && !paused) {
                // A null status text blanks the status line, but the connect-state line is left
                // unchanged.
                tvStatus.setText(statusText == null ? "" : statusText);
                tvStatus.setTextColor(connected ? Color.parseColor("#75E7C1") : Color.parseColor("#FFC56A"));
            }
            if (tvConnectState != null && statusText != null) {
                tvConnectState.setText(statusText);
                tvConnectState.setTextColor(connected ? Color.parseColor("#A9BEC6") : Color.parseColor("#FFC56A"));
            }
        } catch (Exception ignored) {} } });
    }

    /**
     * A null type is treated as a danmaku message; unknown types are shown as their raw string.
     */
    private String typeLabel(String type) {
        if (type == null) return "弹幕";
        switch (type) {
            case "msg": return "弹幕";
            case "gift": return "礼物";
            case "come": return "进场";
            case "like": return "点赞";
            case "follow": return "关注";
            case "reply": return "回复";
            default: return type;
        }
    }

    // 最新事件：每条弹幕/礼物/进场/点赞等
    public void onCaptureEvent(final String type, final String from, final String content, final String online) {
        // Events that arrive while the card is hidden are not counted, since this returns before
        // posting.
        if (!showing) return;
        ui.post(new Runnable() { public void run() { try {
            // The literal name "观众" is not added to the cumulative set, nor are null or empty
            // senders.
            if (from != null && !from.isEmpty() && !"观众".equals(from)) seenPeople.add(from);
            // Only the "msg" type increases the danmaku counter; gifts, likes and other events do
            // not.
            if ("msg".equals(type)) danmakuCount++;
            if (online != null && !online.isEmpty()) onlineText = online;

            String tag = typeLabel(type);
            // Builds "HH:mm:ss[tag]from content", for example "12:03:45[礼物]user rose"; the space
            // and content are omitted when content is empty.
            String line = clockFmt.format(new Date()) + "[" + tag + "]"
                    + (from == null ? "" : from)
                    + (content == null || content.isEmpty() ? "" : " " + content);
            if (tvEvent != null) tvEvent.setText(line);
            if (tvDanmaku != null) tvDanmaku.setText(String.valueOf(danmakuCount));
            if (tvTotal != null) tvTotal.setText(String.valueOf(seenPeople.size()));
            // A non-empty online string is kept in onlineText, which also stops updateStats from
            // overwriting this field.
            if (tvOnline != null && !onlineText.isEmpty()) tvOnline.setText(onlineText);
        } catch (Exception ignored) {} } });
    }

    // AI回复计数
    public void onReply() {
        // Replies made while the card is hidden are not counted.
        if (!showing) return;
        ui.post(new Runnable() { public void run() { try {
            replyCount++;
            if (tvReplies != null) tvReplies.setText(String.valueOf(replyCount));
        } catch (Exception ignored) {} } });
    }

    // 滚动字幕：文本按句切分，每次显示相邻两段。
    public void showSubtitle(final String text) {
        // Null or blank text clears and hides the subtitle. The same text as last time reuses its
        // segments and asks for the first window, which redraws nothing if that window is already
        // visible.
        if (!showing || tvSubtitle == null) return;
        final String clean = text == null ? "" : text.trim();
        ui.post(() -> {
            if (tvSubtitle == null) return;
            if (clean.isEmpty()) {
                clearSubtitle();
                return;
            }
            prepareSubtitle(clean);
            if (subtitleSegments.isEmpty()) {
                clearSubtitle();
                return;
            }
            renderSubtitleWindow(0);
        });
    }

    /**
     * Chooses the window from how far playback has reached, so the subtitle advances as audio
     * plays.
     */
    public void showSubtitleProgress(final String text, final int positionMs, final int durationMs, final boolean playing) {
        if (!showing || tvSubtitle == null) return;
        final String clean = text == null ? "" : text.trim();
        ui.post(() -> {
            if (tvSubtitle == null) return;
            if (clean.isEmpty()) {
                clearSubtitle();
                return;
            }
            prepareSubtitle(clean);
            if (subtitleSegments.isEmpty()) {
                clearSubtitle();
                return;
            }
            renderSubtitleWindow(segmentIndexAt(positionMs, durationMs));
        });
    }

    private void prepareSubtitle(String clean) {
        // Identical text keeps the existing segments and subtitleOffset, so repeated progress
        // calls only move the window.
        if (clean.equals(subtitleSource)) return;
        subtitleSource = clean;
        // Reset so the first render of new text always draws, even at offset 0.
        subtitleOffset = -1;
        subtitleSegments.clear();
        buildSubtitleSegments(clean);
    }

    private void buildSubtitleSegments(String clean) {
        Matcher matcher = SUBTITLE_SENTENCE.matcher(clean);
        while (matcher.find()) {
            String sentence = matcher.group().trim();
            // The regex can match a run of spaces, which trims to empty and is skipped.
            if (sentence.isEmpty()) continue;
            appendSubtitleSegments(sentence);
        }
    }

    private void appendSubtitleSegments(String sentence) {
        // Cuts at the last '，', ',', '、' or '：' at or before index 24, keeping the separator in
        // the left part. A 30-character sentence with '，' at index 10 gives an 11-character part
        // and a 19-character remainder.
        while (sentence.length() > SUBTITLE_MAX_LINE_CHARS) {
            int split = Math.max(
                    Math.max(sentence.lastIndexOf('，', SUBTITLE_MAX_LINE_CHARS), sentence.lastIndexOf(',', SUBTITLE_MAX_LINE_CHARS)),
                    Math.max(sentence.lastIndexOf('、', SUBTITLE_MAX_LINE_CHARS), sentence.lastIndexOf('：', SUBTITLE_MAX_LINE_CHARS))
            );
            // With no separator at index 6 or later, the cut falls at index 23, giving a hard
            // 24-character part. Each pass removes at least 7 characters, so the loop always ends.
            if (split < SUBTITLE_MAX_LINE_CHARS / 4) split = SUBTITLE_MAX_LINE_CHARS - 1;
            String part = sentence.substring(0, split + 1).trim();
            if (!part.isEmpty()) subtitleSegments.add(part);
            // Trimming the remainder can make it empty, which the check after the loop then skips.
            sentence = sentence.substring(split + 1).trim();
        }
        if (!sentence.isEmpty()) subtitleSegments.add(sentence);
    }

    private void renderSubtitleWindow(int rawOffset) {
        if (tvSubtitle == null || subtitleSegments.isEmpty()) return;
        // Clamps into range, then into [0, size-2] when there are two or more segments, so the
        // last window still shows two lines: with 5 segments an offset of 4 becomes 3 and shows
        // segments 3 and 4.
        int offset = Math.max(0, Math.min(rawOffset, subtitleSegments.size() - 1));
        if (subtitleSegments.size() > 1) {
            offset = Math.min(offset, subtitleSegments.size() - 2);
        }
        // With a single segment nextOffset equals offset, and only one line is shown.
        int nextOffset = Math.min(offset + 1, subtitleSegments.size() - 1);
        // Skips the redraw when the same window is already visible; after clearSubtitle the view
        // is GONE, so this check cannot block the next draw.
        if (offset == subtitleOffset && tvSubtitle.getVisibility() == View.VISIBLE) return;
        subtitleOffset = offset;
        String window = subtitleSegments.get(offset) + (nextOffset > offset ? "\n" + subtitleSegments.get(nextOffset) : "");
        tvSubtitle.setText(window);
        tvSubtitle.setVisibility(View.VISIBLE);
    }

    private int segmentIndexAt(int positionMs, int durationMs) {
        // Returns 0 with fewer than two segments, an unknown duration or a position not yet past
        // zero.
        if (subtitleSegments.size() <= 1 || durationMs <= 0 || positionMs <= 0) return 0;
        long total = 0;
        // Weights each segment by its length, counting at least 1, so time is spread in proportion
        // to text.
        for (String part : subtitleSegments) total += Math.max(1, part.length());
        // Maps the playback fraction to a character position capped at the total. With lengths 10,
        // 20 and 10 and position 3000 of 6000, total is 40 and target is 20.
        long target = Math.min(total, Math.max(0, Math.round(total * (positionMs / (double) durationMs))));
        long passed = 0;
        for (int i = 0; i < subtitleSegments.size(); i++) {
            passed += Math.max(1, subtitleSegments.get(i).length());
            // Returns the first segment whose cumulative length reaches the target; in the example
            // 10 is below 20 and 30 is not, so the result is 1.
            if (target <= passed) return i;
        }
        return Math.max(0, subtitleSegments.size() - 1);
    }

    private void clearSubtitle() {
        // Also clears the cached source, so the same text given later is split again and drawn.
        subtitleSource = "";
        subtitleOffset = -1;
        subtitleSegments.clear();
        if (tvSubtitle == null) return;
        tvSubtitle.setText("");
        // GONE rather than empty text lets the card shrink while no subtitle is shown.
        tvSubtitle.setVisibility(View.GONE);
    }

    public boolean isPaused() { return paused; }

    /**
     * Only the view and the showing flag are reset; counters, flags and start time stay for the
     * next show().
     */
    public void hide() {
        if (!showing || root == null || windowManager == null) return;
        try {
            // Stops the ticker before removing the view; any failure during removal is ignored and
            // the state below is reset anyway.
            ui.removeCallbacks(ticker);
            windowManager.removeView(root);
        } catch (Exception ignored) {}
        root = null;
        showing = false;
    }

    /**
     * Works whether or not the card is showing: the counters and start time reset at once, the
     * view reset is posted, and a later show() keeps this new start time.
     */
    public void resetTimer() {
        startedAt = System.currentTimeMillis();
        // Zeroing these lets updateStats fill the stat views again until local events arrive.
        danmakuCount = 0; replyCount = 0; onlineText = ""; seenPeople.clear();
        ui.post(new Runnable() { public void run() { try {
            clearSubtitle();
            if (tvDanmaku != null) tvDanmaku.setText("0");
            if (tvReplies != null) tvReplies.setText("0");
            if (tvOnline != null) tvOnline.setText("0");
            if (tvTotal != null) tvTotal.setText("0");
            if (tvEvent != null) tvEvent.setText("等待弹幕…");
        } catch (Exception ignored) {} } });
        // Called directly rather than posted, so the duration reads "0小时0分" right away when the
        // views exist.
        updateDuration();
    }
}
