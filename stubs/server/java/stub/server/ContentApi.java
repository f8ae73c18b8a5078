package stub.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/** Public education content: articles, videos, news and the search over articles and videos. */
public class ContentApi {

    static void register(StandInServer s) {
        s.store.seed("content");
        s.publicRoute("GET", "news", r -> list(r, "news", ContentApi::news));
        s.publicRoute("GET", "news/{slug}", r -> news(r, bySlug(r, "news")));
        s.publicRoute("GET", "edukasi/articles", r -> list(r, "articles", ContentApi::article));
        s.publicRoute("GET", "edukasi/articles/{slug}", ContentApi::readArticle);
        s.publicRoute("GET", "edukasi/videos", r -> list(r, "videos", ContentApi::video));
        s.publicRoute("GET", "edukasi/videos/{slug}", r -> video(r, bySlug(r, "videos")));
        s.publicRoute("GET", "edukasi/search", ContentApi::search);
    }

    interface Shape {
        JsonObject of(Request r, JsonObject row);
    }

    /** The table's records in the app's shape, newest first. */
    static JsonArray list(Request r, String table, Shape shape) {
        JsonArray out = new JsonArray();
        for (JsonObject row : newestFirst(r.store.all(table))) out.add(shape.of(r, row));
        return out;
    }

    static List<JsonObject> newestFirst(List<JsonObject> rows) {
        rows.sort(Comparator.comparing((JsonObject row) -> String.valueOf(Store.str(row, "published_at"))).reversed());
        return rows;
    }

    static JsonObject bySlug(Request r, String table) {
        List<JsonObject> found = r.store.where(table, "slug", r.path("slug"));
        if (found.isEmpty()) throw new StandInServer.HttpError(404, "Data tidak ditemukan");
        return found.get(0);
    }

    /** A read counts a view, which is stored. */
    static Object readArticle(Request r) {
        JsonObject row = bySlug(r, "articles");
        synchronized (row) {
            row.addProperty("view_count", (long) Store.num(row, "view_count") + 1);
        }
        return article(r, row);
    }

    static JsonObject article(Request r, JsonObject row) {
        JsonObject out = new JsonObject();
        out.add("slug", row.get("slug"));
        out.add("title", row.get("title"));
        out.add("category", row.get("category"));
        JsonObject user = r.store.get("users", Store.str(row, "author_id"));
        if (user != null) {
            JsonObject author = new JsonObject();
            author.add("id", user.get("id"));
            author.add("name", user.get("name"));
            out.add("author", author);
        }
        out.add("published_at", row.get("published_at"));
        out.add("view_count", row.get("view_count"));
        out.addProperty("featured_image", r.server.storageUrl(Store.str(row, "featured_image")));
        out.add("excerpt", row.get("excerpt"));
        out.add("content", row.get("content"));
        return out;
    }

    static JsonObject video(Request r, JsonObject row) {
        JsonObject out = new JsonObject();
        out.add("slug", row.get("slug"));
        out.add("title", row.get("title"));
        out.add("description", row.get("description"));
        out.add("category", row.get("category"));
        out.add("published_at", row.get("published_at"));
        out.addProperty("thumbnail_url", r.server.storageUrl(Store.str(row, "thumbnail")));
        out.addProperty("video_url", r.server.storageUrl(Store.str(row, "video")));
        return out;
    }

    static JsonObject news(Request r, JsonObject row) {
        JsonObject out = new JsonObject();
        out.add("slug", row.get("slug"));
        out.add("title", row.get("title"));
        out.add("published_at", row.get("published_at"));
        out.addProperty("featured_image", r.server.storageUrl(Store.str(row, "featured_image")));
        out.add("content", row.get("content"));
        return out;
    }

    /**
     * Articles and videos whose title or content (a video's description, HTML tags left out) holds
     * q, ignoring case, newest first. An article's featured_image is its path below storage/, as the search result
     * model takes it.
     */
    static Object search(Request r) {
        String q = r.query("q");
        if (q == null || q.trim().isEmpty()) throw new StandInServer.HttpError(422, "Kolom q wajib diisi");
        String needle = q.trim().toLowerCase(Locale.ROOT);
        List<JsonObject> hits = new ArrayList<>();
        for (JsonObject row : r.store.all("articles")) {
            if (!matches(needle, row, "content")) continue;
            JsonObject hit = result("article", row);
            hit.add("excerpt", row.get("excerpt"));
            hit.add("featured_image", row.get("featured_image"));
            hits.add(hit);
        }
        for (JsonObject row : r.store.all("videos")) {
            if (!matches(needle, row, "description")) continue;
            JsonObject hit = result("video", row);
            hit.add("description", row.get("description"));
            hit.addProperty("thumbnail_url", r.server.storageUrl(Store.str(row, "thumbnail")));
            hits.add(hit);
        }
        hits.sort(Comparator.comparing((JsonObject hit) -> String.valueOf(Store.str(hit, "created_at"))).reversed());
        return Store.array(hits);
    }

    static boolean matches(String needle, JsonObject row, String body) {
        return String.valueOf(Store.str(row, "title")).toLowerCase(Locale.ROOT).contains(needle)
                || String.valueOf(Store.str(row, body)).replaceAll("<[^>]*>", " ").toLowerCase(Locale.ROOT).contains(needle);
    }

    static JsonObject result(String type, JsonObject row) {
        JsonObject hit = new JsonObject();
        hit.addProperty("type", type);
        hit.add("slug", row.get("slug"));
        hit.add("title", row.get("title"));
        hit.add("category", row.get("category"));
        hit.add("created_at", row.get("published_at"));
        return hit;
    }
}
