/*
 * Stand-in for the app's web service. Every *.example host that the app calls is this one
 * backend. It is a small HTTP server on the JDK's com.sun.net.httpserver, bound to 127.0.0.1 on a
 * free port, started in-process by the tests and the start command. It serves the paths the app
 * calls and computes each answer from the request and its state, seeded from seed.json beside it.
 * Each area of the app registers its paths from its own *Backend class.
 */
package com.gardenix.GardeNix.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BackendServer {

    public static final String BACKEND_URL_PROPERTY = "com.gardenix.GardeNix.BACKEND_URL";

    /**
     * Answers one path: a JSONObject or JSONArray goes back as JSON, a byte array as a PNG image,
     * null as "404 Not Found".
     */
    public interface Handler {
        Object handle(Request request) throws Exception;
    }

    /**
     * Adds to the app content that getappcontent.php serves, for the account the request names
     * (null when no known e-mail is sent).
     */
    public interface ContentDecorator {
        void decorate(Request request, JSONObject account, JSONObject content) throws Exception;
    }

    public final JSONObject state;
    private final HttpServer httpServer;
    private final Map<String, Handler> handlers = new HashMap<String, Handler>();
    private final List<ContentDecorator> contentDecorators = new ArrayList<ContentDecorator>();
    private int nextNumber = 1000;

    public BackendServer() throws IOException, JSONException {

        InputStream seedStream = BackendServer.class.getResourceAsStream("seed.json");
        this.state = new JSONObject(new String(seedStream.readAllBytes(), StandardCharsets.UTF_8));
        seedStream.close();

        this.httpServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        this.httpServer.createContext("/", this::respond);

        AppContentBackend.register(this);
        PuzzleBackend.register(this);
        WashBackend.register(this);
        AccountBackend.register(this);
        MemberClubBackend.register(this);
        MemberWashBackend.register(this);
        FleetBackend.register(this);
    }

    /**
     * Starts a backend and points the app at it through the BACKEND_URL system property.
     */
    public static BackendServer start() throws IOException, JSONException {

        BackendServer backendServer = new BackendServer();
        backendServer.httpServer.start();
        System.setProperty(BACKEND_URL_PROPERTY, backendServer.getUrl());

        return backendServer;
    }

    public void stop() {

        this.httpServer.stop(0);
        System.clearProperty(BACKEND_URL_PROPERTY);
    }

    public String getUrl() {

        return "http://127.0.0.1:" + this.httpServer.getAddress().getPort();
    }

    public void handle(String path, Handler handler) {

        this.handlers.put(path, handler);
    }

    public void addContentDecorator(ContentDecorator contentDecorator) {

        this.contentDecorators.add(contentDecorator);
    }

    List<ContentDecorator> getContentDecorators() {

        return this.contentDecorators;
    }

    /**
     * A new identifier, unique in this backend's life: the prefix followed by a running number.
     */
    public synchronized String nextId(String prefix) {

        return prefix + (this.nextNumber++);
    }

    /**
     * The account the e-mail names, or null when there is none.
     */
    public synchronized JSONObject account(String emailAddress) {

        return this.state.optJSONObject("accounts").optJSONObject(emailAddress == null ? "" : emailAddress.toLowerCase());
    }

    /**
     * The account the request's e-mail names, when the request carries that account's access
     * token (header X-Beacon-Mobile-Access-Token); else null.
     */
    public synchronized JSONObject authenticatedAccount(Request request) {

        JSONObject account = account(request.param("email"));
        return account != null && account.optString("accessToken").equals(request.header("X-Beacon-Mobile-Access-Token")) ? account : null;
    }

    /**
     * The account that holds the access token, or null.
     */
    public synchronized JSONObject accountWithAccessToken(String accessToken) throws JSONException {

        JSONObject accounts = this.state.getJSONObject("accounts");
        for (java.util.Iterator<String> emailAddresses = accounts.keys(); emailAddresses.hasNext();) {
            JSONObject account = accounts.getJSONObject(emailAddresses.next());
            if (!accessToken.isEmpty() && account.optString("accessToken").equals(accessToken)) {
                return account;
            }
        }
        return null;
    }

    /**
     * The answer the app reads on every call: "error" and, when there is one, its "message".
     */
    public static JSONObject result(boolean error, String message) throws JSONException {

        JSONObject result = new JSONObject();
        result.put("error", error);
        if (message != null) {
            result.put("message", message);
        }
        return result;
    }

    /**
     * A plain placeholder image: one solid square in the given colour.
     */
    public static byte[] placeholderPng(int size, Color color) throws IOException {

        BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < size; x++) {
            for (int y = 0; y < size; y++) {
                image.setRGB(x, y, color.getRGB());
            }
        }
        return png(image);
    }

    public static byte[] png(BufferedImage image) throws IOException {

        ByteArrayOutputStream output = new ByteArrayOutputStream();
        ImageIO.write(image, "png", output);
        return output.toByteArray();
    }

    private static String abbreviate(String text) {

        return text.length() > 300 ? text.substring(0, 300) + "..." : text;
    }

    private void respond(HttpExchange exchange) throws IOException {

        int status = 200;
        byte[] body;
        String contentType = "application/json";
        try {
            Request request = new Request(exchange);
            Handler handler = this.handlers.get(request.path);
            Object answer = null;
            if (handler != null) {
                synchronized (this) {
                    answer = handler.handle(request);
                }
            } else if (request.path.startsWith("/images/")) {
                // Every image the content names is a placeholder square, its colour taken from its name
                answer = placeholderPng(64, new Color(Color.HSBtoRGB((request.path.hashCode() & 0xFF) / 255f, 0.45f, 0.95f)));
            }
            System.out.println("[Backend] " + exchange.getRequestMethod() + " " + exchange.getRequestURI() + " -> " + (answer == null ? "404" : (answer instanceof byte[] ? "image" : abbreviate(answer.toString()))));
            if (answer == null) {
                status = 404;
                body = "{\"error\":true,\"message\":\"Not Found\"}".getBytes(StandardCharsets.UTF_8);
            } else if (answer instanceof byte[]) {
                contentType = "image/png";
                body = (byte[]) answer;
            } else {
                body = answer.toString().getBytes(StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            e.printStackTrace();
            status = 500;
            body = ("{\"error\":true,\"message\":" + JSONObject.quote(String.valueOf(e.getMessage())) + "}").getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length);
        OutputStream output = exchange.getResponseBody();
        output.write(body);
        output.close();
    }

    /**
     * One call: its path, its query values, its JSON (or form) body and its headers.
     */
    public static class Request {

        public final String path;
        public final Map<String, String> query = new HashMap<String, String>();
        public final JSONObject body;
        private final HttpExchange exchange;

        Request(HttpExchange exchange) throws IOException, JSONException {

            this.exchange = exchange;
            this.path = exchange.getRequestURI().getPath();
            parseForm(exchange.getRequestURI().getRawQuery(), this.query);

            String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
            if (text.startsWith("{")) {
                this.body = new JSONObject(text);
            } else {
                this.body = new JSONObject();
                Map<String, String> form = new HashMap<String, String>();
                parseForm(text, form);
                for (Map.Entry<String, String> entry : form.entrySet()) {
                    this.body.put(entry.getKey(), entry.getValue());
                }
            }
        }

        /**
         * The named value from the body, else from the query, else "".
         */
        public String param(String name) {

            if (this.body.has(name) && !this.body.isNull(name)) {
                return this.body.optString(name);
            }
            String value = this.query.get(name);
            return value == null ? "" : value;
        }

        public String header(String name) {

            String value = this.exchange.getRequestHeaders().getFirst(name);
            return value == null ? "" : value;
        }

        private static void parseForm(String text, Map<String, String> values) {

            if (text == null || text.isEmpty()) {
                return;
            }
            for (String pair : text.split("&")) {
                int equals = pair.indexOf('=');
                String name = equals < 0 ? pair : pair.substring(0, equals);
                String value = equals < 0 ? "" : pair.substring(equals + 1);
                values.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }
    }

    /**
     * A deep copy, so that what is served is never the state itself.
     */
    public static JSONObject copy(JSONObject object) throws JSONException {

        return new JSONObject(object.toString());
    }

    public static JSONArray copy(JSONArray array) throws JSONException {

        return new JSONArray(array.toString());
    }
}
