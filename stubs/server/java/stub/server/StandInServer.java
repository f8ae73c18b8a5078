package stub.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the app's REST backend, which cannot be had here. It listens on loopback, keeps one
 * in-memory store seeded from the JSON files under data/seed, and computes every answer from that
 * store. Endpoints live in the *Api classes of this package, one per area of the app.
 *
 * Alone: java stub.server.StandInServer [port] (or -Dstub.port); the app then runs with
 * -Dtb.server=http://host:port.
 */
public class StandInServer {

    public static final Gson GSON = new GsonBuilder().serializeNulls().create();

    public final Store store = new Store();
    private final List<Route> routes = new ArrayList<>();
    private final HttpServer http;

    public interface Handler {
        Object handle(Request request) throws Exception;
    }

    /** A reply that is not JSON (a stored file). */
    public static class Raw {
        final byte[] bytes;
        final String contentType;

        public Raw(byte[] bytes, String contentType) {
            this.bytes = bytes;
            this.contentType = contentType;
        }
    }

    /** Ends a request with an HTTP status and {"message": ...}. */
    public static class HttpError extends RuntimeException {
        final int status;

        public HttpError(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private static class Route {
        final String method;
        final Pattern pattern;
        final List<String> names = new ArrayList<>();
        final boolean isPublic;
        final Handler handler;

        Route(String method, String path, boolean isPublic, Handler handler) {
            this.method = method;
            this.isPublic = isPublic;
            this.handler = handler;
            Matcher m = Pattern.compile("\\{(\\w+)}").matcher(path);
            StringBuffer regex = new StringBuffer();
            while (m.find()) {
                names.add(m.group(1));
                m.appendReplacement(regex, "([^/]+)");
            }
            m.appendTail(regex);
            pattern = Pattern.compile("/api/" + regex);
        }
    }

    public StandInServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::dispatch);
        AuthApi.register(this);
        PublicApi.register(this);
        ContentApi.register(this);
        RoleDashboardApi.register(this);
        NotificationApi.register(this);
        InfoApi.register(this);
        ChatbotApi.register(this);
        ConsultationApi.register(this);
        MedicationApi.register(this);
        TreatmentApi.register(this);
        DashboardApi.register(this);
        PatientApi.register(this);
        ReportApi.register(this);
    }

    public static StandInServer start(int port) throws IOException {
        StandInServer server = new StandInServer(port);
        server.http.start();
        return server;
    }

    public String baseUrl() {
        return "http://" + http.getAddress().getAddress().getHostAddress() + ":" + http.getAddress().getPort();
    }

    /** URL under which a stored file is served. */
    public String storageUrl(String path) {
        return baseUrl() + "/storage/" + path;
    }

    public void stop() {
        http.stop(0);
    }

    /** A route that needs a logged-in user. */
    public void route(String method, String path, Handler handler) {
        routes.add(new Route(method, path, false, handler));
    }

    /** A route open to anyone. */
    public void publicRoute(String method, String path, Handler handler) {
        routes.add(new Route(method, path, true, handler));
    }

    private void dispatch(HttpExchange exchange) throws IOException {
        int status = 200;
        Object result;
        try {
            result = answer(exchange);
            if (result == null && "POST".equals(exchange.getRequestMethod())) status = 201;
        } catch (HttpError e) {
            status = e.status;
            JsonObject error = new JsonObject();
            error.addProperty("message", e.getMessage());
            result = error;
        } catch (Exception e) {
            e.printStackTrace();
            status = 500;
            JsonObject error = new JsonObject();
            error.addProperty("message", String.valueOf(e));
            result = error;
        }
        byte[] bytes;
        String type = "application/json; charset=utf-8";
        if (result instanceof Raw) {
            bytes = ((Raw) result).bytes;
            type = ((Raw) result).contentType;
        } else {
            bytes = result == null ? new byte[0] : GSON.toJson(result).getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
        exchange.close();
    }

    private Object answer(HttpExchange exchange) throws Exception {
        String path = exchange.getRequestURI().getRawPath();
        String method = exchange.getRequestMethod();
        if (path.startsWith("/storage/") && "GET".equals(method)) {
            String name = URLDecoder.decode(path.substring("/storage/".length()), "UTF-8");
            byte[] file = store.file(name);
            if (file == null) throw new HttpError(404, "File tidak ditemukan");
            return new Raw(file, Store.contentType(name));
        }
        boolean pathKnown = false;
        for (Route route : routes) {
            Matcher m = route.pattern.matcher(path);
            if (!m.matches()) continue;
            pathKnown = true;
            if (!route.method.equals(method)) continue;
            Request request = new Request(this, exchange, readAll(exchange.getRequestBody()));
            for (int i = 0; i < route.names.size(); i++) {
                request.pathParams.put(route.names.get(i), URLDecoder.decode(m.group(i + 1), "UTF-8"));
            }
            if (!route.isPublic) request.user();
            return route.handler.handle(request);
        }
        throw new HttpError(pathKnown ? 405 : 404, "Tidak ditemukan: " + method + " " + path);
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        return out.toByteArray();
    }

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args.length > 0 ? args[0] : System.getProperty("stub.port", "8080"));
        StandInServer server = start(port);
        System.out.println("Stand-in server at " + server.baseUrl() + " (run the app with -Dtb.server=" + server.baseUrl() + ")");
    }

    /** The envelope most routes answer in: {"success": true, "data": ...}. */
    static JsonObject success(JsonElement data) {
        JsonObject reply = new JsonObject();
        reply.addProperty("success", true);
        reply.add("data", data);
        return reply;
    }

    /** Parses a JSON text into an object (helper for the Api classes). */
    public static JsonObject parse(String json) {
        JsonElement element = JsonParser.parseString(json);
        return element.isJsonObject() ? element.getAsJsonObject() : new JsonObject();
    }

    static Map<String, String> parseQuery(String raw) {
        Map<String, String> query = new HashMap<>();
        if (raw == null || raw.isEmpty()) return query;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            try {
                String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
                String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
                query.put(key, value);
            } catch (IOException ignored) {
                // UTF-8 is always there
            }
        }
        return query;
    }
}
