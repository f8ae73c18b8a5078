package stub.server;

import com.google.gson.JsonObject;

/** Accounts: NIK check, activation, login and logout, the user's own profile, and app-profile. */
public class AuthApi {

    static void register(StandInServer s) {
        s.store.seed("core");
        s.store.seed("accounts");
        s.publicRoute("POST", "login", AuthApi::login);
        s.publicRoute("POST", "check-nik", AuthApi::checkNik);
        s.publicRoute("POST", "activate", AuthApi::activate);
        s.publicRoute("GET", "app-profile", AuthApi::appProfile);
        s.route("POST", "logout", AuthApi::logout);
        s.route("GET", "me", r -> userJson(r, r.user()));
        s.route("PUT", "profile", AuthApi::updateProfile);
        s.route("PUT", "change-password", AuthApi::changePassword);
        s.route("PUT", "profile/photo", AuthApi::uploadPhoto);
        s.route("POST", "fcm-token", r -> {
            r.user().addProperty("fcm_token", Store.required(r.json(), "fcm_token"));
            return null;
        });
    }

    /** The user of that NIK and role, or null. */
    static JsonObject userByNik(Request r, String nik, String role) {
        for (JsonObject u : r.store.where("users", "nik", nik.trim())) {
            if (role.equals(Store.str(u, "role"))) return u;
        }
        return null;
    }

    /** Register, step 1: whether the NIK belongs to a user of that role, and whether it is activated. */
    static Object checkNik(Request r) {
        JsonObject body = r.json();
        String nik = Store.required(body, "nik");
        String role = Store.required(body, "role");
        JsonObject user = userByNik(r, nik, role);
        JsonObject reply = new JsonObject();
        reply.addProperty("found", user != null);
        if (user == null) {
            reply.addProperty("activated", false);
            reply.addProperty("message", "NIK tidak terdaftar sebagai " + role + ". Hubungi puskesmas Anda.");
        } else {
            reply.addProperty("activated", Store.bool(user, "activated"));
            reply.add("name", user.get("name"));
        }
        return reply;
    }

    /** Register, step 2: sets the password of a found, not yet activated account. */
    static Object activate(Request r) {
        JsonObject body = r.json();
        String nik = Store.required(body, "nik");
        String role = Store.required(body, "role");
        String password = Store.required(body, "password");
        JsonObject user = userByNik(r, nik, role);
        if (user == null) throw new StandInServer.HttpError(404, "NIK tidak ditemukan");
        if (Store.bool(user, "activated")) throw new StandInServer.HttpError(422, "Akun sudah aktif. Silakan login.");
        if (!password.equals(Store.str(body, "password_confirmation"))) {
            throw new StandInServer.HttpError(422, "Konfirmasi password tidak sama");
        }
        user.addProperty("password", password);
        user.addProperty("activated", true);
        JsonObject reply = new JsonObject();
        reply.addProperty("message", "Akun berhasil diaktifkan. Silakan login.");
        reply.add("user", userJson(r, user));
        return reply;
    }

    static Object logout(Request r) {
        r.store.revokeToken(r.token());
        JsonObject reply = new JsonObject();
        reply.addProperty("message", "Berhasil keluar");
        return reply;
    }

    /** Name, phone and address, each only when sent; an empty name is refused. */
    static Object updateProfile(Request r) {
        JsonObject user = r.user();
        JsonObject body = r.json();
        if (body.has("name")) user.addProperty("name", Store.required(body, "name"));
        for (String field : new String[] {"phone", "address"}) {
            if (body.has(field)) user.add(field, body.get(field));
        }
        user.addProperty("updated_at", Store.now());
        return userJson(r, user);
    }

    static Object changePassword(Request r) {
        JsonObject user = r.user();
        JsonObject body = r.json();
        String current = Store.required(body, "current_password");
        String next = Store.required(body, "new_password");
        if (!current.equals(Store.str(user, "password"))) {
            throw new StandInServer.HttpError(422, "Password lama salah");
        }
        user.addProperty("password", next);
        JsonObject reply = new JsonObject();
        reply.addProperty("message", "Password berhasil diubah");
        return reply;
    }

    /** Multipart part "photo": stored under profile_photos/ and served from /storage/. */
    static Object uploadPhoto(Request r) {
        JsonObject user = r.user();
        Request.Part photo = r.parts().get("photo");
        if (photo == null || photo.bytes.length == 0) throw new StandInServer.HttpError(422, "Foto wajib diunggah");
        String name = photo.fileName != null && photo.fileName.contains(".") ? photo.fileName : "photo.jpg";
        String path = "profile_photos/user-" + Store.str(user, "id") + "-" + System.currentTimeMillis()
                + name.substring(name.lastIndexOf('.'));
        r.store.putFile(path, photo.bytes);
        user.addProperty("profile_photo", path);
        return userJson(r, user);
    }

    /** The bare app-profile object. */
    static Object appProfile(Request r) {
        return r.store.all("app_profile").stream().findFirst()
                .orElseThrow(() -> new StandInServer.HttpError(404, "Data tidak ditemukan"));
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
