/*
 * Replacement for the app's HTTP server (not available): a small working server on 127.0.0.1 that
 * serves every endpoint the app's code calls (network/ApiHelper.buildApiPath), the file server's
 * upload paths, the video host (upload_url, media status, delete, playback) and the crash report
 * upload, computing each reply from its own in-memory store (loaded from seed.json).
 *
 * Settings (system properties, read by the app's ApiHelper and by this server):
 *   qube.server          base URL of this server, e.g. "http://127.0.0.1:8123". When set, the app's
 *                        API base is this value, its file base this value + "/FileServer/file_asp/app"
 *                        and its video-host URLs this value + "/bratetix/...".
 *   qube.aes.key.v400    AES key of getVersionKey for app versions >= 4.0.0 (95 mem_pwd).
 *   qube.aes.key.legacy  AES key of getVersionKey for older versions.
 *   qube.aes.key.link    AES key of the account link (145 mem_id / mem_pwd).
 *   qube.access.token    access token of the video host URLs (?access_token=...).
 * The keys must be 16, 24 or 32 bytes. start() sets any of the four that are unset to the working
 * local values below, so an app in the same JVM uses the same ones; main() prints them for an app
 * started elsewhere (pass them there with -D).
 *
 * Start standalone: java -cp <classes>:<org.json, e.g. android-all> server.QubeServer [port] [seed.json]
 * (port 8123 by default, 0 = a free port; seed file default stubs/server/seed.json). start(port)
 * reads seed.json from the class path next to this class, else stubs/server/seed.json below the
 * working directory (the project directory under Maven).
 * In-process: QubeServer s = QubeServer.start(0); System.setProperty("qube.server", s.baseUrl());
 * then s.store() gives what the server holds (member(key), question(key), qcc(idx), dump()).
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;

public class QubeServer {
    /** Working local values of the key settings, used where the property is unset. */
    static final String[][] KEYS = {
            {"qube.aes.key.v400", "qube-local-k400!"},
            {"qube.aes.key.legacy", "qube-local-klgcy"},
            {"qube.aes.key.link", "qube-local-klink"},
            {"qube.access.token", "qube-local-token"}};

    static final String FILE_BASE = "/FileServer/file_asp/app";

    /** A handler gets the parsed request and returns the reply body before its envelope. */
    interface Handler {
        JSONObject handle(Req r) throws Exception;
    }

    /** Route of one path: its handler and whether its reply is wrapped in "d" (asmx, file server). */
    static class Route {
        final Handler handler;
        final boolean d;

        Route(Handler handler, boolean d) {
            this.handler = handler;
            this.d = d;
        }
    }

    /** Thrown by handlers to answer with a result code other than "0000". */
    static class Fail extends Exception {
        final String code;

        Fail(String code, String msg) {
            super(msg);
            this.code = code;
        }
    }

    private final HttpServer http;
    private final java.util.concurrent.ExecutorService executor;
    private final Store store;
    private final Map<String, Route> routes = new LinkedHashMap<>();

    private QubeServer(int port, File seed) throws Exception {
        for (String[] k : KEYS) {
            if (System.getProperty(k[0]) == null) {
                System.setProperty(k[0], k[1]);
            }
        }
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        String seedText = seed != null ? new String(Files.readAllBytes(seed.toPath()), StandardCharsets.UTF_8) : readResource();
        store = new Store(new JSONObject(seedText), baseUrl());
        Accounts.register(this);
        Questions.register(this);
        Qcc.register(this);
        Shop.register(this);
        Boards.register(this);
        http.createContext("/", this::serve);
        executor = Executors.newFixedThreadPool(4, task -> {
            Thread t = new Thread(task, "qube-server");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(executor);
        http.start();
    }

    /** Starts on 127.0.0.1 with the seed next to this class (stubs/server/seed.json); port 0 = free. */
    public static QubeServer start(int port) throws Exception {
        return new QubeServer(port, null);
    }

    /** Starts on 127.0.0.1 with the given seed file. */
    public static QubeServer start(int port, File seed) throws Exception {
        return new QubeServer(port, seed);
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8123;
        File seed = new File(args.length > 1 ? args[1] : "stubs/server/seed.json");
        QubeServer s = start(port, seed.exists() ? seed : null);
        System.out.println("Qube server on " + s.baseUrl());
        System.out.print("App settings: -Dqube.server=" + s.baseUrl());
        for (String[] k : KEYS) {
            System.out.print(" -D" + k[0] + "=" + System.getProperty(k[0]));
        }
        System.out.println();
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + port();
    }

    /** What the server holds; tests read members, questions and posts from it. */
    public Store store() {
        return store;
    }

    public void stop() {
        http.stop(0);
        executor.shutdown();
    }

    private static String readResource() throws Exception {
        InputStream in = QubeServer.class.getResourceAsStream("seed.json");
        if (in == null) {
            File f = new File("stubs/server/seed.json");
            return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
        }
        return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }

    /** Adds a route answered in the R envelope: {"result":…,"msg":…,data}. */
    void r(String path, Handler h) {
        routes.put(path, new Route(h, false));
    }

    /** Adds a route answered in the D envelope: {"d":"<JSON text>"}. */
    void d(String path, Handler h) {
        routes.put(path, new Route(h, true));
    }

    /** Result fields in every form the callers read them: result/msg, ResultCode/ResultMsg, ResponseResult, bRet. */
    static JSONObject res(String code, String msg) throws Exception {
        JSONObject o = new JSONObject();
        o.put("result", code).put("msg", msg).put("ResultCode", code).put("ResultMsg", msg);
        o.put("ResponseResult", new JSONObject().put("ResultCode", code).put("ResultMsg", msg));
        o.put("bRet", "0000".equals(code));
        return o;
    }

    static JSONObject ok() throws Exception {
        return res("0000", "");
    }

    private void serve(HttpExchange ex) {
        try {
            String path = ex.getRequestURI().getPath();
            byte[] body = ex.getRequestBody().readAllBytes();
            String host = ex.getRequestHeaders().getFirst("Host");
            String base = host != null ? "http://" + host : baseUrl();
            if (path.startsWith("/files/") || path.startsWith("/bratetix/v/")) {
                Store.Blob b = store.file(path.substring(path.lastIndexOf('/') + 1));
                if (b == null) {
                    send(ex, 404, "text/plain", "not found".getBytes());
                } else {
                    send(ex, 200, b.type, b.data);
                }
                return;
            }
            if (path.startsWith("/bratetix/")) {
                sendJson(ex, Video.handle(store, path, ex.getRequestURI().getRawQuery(), ex.getRequestHeaders().getFirst("Content-Type"), body, base));
                return;
            }
            if (path.startsWith("/AppWeb/")) {
                String html;
                synchronized (store) {
                    html = Boards.page(store, path, ex.getRequestURI().getQuery());
                }
                send(ex, html == null ? 404 : 200, "text/html; charset=utf-8", (html == null ? "not found" : html).getBytes(StandardCharsets.UTF_8));
                return;
            }
            if (path.startsWith("/api/put/")) {
                store.crashReport(path.substring(9), new String(body, StandardCharsets.UTF_8));
                sendJson(ex, new JSONObject().put("result", "ok"));
                return;
            }
            if (path.startsWith(FILE_BASE)) {
                path = path.substring(FILE_BASE.length());
                if (path.startsWith("/dev/")) {
                    path = path.substring(4);
                }
            }
            Route route = routes.get(path);
            if (route == null) {
                send(ex, 404, "text/plain", ("no endpoint " + path).getBytes());
                return;
            }
            JSONObject reply;
            synchronized (store) {
                try {
                    Req r = new Req(store, path, ex.getRequestHeaders().getFirst("Content-Type"), body, base);
                    r.addr = ex.getRemoteAddress().getAddress().getHostAddress();
                    reply = route.handler.handle(r);
                } catch (Fail f) {
                    reply = res(f.code, f.getMessage());
                }
            }
            sendJson(ex, route.d ? new JSONObject().put("d", reply.toString()) : reply);
        } catch (Exception e) {
            e.printStackTrace();
            try {
                send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            } catch (Exception ignored) {
            }
        }
    }

    private static void sendJson(HttpExchange ex, JSONObject o) throws Exception {
        send(ex, 200, "application/json; charset=utf-8", o.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] data) throws Exception {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(data);
        }
    }

    /**
     * One request: its fields from a form, JSON (unwrapped from its single wrapper key) or
     * multipart body, and the caller found from mem_key / enc_key.
     */
    static class Req {
        final Store st;
        final String path;
        final String base;
        final Map<String, String> p = new LinkedHashMap<>();
        JSONObject json = new JSONObject();
        /** The calling member, or null for a guest (no keys sent). */
        final JSONObject me;
        /** The caller's IP address. */
        String addr = "";

        Req(Store st, String path, String type, byte[] body, String base) throws Exception {
            this.st = st;
            this.path = path;
            this.base = base;
            String text = new String(body, StandardCharsets.UTF_8);
            if (type != null && type.startsWith("multipart/")) {
                String boundary = "--" + type.substring(type.indexOf("boundary=") + 9).trim();
                for (Multipart.Part part : Multipart.parse(body, boundary)) {
                    p.put(part.name, part.filename == null ? new String(part.data, StandardCharsets.UTF_8)
                            : part.data.length == 0 ? "" : st.putFile(part.data, "image/jpeg", ".jpg", base));
                }
            } else if (text.trim().startsWith("{")) {
                json = new JSONObject(text);
                if (json.length() == 1) {
                    String only = json.keys().next();
                    if (json.optJSONObject(only) != null) {
                        json = json.getJSONObject(only);
                    }
                }
                for (java.util.Iterator<String> it = json.keys(); it.hasNext(); ) {
                    String k = it.next();
                    p.put(k, json.isNull(k) ? "" : String.valueOf(json.get(k)));
                }
            } else if (!text.isEmpty()) {
                for (String pair : text.split("&")) {
                    int eq = pair.indexOf('=');
                    if (eq > 0) {
                        p.put(pair.substring(0, eq), pair.substring(eq + 1));
                    }
                }
            }
            me = caller();
        }

        /** Checks the keys where they are sent: enc_key must be the session of mem_key, a lone mem_key must exist. */
        private JSONObject caller() throws Fail {
            String key = first(p.containsKey("my_key") ? s("my_key") : s("mem_key"));
            String enc = first(s("enc_key"));
            if (key.isEmpty() && enc.isEmpty()) {
                return null;
            }
            JSONObject m = st.member(key);
            if (m == null || (p.containsKey("enc_key") && !enc.equals(m.optString("enc_key")))) {
                throw new Fail("9001", "로그인 정보가 올바르지 않습니다. 다시 로그인해 주세요.");
            }
            return m;
        }

        /** 54 repeats the keys comma-joined, one per coupon. */
        private static String first(String v) {
            int c = v.indexOf(',');
            return c >= 0 ? v.substring(0, c) : v;
        }

        String s(String name) {
            String v = p.get(name);
            return v == null ? "" : v;
        }

        /** A URL-encoded field, decoded. */
        String dec(String name) {
            try {
                return java.net.URLDecoder.decode(s(name), "UTF-8");
            } catch (Exception e) {
                return s(name);
            }
        }

        int i(String name, int def) {
            try {
                return Integer.parseInt(s(name).trim());
            } catch (Exception e) {
                return def;
            }
        }

        JSONArray arr(String name) {
            JSONArray a = json.optJSONArray(name);
            return a != null ? a : new JSONArray();
        }

        /** The caller, required. */
        JSONObject me() throws Fail {
            if (me == null) {
                throw new Fail("9001", "로그인이 필요합니다.");
            }
            return me;
        }

        String myKey() throws Fail {
            return me().optString("mem_key");
        }
    }

    /** Reads the DownloadTask's multipart body (boundary lines, optional bare delimiters). */
    static class Multipart {
        static class Part {
            String name;
            String filename;
            byte[] data;
        }

        static java.util.List<Part> parse(byte[] body, String delimiter) {
            java.util.List<Part> parts = new java.util.ArrayList<>();
            byte[] d = delimiter.getBytes(StandardCharsets.ISO_8859_1);
            int at = indexOf(body, d, 0);
            while (at >= 0) {
                int start = at + d.length;
                int next = indexOf(body, d, start);
                if (next < 0 || (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-')) {
                    break;
                }
                int from = start + 2;
                int to = next - 2;
                if (to > from) {
                    int head = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), from);
                    if (head >= 0 && head < to) {
                        String h = new String(body, from, head - from, StandardCharsets.ISO_8859_1);
                        Part part = new Part();
                        part.name = attr(h, "name");
                        part.filename = attr(h, "filename");
                        part.data = java.util.Arrays.copyOfRange(body, head + 4, to);
                        parts.add(part);
                    }
                }
                at = next;
            }
            return parts;
        }

        private static String attr(String header, String name) {
            int i = header.indexOf(" " + name + "=\"");
            if (i < 0) {
                i = header.indexOf(";" + name + "=\"");
            }
            if (i < 0) {
                return null;
            }
            int s = i + name.length() + 3;
            return header.substring(s, header.indexOf('"', s));
        }

        static int indexOf(byte[] a, byte[] b, int from) {
            outer:
            for (int i = from; i <= a.length - b.length; i++) {
                for (int j = 0; j < b.length; j++) {
                    if (a[i + j] != b[j]) {
                        continue outer;
                    }
                }
                return i;
            }
            return -1;
        }
    }
}
