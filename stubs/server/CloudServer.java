// Stand-in for the cloud server the app logs in to and synchronises with: an HTTP server on 127.0.0.1.
package server;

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
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class CloudServer {

    private final Map<String, String> passwords = new HashMap<>();
    private final Map<String, String> tokens = new HashMap<>();
    private HttpServer server;
    private final SyncEndpoint sync = new SyncEndpoint();

    /** What the sync endpoint holds and received. */
    public SyncEndpoint getSync() {
        return sync;
    }

    /** A user who logs in with this name and password. */
    public void addUser(String userName, String password) {
        passwords.put(userName, password);
    }

    /** The token last handed to the user, or null. */
    public String getToken(String userName) {
        return tokens.get(userName);
    }

    /** Starts on a free port and returns the cloud URL to store in the app's settings. */
    public String start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/data/user/login", this::login);
        server.createContext("/data/mobile/sync", sync);
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * A licence key header is always refused: this stand-in registers no device. Otherwise the
     * password header must match the form's user name. The answer is JSON: a fresh token, or an
     * error text.
     */
    private void login(HttpExchange exchange) throws IOException {
        Map<String, String> form = parseForm(readBody(exchange.getRequestBody()));
        String licenseKey = header(exchange, "licenseKey");
        String password = header(exchange, "password");
        String answer;
        if (licenseKey != null) {
            answer = "{\"error\":\"License key refused\"}";
        } else {
            String userName = form.get("username");
            answer = password != null && password.equals(passwords.get(userName))
                    ? "{\"access_token\":\"" + newToken(userName) + "\",\"token_type\":\"bearer\"}"
                    : "{\"error\":\"Invalid username or password\"}";
        }
        byte[] body = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private String newToken(String userName) {
        String token = UUID.randomUUID().toString();
        tokens.put(userName, token);
        return token;
    }

    private static String header(HttpExchange exchange, String name) {
        String value = exchange.getRequestHeaders().getFirst(name);
        return value != null ? URLDecoder.decode(value, StandardCharsets.UTF_8) : null;
    }

    private static String readBody(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toString(StandardCharsets.UTF_8);
    }

    private static Map<String, String> parseForm(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }
}
