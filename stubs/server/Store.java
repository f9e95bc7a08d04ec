/*
 * Replacement for the app's HTTP server (not available): its in-memory store. Every record is a
 * JSON object as the seed file gives it (stubs/server/seed.json); what the app writes is kept here
 * and read back by later calls. Uploaded files and videos are kept as bytes and served by URL.
 */
package server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class Store {
    /** A kept upload: its bytes and content type. */
    static class Blob {
        final byte[] data;
        final String type;

        Blob(byte[] data, String type) {
            this.data = data;
            this.type = type;
        }
    }

    /**
     * Top-level collections: members, questions, qcc and videos are maps by key; bbs, dialogs,
     * alims, banners, purchases, gifts, reports, singo_news, crash_reports and overseas_ips (the
     * caller addresses that 153's country gate refuses) are lists; the rest is catalog
     * data from the seed (products, coupons, codes, hashtags, special_teachers, qcc_cats,
     * qcc_filters, hash_steps, events, settings).
     */
    final JSONObject db;
    private final Map<String, Blob> files = new HashMap<>();
    private final Map<String, Long> counters = new HashMap<>();

    Store(JSONObject seed, String base) throws Exception {
        db = new JSONObject(seed.toString().replace("{base}", base));
        times(db);
        for (String map : new String[]{"members", "questions", "qcc", "products", "events", "settings"}) {
            if (!db.has(map)) {
                db.put(map, new JSONObject());
            }
        }
        JSONObject seedFiles = db.optJSONObject("files");
        if (seedFiles != null) {
            for (Iterator<String> it = seedFiles.keys(); it.hasNext(); ) {
                String name = it.next();
                String type = name.endsWith(".png") ? "image/png" : db.has("videos") && db.getJSONObject("videos").has(name) ? "video/mp4" : "image/jpeg";
                files.put(name, new Blob(Base64.getDecoder().decode(seedFiles.getString(name)), type));
            }
            db.remove("files");
        }
    }

    /** Turns seed times written "ago:<n><d|h|m>" into epoch ms that long before now. */
    private static Object times(Object v) throws Exception {
        if (v instanceof JSONObject) {
            JSONObject o = (JSONObject) v;
            for (Iterator<String> it = o.keys(); it.hasNext(); ) {
                String k = it.next();
                o.put(k, times(o.get(k)));
            }
        } else if (v instanceof JSONArray) {
            JSONArray a = (JSONArray) v;
            for (int i = 0; i < a.length(); i++) {
                a.put(i, times(a.get(i)));
            }
        } else if (v instanceof String && ((String) v).matches("ago:[0-9]+[dhm]")) {
            String s = (String) v;
            long unit = s.endsWith("d") ? 86400000L : s.endsWith("h") ? 3600000L : 60000L;
            return now() - Long.parseLong(s.substring(4, s.length() - 1)) * unit;
        }
        return v;
    }

    // ---- reading, for the app's handlers and for tests

    /** A member by mem_key, or null. */
    public JSONObject member(String key) {
        return key == null ? null : db.optJSONObject("members").optJSONObject(key);
    }

    /** A question (with its chat messages in "dtl") by QuestionKey, or null. */
    public JSONObject question(String key) {
        return key == null ? null : db.optJSONObject("questions").optJSONObject(key);
    }

    /** A QCC post (with "comments", "likes") by idx, or null. */
    public JSONObject qcc(String idx) {
        return idx == null ? null : db.optJSONObject("qcc").optJSONObject(idx);
    }

    /** Everything the server holds, as JSON text. */
    public synchronized String dump() {
        return db.toString();
    }

    /** A top-level list, created when missing. */
    public JSONArray list(String name) {
        return sub(db, name);
    }

    JSONObject map(String name) {
        return db.optJSONObject(name);
    }

    /** The member whose login id is this, or null. */
    JSONObject memberById(String id) {
        for (JSONObject m : values("members")) {
            if (id.equals(m.optString("mem_id"))) {
                return m;
            }
        }
        return null;
    }

    /** The records of a map collection, in insertion order. */
    java.util.List<JSONObject> values(String map) {
        java.util.List<JSONObject> out = new java.util.ArrayList<>();
        JSONObject o = db.optJSONObject(map);
        for (Iterator<String> it = o.keys(); it.hasNext(); ) {
            out.add(o.optJSONObject(it.next()));
        }
        return out;
    }

    /** The objects of a list collection. */
    static java.util.List<JSONObject> objects(JSONArray a) {
        java.util.List<JSONObject> out = new java.util.ArrayList<>();
        for (int i = 0; a != null && i < a.length(); i++) {
            out.add(a.optJSONObject(i));
        }
        return out;
    }

    /** A child list of a record, created when missing. */
    static JSONArray sub(JSONObject o, String name) {
        JSONArray a = o.optJSONArray(name);
        if (a == null) {
            a = new JSONArray();
            try {
                o.put(name, a);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        return a;
    }

    /** Next number of a counter, above every key already in the collection it numbers. */
    long next(String counter, String map) {
        Long n = counters.get(counter);
        if (n == null) {
            n = 0L;
            if (map != null) {
                for (Iterator<String> it = db.optJSONObject(map).keys(); it.hasNext(); ) {
                    try {
                        n = Math.max(n, Long.parseLong(it.next()));
                    } catch (NumberFormatException ignored) {
                    }
                }
            }
            n = Math.max(n, db.optJSONObject("settings").optLong("first_" + counter, 1000));
        }
        counters.put(counter, n + 1);
        return n + 1;
    }

    /** A fresh session key. */
    static String newKey() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    // ---- files

    /** Keeps an upload and returns the URL it is served at. */
    String putFile(byte[] data, String type, String ext, String base) {
        String name = newKey() + ext;
        files.put(name, new Blob(data, type));
        return base + "/files/" + name;
    }

    void putVideo(String key, byte[] data) {
        files.put(key, new Blob(data, "video/mp4"));
    }

    Blob file(String name) {
        return files.get(name);
    }

    void removeFile(String name) {
        files.remove(name);
    }

    /** Keeps a crash report posted to /api/put/<key>: the raw body and its form fields decoded. */
    synchronized void crashReport(String key, String body) throws Exception {
        JSONObject fields = new JSONObject();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                fields.put(java.net.URLDecoder.decode(pair.substring(0, eq), "UTF-8"), java.net.URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        list("crash_reports").put(new JSONObject().put("key", key).put("body", body).put("fields", fields).put("time", now()));
    }

    // ---- helpers

    static long now() {
        return System.currentTimeMillis();
    }

    static String fmt(long ms, String pattern) {
        return new SimpleDateFormat(pattern, java.util.Locale.KOREA).format(new Date(ms));
    }

    /** "yyyy-MM-dd HH:mm:ss", the display form of most lists. */
    static String dt(long ms) {
        return fmt(ms, "yyyy-MM-dd HH:mm:ss");
    }

    static String day(long ms) {
        return fmt(ms, "yyyy-MM-dd");
    }

    /** Decrypts a value of ApiHelper.encrypt (AES/CBC/PKCS5, zero IV, Base64); null if it fails. */
    static String decrypt(String b64, String key) {
        try {
            Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
            c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"), new IvParameterSpec(new byte[16]));
            return new String(c.doFinal(Base64.getDecoder().decode(b64.replace("%2B", "+"))), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    /** The AES key the app's getVersionKey picks for this app_ver. */
    static String versionKey(String appVer) {
        try {
            return System.getProperty(Integer.parseInt(appVer.replace(".", "")) >= 400 ? "qube.aes.key.v400" : "qube.aes.key.legacy");
        } catch (Exception e) {
            return System.getProperty("qube.aes.key.legacy");
        }
    }

    /** URL-encodes UTF-8 text, as the app decodes Content / content / rep_cont fields. */
    static String enc(String s) {
        try {
            return java.net.URLEncoder.encode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }
}
