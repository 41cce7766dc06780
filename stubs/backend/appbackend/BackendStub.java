/*
 * Stand-in for the app's backend (appbackend.example), which can't be had here: a small HTTPS server
 * that answers the two paths the app posts to. addtoken/save records the registration it is sent;
 * publisher/get answers the publisher entries kept for the posted package in publishers.tsv.
 * Run on its own (as root, port 443): java stubs/backend/appbackend/BackendStub.java
 * A run reaches it by name through -Djdk.net.hosts.file=stubs/backend/hosts and trusts its
 * certificate through -Djavax.net.ssl.trustStore=stubs/backend/truststore.p12 (password changeit).
 */
package appbackend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class BackendStub {

    private static final String BASE = "/quizapp/backendapps/index.php/";
    private static final char[] PASSWORD = "changeit".toCharArray();

    private final HttpsServer server;
    private final Path publishers;
    /** Each registration received: token, uuid, vPackageName, app_version, app_version_name. */
    private final List<Map<String, String>> registrations = new CopyOnWriteArrayList<>();

    public BackendStub(int port, Path keyStore, Path publishers) throws Exception {
        this.publishers = publishers;
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStore.toFile())) {
            keys.load(in, PASSWORD);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, PASSWORD);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext(BASE + "addtoken/save", this::saveToken);
        server.createContext(BASE + "publisher/get", this::getPublisher);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public List<Map<String, String>> registrations() {
        return registrations;
    }

    private void saveToken(HttpExchange exchange) throws IOException {
        Map<String, String> params = form(exchange);
        String token = params.get("token");
        if (token == null || token.isEmpty()) {
            answer(exchange, 400, "{\"status\":0,\"message\":\"token is required\"}");
            return;
        }
        registrations.add(params);
        System.out.println("registered " + params);
        answer(exchange, 200, "{\"status\":1,\"message\":\"token saved\"}");
    }

    /** publishers.tsv: package, location, publisher_name, publisher_ad_unit_id, publisher_ad_signature, is_active. */
    private void getPublisher(HttpExchange exchange) throws IOException {
        String packageName = form(exchange).get("package_name");
        List<String> entries = new ArrayList<>();
        for (String line : Files.readAllLines(publishers, StandardCharsets.UTF_8)) {
            String[] f = line.split("\t");
            if (f.length == 6 && f[0].equals(packageName)) {
                entries.add("{\"location\":" + quote(f[1]) + ",\"publisher_name\":" + quote(f[2])
                        + ",\"publisher_ad_unit_id\":" + quote(f[3]) + ",\"publisher_ad_signature\":" + quote(f[4])
                        + ",\"is_active\":" + Integer.parseInt(f[5].trim()) + "}");
            }
        }
        answer(exchange, 200, "{\"status\":" + (entries.isEmpty() ? 0 : 1) + ",\"data\":[" + String.join(",", entries) + "]}");
    }

    private static Map<String, String> form(HttpExchange exchange) throws IOException {
        Map<String, String> params = new HashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return params;
    }

    private static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static void answer(HttpExchange exchange, int code, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws Exception {
        Path dir = Paths.get("stubs/backend");
        BackendStub stub = new BackendStub(args.length > 0 ? Integer.parseInt(args[0]) : 443,
                dir.resolve("backend.p12"), dir.resolve("publishers.tsv"));
        stub.start();
        System.out.println("backend stand-in listening on 127.0.0.1, https://appbackend.example" + BASE);
    }
}
