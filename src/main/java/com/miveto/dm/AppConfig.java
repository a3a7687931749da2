/*
 * Keeps the app's settings as one JSON tree in memory, persisted as a single string in private
 * SharedPreferences. The single instance is built on the first get call: it starts from built-in
 * defaults, deep-merges any stored JSON over them, then runs migrations and saves only if they
 * changed something. patch merges a change into the tree and saves it, all returns the live tree,
 * and str and get read one value by dotted path.
 */
package com.miveto.dm;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Iterator;

import org.json.JSONObject;

/**
 * 本地配置中心。
 * 配置以 JSON 整体存于 SharedPreferences，对外提供 所有/合并补丁/取值。
 */
public class AppConfig {
  private static final String PREF = "miveto_config";
  private static final String KEY = "json";
  /**
   * Created once and bound to the application context, so holding it does not keep an Activity
   * alive.
   */
  private static AppConfig instance;

  private final SharedPreferences prefs;
  /**
   * all() hands out this same object, so edits made through it change memory but are not written
   * until the next save.
   */
  private JSONObject data;

  public static synchronized AppConfig get(Context ctx) {
    if (instance == null) instance = new AppConfig(ctx.getApplicationContext());
    return instance;
  }

  private AppConfig(Context ctx) {
    prefs = ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE);
    data = defaults();
    try {
      // Stored JSON that fails to parse is skipped and the defaults stay; merging over defaults
      // also fills in keys the stored copy lacks.
      String s = prefs.getString(KEY, null);
      if (s != null) data = merge(data, new JSONObject(s));
    } catch (Exception ignore) {}
    // Migrations edit data in place; the result is written back only when they report a change.
    if (migrateProductionDefaults(data)) save();
  }

  /** 默认配置。 */
  private static JSONObject defaults() {
    try {
      return new JSONObject(
        "{" +
        "\"cloud\":{\"url\":\"wss://service.example/\",\"token\":\"\",\"livePositionId\":\"\"}," +
        "\"room\":{\"url\":\"\"}," +
        "\"filter\":{\"ignoreList\":[],\"bannedWords\":[]}," +
        "\"audio\":{\"volume\":1,\"muted\":false," +
        "  \"ducking\":{\"enabled\":false,\"thresholdDb\":-35,\"duckGain\":0.15,\"attackMs\":120,\"holdMs\":800,\"releaseMs\":400}}," +
        "\"capture\":{\"mode\":\"browser\"}," +
        "\"speech\":{" +
        "  \"mode\":\"human\"," +
        "  \"scriptStyle\":\"emotion\"," +
        "  \"voices\":{\"anchor\":\"\",\"service\":\"\",\"time\":\"\",\"interrupt\":\"\"}," +
        "  \"speed\":1.09,\"speedMin\":1.04,\"speedMax\":1.14,\"pitch\":1.0," +
        "  \"pauseMin\":0.02,\"pauseMax\":0.05," +
        "  \"toggles\":{\"welcome\":true,\"reply\":true,\"follow\":true,\"like\":true,\"timeReport\":false}," +
        "  \"scripts\":{\"welcome\":\"\",\"follow\":\"\",\"like\":\"\",\"reply\":\"\"}," +
        "  \"frequency\":{\"welcome\":60,\"follow\":60,\"like\":60,\"reply\":1,\"timeReport\":90}" +
        "}," +
        "\"account\":{\"apiBase\":\"https://service.example\",\"username\":\"\",\"token\":\"\"," +
        "  \"member\":{\"level\":\"\",\"expiresAt\":\"\",\"balance\":\"\"}}," +
        "\"window\":{\"closeToTray\":true,\"autoStart\":false}," +
        "\"update\":{\"baseUrl\":\"\"}" +
        "}");
    } catch (Exception e) {
      return new JSONObject();
    }
  }

  /** 迁移早期遗留的中心地址，以及按版本更新语音默认参数。 */
  private static boolean migrateProductionDefaults(JSONObject root) {
    // Points legacy endpoint URLs at the current ones, then upgrades speech settings in steps
    // gated by speech.defaultsVersion (below 3, below 4, below 5); each step bumps the version so
    // later loads skip it. Returns whether anything was changed.
    boolean changed = false;
    JSONObject cloud = root.optJSONObject("cloud");
    if (cloud != null && isLegacyProductionEndpoint(cloud.optString("url", ""))) {
      try {
        cloud.put("url", "wss://service.example/");
        changed = true;
      } catch (Exception ignore) {}
    }
    JSONObject account = root.optJSONObject("account");
    if (account != null && isLegacyProductionEndpoint(account.optString("apiBase", ""))) {
      try {
        account.put("apiBase", "https://service.example");
        changed = true;
      } catch (Exception ignore) {}
    }
    JSONObject sp = root.optJSONObject("speech");
    if (sp == null) return changed;
    try {
      String style = sp.optString("scriptStyle", "");
      if (style.isEmpty() || "default".equalsIgnoreCase(style)) {
        sp.put("scriptStyle", "emotion");
        changed = true;
      }
      // Read once, so a config at version 0 runs all three steps in one call. Trace: speedMin
      // 0.85/speedMax 1.15 becomes 1/1 here, then 1.08/1.08 in step 4 (both at most 1.05), then
      // 1.04/1.14 with speed 1.09 in step 5 (both at most 1.08).
      int defaultsVersion = sp.optInt("defaultsVersion", 0);
      if (defaultsVersion < 3) {
        // Only exact known pairs or missing keys are reset; any other custom range is kept.
        double smin = sp.optDouble("speedMin", 1), smax = sp.optDouble("speedMax", 1);
        if ((smin == 0.85 && smax == 1.15) || (smin == 1.1 && smax == 1.1) || (smin == 1.12 && smax == 1.12)
            || !sp.has("speedMin") || !sp.has("speedMax")) {
          sp.put("speed", 1); sp.put("speedMin", 1); sp.put("speedMax", 1); changed = true;
        }
        // A matched pause range is zeroed here, and step 4 then turns 0/0 into 0.02/0.05.
        double pmin = sp.optDouble("pauseMin", 0), pmax = sp.optDouble("pauseMax", 0);
        if ((pmin == 0 && pmax == 15) || (pmin == 0 && pmax == 180) || (pmin == 0.03 && pmax == 0.07)
            || (pmin == 0.08 && pmax == 0.18) || (pmin == 0.18 && pmax == 0.28) || (pmin == 0.35 && pmax == 0.5)
            || !sp.has("pauseMin") || !sp.has("pauseMax")) {
          sp.put("pauseMin", 0); sp.put("pauseMax", 0); changed = true;
        }
        // Missing or zero frequencies get their defaults, and the object is created when absent.
        JSONObject freq = sp.optJSONObject("frequency"); if (freq == null) freq = new JSONObject();
        if (!freq.has("welcome") || freq.optDouble("welcome", 0) == 0) freq.put("welcome", 60);
        if (!freq.has("follow") || freq.optDouble("follow", 0) == 0) freq.put("follow", 60);
        if (!freq.has("like") || freq.optDouble("like", 0) == 0) freq.put("like", 60);
        if (!freq.has("reply") || freq.optDouble("reply", 0) == 0) freq.put("reply", 1);
        if (!freq.has("timeReport") || freq.optDouble("timeReport", 0) == 0) freq.put("timeReport", 90);
        sp.put("frequency", freq);
        JSONObject vs = sp.optJSONObject("voiceSwitch"); if (vs == null) vs = new JSONObject();
        if (!vs.has("intervalMin")) vs.put("intervalMin", 0);
        sp.put("voiceSwitch", vs);
        sp.put("defaultsVersion", 3); changed = true;
      }
      // Checked on every load, not only for older versions.
      if (!sp.has("pitch")) {
        sp.put("pitch", 1.0); changed = true;
      }
      if (defaultsVersion < 4) {
        double smin = sp.optDouble("speedMin", 1.08), smax = sp.optDouble("speedMax", 1.08);
        if (smin <= 1.05 && smax <= 1.05) {
          sp.put("speed", 1.08); sp.put("speedMin", 1.08); sp.put("speedMax", 1.08); changed = true;
        }
        double pmin = sp.optDouble("pauseMin", 0.02), pmax = sp.optDouble("pauseMax", 0.05);
        if ((pmin == 0 && pmax == 0) || (pmin == 0.12 && pmax == 0.17) || (pmin == 0.22 && pmax == 0.35)) {
          sp.put("pauseMin", 0.02); sp.put("pauseMax", 0.05); changed = true;
        }
        // The version bump alone sets changed, so a config passing through this step is always
        // saved.
        sp.put("defaultsVersion", 4); changed = true;
      }
      if (defaultsVersion < 5) {
        double smin = sp.optDouble("speedMin", 1.04), smax = sp.optDouble("speedMax", 1.14);
        if (smin <= 1.08 && smax <= 1.08) {
          sp.put("speed", 1.09); sp.put("speedMin", 1.04); sp.put("speedMax", 1.14); changed = true;
        }
        sp.put("defaultsVersion", 5); changed = true;
      }
    } catch (Exception ignore) {}
    return changed;
  }

  private static boolean isLegacyProductionEndpoint(String url) {
    // Null becomes "", and the value is trimmed and lower-cased, so case and surrounding spaces do
    // not affect matching.
    String u = (url == null ? "" : url).trim().toLowerCase();
    return u.contains("203.0.113.10") || u.contains("legacy.example") || u.contains("www.legacy.example")
        || u.startsWith("http://service.example") || u.startsWith("ws://service.example");
  }

  // 深合并：base ← patch（数组/标量直接覆盖，对象递归合并）
  public static JSONObject merge(JSONObject base, JSONObject patch) {
    // Returns a new top-level object and recurses only where both sides hold an object for a key.
    // For example, base {"audio":{"volume":1,"muted":false}} with patch {"audio":{"muted":true}}
    // gives {"audio":{"volume":1,"muted":true}}, while an array in the patch replaces the base
    // array whole.
    JSONObject out = new JSONObject();
    try {
      Iterator<String> kb = base.keys();
      while (kb.hasNext()) {
        String k = kb.next();
        out.put(k, base.opt(k));
      }
      Iterator<String> kp = patch.keys();
      while (kp.hasNext()) {
        String k = kp.next();
        Object pv = patch.opt(k);
        Object bv = out.opt(k);
        if (pv instanceof JSONObject && bv instanceof JSONObject) {
          out.put(k, merge((JSONObject) bv, (JSONObject) pv));
        } else if (pv == null || pv == JSONObject.NULL) {
          // 忽略 null，保留原值
        } else {
          out.put(k, pv);
        }
      }
    } catch (Exception ignore) {}
    return out;
  }

  public synchronized JSONObject all() { return data; }

  public synchronized JSONObject patch(JSONObject p) {
    // A null patch merges nothing but still re-saves the current tree.
    data = merge(data, p == null ? new JSONObject() : p);
    save();
    return data;
  }

  private void save() {
    // apply writes in the background and returns at once.
    prefs.edit().putString(KEY, data.toString()).apply();
  }

  /** 按 "a.b.c" 取字符串；缺省给 fallback。 */
  public String str(String path, String fallback) {
    // Because dig wraps the value under "v", optString applies its fallback and string conversion;
    // a missing key or intermediate object yields fallback.
    JSONObject obj = dig(path);
    return obj.optString("v", fallback);
  }

  /** 通用取值（嵌套按点分路径）。 */
  public Object get(String path) {
    JSONObject obj = dig(path);
    return obj.opt("v");
  }

  /**
   * Descends every segment but the last as nested objects, e.g. "speech.toggles.welcome" goes
   * through speech and toggles, then reads welcome. A missing or non-object segment returns an
   * empty wrapper.
   */
  private JSONObject dig(String path) {
    JSONObject cur = data;
    String[] parts = path.split("\\.");
    for (int i = 0; i < parts.length - 1; i++) {
      cur = cur.optJSONObject(parts[i]);
      if (cur == null) return new JSONObject();
    }
    JSONObject r = new JSONObject();
    try {
      // A null value leaves the wrapper without "v", so callers see their fallback or null.
      r.put("v", cur.opt(parts[parts.length - 1]));
    } catch (Exception ignore) {}
    return r;
  }
}
