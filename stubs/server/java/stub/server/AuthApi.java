package stub.server;

import com.google.gson.JsonObject;

/** Accounts: login and the user record the app reads. */
public class AuthApi {

    static void register(StandInServer s) {
        s.store.seed("core");
        s.publicRoute("POST", "login", AuthApi::login);
    }

    /** Logs in with NIK or email ("login", "nik" or "email") and password. */
    static Object login(Request r) {
        JsonObject body = r.json();
        String login = Store.str(body, "login");
        if (login == null) login = Store.str(body, "nik");
        if (login == null) login = Store.str(body, "email");
        String password = Store.str(body, "password");
        if (login == null || login.trim().isEmpty() || password == null || password.isEmpty()) {
            throw new StandInServer.HttpError(422, "NIK/email dan password wajib diisi");
        }
        JsonObject user = null;
        for (JsonObject u : r.store.all("users")) {
            if (login.trim().equals(Store.str(u, "nik")) || login.trim().equalsIgnoreCase(String.valueOf(Store.str(u, "email")))) {
                user = u;
            }
        }
        if (user == null || !Store.bool(user, "activated") || !password.equals(Store.str(user, "password"))) {
            throw new StandInServer.HttpError(401, "NIK/email atau password salah");
        }
        JsonObject reply = new JsonObject();
        reply.addProperty("token", r.store.issueToken(user));
        reply.add("user", userJson(r, user));
        return reply;
    }

    /** A user as the app's User model reads it. */
    static JsonObject userJson(Request r, JsonObject user) {
        JsonObject json = new JsonObject();
        for (String field : new String[] {"id", "name", "email", "role", "phone", "address", "nik"}) {
            json.add(field, user.get(field));
        }
        String photo = Store.str(user, "profile_photo");
        json.addProperty("profile_photo", photo);
        JsonObject village = r.store.get("villages", Store.str(user, "village_id"));
        json.add("village", village == null ? null : village.deepCopy());
        JsonObject patient = r.store.where("patients", "user_id", Store.str(user, "id")).stream().findFirst().orElse(null);
        if (patient != null) {
            JsonObject p = new JsonObject();
            p.add("id", patient.get("id"));
            json.add("patient", p);
        } else {
            json.add("patient", null);
        }
        return json;
    }
}
