package standin.server;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * Stand-in for the SDK's own servers (analytics, common, ou_service, calteren_account, customer, acore), which
 * cannot be had here: one HTTPS server on localhost (jm_config.json points every domain at it). Each area adds its
 * endpoints in a class of its own, registered in {@link #start()}. The certificate is made by keytool when missing
 * and trusted by this JVM through javax.net.ssl.trustStore and its default SSL context.
 */
public final class StandInServer {
    public static final int PORT = Integer.getInteger("standin.port", 8443);
    private static final String PASSWORD = "standin";
    private static final Gson GSON = new Gson();
    private static final Map<String, Handler> ROUTES = new ConcurrentHashMap<>();
    /** Everything the stand-in printed, for tests. */
    public static final List<String> LOG = Collections.synchronizedList(new ArrayList<>());
    private static HttpsServer server;

    private StandInServer() {
    }

    /** One endpoint: answers a request with a String body (JSON) or a {@link Reply}. */
    public interface Handler {
        Object handle(Request request) throws Exception;
    }

    /** Starts the server once per JVM; later calls do nothing. */
    public static synchronized void start() {
        if (server != null) {
            return;
        }
        try {
            File keyStore = keyStore();
            System.setProperty("javax.net.ssl.trustStore", keyStore.getAbsolutePath());
            System.setProperty("javax.net.ssl.trustStorePassword", PASSWORD);
            System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
            KeyStore ks = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(keyStore)) {
                ks.load(in, PASSWORD.toCharArray());
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, PASSWORD.toCharArray());
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(ks);
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
            // The JVM's HTTPS defaults may already stand on the JDK's trust store (e.g. Maven downloaded something
            // in this JVM before the start), so the properties above come too late: trust the stand-in directly.
            SSLContext.setDefault(ssl);
            HttpsURLConnection.setDefaultSSLSocketFactory(ssl.getSocketFactory());
            HttpsServer s = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
            s.setHttpsConfigurator(new HttpsConfigurator(ssl));
            s.createContext("/", StandInServer::dispatch);
            s.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "stand-in");
                t.setDaemon(true);
                return t;
            }));
            s.start();
            server = s;
        } catch (Exception e) {
            throw new IllegalStateException("stand-in server did not start: " + e, e);
        }
        // One line per area's endpoints.
        AccountEndpoints.register();
        OuEndpoints.register();
        AreaCodeEndpoints.register();
        CommonEndpoints.register();
        AnalyticsEndpoints.register();
        AgreementEndpoints.register();
        OrderEndpoints.register();
        CustomerEndpoints.register();
        PushEndpoints.register();
        ComplianceEndpoints.register();
        log("listening on https://localhost:" + PORT);
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    public static void route(String path, Handler handler) {
        ROUTES.put(path, handler);
    }

    public static void log(String line) {
        LOG.add(line);
        System.out.println("[stand-in] " + line);
    }

    /** The SDK envelope of a success: {code:200, message, current_time, data}. */
    public static String ok(Object data) {
        return envelope(200, "success", data);
    }

    public static String fail(int code, String message) {
        return envelope(code, message, null);
    }

    /** The account server's envelope: {success, now, data}. */
    public static String account(boolean success, Object data) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("success", success);
        m.put("now", System.currentTimeMillis() / 1000);
        m.put("data", data);
        return GSON.toJson(m);
    }

    private static String envelope(int code, String message, Object data) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("code", code);
        m.put("message", message);
        m.put("current_time", System.currentTimeMillis());
        m.put("data", data);
        return GSON.toJson(m);
    }

    private static void dispatch(HttpExchange ex) {
        try (ex) {
            Request request = new Request(ex);
            Handler handler = ROUTES.get(request.path);
            Object answer = handler == null ? new Reply(404, "text/plain", "no such path") : handler.handle(request);
            Reply reply = answer instanceof Reply ? (Reply) answer
                    : new Reply(200, "application/json; charset=UTF-8", String.valueOf(answer));
            byte[] body = "HEAD".equals(request.method) ? new byte[0] : reply.body.getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", reply.contentType);
            ex.sendResponseHeaders(reply.status, body.length == 0 ? -1 : body.length);
            if (body.length > 0) {
                ex.getResponseBody().write(body);
            }
        } catch (Exception e) {
            log("error on " + ex.getRequestURI() + ": " + e);
        }
    }

    /** Makes target/standin/standin.p12 (a self-signed certificate for localhost) with keytool when it is missing. */
    private static File keyStore() throws Exception {
        File file = new File(System.getProperty("standin.keystore", "target/standin/standin.p12")).getAbsoluteFile();
        if (!file.exists()) {
            file.getParentFile().mkdirs();
            String keytool = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
            Process p = new ProcessBuilder(keytool, "-genkeypair", "-alias", "localhost", "-keyalg", "RSA",
                    "-keysize", "2048", "-validity", "3650", "-dname", "CN=localhost",
                    "-ext", "SAN=dns:localhost,ip:127.0.0.1", "-storetype", "PKCS12",
                    "-keystore", file.getPath(), "-storepass", PASSWORD, "-keypass", PASSWORD)
                    .redirectErrorStream(true).start();
            p.getInputStream().readAllBytes();
            if (p.waitFor() != 0) {
                throw new IllegalStateException("keytool failed");
            }
        }
        return file;
    }

    /** A reply with its own status and content type (pages, errors). */
    public static final class Reply {
        final int status;
        final String contentType;
        final String body;

        public Reply(int status, String contentType, String body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body == null ? "" : body;
        }

        public static Reply html(String body) {
            return new Reply(200, "text/html; charset=UTF-8", body);
        }
    }

    /** One request: its method, path, query, form or JSON body and headers. */
    public static final class Request {
        public final String method;
        public final String path;
        public final Map<String, String> query;
        public final Map<String, String> form;
        public final String body;
        private final HttpExchange exchange;
        private JsonObject json;

        Request(HttpExchange ex) throws Exception {
            exchange = ex;
            method = ex.getRequestMethod();
            path = ex.getRequestURI().getPath();
            query = parse(ex.getRequestURI().getRawQuery());
            body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
            form = type.contains("x-www-form-urlencoded") ? parse(body) : Collections.emptyMap();
        }

        public String header(String name) {
            return exchange.getRequestHeaders().getFirst(name);
        }

        /** The body as a JSON object (empty when it is not one). */
        public JsonObject json() {
            if (json == null) {
                try {
                    json = JsonParser.parseString(body).getAsJsonObject();
                } catch (Exception e) {
                    json = new JsonObject();
                }
            }
            return json;
        }

        /** A parameter from the query, else the form, else the JSON body; null when absent. */
        public String param(String name) {
            if (query.containsKey(name)) {
                return query.get(name);
            }
            if (form.containsKey(name)) {
                return form.get(name);
            }
            return json().has(name) && !json().get(name).isJsonNull() ? json().get(name).getAsString() : null;
        }

        private static Map<String, String> parse(String text) {
            Map<String, String> m = new LinkedHashMap<>();
            if (text == null || text.isEmpty()) {
                return m;
            }
            for (String pair : text.split("&")) {
                int i = pair.indexOf('=');
                String k = i < 0 ? pair : pair.substring(0, i);
                String v = i < 0 ? "" : pair.substring(i + 1);
                m.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
            }
            return m;
        }
    }
}
