/*
 * Stand-in for the app's backend at R.string.Base_Url (http://127.0.0.1:8089/): the JSON API the app
 * posts to, and the images, video and audio its answers point at (/media/...). Data is kept in memory
 * and seeded from seed.json on every start. PaymentGateway stands in for the payment gateway.
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Predicate;
import java.util.regex.Pattern;

public class Backend {
    static final int PAGE = 5;
    static final long MINUTE = 60000L, HOUR = 60 * MINUTE, DAY = 24 * HOUR;
    static final SecureRandom RANDOM = new SecureRandom();

    private final JSONObject store;
    private final HttpServer server;
    private final ExecutorService pool;
    private final String base;
    private final long started = System.currentTimeMillis();
    // Uploaded pictures and the generated media files, by name under /media/.
    private final Map<String, byte[]> media = new ConcurrentHashMap<>();
    private final Map<String, String> mediaTypes = new ConcurrentHashMap<>();

    /** A finished answer other than success (bad session, no more data, refused request). */
    static class Refusal extends Exception {
        final JSONObject reply;

        Refusal(String status, String message) throws JSONException {
            super(message);
            reply = reply(status, message);
        }
    }

    interface Fn {
        JSONObject apply(JSONObject o) throws Exception;
    }

    private Backend(int port) throws Exception {
        store = new JSONObject(new String(resource("/backend/seed.json"), StandardCharsets.UTF_8));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 50);
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        prepare();
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "backend");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(pool);
        server.createContext("/", this::handle);
    }

    /** Starts a server on 127.0.0.1:port with a fresh store from the seed. */
    public static Backend start(int port) throws Exception {
        Backend b = new Backend(port);
        b.server.start();
        return b;
    }

    public void stop() {
        server.stop(0);
        pool.shutdownNow();
    }

    /** The live data (users, news, schedules, payments...). */
    public JSONObject store() {
        return store;
    }

    public static void main(String[] args) throws Exception {
        Backend b = start(8089);
        System.out.println("Backend stand-in listening on " + b.base);
        Thread.currentThread().join();
    }

    // ---------------------------------------------------------------- setup

    private void prepare() throws Exception {
        JSONObject counters = new JSONObject();
        store.put("counters", counters);
        for (String k : new String[]{"guests", "payments", "invoices"}) store.put(k, new JSONArray());
        JSONArray users = store.getJSONArray("users");
        for (int i = 0; i < users.length(); i++) {
            JSONObject u = users.getJSONObject(i);
            counters.put("user", Math.max(counters.optInt("user"), u.optInt("user_id")));
            for (String k : new String[]{"security_key", "user_image", "device_id", "token"}) u.put(k, u.optString(k));
            for (String k : new String[]{"favourites", "read", "cleared", "purchased"}) {
                if (u.optJSONArray(k) == null) u.put(k, new JSONArray());
            }
            u.put("user_status", u.optString("user_status", "1"));
            u.put("downloads", stamped(u.optJSONArray("downloads"), "dwn_id", "news_id"));
            u.put("alerts", stamped(u.optJSONArray("alerts"), "usa_id", "vs_id"));
        }
        // TV schedule: today's programmes around the start time, then the next six days from the
        // daily list, leaving one day empty.
        JSONObject live = store.getJSONObject("live");
        JSONArray progs = new JSONArray();
        long day0 = midnight(started, 0), day1 = midnight(started, 1);
        JSONArray today = live.getJSONArray("today");
        for (int i = 0; i < today.length(); i++) {
            JSONObject p = new JSONObject(today.getJSONObject(i).toString());
            long len = p.getInt("len") * MINUTE;
            long start = Math.max(day0, Math.min(started + p.getInt("rel") * MINUTE, day1 - len - MINUTE));
            progs.put(p.put("start", start).put("end", start + len));
        }
        JSONArray daily = live.getJSONArray("daily");
        for (int d = 1; d < 7; d++) {
            if (d == live.optInt("empty_day")) continue;
            for (int i = 0; i < daily.length(); i++) {
                JSONObject p = new JSONObject(daily.getJSONObject(i).toString());
                String[] at = p.getString("at").split(":");
                long start = midnight(started, d) + Integer.parseInt(at[0]) * HOUR + Integer.parseInt(at[1]) * MINUTE;
                progs.put(p.put("id", String.valueOf(100 * d + i + 1)).put("start", start).put("end", start + p.getInt("len") * MINUTE));
            }
        }
        store.put("programmes", progs);
        // Radio shows, relative to the start time.
        JSONArray stations = store.getJSONArray("radio");
        for (int i = 0; i < stations.length(); i++) {
            JSONArray shows = stations.getJSONObject(i).getJSONArray("shows");
            for (int j = 0; j < shows.length(); j++) {
                JSONObject s = shows.getJSONObject(j);
                long start = started + s.getInt("rel") * MINUTE;
                s.put("start", start).put("end", start + s.getInt("len") * MINUTE);
            }
            media.put(stations.getJSONObject(i).getString("url"), audio());
            mediaTypes.put(stations.getJSONObject(i).getString("url"), "audio/mpeg");
        }
        for (String name : new String[]{"video.mp4", "ad.mp4", "live.mp4"}) {
            media.put(name, video());
            mediaTypes.put(name, "video/mp4");
        }
    }

    /** Turns a seed list of ids into records with their own id and a time. */
    private JSONArray stamped(JSONArray ids, String idKey, String refKey) throws JSONException {
        JSONArray out = new JSONArray();
        for (int i = 0; ids != null && i < ids.length(); i++) {
            out.put(obj(idKey, next(idKey), refKey, ids.getString(i), "time", started - (ids.length() - i) * HOUR));
        }
        return out;
    }

    String next(String counter) throws JSONException {
        JSONObject c = store.getJSONObject("counters");
        c.put(counter, c.optInt(counter) + 1);
        return String.valueOf(c.optInt(counter));
    }

    static long midnight(long t, int days) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(t);
        c.add(Calendar.DATE, days);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    /** A small MP4 payload: an ftyp box followed by a free box. */
    static byte[] video() {
        byte[] b = new byte[160 * 1024];
        byte[] head = "\0\0\0\u0018ftypisom\0\0\u0002\0isommp41".getBytes(StandardCharsets.ISO_8859_1);
        System.arraycopy(head, 0, b, 0, head.length);
        int free = b.length - head.length;
        byte[] box = {(byte) (free >>> 24), (byte) (free >>> 16), (byte) (free >>> 8), (byte) free, 'f', 'r', 'e', 'e'};
        System.arraycopy(box, 0, b, head.length, box.length);
        return b;
    }

    /** Silent MPEG-1 layer III frames (128 kbit/s, 44.1 kHz), about six seconds. */
    static byte[] audio() {
        byte[] b = new byte[417 * 256];
        for (int i = 0; i < b.length; i += 417) {
            b[i] = (byte) 0xFF;
            b[i + 1] = (byte) 0xFB;
            b[i + 2] = (byte) 0x90;
            b[i + 3] = (byte) 0x64;
        }
        return b;
    }

    static byte[] resource(String name) throws IOException {
        try (InputStream in = Backend.class.getResourceAsStream(name)) {
            return in == null ? null : readAll(in);
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    // ---------------------------------------------------------------- HTTP

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            byte[] body = readAll(ex.getRequestBody());
            if (path.startsWith("/media/")) {
                serveMedia(ex, path.substring(7));
                return;
            }
            String reply;
            try {
                synchronized (store) {
                    if (path.equals(PaymentGateway.PATH)) {
                        reply = PaymentGateway.invoice(this, query(ex.getRequestURI().getRawQuery())).toString();
                    } else {
                        reply = api(path.substring(1), ex.getRequestHeaders().getFirst("Content-Type"), body).toString();
                    }
                }
            } catch (Refusal r) {
                reply = r.reply.toString();
            } catch (Exception e) {
                reply = "{\"status\":\"0\",\"message\":" + JSONObject.quote("Something went wrong: " + e) + "}";
            }
            send(ex, 200, "application/json; charset=utf-8", reply.getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    /** Serves a media file, whole or from a "Range: bytes=N-" / "bytes=N-M" offset (206). */
    private void serveMedia(HttpExchange ex, String name) throws IOException {
        byte[] data = media.get(name);
        String type = mediaTypes.get(name);
        if (data == null && name.matches("[a-z0-9_]+\\.png")) {
            data = resource("/backend/media/" + name);
            type = "image/png";
        }
        if (data == null) {
            send(ex, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        String range = ex.getRequestHeaders().getFirst("Range");
        if (range == null || !range.startsWith("bytes=")) {
            send(ex, 200, type, data);
            return;
        }
        String[] r = range.substring(6).split("-", 2);
        int from = Integer.parseInt(r[0].trim());
        int to = r.length > 1 && !r[1].trim().isEmpty() ? Math.min(Integer.parseInt(r[1].trim()), data.length - 1) : data.length - 1;
        if (from > to) {
            ex.getResponseHeaders().set("Content-Range", "bytes */" + data.length);
            send(ex, 416, "text/plain", "Range not satisfiable".getBytes(StandardCharsets.UTF_8));
            return;
        }
        ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + data.length);
        send(ex, 206, type, Arrays.copyOfRange(data, from, to + 1));
    }

    static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        // Video goes out at a streaming server's pace (16 KB every 25 ms), so a download of it
        // takes a moment, as the download dialog's progress, pause and cancel expect.
        int step = type.startsWith("video/") ? 16 * 1024 : Math.max(1, body.length);
        for (int at = 0; at < body.length; at += step) {
            if (at > 0) {
                try {
                    Thread.sleep(25);
                } catch (InterruptedException e) {
                    throw new IOException(e);
                }
            }
            ex.getResponseBody().write(body, at, Math.min(step, body.length - at));
            ex.getResponseBody().flush();
        }
    }

    static Map<String, String> query(String raw) throws IOException {
        Map<String, String> q = new HashMap<>();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            q.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
        }
        return q;
    }

    /** Reads a multipart/form-data body: text fields into the result, file parts into files. */
    static JSONObject multipart(String type, byte[] body, Map<String, byte[]> files, Map<String, String> fileTypes) throws JSONException {
        JSONObject fields = new JSONObject();
        String boundary = type.substring(type.indexOf("boundary=") + 9).replace("\"", "");
        String all = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : all.split(Pattern.quote("--" + boundary))) {
            int h = part.indexOf("\r\n\r\n");
            if (part.startsWith("--") || h < 0) continue;
            String head = part.substring(0, h);
            String content = part.substring(h + 4);
            if (content.endsWith("\r\n")) content = content.substring(0, content.length() - 2);
            int n = head.indexOf("name=\"") + 6;
            String name = head.substring(n, head.indexOf('"', n));
            if (head.contains("filename=\"")) {
                files.put(name, content.getBytes(StandardCharsets.ISO_8859_1));
                for (String line : head.split("\r\n")) {
                    if (line.toLowerCase(Locale.US).startsWith("content-type:")) fileTypes.put(name, line.substring(13).trim());
                }
            } else {
                fields.put(name, new String(content.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
            }
        }
        return fields;
    }

    // ---------------------------------------------------------------- helpers

    static JSONObject obj(Object... kv) throws JSONException {
        JSONObject o = new JSONObject();
        for (int i = 0; i < kv.length; i += 2) o.put((String) kv[i], kv[i + 1]);
        return o;
    }

    static JSONObject reply(String status, String message) throws JSONException {
        return obj("status", status, "message", message);
    }

    static JSONObject ok(String message, JSONObject data) throws JSONException {
        return reply("1", message).put("data", data);
    }

    String url(String name) {
        return base + "media/" + name;
    }

    static String fmt(long t, String pattern) {
        return new SimpleDateFormat(pattern, Locale.US).format(t);
    }

    static String time(long t) {
        return fmt(t, "yyyy-MM-dd HH:mm:ss");
    }

    static String ago(long t, String lang) {
        long m = Math.max(0, (System.currentTimeMillis() - t) / MINUTE), h = m / 60, d = h / 24;
        boolean sw = "2".equals(lang);
        if (m < 1) return sw ? "sasa hivi" : "just now";
        if (m < 60) return sw ? "dakika " + m + " zilizopita" : m + (m == 1 ? " minute ago" : " minutes ago");
        if (h < 24) return sw ? "saa " + h + " zilizopita" : h + (h == 1 ? " hour ago" : " hours ago");
        return sw ? "siku " + d + " zilizopita" : d + (d == 1 ? " day ago" : " days ago");
    }

    /** The text of key in the asked language: key_sw for Swahili (lang "2") when present. */
    static String tx(JSONObject o, String key, String lang) {
        return "2".equals(lang) && o.has(key + "_sw") ? o.optString(key + "_sw") : o.optString(key);
    }

    static String lang(JSONObject req, JSONObject u) {
        String l = req.optString("lang");
        return l.equals("1") || l.equals("2") ? l : u != null ? u.optString("language_flag", "1") : "1";
    }

    static JSONObject find(JSONArray a, String key, String value) {
        for (int i = 0; a != null && i < a.length(); i++) {
            JSONObject o = a.optJSONObject(i);
            if (o != null && o.optString(key).equalsIgnoreCase(value)) return o;
        }
        return null;
    }

    static int indexOf(JSONArray a, String key, String value) {
        for (int i = 0; a != null && i < a.length(); i++) {
            Object o = a.opt(i);
            String v = key == null ? String.valueOf(o) : ((JSONObject) o).optString(key);
            if (v.equals(value)) return i;
        }
        return -1;
    }

    static String flag(JSONObject u, String list, String key, String value) {
        return u != null && indexOf(u.optJSONArray(list), key, value) >= 0 ? "1" : "0";
    }

    static List<JSONObject> list(JSONArray a) {
        List<JSONObject> out = new ArrayList<>();
        for (int i = 0; a != null && i < a.length(); i++) out.add(a.optJSONObject(i));
        return out;
    }

    static JSONArray arr(List<JSONObject> items, Fn build) throws Exception {
        JSONArray out = new JSONArray();
        for (JSONObject o : items) out.put(build.apply(o));
        return out;
    }

    /** One page (page_id, from 0) of items, or status "3" past the end. */
    static JSONArray page(JSONObject req, List<JSONObject> items, Fn build, String none) throws Exception {
        int p;
        try {
            p = Math.max(0, Integer.parseInt(req.optString("page_id", "0").trim()));
        } catch (NumberFormatException e) {
            p = 0;
        }
        if (p * PAGE >= items.size()) throw new Refusal("3", p == 0 ? none : "No more data");
        return arr(items.subList(p * PAGE, Math.min(items.size(), p * PAGE + PAGE)), build);
    }

    /**
     * The caller's account from api_key + user_id; null for a guest (both empty) unless an account
     * is required. A key that does not match the account answers status "400".
     */
    JSONObject user(JSONObject req, boolean required) throws Exception {
        String key = req.optString("api_key"), id = req.optString("user_id");
        if (key.isEmpty() && id.isEmpty()) {
            if (required) throw new Refusal("400", "Please log in first");
            return null;
        }
        JSONObject u = find(store.getJSONArray("users"), "user_id", id);
        if (u == null || key.isEmpty() || !key.equals(u.optString("security_key"))) {
            throw new Refusal("400", "Your session has expired. Please log in again.");
        }
        return u;
    }

    JSONObject userData(JSONObject u) throws JSONException {
        return obj("user_id", u.optString("user_id"), "user_full_name", u.optString("name"), "user_status", u.optString("user_status"),
                "user_image", u.optString("user_image"), "noti_status", u.optString("noti_status"), "language_flag", u.optString("language_flag"),
                "login_type", u.optString("login_type"), "email", u.optString("email"), "security_key", u.optString("security_key"),
                "is_subscribe", subscribed(u));
    }

    JSONObject profile(JSONObject u) throws JSONException {
        return obj("user_id", u.optString("user_id"), "user_full_name", u.optString("name"), "email", u.optString("email"),
                "user_image", u.optString("user_image"), "language_flag", u.optString("language_flag"), "noti_status", u.optString("noti_status"));
    }

    static String subscribed(JSONObject u) {
        return u.optJSONArray("purchased").length() > 0 ? "1" : "0";
    }

    /** Signs the account in: a new random security_key and the device's details. */
    JSONObject session(JSONObject u, JSONObject req, String message) throws Exception {
        byte[] key = new byte[16];
        RANDOM.nextBytes(key);
        StringBuilder sb = new StringBuilder();
        for (byte b : key) sb.append(String.format("%02x", b));
        u.put("security_key", sb.toString()).put("device_id", req.optString("device_id")).put("token", req.optString("token"));
        return ok(message, userData(u));
    }

    JSONObject newUser(String name, String email, String password, String loginType, String socialId) throws Exception {
        JSONObject u = obj("user_id", next("user"), "name", name, "email", email, "password", password, "login_type", loginType,
                "social_id", socialId, "language_flag", "1", "noti_status", "1", "categories", "", "user_status", "1", "user_image", "");
        for (String k : new String[]{"favourites", "downloads", "alerts", "read", "cleared", "purchased"}) u.put(k, new JSONArray());
        store.getJSONArray("users").put(u);
        return u;
    }

    JSONObject category(String id) throws JSONException {
        return find(store.getJSONArray("categories"), "id", id);
    }

    JSONObject newsById(String id) throws JSONException {
        return find(store.getJSONArray("news"), "id", id);
    }

    /** The entries of the store's list matching p, by the number under key ("age": newest first). */
    List<JSONObject> sorted(String list, String key, Predicate<JSONObject> p) throws JSONException {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject o : list(store.getJSONArray(list))) if (p.test(o)) out.add(o);
        out.sort(Comparator.comparingLong(o -> o.optLong(key)));
        return out;
    }

    /** The categories a home list is limited to: the request's, else the account's; empty = all. */
    static Set<String> cats(JSONObject req, JSONObject u) {
        String c = req.optString("categories").trim();
        if (c.isEmpty() && u != null) c = u.optString("categories");
        Set<String> s = new HashSet<>();
        for (String x : c.split(",")) if (!x.trim().isEmpty()) s.add(x.trim());
        return s;
    }

    /** A news item as every list and the details answer send it, with the caller's own flags. */
    JSONObject item(JSONObject n, JSONObject u, String lang) throws JSONException {
        String id = n.optString("id");
        long t = started - n.optInt("age") * HOUR;
        JSONObject cat = category(n.optString("cat"));
        return obj("news_id", id, "cat_id", n.optString("cat"), "news_title", tx(n, "title", lang), "news_description", tx(n, "desc", lang),
                "news_type", n.optString("type"), "news_tags", n.optString("tags"), "news_is_breaking", n.optString("brk", "0"),
                "news_image_url", url(n.optString("img") + ".png"), "news_video_url", n.optString("type").equals("2") ? url("video.mp4") : "",
                "news_is_video_series", n.optString("ser", "0"), "news_video_parent_id", n.optString("par", "0"),
                "news_video_length", n.optString("len"), "news_is_paid", n.optString("paid"), "news_status", "1",
                "news_add_by", n.optString("by"), "news_add_time", time(t), "news_last_update_time", time(t),
                "news_views_count", String.valueOf(n.optInt("views")), "news_top_stories", n.optString("top", "0"),
                "cat_title", cat == null ? "" : tx(cat, "title", lang), "is_favourite", flag(u, "favourites", null, id),
                "is_download", flag(u, "downloads", "news_id", id), "time_ago", ago(t, lang));
    }

    JSONObject programme(String id) throws JSONException {
        return find(store.getJSONArray("programmes"), "id", id);
    }

    JSONObject vsItem(JSONObject p, JSONObject u, String lang) throws JSONException {
        return obj("vs_id", p.optString("id"), "vs_title", tx(p, "title", lang), "vs_description", tx(p, "desc", lang),
                "vs_cover_url", url(p.optString("img") + ".png"), "vs_start_time", time(p.optLong("start")),
                "vs_end_time", time(p.optLong("end")), "vs_status", "1", "vs_add_time", time(p.optLong("start")),
                "is_alert", flag(u, "alerts", "vs_id", p.optString("id")));
    }

    /** The show on air now on a station, or null. */
    static JSONObject onAir(JSONObject station, long now) {
        for (JSONObject s : list(station.optJSONArray("shows"))) {
            if (s.optLong("start") <= now && now < s.optLong("end")) return s;
        }
        return null;
    }

    // ---------------------------------------------------------------- API

    private JSONObject api(String path, String type, byte[] body) throws Exception {
        Map<String, byte[]> files = new HashMap<>();
        Map<String, String> fileTypes = new HashMap<>();
        JSONObject req = type != null && type.startsWith("multipart/form-data") ? multipart(type, body, files, fileTypes)
                : body.length == 0 ? new JSONObject() : new JSONObject(new String(body, StandardCharsets.UTF_8));
        JSONArray users = store.getJSONArray("users");
        long now = System.currentTimeMillis();
        String today = fmt(now, "yyyy-MM-dd");
        JSONObject u;
        String lang;
        switch (path) {
            // ---- app start and accounts
            case "getSplash": {
                JSONObject app = new JSONObject(store.getJSONObject("app").toString()).put("app_vs_common_url", url("live.mp4"));
                return reply("1", "").put("app_details", new JSONArray().put(app));
            }
            case "guestUserLogin": {
                JSONArray guests = store.getJSONArray("guests");
                int i = indexOf(guests, "device_id", req.optString("device_id"));
                if (i >= 0) guests.remove(i);
                guests.put(obj("device_type", req.optString("device_type"), "device_id", req.optString("device_id"),
                        "token", req.optString("token"), "time", now));
                return reply("1", "Welcome");
            }
            case "checkIsSubscribe":
                return reply("1", "").put("is_subscribe", subscribed(user(req, true)));
            case "signIn": {
                u = find(users, "email", req.optString("email_id").trim());
                if (u == null || !u.optString("login_type").equals("0") || !u.optString("password").equals(req.optString("password"))) {
                    return reply("0", "Invalid email or password");
                }
                return session(u, req, "Signed in successfully");
            }
            case "signUp": {
                String name = req.optString("name").trim(), email = req.optString("email_id").trim(), password = req.optString("password");
                if (name.isEmpty() || email.isEmpty() || password.isEmpty()) return reply("0", "Please fill in your name, email and password");
                if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) return reply("0", "Please enter a valid email address");
                if (password.length() < 6) return reply("0", "The password must have at least 6 characters");
                if (find(users, "email", email) != null) return reply("0", "This email is already registered");
                return session(newUser(name, email, password, "0", ""), req, "Signed up successfully");
            }
            case "socialMediaSignIn":
            case "socialMediaSignUp": {
                String loginType = req.optString("login_type"), socialId = req.optString("social_id"), email = req.optString("email_id").trim();
                u = null;
                for (JSONObject o : list(users)) {
                    boolean social = !socialId.isEmpty() && o.optString("login_type").equals(loginType) && o.optString("social_id").equals(socialId);
                    if (social || (!email.isEmpty() && o.optString("email").equalsIgnoreCase(email))) u = o;
                }
                if (path.equals("socialMediaSignIn")) {
                    return u == null ? reply("3", "You are not registered yet") : session(u, req, "Signed in successfully");
                }
                if (u != null) return reply("4", "This account is already registered");
                if (socialId.isEmpty() || email.isEmpty()) return reply("0", "The social account gave no id or email");
                String name = req.optString("name").trim();
                return session(newUser(name.isEmpty() ? email : name, email, "", loginType, socialId), req, "Signed up successfully");
            }
            case "forgotPassword": {
                String email = req.optString("email_id").trim();
                u = find(users, "email", email);
                if (u == null) return reply("0", "No account is registered with this email");
                if (!u.optString("login_type").equals("0")) return reply("0", "This account signs in with Facebook or Google");
                u.put("password", Long.toString(100000000L + RANDOM.nextInt(900000000), 36));
                return reply("1", "A new password has been sent to " + email);
            }
            case "editLanguage": {
                u = user(req, true);
                String l = req.optString("language_flag");
                if (!l.equals("1") && !l.equals("2")) return reply("0", "Please choose English or Swahili");
                u.put("language_flag", l);
                return ok("Language updated", obj("selectedLanguage", l));
            }
            case "myProfile":
                return ok("", obj("profileDetails", profile(user(req, true))));
            case "signOut":
                user(req, true).put("security_key", "");
                return reply("1", "Signed out");
            case "editProfile": {
                u = user(req, true);
                String name = req.optString("name").trim();
                if (name.isEmpty()) return reply("0", "Please enter your name");
                u.put("name", name);
                return ok("Profile updated", obj("profileDetails", profile(u)));
            }
            case "editProfileImage": {
                u = user(req, true);
                byte[] img = files.get("image");
                if (img == null || img.length == 0) return reply("0", "Please choose a picture");
                String t = fileTypes.getOrDefault("image", "");
                if (!t.startsWith("image/")) {
                    t = img.length > 3 && img[0] == (byte) 0x89 && img[1] == 'P' ? "image/png"
                            : img.length > 3 && img[0] == (byte) 0xFF && img[1] == (byte) 0xD8 ? "image/jpeg" : "";
                }
                if (t.isEmpty()) return reply("0", "Please choose a picture file");
                String name = "user" + u.optString("user_id") + "_" + next("image") + "." + t.substring(6).replace("jpeg", "jpg");
                media.put(name, img);
                mediaTypes.put(name, t);
                u.put("user_image", url(name));
                return ok("Profile picture updated", obj("new_image", url(name)));
            }
            case "changePassword": {
                u = user(req, true);
                String pw = req.optString("new_password");
                if (!u.optString("password").equals(req.optString("current_password")) || u.optString("password").isEmpty()) {
                    return reply("0", "Your current password is not correct");
                }
                if (pw.length() < 6) return reply("0", "The new password must have at least 6 characters");
                u.put("password", pw);
                return reply("1", "Password changed");
            }
            case "notificationOnOff": {
                u = user(req, true);
                String status = req.optString("notification_off").equals("1") ? "0" : "1";
                u.put("noti_status", status);
                return ok(status.equals("1") ? "Notifications are on" : "Notifications are off", obj("noti_status", status));
            }

            // ---- categories
            case "categoryList":
            case "selectedCategoryList": {
                u = user(req, false);
                lang = lang(req, u);
                JSONArray out = new JSONArray();
                for (JSONObject c : list(store.getJSONArray("categories"))) {
                    boolean selected = u != null && Arrays.asList(u.optString("categories").split(",")).contains(c.optString("id"));
                    out.put(obj("cat_id", c.optString("id"), "cat_title", tx(c, "title", lang), "cat_icon_url", url(c.optString("img") + ".png"),
                            "cat_status", c.optString("status"), "is_selected", selected ? "1" : "0"));
                }
                return ok("", obj(path.equals("categoryList") ? "categories" : "selectedCategories", out));
            }
            case "userCategoryAdd": {
                u = user(req, true);
                List<String> ids = new ArrayList<>();
                for (String id : req.optString("selected_cat").split(",")) {
                    if (id.trim().isEmpty()) continue;
                    JSONObject c = category(id.trim());
                    if (c == null || !c.optString("status").equals("1")) return reply("0", "Unknown category " + id.trim());
                    if (!ids.contains(id.trim())) ids.add(id.trim());
                }
                if (ids.isEmpty()) return reply("0", "Please select at least one category");
                u.put("categories", String.join(",", ids));
                return reply("1", "Categories saved");
            }

            // ---- news lists
            case "getHome": {
                u = user(req, false);
                lang = lang(req, u);
                Set<String> cs = cats(req, u);
                Predicate<JSONObject> in = n -> cs.isEmpty() || cs.contains(n.optString("cat"));
                List<JSONObject> latest = sorted("news", "age", in);
                if (latest.isEmpty()) return reply("3", "There is no news in your categories yet");
                List<JSONObject> topMost = new ArrayList<>();
                for (JSONObject c : list(store.getJSONArray("categories"))) {
                    List<JSONObject> ofCat = sorted("news", "age", n -> n.optString("cat").equals(c.optString("id")) && in.test(n));
                    ofCat.sort(Comparator.comparingInt(n -> -n.optInt("views")));
                    if (!ofCat.isEmpty()) topMost.add(ofCat.get(0));
                }
                final JSONObject user = u;
                final String l = lang;
                Fn build = n -> item(n, user, l);
                JSONObject ads = store.getJSONObject("live").getJSONArray("ads").getJSONObject(0);
                return ok("", obj("adImage", url(ads.optString("file")), "latest", arr(latest.subList(0, Math.min(7, latest.size())), build),
                        "breaking", arr(sorted("news", "age", n -> n.optString("brk").equals("1") && in.test(n)), build), "categoryTopMost", arr(topMost, build)));
            }
            case "getTrending":
            case "getTopStories": {
                final JSONObject user = u = user(req, false);
                final String l = lang = lang(req, u);
                Set<String> cs = cats(req, u);
                boolean top = path.equals("getTopStories");
                List<JSONObject> items = sorted("news", "age", n -> (cs.isEmpty() || cs.contains(n.optString("cat"))) && (!top || n.optString("top").equals("1")));
                if (!top) items.sort(Comparator.comparingInt(n -> -n.optInt("views")));
                return ok("", obj(top ? "topStories" : "trending", page(req, items, n -> item(n, user, l), "No stories yet")));
            }
            case "getSingleCategoryNews": {
                final JSONObject user = u = user(req, false);
                final String l = lang = lang(req, u);
                String cat = req.optString("category_id");
                if (category(cat) == null) return reply("0", "Category not found");
                List<JSONObject> items = sorted("news", "age", n -> n.optString("cat").equals(cat));
                return ok("", obj("newsList", page(req, items, n -> item(n, user, l), "No news in this category yet")));
            }
            case "searchResults": {
                final JSONObject user = u = user(req, false);
                final String l = lang = lang(req, u);
                String keyword = req.optString("keyword").trim().toLowerCase(Locale.ROOT);
                if (keyword.isEmpty()) return reply("0", "Please type something to search");
                List<JSONObject> items = sorted("news", "age", n -> {
                    JSONObject c = find(store.optJSONArray("categories"), "id", n.optString("cat"));
                    String text = (tx(n, "title", l) + " " + tx(n, "desc", l) + " " + n.optString("tags") + " " + n.optString("by") + " "
                            + (c == null ? "" : tx(c, "title", l))).toLowerCase(Locale.ROOT);
                    for (String w : keyword.split("\\s+")) if (!text.contains(w)) return false;
                    return true;
                });
                if (items.isEmpty()) return reply("3", "No news found for \"" + req.optString("keyword").trim() + "\"");
                return ok("", obj("newsResult", arr(items, n -> item(n, user, l))));
            }
            case "getVideoSeriesList": {
                final JSONObject user = u = user(req, false);
                final String l = lang = lang(req, u);
                String parent = req.optString("video_parent_id");
                List<JSONObject> items = sorted("news", "age", n -> n.optString("ser").equals("1") && n.optString("par").equals(parent));
                if (items.isEmpty()) return reply("0", "Video series not found");
                items.sort(Comparator.comparingInt(n -> n.optInt("id")));
                return ok("", obj("videoList", arr(items, n -> item(n, user, l))));
            }
            case "getNewsDetails": {
                final JSONObject user = u = user(req, false);
                final String l = lang = lang(req, u);
                JSONObject n = newsById(req.optString("news_id"));
                if (n == null) return reply("0", "News not found");
                if (!n.optString("paid").equals("0") && u == null) return reply("0", "Please log in to open this story");
                List<JSONObject> related = sorted("news", "age", o -> o != n && o.optString("cat").equals(n.optString("cat")));
                for (JSONObject o : sorted("news", "age", o -> o != n)) if (related.size() < 5 && !related.contains(o)) related.add(o);
                JSONObject details = item(n, u, l);
                return ok("", obj("is_download", details.optString("is_download"), "is_favourite", details.optString("is_favourite"),
                        "details", new JSONArray().put(details), "features", arr(related.subList(0, Math.min(5, related.size())), o -> item(o, user, l))));
            }
            case "viewNews": {
                JSONObject n = newsById(req.optString("news_id"));
                if (n == null) return reply("0", "News not found");
                n.put("views", n.optInt("views") + 1);
                return reply("1", "View counted");
            }

            // ---- the caller's own lists
            case "getFavouriteList": {
                final JSONObject user = u = user(req, true);
                final String l = lang = lang(req, u);
                List<JSONObject> items = new ArrayList<>();
                JSONArray fav = u.getJSONArray("favourites");
                for (int i = fav.length() - 1; i >= 0; i--) if (newsById(fav.getString(i)) != null) items.add(newsById(fav.getString(i)));
                return ok("", obj("myFavourite", page(req, items, n -> item(n, user, l), "You have no favourites yet")));
            }
            case "favouriteNews":
            case "downloadNews": {
                u = user(req, true);
                String id = req.optString("news_id");
                if (newsById(id) == null) return reply("0", "News not found");
                boolean fav = path.equals("favouriteNews");
                JSONArray a = u.getJSONArray(fav ? "favourites" : "downloads");
                int i = indexOf(a, fav ? null : "news_id", id);
                if (i >= 0) a.remove(i);
                else a.put(fav ? id : obj("dwn_id", next("dwn_id"), "news_id", id, "time", now));
                String what = fav ? "favourites" : "downloads";
                return ok(i >= 0 ? "Removed from " + what : "Added to " + what, obj(fav ? "is_favourite" : "is_download", i >= 0 ? "0" : "1"));
            }
            case "getDownloadList": {
                final JSONObject user = u = user(req, true);
                final String l = lang = lang(req, u);
                List<JSONObject> items = list(u.getJSONArray("downloads"));
                items.removeIf(d -> find(store.optJSONArray("news"), "id", d.optString("news_id")) == null);
                items.sort(Comparator.comparingLong(d -> -d.optLong("time")));
                return ok("", obj("myDownloads", page(req, items,
                        d -> item(newsById(d.optString("news_id")), user, l).put("dwn_id", d.optString("dwn_id")), "You have no downloads yet")));
            }
            case "myAlert": {
                final JSONObject user = u = user(req, true);
                final String l = lang = lang(req, u);
                List<JSONObject> items = list(u.getJSONArray("alerts"));
                items.removeIf(a -> find(store.optJSONArray("programmes"), "id", a.optString("vs_id")) == null);
                items.sort(Comparator.comparingLong(a -> find(store.optJSONArray("programmes"), "id", a.optString("vs_id")).optLong("start")));
                return ok("", obj("myAlert", page(req, items, a -> {
                    JSONObject p = programme(a.optString("vs_id"));
                    return vsItem(p, user, l).put("usa_id", a.optString("usa_id")).put("user_id", user.optString("user_id"))
                            .put("usa_time", time(a.optLong("time"))).put("forDate", fmt(p.optLong("start"), "yyyy-MM-dd"))
                            .put("time_ago", ago(a.optLong("time"), l));
                }, "You have no alerts yet")));
            }
            case "addStreamingAlert": {
                u = user(req, true);
                JSONObject p = programme(req.optString("vs_id"));
                if (p == null) return reply("0", "Programme not found");
                JSONArray a = u.getJSONArray("alerts");
                int i = indexOf(a, "vs_id", p.optString("id"));
                if (i >= 0) {
                    a.remove(i);
                    return ok("Reminder removed", obj("is_alert", "0"));
                }
                if (p.optLong("end") <= now) return reply("0", "This programme has already been broadcast");
                a.put(obj("usa_id", next("usa_id"), "vs_id", p.optString("id"), "time", now));
                return ok("We will remind you before the programme starts", obj("is_alert", "1"));
            }

            // ---- notifications
            case "getNotificationsList":
            case "userReadSingleNoti":
            case "clearNotifications": {
                final JSONObject user = u = user(req, true);
                final String l = lang = lang(req, u);
                List<JSONObject> items = list(store.getJSONArray("notifications"));
                items.removeIf(n -> indexOf(user.optJSONArray("cleared"), null, n.optString("id")) >= 0);
                items.sort(Comparator.comparingInt(n -> n.optInt("age")));
                if (path.equals("userReadSingleNoti")) {
                    String id = req.optString("noti_id");
                    if (find(new JSONArray(items), "id", id) == null) return reply("0", "Notification not found");
                    if (indexOf(u.getJSONArray("read"), null, id) < 0) u.getJSONArray("read").put(id);
                    return reply("1", "Marked as read");
                }
                if (path.equals("clearNotifications")) {
                    if (items.isEmpty()) return reply("0", "There are no notifications to clear");
                    for (JSONObject n : items) u.getJSONArray("cleared").put(n.optString("id"));
                    return reply("1", "Notifications cleared");
                }
                return reply("1", "").put("notifications", page(req, items, n -> {
                    long t = started - n.optInt("age") * HOUR;
                    JSONObject nw = newsById(n.optString("news", "0"));
                    String cat = nw != null ? nw.optString("cat") : n.optString("cat", "0");
                    JSONObject c = category(cat);
                    return obj("noti_id", n.optString("id"), "user_id", user.optString("user_id"), "noti_flag", n.optString("flag"),
                            "noti_text", tx(n, "text", l), "cat_id", cat, "noti_news_id", n.optString("news", "0"),
                            "sender_a_id", "1", "sender", "TBC", "noti_time", time(t), "noti_expiry_date", fmt(t + 30 * DAY, "yyyy-MM-dd"),
                            "vs_id", n.optString("vs", "0"), "rs_id", n.optString("rs", "0"), "noti_view", flag(user, "read", null, n.optString("id")),
                            "news_id", n.optString("news", "0"), "news_type", nw == null ? "0" : nw.optString("type"),
                            "cat_name", c == null ? "" : tx(c, "title", l), "news_title", tx(n, "title", l),
                            "news_description", tx(n, "text", l), "time_ago", ago(t, l));
                }, "You have no notifications"));
            }

            // ---- subscription (always unpaid here)
            case "getPlansList": {
                u = user(req, false);
                lang = lang(req, u);
                JSONArray out = new JSONArray();
                for (JSONObject p : list(store.getJSONArray("plans"))) {
                    out.put(obj("plan_id", p.optString("id"), "name", tx(p, "name", lang), "duration", p.optString("duration"),
                            "description", tx(p, "desc", lang), "status", "1", "plan_add_time", time(started - 30 * DAY),
                            "plan_update_time", time(started - 30 * DAY), "price", p.optString("price"),
                            "is_purchased", flag(u, "purchased", null, p.optString("id"))));
                }
                return ok("", obj("planList", out));
            }
            case "getOperatorList": {
                u = user(req, false);
                lang = lang(req, u);
                JSONArray out = new JSONArray();
                for (JSONObject o : list(store.getJSONArray("operators"))) {
                    out.put(obj("sop_id", o.optString("id"), "sop_name", o.optString("name"), "sop_description", tx(o, "desc", lang),
                            "sop_status", "1", "sop_add_time", time(started - 30 * DAY), "sop_update_time", time(started - 30 * DAY)));
                }
                return ok("", obj("operatorList", out));
            }
            case "requestPaySubmit": {
                u = user(req, true);
                if (find(store.getJSONArray("plans"), "id", req.optString("plan_id")) == null) return reply("0", "Please choose a plan");
                String ref = req.optString("reference");
                if (ref.isEmpty() || find(store.getJSONArray("invoices"), "reference", ref) == null) {
                    return reply("0", "The payment reference is not known. Please try again.");
                }
                JSONArray payments = store.getJSONArray("payments");
                if (find(payments, "reference", ref) == null) {
                    JSONObject p = obj("pay_id", next("pay_id"), "user_id", u.optString("user_id"), "status", "pending", "time", time(now));
                    for (String k : new String[]{"plan_id", "pay_op_id", "payer_name", "paid_amount", "reference", "reason", "created_at", "updated_at"}) {
                        p.put(k, req.optString(k));
                    }
                    payments.put(p);
                }
                return reply("1", "Your payment request was received and waits for the operator's confirmation");
            }

            // ---- television
            case "getLiveVideoStreaming": {
                final JSONObject user = u = user(req, false);
                final String l = lang = lang(req, u);
                Fn build = p -> vsItem(p, user, l);
                JSONArray ads = new JSONArray();
                for (JSONObject a : list(store.getJSONObject("live").getJSONArray("ads"))) {
                    ads.put(obj("advertise_id", a.optString("id"), "main_type", "1", "advertise_type", a.optString("type"),
                            "file_url", url(a.optString("file")), "status", "1", "add_time", time(started - DAY), "update_time", time(started - DAY)));
                }
                return ok("", obj("liveStream", arr(sorted("programmes", "start", p -> p.optLong("start") <= now && now < p.optLong("end")), build),
                        "todayUpcomingList", arr(sorted("programmes", "start", p -> p.optLong("start") > now && fmt(p.optLong("start"), "yyyy-MM-dd").equals(today)), build),
                        "todayPastList", arr(sorted("programmes", "start", p -> p.optLong("end") <= now && fmt(p.optLong("start"), "yyyy-MM-dd").equals(today)), build),
                        "addList", ads, "vs_common_url", url("live.mp4")));
            }
            case "getDateWiseVideoStreaming": {
                final JSONObject user = u = user(req, false);
                final String l = lang = lang(req, u);
                SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
                f.setLenient(false);
                String date;
                try {
                    date = fmt(f.parse(req.optString("given_date")).getTime(), "yyyy-MM-dd");
                } catch (ParseException e) {
                    return reply("0", "Please choose a valid date");
                }
                List<JSONObject> items = sorted("programmes", "start", p -> fmt(p.optLong("start"), "yyyy-MM-dd").equals(date));
                if (items.isEmpty()) return reply("3", "No programmes are scheduled for this day");
                return ok("", obj("dateWise", arr(items, p -> vsItem(p, user, l))));
            }

            // ---- radio
            case "getRadioStreamingList": {
                u = user(req, false);
                lang = lang(req, u);
                JSONArray out = new JSONArray();
                for (JSONObject s : list(store.getJSONArray("radio"))) {
                    JSONObject show = onAir(s, now);
                    out.put(obj("rs_id", s.optString("id"), "rs_title", s.optString("title"),
                            "rs_for", show == null ? tx(s, "for", lang) : tx(show, "title", lang), "rs_url", url(s.optString("url")),
                            "rs_start_time", time(show == null ? midnight(now, 0) : show.optLong("start")),
                            "rs_end_time", time(show == null ? midnight(now, 1) - 1000 : show.optLong("end")),
                            "rs_status", "1", "rs_add_time", time(started - 30 * DAY)));
                }
                return ok("", obj("streamList", out));
            }
            case "getUpcomingRadioStreamingList":
            case "checkCurrentRadioStreaming": {
                u = user(req, false);
                lang = lang(req, u);
                JSONObject s = find(store.getJSONArray("radio"), "id", req.optString("rs_id"));
                if (s == null) return reply("0", "Station not found");
                if (path.equals("checkCurrentRadioStreaming")) {
                    return reply("1", "").put("is_live", onAir(s, now) == null ? "0" : "1");
                }
                List<JSONObject> shows = list(s.getJSONArray("shows"));
                shows.removeIf(x -> x.optLong("start") <= now);
                shows.sort(Comparator.comparingLong(x -> x.optLong("start")));
                if (shows.isEmpty()) return reply("3", "Nothing else is scheduled on this station today");
                final String l = lang;
                return ok("", obj("upcomingList", arr(shows, x -> obj("rp_id", x.optString("id"), "rs_id", s.optString("id"),
                        "rp_title", tx(x, "title", l), "rp_start_time", time(x.optLong("start")), "rp_end_time", time(x.optLong("end")),
                        "rp_status", "1"))));
            }
            default:
                return reply("0", "Unknown request: " + path);
        }
    }
}
