/*
 * Stand-in for the servers that the SDK names, run on this machine: the test and start JVMs point
 * those host names at 127.0.0.1 (-Djdk.net.hosts.file) and trust this server's self-signed
 * certificate (-Djavax.net.ssl.trustStore), both made at build time. It serves HTTPS on port 443
 * and HTTP on port 80 and tells the hosts apart by the Host header:
 * - app-config.enhance.co: GET /<package> answers the config stored for that package in
 *   config/<package>.json beside this file; an unknown package gets 404.
 * - collect.tracking.example: GET /log-event records the event with its parameters and answers
 *   {"eventId": N} with a new N each time.
 * - www.google-analytics.com: POST /mp/collect (and /debug/mp/collect) records the measurement
 *   hit, its query and its JSON body, and answers 204.
 * - notifications.push-host.example (GCM) and push-service.example (ADM), the push backends:
 *   POST /subscribe and /unsubscribe keep a subscription per backend, device, channel and
 *   package (the record notes whether it came over HTTPS); GET /status answers {"status": ...}:
 *   SUBSCRIBED, UNSUBSCRIBED, GETTOKEN (subscribed without a registration id) or UNKNOWN.
 * - shared-object.example: GET / answers the device's shared object (header dso-fudi): its
 *   sub-objects (none are kept here) and the packages it was seen with (dso-package).
 * - localhost: GET /events, /measurements and /push list what was recorded, for the start and
 *   the tests.
 * It runs in a process of its own (Robolectric's security providers break an HTTPS server inside
 * the test JVM): start() launches it, and it ends when the JVM that launched it does.
 */
