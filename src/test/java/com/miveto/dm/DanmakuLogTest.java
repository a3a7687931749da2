/*
 * Checks the danmaku log: reported events are written per day, listed by date, filtered by type,
 * keyword, date and limit through logsQuery, and exported with DanmakuLog.exportTo. The second
 * test writes danmaku-<date>.jsonl files under files/logs/danmaku before start so the startup
 * cleanup can be seen: an eight-day-old file is deleted while a three-day-old one stays readable.
 * Dates use the yyyy-MM-dd pattern in Locale.US, the same form as those file names.
 */
package com.miveto.dm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class DanmakuLogTest extends AppHarness {

    /**
     * offsetDays is a long, so the millisecond product is long arithmetic: -8 gives 8 * 86400000 =
     * 691200000 ms before now.
     */
    private static String day(long offsetDays) {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date(System.currentTimeMillis() + offsetDays * 24 * 3600 * 1000));
    }

    /**
     * Every event carries the same roomId, which the logged row keeps under roomId.
     */
    private JSONObject event(String type, String nickname, String content) throws Exception {
        return new JSONObject().put("eventType", type).put("nickname", nickname).put("content", content).put("roomId", "douyin:/1");
    }

    @Test
    public void reportedEventsAreLoggedAndFoundByDateTypeAndKeyword() throws Exception {
        start();
        // Rows come back oldest first, with eventType stored as type and reported false.
        assertTrue(call("report", event("msg", "小明", "主播好")).getBoolean("ok"));
        call("report", event("gift", "小红", "送出了玫瑰"));

        assertEquals(day(0), call("logsDates").getJSONArray("dates").getString(0));
        JSONArray all = call("logsQuery", new JSONObject()).getJSONArray("rows");
        assertEquals(2, all.length());
        JSONObject first = all.getJSONObject(0);
        assertEquals("小明", first.getString("nickname"));
        assertEquals("msg", first.getString("type"));
        assertEquals("douyin:/1", first.getString("roomId"));
        assertFalse(first.getBoolean("reported"));

        JSONArray gifts = call("logsQuery", new JSONObject().put("type", "gift")).getJSONArray("rows");
        assertEquals(1, gifts.length());
        assertEquals("小红", gifts.getJSONObject(0).getString("nickname"));
        JSONArray keyword = call("logsQuery", new JSONObject().put("keyword", "主播")).getJSONArray("rows");
        assertEquals(1, keyword.length());
        assertEquals("主播好", keyword.getJSONObject(0).getString("content"));
        // A limit keeps the newest rows.
        JSONArray newest = call("logsQuery", new JSONObject().put("limit", 1)).getJSONArray("rows");
        // With limit 1 the single row is the later gift, not the first msg.
        assertEquals("小红", newest.getJSONObject(0).getString("nickname"));
        // No file exists for three days back, so that date yields no rows.
        assertEquals(0, call("logsQuery", new JSONObject().put("date", day(-3))).getJSONArray("rows").length());

        // exportTo returns the absolute path it wrote, with one JSON line per logged event.
        File dest = new File(activity.getCacheDir(), "export.jsonl");
        assertEquals(dest.getAbsolutePath(), new DanmakuLog(activity).exportTo(dest));
        List<String> lines = Files.readAllLines(dest.toPath(), StandardCharsets.UTF_8);
        assertEquals(2, lines.size());
        assertTrue(lines.get(1).contains("送出了玫瑰"));
    }

    @Test
    public void logsOlderThanAWeekAreCleanedAtStartAndAnEmptyDayExportsNothing() throws Exception {
        File dir = new File(org.robolectric.RuntimeEnvironment.getApplication().getFilesDir(), "logs/danmaku");
        dir.mkdirs();
        // Eight days back is past the week kept and three days is inside it, so only the first
        // file should go at start.
        File old = new File(dir, "danmaku-" + day(-8) + ".jsonl");
        File recent = new File(dir, "danmaku-" + day(-3) + ".jsonl");
        Files.write(old.toPath(), "{}\n".getBytes(StandardCharsets.UTF_8));
        Files.write(recent.toPath(), "{\"type\":\"msg\",\"nickname\":\"老张\",\"content\":\"在吗\"}\n".getBytes(StandardCharsets.UTF_8));
        start();
        assertFalse(old.exists());
        assertEquals(day(-3), call("logsDates").getJSONArray("dates").getString(0));
        assertEquals("老张", call("logsQuery", new JSONObject().put("date", day(-3))).getJSONArray("rows").getJSONObject(0).getString("nickname"));
        // exportTo returns null for a day with no events.
        assertNull(new DanmakuLog(activity).exportTo(new File(activity.getCacheDir(), "none.jsonl")));
    }
}
