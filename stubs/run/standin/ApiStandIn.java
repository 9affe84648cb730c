// Stands in for the app's backend, which cannot be had: it speaks only the protocol ApiHelper uses.
package standin;

import app.util.AesHmacCipher;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A local HTTP server for the app's API: POST /api with encrypted bodies, GET /check and
 * GET /download. Its data comes from stubs/api-data.json (or the system property api.data).
 */
public class ApiStandIn {

    /** A registered device: what it sent and what it was given. */
    private record Session(String id, String token, String country, String city, String isp) {}

    /** An answer: status and body text; an empty body is sent with no content. */
    private record Reply(int status, String body) {}

    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private final JsonObject data;
    private final JsonArray servers;
    private final int[] handedOut;
    private final Map<String, Session> sessions = new HashMap<>();
    private final List<Map<String, String>> feedback = new ArrayList<>();
    private final List<Map<String, String>> checks = new ArrayList<>();
    private final Map<String, Integer> requests = new HashMap<>();
    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();

    private ApiStandIn(int port) throws IOException {
        Path file = Path.of(System.getProperty("api.data", "stubs/api-data.json"));
        data = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
        servers = data.getAsJsonArray("servers");
        handedOut = new int[servers.size()];
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/api", ex -> answer(ex, "POST".equals(ex.getRequestMethod()) ? api(readBody(ex)) : new Reply(405, "")));
        server.createContext("/check", ex -> answer(ex, check(query(ex, "access_key"), ex.getRemoteAddress().getAddress().getHostAddress())));
        server.createContext("/download", this::download);
        server.setExecutor(executor);
        server.start();
    }

    public static ApiStandIn start(int port) throws IOException {
        return new ApiStandIn(port);
    }

    public String url() { return "http://127.0.0.1:" + port() + "/"; }

    public int port() { return server.getAddress().getPort(); }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public synchronized List<Map<String, String>> feedback() { return List.copyOf(feedback); }

    public synchronized List<Map<String, String>> checks() { return List.copyOf(checks); }

    /** How many requests of a type arrived: an API type such as "aodqei", or "check" / "download". */
    public synchronized int requests(String type) { return requests.getOrDefault(type, 0); }

    private synchronized void count(String type) { requests.merge(type, 1, Integer::sum); }

    /** Dispatches one decrypted API request on its type. */
    synchronized Reply api(String body) {
        String json = AesHmacCipher.decrypt(body);
        if (json.isEmpty()) return new Reply(400, "");
        Map<String, String> req = new LinkedHashMap<>();
        try {
            for (Map.Entry<String, JsonElement> e : JsonParser.parseString(json).getAsJsonObject().entrySet())
                req.put(e.getKey(), e.getValue().isJsonNull() ? "" : e.getValue().getAsString());
        } catch (RuntimeException e) {
            return new Reply(400, "");
        }
        String type = req.getOrDefault("type", "");
        count(type);
        boolean known = sessions.containsKey(req.get("user_id"))
                && sessions.get(req.get("user_id")).token().equals(req.get("token"));
        switch (type) {
            case "aodqei": {
                Session s = new Session("u" + (sessions.size() + 1), UUID.randomUUID().toString(),
                        req.getOrDefault("country", ""), req.getOrDefault("city", ""), req.getOrDefault("isp", ""));
                sessions.put(s.id(), s);
                JsonObject out = new JsonObject();
                out.addProperty("id", s.id());
                out.addProperty("token", s.token());
                out.add("level", data.get("level"));
                out.addProperty("country", s.country());
                out.addProperty("city", s.city());
                out.addProperty("isp", s.isp());
                out.add("appinfo", data.get("appinfo"));
                out.add("fake_mode", data.get("fake_mode"));
                return encrypted(out);
            }
            case "jaieoqwl": {
                if (!known) return new Reply(403, "");
                JsonArray out = new JsonArray();
                for (int i = 0; i < servers.size(); i++) out.add(serverAt(i));
                return encrypted(out);
            }
            case "lasdjfoqwi": {
                if (!known) return new Reply(403, "");
                for (int i = 0; i < servers.size(); i++) {
                    if (servers.get(i).getAsJsonObject().get("countryLong").getAsString().equals(req.get("name"))) {
                        handedOut[i]++;
                        return encrypted(serverAt(i));
                    }
                }
                return new Reply(404, "");
            }
            case "nqoepowie": {
                if (!known) return new Reply(403, "");
                if (servers.size() == 0) return new Reply(404, "");
                int best = 0;
                for (int i = 1; i < servers.size(); i++) if (handedOut[i] < handedOut[best]) best = i;
                handedOut[best]++;
                return encrypted(serverAt(best));
            }
            case "calkeowqel":
                return encrypted(data.get("ad_info"));
            case "hhhqoeiqlkq": {
                if (!known) return new Reply(403, "");
                Map<String, String> entry = new LinkedHashMap<>();
                entry.put("user_id", req.get("user_id"));
                entry.put("contents", req.getOrDefault("contents", ""));
                entry.put("email", req.getOrDefault("email", ""));
                feedback.add(Collections.unmodifiableMap(entry));
                return new Reply(200, "");
            }
            case "sjeoqwjrjq": {
                Map<String, String> entry = new LinkedHashMap<>(req);
                entry.remove("type");
                checks.add(Collections.unmodifiableMap(entry));
                return new Reply(200, "");
            }
            case "tqowioqjl":
            case "dct":
                return new Reply(200, "");
            default:
                return new Reply(400, "");
        }
    }