package standin.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StandInServer {

    static final char[] STORE_PASSWORD = "standin".toCharArray();
    static Process process;

    final Path configDir;
    final Map<String, List<Map<String, String>>> records = new java.util.concurrent.ConcurrentHashMap<>();
    final AtomicLong lastEventId = new AtomicLong();

    /** Serves until standard input closes, that is until the launching JVM ends. */
    public static void main(String[] args) throws Exception {
        new StandInServer(Paths.get("stubs/server/config"), Paths.get("target/standin.p12"));
        System.out.println("ready");
        System.out.flush();
        while (System.in.read() != -1) {
        }
        System.exit(0);
    }

    /** Launches the server process once per JVM and waits until it serves. */
    public static synchronized void start() throws Exception {
        if (process != null && process.isAlive()) return;
        String classPath = "target/test-classes";
        for (int attempt = 0; attempt < 50; attempt++) {
            process = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                    "-cp", classPath, StandInServer.class.getName()).redirectErrorStream(true).start();
            java.io.BufferedReader out = new java.io.BufferedReader(new java.io.InputStreamReader(process.getInputStream()));
            String line = out.readLine();
            if ("ready".equals(line)) return;
            // the server of a JVM that just ended may still hold the ports
            process.destroy();
            Thread.sleep(200);
        }
        throw new IOException("stand-in server did not start");
    }

    /** The events the collector recorded, oldest first, each with its parameters and "eventId". */
    public static List<Map<String, String>> events() throws IOException {
        return records("events");
    }

    /** What the server recorded of one kind ("events", "measurements"), oldest first. */
    public static List<Map<String, String>> records(String kind) throws IOException {
        List<Map<String, String>> list = new ArrayList<>();
        try (InputStream in = new java.net.URL("http://localhost/" + kind).openStream()) {
            for (String line : new String(in.readAllBytes(), StandardCharsets.UTF_8).split("\n")) {
                if (!line.isEmpty()) list.add(query(line));
            }
        }
        return list;
    }

    StandInServer(Path configDir, Path keyStoreFile) throws Exception {
        this.configDir = configDir;
        InetAddress loopback = InetAddress.getByName("127.0.0.1");

        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStoreFile.toFile())) {
            keyStore.load(in, STORE_PASSWORD);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, STORE_PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS", "SunJSSE");
        ssl.init(keyManagers.getKeyManagers(), null, null);

        HttpsServer https = HttpsServer.create(new InetSocketAddress(loopback, 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        HttpServer http = HttpServer.create(new InetSocketAddress(loopback, 80), 0);
        for (HttpServer server : new HttpServer[]{https, http}) {
            server.createContext("/", this::handle);
            server.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread thread = new Thread(r, "stand-in server");
                thread.setDaemon(true);
                return thread;
            }));
            server.start();
        }
    }

    void handle(HttpExchange exchange) throws IOException {
        String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
        String path = exchange.getRequestURI().getPath();
        try {
            if (host.equals("app-config.enhance.co")) {
                config(exchange, path.substring(1));
            } else if (host.equals("collect.tracking.example") && path.equals("/log-event")) {
                logEvent(exchange);
            } else if (host.equals("www.google-analytics.com") && path.endsWith("/mp/collect")) {
                Map<String, String> hit = query(exchange.getRequestURI().getRawQuery());
                hit.put("path", path);
                hit.put("body", new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                record("measurements", hit);
                // Both paths get 204 with no body here, while Google's /debug/mp/collect answers
                // 200 with JSON validation messages.
                send(exchange, 204, "");
            } else if (host.equals("notifications.push-host.example") || host.equals("push-service.example")) {
                push(exchange, host, path);
            } else if (host.equals("shared-object.example") && path.equals("/")) {
                sharedObject(exchange);
            } else if (host.equals("localhost")) {
                list(exchange, path.substring(1));
            } else {
                send(exchange, 404, "{\"error\":\"not found\"}");
            }
        } finally {
            exchange.close();
        }
    }

    void config(HttpExchange exchange, String packageName) throws IOException {
        Path file = configDir.resolve(packageName + ".json");
        if (!packageName.matches("[A-Za-z0-9_.]+") || !Files.isRegularFile(file)) {
            send(exchange, 404, "{\"error\":\"unknown package\"}");
            return;
        }
        send(exchange, 200, new String(Files.readAllBytes(file), StandardCharsets.UTF_8));
    }

    void logEvent(HttpExchange exchange) throws IOException {
        Map<String, String> event = query(exchange.getRequestURI().getRawQuery());
        long eventId = lastEventId.incrementAndGet();
        event.put("eventId", String.valueOf(eventId));
        record("events", event);
        send(exchange, 200, "{\"eventId\": " + eventId + "}");
    }

    /** Subscriptions by backend, device, channel and package, with their registration ids. */
    final Map<String, String> subscriptions = new java.util.concurrent.ConcurrentHashMap<>();
    final java.util.Set<String> unsubscribed = java.util.concurrent.ConcurrentHashMap.newKeySet();
    final Map<String, java.util.Set<String>> devicePackages = new java.util.concurrent.ConcurrentHashMap<>();

    void push(HttpExchange exchange, String host, String path) throws IOException {
        Map<String, String> params = path.equals("/status") ? query(exchange.getRequestURI().getRawQuery())
                : query(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        String key = host + "|" + params.get("device") + "|" + params.get("channel") + "|" + params.get("package");
        devicePackages.computeIfAbsent(String.valueOf(params.get("device")), d -> java.util.concurrent.ConcurrentHashMap.newKeySet())
                .add(String.valueOf(params.get("package")));
        if (path.equals("/subscribe")) {
            subscriptions.put(key, params.getOrDefault("registration", ""));
            unsubscribed.remove(key);
        } else if (path.equals("/unsubscribe")) {
            subscriptions.remove(key);
            unsubscribed.add(key);
        } else if (!path.equals("/status")) {
            send(exchange, 404, "{\"error\":\"not found\"}");
            return;
        }
        String registration = subscriptions.get(key);
        String status = unsubscribed.contains(key) ? "UNSUBSCRIBED" : registration == null ? "UNKNOWN"
                : registration.isEmpty() || registration.equals("null") ? "GETTOKEN" : "SUBSCRIBED";
        if (!path.equals("/status")) {
            params.put("action", path.substring(1));
            params.put("backend", host);
            params.put("scheme", exchange instanceof HttpsExchange ? "https" : "http");
            record("push", params);
        }
        send(exchange, 200, "{\"status\": \"" + status + "\"}");
    }

    void sharedObject(HttpExchange exchange) throws IOException {
        String device = String.valueOf(exchange.getRequestHeaders().getFirst("dso-fudi"));
        String packageName = exchange.getRequestHeaders().getFirst("dso-package");
        java.util.Set<String> packages = devicePackages.computeIfAbsent(device, d -> java.util.concurrent.ConcurrentHashMap.newKeySet());
        if (packageName != null) packages.add(packageName);
        StringBuilder names = new StringBuilder();
        for (String name : packages) names.append(names.length() == 0 ? "" : ",").append('"').append(name).append('"');
        send(exchange, 200, "{\"subObjects\": {}, \"serverSettings\": {}, \"packageNames\": [" + names + "]}");
    }

    void record(String kind, Map<String, String> entry) {
        records.computeIfAbsent(kind, k -> Collections.synchronizedList(new ArrayList<>())).add(entry);
    }

    /** One record a line, as a query string. */
    void list(HttpExchange exchange, String kind) throws IOException {
        StringBuilder body = new StringBuilder();
        List<Map<String, String>> entries = records.getOrDefault(kind, Collections.emptyList());
        synchronized (entries) {
            for (Map<String, String> event : entries) {
                StringBuilder line = new StringBuilder();
                for (Map.Entry<String, String> param : event.entrySet()) {
                    if (line.length() > 0) line.append('&');
                    line.append(URLEncoder.encode(param.getKey(), StandardCharsets.UTF_8)).append('=')
                            .append(URLEncoder.encode(param.getValue(), StandardCharsets.UTF_8));
                }
                body.append(line).append('\n');
            }
        }
        send(exchange, 200, body.toString());
    }

    static Map<String, String> query(String rawQuery) {
        Map<String, String> params = new LinkedHashMap<>();
        if (rawQuery == null) return params;
        for (String pair : rawQuery.split("&")) {
            if (pair.isEmpty()) continue;
            String[] keyValue = pair.split("=", 2);
            params.put(URLDecoder.decode(keyValue[0], StandardCharsets.UTF_8),
                    keyValue.length > 1 ? URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8) : "");
        }
        return params;
    }

    static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, status == 204 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
