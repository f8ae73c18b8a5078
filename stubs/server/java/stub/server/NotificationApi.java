package stub.server;

import com.google.gson.JsonObject;

import java.util.Comparator;
import java.util.List;

/** The caller's own notifications and their read state. */
public class NotificationApi {

    static void register(StandInServer s) {
        s.store.seed("notifications");
        s.route("GET", "notifications", NotificationApi::list);
        s.route("POST", "notifications/mark-all-read", NotificationApi::markAllRead);
        s.route("POST", "notifications/{id}/read", NotificationApi::markRead);
    }

    static Object list(Request r) {
        List<JsonObject> own = r.store.where("notifications", "user_id", Store.str(r.user(), "id"));
        own.sort(Comparator.comparing((JsonObject n) -> Store.str(n, "created_at")).reversed());
        JsonObject data = new JsonObject();
        data.addProperty("unread_count", own.stream().filter(n -> !Store.bool(n, "is_read")).count());
        data.add("notifications", Store.array(own));
        return StandInServer.success(data);
    }

    /** Another user's notification is unknown to the caller (404). */
    static Object markRead(Request r) {
        JsonObject notification = r.store.find("notifications", r.path("id"));
        if (!Store.str(r.user(), "id").equals(Store.str(notification, "user_id"))) {
            throw new StandInServer.HttpError(404, "Data tidak ditemukan");
        }
        read(notification);
        return notification;
    }

    static Object markAllRead(Request r) {
        int updated = 0;
        for (JsonObject notification : r.store.where("notifications", "user_id", Store.str(r.user(), "id"))) {
            if (!Store.bool(notification, "is_read")) {
                read(notification);
                updated++;
            }
        }
        JsonObject reply = new JsonObject();
        reply.addProperty("success", true);
        reply.addProperty("updated", updated);
        return reply;
    }

    private static void read(JsonObject notification) {
        if (Store.bool(notification, "is_read")) return;
        notification.addProperty("is_read", true);
        notification.addProperty("read_at", Store.now());
    }
}
