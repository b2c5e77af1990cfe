/*
 * Stand-in server (not the real services): answers the HTTP calls of both apps on 127.0.0.1:80.
 * stubs/hosts points every host name the apps use here. Routes are looked up by the request's
 * path, then by its last path segment; each part registers its own (QaApi, CourseApi).
 * State lives in memory, seeded from the data files in stubs/; media comes from stubs/media
 * and from uploads. Start alone: see the README.
 */
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

public class StubServer {

    public static final String MEDIA_HOST = "http://media.example/media/";

    /** One call: path, parameters from the query and the body, uploaded files. */
    public static class Req {
        public String method, path;
        public final Map<String, String> params = new LinkedHashMap<>();
        public final Map<String, byte[]> files = new LinkedHashMap<>();
        public final Map<String, String> fileNames = new LinkedHashMap<>();
        public String range;

        public String get(String name) { return params.get(name); }

        public String get(String name, String dflt) {
            String v = params.get(name);
            return v == null || v.isEmpty() ? dflt : v;
        }

        public int getInt(String name, int dflt) {
            try { return Integer.parseInt(get(name, "" + dflt).trim()); } catch (NumberFormatException e) { return dflt; }
        }
    }

    /** An answer: status, type and body. */
    public static class Resp {
        public int status = 200;
        public String type, contentRange;
        public byte[] body;

        public Resp(String type, byte[] body) { this.type = type; this.body = body; }
    }

    public interface Route { Object handle(Req req) throws Exception; }

    private static final Map<String, Route> routes = new ConcurrentHashMap<>();
    /** Media by file name: seeded from stubs/media, added to by uploads. */
    public static final Map<String, byte[]> media = new ConcurrentHashMap<>();
    /** Every call received, newest last, for the tests to read. */
    public static final List<Req> calls = new ArrayList<>();
    private static HttpServer server;

    /** Serves path with r; answers the route it replaces (a test may put it back). */
    public static Route route(String path, Route r) { return routes.put(path, r); }

    public static Resp json(Object o) {
        String s = o instanceof String ? (String) o : com.alibaba.fastjson.JSON.toJSONString(o);
        return new Resp("application/json; charset=utf-8", s.getBytes(StandardCharsets.UTF_8));
    }

    public static Resp xml(String s) {
        return new Resp("text/xml; charset=utf-8", s.getBytes(StandardCharsets.UTF_8));
    }

    public static Resp text(String s) {
        return new Resp("text/plain; charset=utf-8", s.getBytes(StandardCharsets.UTF_8));
    }

    /** Keeps uploaded bytes as media and answers the url that serves them. */
    public static String store(String name, byte[] data) {
        String key = System.nanoTime() + "_" + name.replaceAll("[^A-Za-z0-9._-]", "_");
        media.put(key, data);
        return MEDIA_HOST + key;
    }

    /** Reads a data file of stubs/ as text. */
    public static String data(String name) throws IOException {
        return new String(Files.readAllBytes(new File(stubsDir(), name).toPath()), StandardCharsets.UTF_8);
    }

    static File stubsDir() {
        File f = new File("stubs");
        return f.isDirectory() ? f : new File(System.getProperty("user.dir"), "../stubs");
    }

    public static synchronized void start() throws Exception {
        if (server != null) return;
        File[] seeded = new File(stubsDir(), "media").listFiles();
        if (seeded != null) for (File f : seeded) media.put(f.getName(), Files.readAllBytes(f.toPath()));
        QaApi.register();
        CourseApi.register();
        server = HttpServer.create(new InetSocketAddress(System.getProperty("stub.ip", "127.0.0.1"), 80), 50);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", StubServer::serve);
        server.start();
    }

