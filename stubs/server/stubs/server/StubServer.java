// Stands in for the app's backend (app.network.ServiceFactory's MAIN_API_SERVER, the POST endpoints of
// app.network.ApiService), the file storage behind firebase-storage, and the outside hosts the code calls
// (JoinActivity's IP lookup, TranslateHelper's translate URL, WebActivity's pages). State lives in memory.
package stubs.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Paths: "api/..." as ApiService names them (POST, form fields, header akey), "<anything>/fs/<path>" (PUT
 * stores, GET returns), "ip/json" (ip-api.com format), "translate_a/single" (Google gtx format),
 * "web/<page>" (a plain page naming the page).
 */
public final class StubServer {

    /** One endpoint: reads the request, changes the state, returns what goes back as JSON. */
    public interface Api {
        Object answer(Req req);
    }

    /** An error answer: HTTP 400 with {"Message": code}, a code that app.network.ErrorMessages knows. */
    public static final class Fail extends RuntimeException {
        public Fail(String code) {
            super(code, null, false, false);
        }
    }

    /** A request to an endpoint: its form fields and headers as the app sends them. */
    public static final class Req {
        final Map<String, String> form;
        final HttpExchange ex;

        Req(Map<String, String> form, HttpExchange ex) {
            this.form = form;
            this.ex = ex;
        }

        /** A form field, null when not sent. */
        public String field(String name) {
            return form.get(name);
        }

        public int intField(String name, int dflt) {
            try {
                return Integer.parseInt(form.get(name).trim());
            } catch (RuntimeException e) {
                return dflt;
            }
        }

        /** A field the app sent through Decryptor.Encryption. */
        public String decrypted(String name) {
            String v = form.get(name);
            return v == null ? null : new String(Base64.getDecoder().decode(v), StandardCharsets.UTF_8);
        }

        public String header(String name) {
            return ex.getRequestHeaders().getFirst(name);
        }
    }

    static final Gson GSON = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").create();
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final AtomicLong COUNTER = new AtomicLong(RANDOM.nextInt(1 << 24));

    /** endpoint path ("api/customer/createAccount") -> handler; each area adds its own. */
    final Map<String, Api> api = new HashMap<>();
    final Accounts accounts = new Accounts();
    Postcards postcards;                                                       // the stage counts the unread ones
    Notes notes;                                                               // the profile counts the feeds
    private final Map<String, Object[]> files = new ConcurrentHashMap<>();   // path -> {content type, bytes}
    private HttpServer http;
    private ExecutorService pool;

    private StubServer() {
        accounts.register(api);
        new Profiles(this).register(api);
        new Stage(this).register(api);
        (postcards = new Postcards(accounts)).register(api);
        (notes = new Notes(accounts)).register(api);
        new Shop(accounts).register(api);
    }

