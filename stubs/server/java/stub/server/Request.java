package stub.server;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/** One HTTP request as the Api classes read it. */
public class Request {

    /** One part of a multipart body. */
    public static class Part {
        public String fileName;
        public String contentType;
        public byte[] bytes;

        public String text() {
            return new String(bytes, StandardCharsets.UTF_8);
        }
    }

    public final StandInServer server;
    public final Store store;
    public final Map<String, String> pathParams = new HashMap<>();
    public final Map<String, String> query;
    private final HttpExchange exchange;
    private final byte[] body;
    private JsonObject user;

    Request(StandInServer server, HttpExchange exchange, byte[] body) {
        this.server = server;
        this.store = server.store;
        this.exchange = exchange;
        this.body = body;
        this.query = StandInServer.parseQuery(exchange.getRequestURI().getRawQuery());
    }

    public String path(String name) {
        return pathParams.get(name);
    }

    public String query(String name) {
        String value = query.get(name);
        return value == null || value.isEmpty() ? null : value;
    }

    public JsonObject json() {
        String text = new String(body, StandardCharsets.UTF_8).trim();
        return text.isEmpty() ? new JsonObject() : StandInServer.parse(text);
    }

    /** The bearer token's user; 401 without a known token. */
    public JsonObject user() {
        if (user == null) {
            user = store.userForToken(token());
            if (user == null) throw new StandInServer.HttpError(401, "Unauthenticated.");
        }
        return user;
    }

    public String token() {
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        return auth != null && auth.startsWith("Bearer ") ? auth.substring(7) : null;
    }

    public String role() {
        return Store.str(user(), "role");
    }

    /** Multipart form-data parts by field name. */
    public Map<String, Part> parts() {
        Map<String, Part> parts = new HashMap<>();
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        int b = type == null ? -1 : type.indexOf("boundary=");
        if (b < 0) return parts;
        byte[] boundary = ("--" + type.substring(b + 9).replace("\"", "")).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, boundary, 0);
        while (pos >= 0) {
            int start = pos + boundary.length;
            if (start + 2 > body.length || (body[start] == '-' && body[start + 1] == '-')) break;
            start += 2; // CRLF after the boundary
            int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            int next = indexOf(body, boundary, headerEnd);
            if (headerEnd < 0 || next < 0) break;
            String headers = new String(body, start, headerEnd - start, StandardCharsets.UTF_8);
            Part part = new Part();
            String name = null;
            for (String line : headers.split("\r\n")) {
                String lower = line.toLowerCase();
                if (lower.startsWith("content-disposition:")) {
                    name = attribute(line, "name");
                    part.fileName = attribute(line, "filename");
                } else if (lower.startsWith("content-type:")) {
                    part.contentType = line.substring(13).trim();
                }
            }
            int dataStart = headerEnd + 4;
            int dataEnd = next - 2; // CRLF before the boundary
            part.bytes = new byte[Math.max(0, dataEnd - dataStart)];
            System.arraycopy(body, dataStart, part.bytes, 0, part.bytes.length);
            if (name != null) parts.put(name, part);
            pos = next;
        }
        return parts;
    }

    private static String attribute(String header, String key) {
        int i = header.indexOf(" " + key + "=\"");
        if (i < 0) i = header.indexOf(";" + key + "=\"");
        if (i < 0) return null;
        int start = i + key.length() + 3;
        return header.substring(start, header.indexOf('"', start));
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) continue outer;
            }
            return i;
        }
        return -1;
    }
}
