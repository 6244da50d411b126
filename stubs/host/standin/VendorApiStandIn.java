/*
 * Stand-in for the vendor's HTTP API, which cannot be had here: an HTTPS server on this machine
 * answering both URL forms ApiClient builds (www.vendor.example on 443 and
 * api-regional.example:9001 under /api/open; the host names reach it through stubs/hosts). It keeps
 * every request, answers from what it holds (log level per key, firmware images per model and
 * version) and serves the firmware downloads. Its certificate is made at build time and trusted by
 * a JVM setting (pom.xml); the server side takes Conscrypt, which Robolectric puts first.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;

public final class VendorApiStandIn implements AutoCloseable {

    /** One request as the server saw it: path without the /api/open prefix, token header, JSON body. */
    public static final class Request {
        public final String path;
        public final String token;
        public final JSONObject body;

        Request(String path, String token, JSONObject body) {
            this.path = path;
            this.token = token;
            this.body = body;
        }
    }

    public final Map<String, Integer> logLevels = new ConcurrentHashMap<>();
    public final List<Request> requests = new CopyOnWriteArrayList<>();
    private final Map<String, TreeMap<String, byte[]>> firmware = new ConcurrentHashMap<>();
    private final List<HttpsServer> servers = new ArrayList<>();

    public static VendorApiStandIn start() throws Exception {
        char[] password = "changeit".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("standin.keystore", "target/tls/server.p12"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext tls = SSLContext.getInstance("TLS", org.conscrypt.Conscrypt.newProvider());
        tls.init(keys.getKeyManagers(), null, null);
        VendorApiStandIn api = new VendorApiStandIn();
        InetAddress loopback = InetAddress.getByAddress(new byte[]{127, 0, 0, 1});
        for (int port : new int[]{443, 9001}) {
            HttpsServer server = HttpsServer.create(new InetSocketAddress(loopback, port), 0);
            server.setHttpsConfigurator(new HttpsConfigurator(tls));
            server.createContext("/", api::handle);
            server.start();
            api.servers.add(server);
        }
        return api;
    }

    /** Holds a firmware image that getFirmwareVersion offers to antennas of this model with an older version. */
    public void holdFirmware(String model, String version, byte[] image) {
        firmware.computeIfAbsent(model, m -> new TreeMap<>(VendorApiStandIn::compareVersions)).put(version, image);
    }

    public List<Request> requests(String path) {
        List<Request> found = new ArrayList<>();
        for (Request request : requests) {
            if (request.path.equals(path)) {
                found.add(request);
            }
        }
        return found;
    }

    /** Compares the digit groups of two versions in order: "1.10" is newer than "1.9". */
    static int compareVersions(String a, String b) {
        String[] left = a.replaceAll("^\\D+", "").split("\\D+");
        String[] right = b.replaceAll("^\\D+", "").split("\\D+");
        for (int i = 0; i < Math.max(left.length, right.length); i++) {
            long x = i < left.length && !left[i].isEmpty() ? Long.parseLong(left[i]) : 0;
            long y = i < right.length && !right[i].isEmpty() ? Long.parseLong(right[i]) : 0;
            if (x != y) {
                return Long.compare(x, y);
            }
        }
        return 0;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            String path = exchange.getRequestURI().getPath().replaceFirst("^/api/open", "");
            if (path.startsWith("/firmware/")) {
                String[] parts = path.split("/");
                TreeMap<String, byte[]> images = firmware.get(parts[2]);
                byte[] image = images == null ? null : images.get(parts[3]);
                send(exchange, image == null ? 404 : 200, image == null ? new byte[0] : image);
                return;
            }
            byte[] raw = exchange.getRequestBody().readAllBytes();
            JSONObject body = new JSONObject(new String(raw, StandardCharsets.UTF_8));
            requests.add(new Request(path, exchange.getRequestHeaders().getFirst("token"), body));
            System.out.println("[vendor-api] " + path + " " + body);
            Object data;
            switch (path) {
                case "/Api/Yc/isAppUploadRunLog":
                    data = logLevels.getOrDefault(body.optString("key"), 0);
                    break;
                case "/Api/Yc/uploadAppLog":
                case "/Api/Yc/uploadGga":
                    data = true;
                    break;
                case "/Api/Yc/getFirmwareVersion":
                    data = newerFirmwareUrl(exchange, body.optString("model"), body.optString("version"));
                    break;
                default:
                    send(exchange, 404, new byte[0]);
                    return;
            }
            JSONObject answer = new JSONObject().put("code", 200).put("msg", "success").put("data", data);
            send(exchange, 200, answer.toString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            e.printStackTrace();
            send(exchange, 500, new byte[0]);
        }
    }

    private String newerFirmwareUrl(HttpExchange exchange, String model, String version) {
        TreeMap<String, byte[]> images = firmware.get(model);
        if (images == null || images.isEmpty() || compareVersions(images.lastKey(), version) <= 0) {
            return "";
        }
        String host = exchange.getRequestHeaders().getFirst("Host");
        return "https://" + host + "/firmware/" + model + "/" + images.lastKey();
    }

    private static void send(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }

    @Override
    public void close() {
        for (HttpsServer server : servers) {
            server.stop(0);
        }
    }
}
