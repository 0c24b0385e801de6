/*
 * Stand-in for the app's backend server (it can't be had here; see README "Stand-ins"): a small HTTP
 * server on loopback, state in memory, answering each endpoint the app's server clients call. Every
 * request is "POST <api_url><Name>" with a JSON body (the maps services use GET with a query); each
 * group of endpoints registers itself here and computes its answers from the requests it got.
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class Backend {

    /** One endpoint: its answer to a request, as text (usually JSON). */
    public interface Endpoint {
        String answer(Request request) throws Exception;
    }

    /** A request as the server got it. */
    public static final class Request {
        public final String method;
        public final String name;
        public final Map<String, String> query;
        public final String body;

        Request(String method, String name, Map<String, String> query, String body) {
            this.method = method;
            this.name = name;
            this.query = query;
            this.body = body;
        }

        /** The body as a JSON object; an empty body gives an empty object. */
        public org.json.JSONObject json() throws org.json.JSONException {
            return body.trim().isEmpty() ? new org.json.JSONObject() : new org.json.JSONObject(body);
        }
    }

    private static Backend running;

    private final HttpServer server;
    private final Map<String, Endpoint> endpoints = new ConcurrentHashMap<>();
    /** Session token -> the e-mail of the account logged in with it. */
    private final Map<String, String> sessions = new ConcurrentHashMap<>();
    /** The names of the requests got, in order. */
    private final List<String> requests = new CopyOnWriteArrayList<>();
    /** Files served as they are (the drivers' photos), by name. */
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    /** The ride endpoints, whose driver's side a run or a test calls. */
    public final RideEndpoints rides;

    private Backend(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        AccountEndpoints.install(this);
        FavoriteEndpoints.install(this);
        MapsEndpoints.install(this);
        rides = RideEndpoints.install(this);
        server.start();
    }

    /**
     * Starts the server on the loopback port of the given api_url (e.g. "http://127.0.0.1:18765/api/"),
     * or returns the one already running there.
     */
    public static synchronized Backend start(String apiUrl) throws IOException {
        int port = java.net.URI.create(apiUrl).getPort();
        // The server listening now, of this or another class loader of this JVM (Robolectric loads
        // one per sandbox): another one's is stopped first.
        Object left = System.getProperties().get(Backend.class.getName());
        if (running == null || running.server.getAddress().getPort() != port || left != running.server) {
            if (running != null) running.stop();
            if (left instanceof HttpServer) ((HttpServer) left).stop(0);
            running = new Backend(port);
            System.getProperties().put(Backend.class.getName(), running.server);
        }
        return running;
    }

    public void stop() {
        server.stop(0);
        if (running == this) running = null;
    }

    /** Registers the answer for the request name (the last part of the path), or for a whole path. */
    public void on(String name, Endpoint endpoint) {
        endpoints.put(name, endpoint);
    }

    /** Binds a session token to an account. */
    public void openSession(String token, String email) {
        sessions.put(token, email);
    }

    /** Serves the bytes under the name (the last part of the path). */
    public void file(String name, byte[] content) {
        files.put(name, content);
    }

    public void closeSession(String token) {
        if (token != null) sessions.remove(token);
    }

    /** The names of the requests got so far, in the order they came. */
    public List<String> requests() {
        return new ArrayList<>(requests);
    }

    /** The e-mail of the account the token is logged in as, or null (unknown or expired session). */
    public String accountOf(String token) {
        return token == null ? null : sessions.get(token);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String name = path.substring(path.lastIndexOf('/') + 1);
        byte[] file = files.get(name);
        if (file != null) {
            exchange.sendResponseHeaders(200, file.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(file);
            }
            return;
        }
        int status = 200;
        String answer;
        try {
            requests.add(name);
            Endpoint endpoint = endpoints.containsKey(path) ? endpoints.get(path) : endpoints.get(name);
            if (endpoint == null) {
                status = 404;
                answer = "{\"error\":\"unknown request " + name + "\"}";
            } else {
                answer = endpoint.answer(new Request(exchange.getRequestMethod(), name,
                        query(exchange.getRequestURI().getRawQuery()), read(exchange.getRequestBody())));
            }
        } catch (Exception e) {
            status = 500;
            answer = "{\"error\":" + org.json.JSONObject.quote(String.valueOf(e)) + "}";
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private static Map<String, String> query(String raw) throws IOException {
        Map<String, String> values = new LinkedHashMap<>();
        if (raw == null) return values;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            values.put(URLDecoder.decode(key, "UTF-8"), eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return values;
    }
}
