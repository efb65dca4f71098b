/*
 * Stand-in for the app's backend (the server L1Server calls at WebHost), for runs and tests on
 * loopback. Written from L1Server's requests and the way MainActivity and L1BootService read the
 * answers: login/?u=ID, update?s=l1mini with the download it names (from stubs/update.txt),
 * Upload (multipart file_data, stored in a folder), Upload/?s=..&t=V.
 * Every request is recorded in `requests`. The points are bought, so the stand-in answers unpaid:
 * score(id) is 0, and only a test's subclass can raise it.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Backend implements HttpHandler {
    /** Path and query of every request, in arrival order. */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    /** Session ID -> the user ID it was issued to. */
    private final Map<String, String> sessions = Collections.synchronizedMap(new HashMap<String, String>());
    private final File uploadDir;
    private final File dataDir = new File(System.getProperty("stubs.dir", "stubs"));
    private final int wantedPort;
    private int logins = 0;
    private HttpServer server;
    private ExecutorService pool;

    public Backend(int port, File uploadDir) {
        this.wantedPort = port;
        this.uploadDir = uploadDir;
    }

    /** The user's points. They are bought, and nothing is sold here, so every user has none. */
    protected int score(String id) {
        return 0;
    }

    public void start() throws IOException {
        uploadDir.mkdirs();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", wantedPort), 0);
        server.createContext("/", this);
        pool = Executors.newCachedThreadPool();
        server.setExecutor(pool);
        server.start();
    }

    public void stop() {
        server.stop(0);
        pool.shutdownNow();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getRawPath();
            String raw = ex.getRequestURI().getRawQuery();
            requests.add(raw == null ? path : path + "?" + raw);
            Map<String, String> q = query(raw);
            if (path.equals("/login/") || path.equals("/login")) {
                login(ex, q.get("u"));
            } else if (path.equals("/update")) {
                update(ex, q.get("s"));
            } else if (path.startsWith("/download/")) {
                download(ex, path.substring("/download/".length()));
            } else if (path.equals("/Upload") && "POST".equals(ex.getRequestMethod())) {
                upload(ex);
            } else if (path.equals("/Upload/") || path.equals("/Upload")) {
                report(ex, q);
            } else {
                reply(ex, 404, "not found");
            }
        } catch (Exception e) {
            reply(ex, 500, e.toString());
        } finally {
            ex.close();
        }
    }

    private void login(HttpExchange ex, String id) throws IOException {
        if (id == null || id.length() == 0) {
            reply(ex, 400, "");
            return;
        }
        Date now = new Date();
        String session;
        synchronized (this) {
            session = id + "_" + new SimpleDateFormat("yyyyMMddHHmmss").format(now) + "_" + (++logins);
        }
        sessions.put(session, id);
        reply(ex, 200, json("Result", "success", "Nickname", id, "SessionID", session,
                "ServerDatetime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(now),
                "Score", score(id), "TodayRewardADCount", 0, "ADAS", 0));
    }

    private void update(HttpExchange ex, String product) throws IOException {
        Properties p = updateInfo();
        File f = new File(dataDir, p.getProperty("file", ""));
        if (!"l1mini".equals(product) || !f.isFile()) {
            reply(ex, 404, json("Result", "none"));
            return;
        }
        String host = ex.getRequestHeaders().getFirst("Host");
        if (host == null) {
            host = "127.0.0.1:" + getPort();
        }
        reply(ex, 200, json("Result", "success", "StrVersion", p.getProperty("version"),
                "Size", size(f.length()), "Info", p.getProperty("info", ""),
                "URL", "http://" + host + "/download/" + f.getName()));
    }

    private void download(HttpExchange ex, String name) throws IOException {
        File f = new File(dataDir, updateInfo().getProperty("file", ""));
        if (!f.isFile() || !f.getName().equals(name)) {
            reply(ex, 404, "not found");
            return;
        }
        ex.sendResponseHeaders(200, f.length());
        OutputStream os = ex.getResponseBody();
        os.write(readAll(new FileInputStream(f)));
        os.close();
    }

    /** Multipart upload: the part named file_data is stored under its file name. */
    private void upload(HttpExchange ex) throws IOException {
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        int b = type == null ? -1 : type.indexOf("boundary=");
        if (b < 0) {
            reply(ex, 400, "not multipart");
            return;
        }
        byte[] delim = ("--" + type.substring(b + 9).replace("\"", "").trim()).getBytes("ISO-8859-1");
        byte[] body = readAll(ex.getRequestBody());
        int pos = indexOf(body, delim, 0);
        while (pos >= 0 && pos + delim.length + 2 <= body.length && body[pos + delim.length] != '-') {
            int head = pos + delim.length + 2;
            int start = indexOf(body, "\r\n\r\n".getBytes("ISO-8859-1"), head);
            int end = indexOf(body, ("\r\n" + new String(delim, "ISO-8859-1")).getBytes("ISO-8859-1"), start);
            if (start < 0 || end < 0) {
                break;
            }
            String headers = new String(body, head, start - head, "UTF-8");
            String name = new File(param(headers, "filename")).getName();
            if ("file_data".equals(param(headers, "name")) && name.length() > 0 && !name.startsWith(".")) {
                FileOutputStream fos = new FileOutputStream(new File(uploadDir, name));
                fos.write(body, start + 4, end - start - 4);
                fos.close();
                reply(ex, 200, "success");
                return;
            }
            pos = end + 2;
        }
        reply(ex, 400, "no file_data");
    }

    /** Upload/?s=SESSION&t=V&v=VIN. */
    private void report(HttpExchange ex, Map<String, String> q) throws IOException {
        if (!sessions.containsKey(q.get("s"))) {
            reply(ex, 403, "invalid session");
        } else if ("V".equals(q.get("t")) && q.get("v") != null) {
            reply(ex, 200, "success");
        } else {
            reply(ex, 400, "bad request");
        }
    }

    private static String size(long n) {
        return n < 1024 ? n + " B" : n < 1048576 ? String.format("%.1f KB", n / 1024.0)
                : String.format("%.1f MB", n / 1048576.0);
    }

    private Properties updateInfo() throws IOException {
        Properties p = new Properties();
        Reader r = new InputStreamReader(new FileInputStream(new File(dataDir, "update.txt")), "UTF-8");
        try {
            p.load(r);
        } finally {
            r.close();
        }
        return p;
    }

    private static Map<String, String> query(String raw) throws IOException {
        Map<String, String> m = new HashMap<String, String>();
        if (raw != null) {
            for (String kv : raw.split("&")) {
                int i = kv.indexOf('=');
                if (i > 0) {
                    m.put(kv.substring(0, i), URLDecoder.decode(kv.substring(i + 1).replace("+", "%2B"), "UTF-8"));
                }
            }
        }
        return m;
    }

    private static String param(String headers, String key) {
        int i = headers.indexOf(" " + key + "=\"");
        if (i < 0) {
            i = headers.indexOf(";" + key + "=\"");
        }
        return i < 0 ? "" : headers.substring(i + key.length() + 3, headers.indexOf('"', i + key.length() + 3));
    }

    private static int indexOf(byte[] a, byte[] p, int from) {
        for (int i = Math.max(from, 0); i >= 0 && i <= a.length - p.length; i++) {
            int j = 0;
            while (j < p.length && a[i + j] == p[j]) {
                j++;
            }
            if (j == p.length) {
                return i;
            }
        }
        return -1;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        in.close();
        return out.toByteArray();
    }

    static String json(Object... kv) {
        StringBuilder sb = new StringBuilder("{");
        for (int i = 0; i < kv.length; i += 2) {
            sb.append(i == 0 ? "\"" : ",\"").append(kv[i]).append("\":");
            Object v = kv[i + 1];
            if (v instanceof Number) {
                sb.append(v);
            } else if (v == null) {
                sb.append("null");
            } else {
                sb.append('"');
                for (char c : v.toString().toCharArray()) {
                    if (c == '"' || c == '\\') {
                        sb.append('\\').append(c);
                    } else if (c < 0x20) {
                        sb.append(String.format("\\u%04x", (int) c));
                    } else {
                        sb.append(c);
                    }
                }
                sb.append('"');
            }
        }
        return sb.append('}').toString();
    }

    private static void reply(HttpExchange ex, int code, String body) throws IOException {
        byte[] b = body.getBytes("UTF-8");
        ex.getResponseHeaders().set("Content-Type", body.startsWith("{") ? "application/json; charset=utf-8"
                : "text/plain; charset=utf-8");
        ex.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
        if (b.length > 0) {
            OutputStream os = ex.getResponseBody();
            os.write(b);
            os.close();
        }
    }

    /** Backend [port (8090)] [upload folder (uploads)] */
    public static void main(String[] args) throws IOException {
        Backend b = new Backend(args.length > 0 ? Integer.parseInt(args[0]) : 8090,
                new File(args.length > 1 ? args[1] : "uploads"));
        b.start();
        System.out.println("backend on http://127.0.0.1:" + b.getPort() + "/ , uploads in "
                + b.uploadDir.getAbsolutePath());
    }
}