    /** A copy of the i-th server with "{base}" in its download url replaced by this server's url. */
    private JsonObject serverAt(int i) {
        JsonObject s = servers.get(i).getAsJsonObject().deepCopy();
        if (s.has("download_url")) s.addProperty("download_url", s.get("download_url").getAsString().replace("{base}", url()));
        return s;
    }

    private Reply encrypted(JsonElement json) {
        try {
            return new Reply(200, AesHmacCipher.encrypt(gson.toJson(json)));
        } catch (Exception e) {
            return new Reply(500, "");
        }
    }

    /** The location entry for an address, or the default entry, in the LocationInfo shape. */
    synchronized Reply check(String accessKey, String address) {
        count("check");
        if (accessKey == null || accessKey.isEmpty()) return new Reply(401, "");
        JsonObject locations = data.getAsJsonObject("locations");
        JsonObject entry = locations.has(address) ? locations.getAsJsonObject(address) : locations.getAsJsonObject("default");
        JsonObject out = new JsonObject(), connection = new JsonObject();
        out.add("country_name", entry.get("country_name"));
        out.add("city", entry.get("city"));
        connection.add("isp", entry.get("isp"));
        out.add("connection", connection);
        return new Reply(200, gson.toJson(out));
    }

    /** Streams the requested number of zero bytes, for the app's speed test. */
    private void download(HttpExchange ex) throws IOException {
        count("download");
        long n;
        try {
            String bytes = query(ex, "bytes");
            n = bytes == null || bytes.isEmpty() ? 1048576 : Long.parseLong(bytes);
        } catch (NumberFormatException e) {
            n = -1;
        }
        if (n <= 0) {
            answer(ex, new Reply(400, ""));
            return;
        }
        ex.sendResponseHeaders(200, n);
        try (OutputStream out = ex.getResponseBody()) {
            byte[] zeros = new byte[8192];
            for (long left = n; left > 0; left -= zeros.length) out.write(zeros, 0, (int) Math.min(left, zeros.length));
        }
    }

    private static String readBody(HttpExchange ex) throws IOException {
        try (InputStream in = ex.getRequestBody()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
        }
    }

    private static String query(HttpExchange ex, String name) {
        String q = ex.getRequestURI().getRawQuery();
        if (q == null) return null;
        for (String part : q.split("&")) {
            int eq = part.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? part : part.substring(0, eq), StandardCharsets.UTF_8);
            if (key.equals(name)) return eq < 0 ? "" : URLDecoder.decode(part.substring(eq + 1), StandardCharsets.UTF_8);
        }
        return null;
    }

    private static void answer(HttpExchange ex, Reply reply) throws IOException {
        byte[] body = reply.body().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", reply.body().startsWith("{") ? "application/json" : "text/plain; charset=utf-8");
        ex.sendResponseHeaders(reply.status(), body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
