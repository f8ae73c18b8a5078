package stub.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The stand-in's data: tables of JSON records, login tokens and stored files. Seed files are read
 * from the class path (data/seed/NAME.json: {"table": [records]}), files from data/storage.
 */
public class Store {

    private final Map<String, List<JsonObject>> tables = new LinkedHashMap<>();
    private final Map<String, String> tokens = new ConcurrentHashMap<>();
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();

    public synchronized void seed(String name) {
        try (InputStream in = Store.class.getResourceAsStream("/seed/" + name + ".json")) {
            if (in == null) throw new IllegalStateException("seed file missing: " + name);
            JsonObject seed = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            for (Map.Entry<String, JsonElement> table : seed.entrySet()) {
                for (JsonElement row : table.getValue().getAsJsonArray()) {
                    rows(table.getKey()).add(relativeDates(row.getAsJsonObject()));
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static final Pattern RELATIVE_DATE = Pattern.compile("\\{today([+-]\\d+)}");

    /** Seed dates are written relative to the day the server starts: "{today-3} 07:30:00". */
    private static JsonObject relativeDates(JsonObject row) {
        for (Map.Entry<String, JsonElement> field : row.entrySet()) {
            JsonElement value = field.getValue();
            if (!value.isJsonPrimitive() || !value.getAsJsonPrimitive().isString()) continue;
            Matcher m = RELATIVE_DATE.matcher(value.getAsString());
            if (m.find()) {
                String day = LocalDate.now().plusDays(Integer.parseInt(m.group(1))).toString();
                field.setValue(new JsonPrimitive(m.replaceFirst(day)));
            }
        }
        return row;
    }

    private List<JsonObject> rows(String table) {
        return tables.computeIfAbsent(table, t -> new ArrayList<>());
    }

    /** A copy of the table's records (the records themselves, not copies). */
    public synchronized List<JsonObject> all(String table) {
        return new ArrayList<>(rows(table));
    }

    public synchronized List<JsonObject> where(String table, String field, Object value) {
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject row : rows(table)) {
            if (String.valueOf(value).equals(str(row, field))) found.add(row);
        }
        return found;
    }

    /** The record with that id, or null. */
    public synchronized JsonObject get(String table, Object id) {
        List<JsonObject> found = where(table, "id", id);
        return found.isEmpty() ? null : found.get(0);
    }

    /** The record with that id, or 404. */
    public JsonObject find(String table, Object id) {
        JsonObject row = get(table, id);
        if (row == null) throw new StandInServer.HttpError(404, "Data tidak ditemukan");
        return row;
    }

    /** Stores a new record with the next id and its timestamps, and returns it. */
    public synchronized JsonObject insert(String table, JsonObject row) {
        long max = 0;
        for (JsonObject r : rows(table)) max = Math.max(max, r.get("id").getAsLong());
        row.addProperty("id", max + 1);
        if (!row.has("created_at")) row.addProperty("created_at", now());
        row.addProperty("updated_at", now());
        rows(table).add(row);
        return row;
    }

    public synchronized void delete(String table, JsonObject row) {
        rows(table).remove(row);
    }

    public String issueToken(JsonObject user) {
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, str(user, "id"));
        return token;
    }

    public void revokeToken(String token) {
        if (token != null) tokens.remove(token);
    }

    public JsonObject userForToken(String token) {
        String userId = token == null ? null : tokens.get(token);
        return userId == null ? null : get("users", userId);
    }

    public void putFile(String path, byte[] bytes) {
        files.put(path, bytes);
    }

    /** A stored file: an upload, or a seed file from data/storage. */
    public byte[] file(String path) {
        byte[] bytes = files.get(path);
        if (bytes != null || path.contains("..")) return bytes;
        try (InputStream in = Store.class.getResourceAsStream("/storage/" + path)) {
            return in == null ? null : StandInServer.readAll(in);
        } catch (IOException e) {
            return null;
        }
    }

    static String contentType(String name) {
        String n = name.toLowerCase();
        if (n.endsWith(".png")) return "image/png";
        if (n.endsWith(".jpg") || n.endsWith(".jpeg")) return "image/jpeg";
        if (n.endsWith(".mp4")) return "video/mp4";
        if (n.endsWith(".pdf")) return "application/pdf";
        return "application/octet-stream";
    }

    public static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    public static String today() {
        return new SimpleDateFormat("yyyy-MM-dd").format(new Date());
    }

    /** A field as text, null when absent or JSON null. */
    public static String str(JsonObject row, String field) {
        JsonElement e = row == null ? null : row.get(field);
        return e == null || e.isJsonNull() ? null : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    public static double num(JsonObject row, String field) {
        String s = str(row, field);
        try {
            return s == null ? 0 : Double.parseDouble(s);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public static boolean bool(JsonObject row, String field) {
        JsonElement e = row == null ? null : row.get(field);
        return e != null && e.isJsonPrimitive() && (e.getAsJsonPrimitive().isBoolean() ? e.getAsBoolean() : "1".equals(e.getAsString()));
    }

    public static JsonArray array(List<JsonObject> rows) {
        JsonArray array = new JsonArray();
        for (JsonObject row : rows) array.add(row);
        return array;
    }

    /** Refuses input with 422 and {"message": ...} unless the field holds text. */
    public static String required(JsonObject body, String field) {
        String value = str(body, field);
        if (value == null || value.trim().isEmpty()) {
            throw new StandInServer.HttpError(422, "Kolom " + field + " wajib diisi");
        }
        return value.trim();
    }
}