    private static void serve(HttpExchange ex) throws IOException {
        Resp resp;
        try {
            Req req = parse(ex);
            synchronized (calls) { calls.add(req); }
            Route r = routes.get(req.path);
            if (r == null) r = routes.get(req.path.substring(req.path.lastIndexOf('/') + 1));
            if (r != null) {
                Object o = r.handle(req);
                resp = o instanceof Resp ? (Resp) o : o instanceof String ? text((String) o) : json(o);
            } else if (req.path.startsWith("/media/") && media.containsKey(req.path.substring(7))) {
                resp = mediaResp(req, media.get(req.path.substring(7)));
            } else {
                resp = text("not found");
                resp.status = 404;
            }
        } catch (Exception e) {
            resp = text("error: " + e);
            resp.status = 500;
        }
        ex.getResponseHeaders().set("Content-Type", resp.type);
        if (resp.contentRange != null) ex.getResponseHeaders().set("Content-Range", resp.contentRange);
        ex.sendResponseHeaders(resp.status, resp.body.length == 0 ? -1 : resp.body.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(resp.body); }
    }

    /** Media honours "Range: bytes=N-" so that downloads resume. */
    private static Resp mediaResp(Req req, byte[] all) {
        Resp resp = new Resp("application/octet-stream", all);
        if (req.range != null && req.range.startsWith("bytes=")) {
            String[] se = req.range.substring(6).split("-", -1);
            int start = Integer.parseInt(se[0].trim());
            int end = se.length > 1 && !se[1].trim().isEmpty() ? Integer.parseInt(se[1].trim()) : all.length - 1;
            end = Math.min(end, all.length - 1);
            byte[] part = new byte[Math.max(0, end - start + 1)];
            System.arraycopy(all, start, part, 0, part.length);
            resp = new Resp("application/octet-stream", part);
            resp.status = 206;
            resp.contentRange = "bytes " + start + "-" + end + "/" + all.length;
        }
        return resp;
    }

    private static Req parse(HttpExchange ex) throws IOException {
        Req req = new Req();
        req.method = ex.getRequestMethod();
        req.path = ex.getRequestURI().getRawPath();
        req.range = ex.getRequestHeaders().getFirst("Range");
        form(ex.getRequestURI().getRawQuery(), req.params);
        byte[] body = readAll(ex.getRequestBody());
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.startsWith("multipart/")) {
            multipart(body, type.substring(type.indexOf("boundary=") + 9).replace("\"", ""), req);
        } else if (body.length > 0) {
            form(new String(body, StandardCharsets.UTF_8), req.params);
        }
        return req;
    }

    static void form(String s, Map<String, String> into) {
        if (s == null || s.isEmpty()) return;
        for (String kv : s.split("&")) {
            int i = kv.indexOf('=');
            String k = i < 0 ? kv : kv.substring(0, i), v = i < 0 ? "" : kv.substring(i + 1);
            try {
                into.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
            } catch (IllegalArgumentException | IOException e) {
                into.put(k, v);
            }
        }
    }

    private static void multipart(byte[] body, String boundary, Req req) {
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
            int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            int next = indexOf(body, delim, headEnd);
            if (headEnd < 0 || next < 0) break;
            String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
            byte[] content = new byte[Math.max(0, next - 2 - (headEnd + 4))];
            System.arraycopy(body, headEnd + 4, content, 0, content.length);
            String name = attr(head, "name"), file = attr(head, "filename");
            if (file != null) {
                req.files.put(name, content);
                req.fileNames.put(name, file);
            } else if (name != null) {
                req.params.put(name, new String(content, StandardCharsets.UTF_8));
            }
            pos = next;
        }
    }

    private static String attr(String head, String key) {
        int i = head.indexOf("; " + key + "=\"");
        if (i < 0) return null;
        int s = i + key.length() + 4;
        return head.substring(s, head.indexOf('"', s));
    }

    private static int indexOf(byte[] a, byte[] b, int from) {
        outer:
        for (int i = Math.max(0, from); i <= a.length - b.length; i++) {
            for (int j = 0; j < b.length; j++) if (a[i + j] != b[j]) continue outer;
            return i;
        }
        return -1;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("stand-in server on 127.0.0.1:80");
    }
}
