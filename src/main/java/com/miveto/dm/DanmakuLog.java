/*
 * Appends each danmaku entry as one JSON line to a per-day file in the app's private files
 * directory, and reads the lines back for display and export. The constructor creates the
 * directory and deletes day files older than a week. Later calls pick the file from the current
 * date in the default time zone, so writing rolls over to a new file at local midnight. query
 * reverses a full read of one day's file to keep the newest matches, dates lists the days that
 * have files, and exportTo copies today's file elsewhere. Every public method is synchronized on
 * the instance.
 */
package com.miveto.dm;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 本地弹幕日志：按天分文件，JSONL，路径
 * files/logs/danmaku/danmaku-YYYY-MM-DD.jsonl（app 内部存储）；
 * 启动时清理超过一周的旧文件。
 */
public class DanmakuLog {

    /**
     * Day key for file names. Its yyyy-MM-dd form sorts as text in date order, which dates()
     * relies on.
     */
    private static final SimpleDateFormat DAY = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
    private final File dir;

    public DanmakuLog(Context ctx) {
        this.dir = new File(ctx.getFilesDir(), "logs/danmaku");
        if (!dir.exists()) dir.mkdirs();
        cleanup();
    }

    /** 清理超过一周的旧日志（启动时跑一次） */
    private void cleanup() {
        try {
            // Example: at 10:00 today the cutoff is 10:00 seven days ago. The file dated seven
            // days back starts at that day's midnight, before the cutoff, so it is deleted, while
            // the file dated six days back is kept. That leaves today plus six earlier days.
            long cutoff = System.currentTimeMillis() - 7L * 24 * 3600 * 1000;
            File[] files = dir.listFiles();
            if (files == null) return;
            for (File f : files) {
                String n = f.getName();
                if (n.startsWith("danmaku-") && n.endsWith(".jsonl")) {
                    String day = n.substring("danmaku-".length(), n.length() - ".jsonl".length());
                    Date d = DAY.parse(day);
                    if (d != null && d.getTime() < cutoff) f.delete();
                }
            }
        } catch (Exception ignored) {}
    }

    private File fileOf(String day) {
        return new File(dir, "danmaku-" + day + ".jsonl");
    }

    /** 追加一条事件（同步写）。 */
    public synchronized void append(JSONObject entry) {
        try {
            File f = fileOf(DAY.format(new Date()));
            try (FileOutputStream fos = new FileOutputStream(f, true)) {
                // One write per entry, ending in a newline, keeps each entry on its own line. Any
                // I/O error drops the entry silently.
                fos.write((entry.toString() + "\n").getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception ignored) {}
    }

    /** 列出有记录的日期（新→旧）；没有记录时返回今天。 */
    public synchronized JSONArray dates() {
        JSONArray arr = new JSONArray();
        File[] files = dir.listFiles();
        List<String> ds = new ArrayList<>();
        if (files != null) for (File f : files) {
            String n = f.getName();
            if (n.startsWith("danmaku-") && n.endsWith(".jsonl"))
                ds.add(n.substring("danmaku-".length(), n.length() - ".jsonl".length()));
        }
        // Reverse text order puts the newest day first.
        Collections.sort(ds, Collections.reverseOrder());
        for (String d : ds) arr.put(d);
        // An empty directory still yields today, so a caller always has a day to query.
        if (arr.length() == 0) arr.put(DAY.format(new Date()));
        return arr;
    }

    /** 查询某天、按类型与昵称/内容过滤，取最新的最多 limit 条，按时间正序返回。 */
    public synchronized JSONArray query(String day, String keyword, String type, int limit) {
        JSONArray out = new JSONArray();
        // A null or empty day means today, and a missing file gives an empty array.
        if (day == null || day.isEmpty()) day = DAY.format(new Date());
        File f = fileOf(day);
        if (!f.exists()) return out;
        try {
            List<String> lines = new ArrayList<>();
            try (BufferedReader br = new BufferedReader(new InputStreamReader(
                    new FileInputStream(f), StandardCharsets.UTF_8))) {
                String ln;
                while ((ln = br.readLine()) != null) lines.add(ln);
            }
            String kw = keyword == null ? "" : keyword.toLowerCase(Locale.US);
            // Walks from the end, so the first limit matches found are the newest. A limit of 0 or
            // less returns nothing, and lines that fail to parse are skipped.
            for (int i = lines.size() - 1; i >= 0 && out.length() < limit; i--) {
                try {
                    JSONObject o = new JSONObject(lines.get(i));
                    if (type != null && !type.isEmpty() && !type.equals(o.optString("type"))) continue;
                    if (!kw.isEmpty()) {
                        // The keyword is a case-insensitive substring match over nickname and
                        // content joined by a space, while type must match exactly.
                        String hay = (o.optString("nickname") + " " + o.optString("content")).toLowerCase(Locale.US);
                        if (!hay.contains(kw)) continue;
                    }
                    out.put(o);
                } catch (Exception ignored) {}
            }
            // 逆序遍历得到新→旧，反转为旧→新
            JSONArray oldestFirst = new JSONArray();
            // Example: matches a, b and c in file order with limit 2 are collected as c, b and
            // returned as b, c.
            for (int i = out.length() - 1; i >= 0; i--) oldestFirst.put(out.get(i));
            return oldestFirst;
        } catch (Exception e) {
            return out;
        }
    }

    /** 导出当天日志到外部文件。返回成功路径或 null。 */
    public synchronized String exportTo(File dest) {
        try {
            // Only today's file is copied, and dest is overwritten. A missing file or any I/O
            // error returns null.
            File f = fileOf(DAY.format(new Date()));
            if (!f.exists()) return null;
            try (java.io.InputStream in = new FileInputStream(f);
                 FileOutputStream out = new FileOutputStream(dest)) {
                byte[] buf = new byte[8192];
                int n;
                while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
            }
            return dest.getAbsolutePath();
        } catch (Exception e) {
            return null;
        }
    }
}