    public static StubServer start(int port) throws IOException {
        StubServer s = new StubServer();
        s.http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        s.pool = Executors.newCachedThreadPool();
        s.http.setExecutor(s.pool);
        s.http.createContext("/", s::handle);
        s.http.start();
        return s;
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public String url() {
        return "http://127.0.0.1:" + port() + "/";
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    /** Publishes app version `latest`; versions below `min` must update (getVersionCheckV4). */
    public void releaseVersion(int latest, int min) {
        synchronized (accounts) {
            accounts.latestVersion = latest;
            accounts.minVersion = min;
        }
    }

    /** The certification code last sent by SMS to the number, as that phone shows it; null if none. */
    public String sms(String number) {
        synchronized (accounts) {
            Accounts.Cert c = accounts.certs.get(number.replaceAll("[^0-9]", ""));
            return c == null ? null : c.code;
        }
    }

    /** A 24-hex id in the form of the app's ids (time, then a counter). */
    public static String newId() {
        return String.format("%08x%016x", System.currentTimeMillis() / 1000, COUNTER.incrementAndGet());
    }

    /** A 24-hex secret (access keys). */
    public static String newKey() {
        return String.format("%08x%016x", RANDOM.nextInt(), RANDOM.nextLong());
    }

    public static String code6() {
        return String.format("%06d", RANDOM.nextInt(1_000_000));
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String method = ex.getRequestMethod();
            int fs = path.indexOf("/fs/");
            if (fs >= 0) {
                storage(ex, method, path.substring(fs + 4));
            } else if (path.startsWith("/api/")) {
                api(ex, method, path.substring(1));
            } else if (path.equals("/ip/json")) {
                ipLookup(ex);
            } else if (path.equals("/translate_a/single")) {
                translate(ex);
            } else if (path.startsWith("/web/")) {
                String page = path.substring(5);
                send(ex, 200, "text/html; charset=utf-8", ("<!DOCTYPE html><html><head><title>" + html(page)
                        + "</title></head><body><h1>" + html(page) + "</h1><p>Stand-in page for " + html(page)
                        + ".</p></body></html>").getBytes(StandardCharsets.UTF_8));
            } else {
                send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private void api(HttpExchange ex, String method, String path) throws IOException {
        Api handler = api.get(path);
        if (handler == null || !method.equals("POST")) {
            send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        Map<String, String> form = query(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        Object answer;
        try {
            synchronized (accounts) {
                answer = handler.answer(new Req(form, ex));
            }
        } catch (Fail f) {
            send(ex, 400, "application/json; charset=utf-8",
                    GSON.toJson(Map.of("Message", f.getMessage())).getBytes(StandardCharsets.UTF_8));
            return;
        }
        String json = GSON.toJson(answer);
        send(ex, 200, "text/plain; charset=utf-8",
                Base64.getEncoder().encode(json.getBytes(StandardCharsets.UTF_8)));
    }

    private void storage(HttpExchange ex, String method, String path) throws IOException {
        // Any PUT is stored and any other method, DELETE included, is answered as a read. No auth
        // token or security rule is checked, unlike Firebase Storage, which enforces its rules and
        // removes an object on DELETE.
        if (method.equals("PUT")) {
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            byte[] bytes = ex.getRequestBody().readAllBytes();
            files.put(path, new Object[]{type == null ? "application/octet-stream" : type, bytes});
            // The upload answer carries only name, contentType and size, a small part of the
            // object metadata that Firebase Storage returns.
            send(ex, 200, "application/json; charset=utf-8", GSON.toJson(Map.of("name", path,
                    "contentType", files.get(path)[0], "size", bytes.length)).getBytes(StandardCharsets.UTF_8));
        } else {
            Object[] f = files.get(path);
            if (f == null) {
                send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            } else {
                send(ex, 200, (String) f[0], (byte[]) f[1]);
            }
        }
    }

    /** ip-api.com/json's answer for the requester; the country is this machine's, a local address has no other. */
    private void ipLookup(HttpExchange ex) throws IOException {
        String address = ex.getRemoteAddress().getAddress().getHostAddress();
        Locale here = Locale.getDefault();
        Map<String, Object> answer = new HashMap<>();
        answer.put("query", address);
        // The requester's address never decides the outcome. ip-api.com fails with "private range"
        // for any private or loopback address, while here a default locale that names a country
        // always succeeds.
        if (here.getCountry().isEmpty()) {
            answer.put("status", "fail");
            answer.put("message", "private range");
        } else {
            answer.put("status", "success");
            answer.put("countryCode", here.getCountry());
            answer.put("country", here.getDisplayCountry(Locale.ENGLISH));
            // city is always empty, and fields such as region, zip, lat, lon and isp are never
            // sent, while ip-api.com fills them for an address it can locate.
            answer.put("city", "");
            answer.put("timezone", java.util.TimeZone.getDefault().getID());
        }
        send(ex, 200, "application/json; charset=utf-8", GSON.toJson(answer).getBytes(StandardCharsets.UTF_8));
    }

    /** Google gtx answer: [[["<translation>","<source>",null,null,10]],null,"<sl>"]; the text marked "[tl] ". */
    private void translate(HttpExchange ex) throws IOException {
        Map<String, String> q = query(ex.getRequestURI().getRawQuery());
        String text = q.getOrDefault("q", "");
        // Only q, sl and tl are read; parameters such as client and dt are ignored, and the whole
        // text comes back as one segment, whereas Google's gtx answer changes shape with dt and
        // splits the text into sentences.
        Object[] segment = {"[" + q.getOrDefault("tl", "") + "] " + text, text, null, null, 10};
        String json = new GsonBuilder().serializeNulls().create()
                .toJson(new Object[]{new Object[]{segment}, null, q.getOrDefault("sl", "auto")});
        send(ex, 200, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
    }

    private static Map<String, String> query(String s) {
        Map<String, String> m = new HashMap<>();
        if (s == null || s.isEmpty()) return m;
        for (String pair : s.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            m.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return m;
    }

    private static String html(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        StubServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8088);
        System.out.println("Stub server at " + s.url() + " (api: " + s.url() + "api/..., storage: " + s.url()
                + "fs/, ip lookup: " + s.url() + "ip/json, translate: " + s.url() + "translate_a/single, pages: "
                + s.url() + "web/<page>)");
    }
}
