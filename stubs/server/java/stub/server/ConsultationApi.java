package stub.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * Doctors and consultations: the doctors list, consultations between a patient (or a health
 * worker) and the next level of the chain kader → petugas_puskesmas → dokter_puskesmas →
 * dokter_spesialis, their messages with attachments, status moves, escalation and its history.
 * A doctor's id is the doctor's user id.
 */
public class ConsultationApi {

    /** Who consults whom: each role with the role one level above it. */
    static final List<String> CHAIN = Arrays.asList("pasien", "kader", "petugas_puskesmas", "dokter_puskesmas", "dokter_spesialis");
    static final long MAX_ATTACHMENT = 5L * 1024 * 1024;

    static void register(StandInServer s) {
        s.store.seed("consultations");
        s.route("GET", "doctors", ConsultationApi::doctors);
        s.route("GET", "doctors/{id}", ConsultationApi::doctor);
        s.route("GET", "consultations/available-doctors", r -> doctorsOfRole(r, nextRole(r.role())));
        s.route("GET", "consultations/doctors-by-role/{role}", ConsultationApi::doctorsByRole);
        s.route("GET", "consultations", ConsultationApi::list);
        s.route("POST", "consultations", ConsultationApi::create);
        s.route("GET", "consultations/{id}", r -> consultationJson(r, partyOf(r)));
        s.route("PUT", "consultations/{id}/update-status", ConsultationApi::updateStatus);
        s.route("GET", "consultations/{id}/messages", ConsultationApi::messages);
        s.route("POST", "consultations/{id}/messages", ConsultationApi::sendMessage);
        s.route("POST", "consultations/{id}/refer", ConsultationApi::refer);
        s.route("GET", "consultations/{id}/escalation-history", ConsultationApi::escalationHistory);
    }

    static String nextRole(String role) {
        int level = CHAIN.indexOf(role);
        return level < 0 || level == CHAIN.size() - 1 ? null : CHAIN.get(level + 1);
    }

    static String roleName(String role) {
        switch (String.valueOf(role)) {
            case "kader": return "Kader TB";
            case "petugas_puskesmas": return "Petugas Puskesmas";
            case "dokter_puskesmas": return "Dokter Puskesmas";
            case "dokter_spesialis": return "Dokter Spesialis";
            default: return role;
        }
    }

    // ---- doctors ----

    static Object doctors(Request r) {
        List<JsonObject> found = new ArrayList<>(r.store.where("users", "role", "dokter_puskesmas"));
        found.addAll(r.store.where("users", "role", "dokter_spesialis"));
        found.sort(Comparator.comparingLong(u -> u.get("id").getAsLong()));
        JsonArray list = new JsonArray();
        for (JsonObject user : found) list.add(doctorJson(r, user));
        return list;
    }

    static Object doctor(Request r) {
        JsonObject user = r.store.find("users", r.path("id"));
        if (!Store.str(user, "role").startsWith("dokter_")) throw new StandInServer.HttpError(404, "Dokter tidak ditemukan");
        return doctorJson(r, user);
    }

    static Object doctorsByRole(Request r) {
        String role = r.path("role");
        if (CHAIN.indexOf(role) < 1) throw new StandInServer.HttpError(422, "Peran tidak dikenal: " + role);
        return doctorsOfRole(r, role);
    }

    /** Active users of a role (none for no role). */
    static JsonArray doctorsOfRole(Request r, String role) {
        JsonArray list = new JsonArray();
        if (role == null) return list;
        for (JsonObject user : r.store.where("users", "role", role)) {
            JsonObject doctor = doctorJson(r, user);
            if (doctor.get("is_active").getAsBoolean()) list.add(doctor);
        }
        return list;
    }

    /** A health worker as the app's Doctor model reads it; profile fields from doctor_profiles. */
    static JsonObject doctorJson(Request r, JsonObject user) {
        String id = Store.str(user, "id");
        JsonObject profile = r.store.where("doctor_profiles", "user_id", id).stream().findFirst().orElse(new JsonObject());
        JsonObject json = new JsonObject();
        for (String field : new String[] {"id", "name", "phone", "email"}) json.add(field, user.get(field));
        json.addProperty("specialization", Store.str(user, "role"));
        String specName = Store.str(profile, "specialization_name");
        json.addProperty("specialization_name", specName != null ? specName : roleName(Store.str(user, "role")));
        json.addProperty("experience_years", (int) Store.num(profile, "experience_years"));
        json.addProperty("rating", Store.num(profile, "rating"));
        json.addProperty("consultation_count", r.store.where("consultations", "doctor_id", id).size());
        json.addProperty("is_active", profile.has("is_active") ? Store.bool(profile, "is_active") : Store.bool(user, "activated"));
        for (String field : new String[] {"str_number", "education", "practice_days", "practice_hours"}) {
            json.addProperty(field, Store.str(profile, field));
        }
        JsonObject puskesmas = r.store.get("puskesmas", Store.str(user, "puskesmas_id"));
        if (puskesmas != null) {
            JsonObject faskes = new JsonObject();
            faskes.add("name", puskesmas.get("name"));
            faskes.addProperty("type", "puskesmas");
            faskes.addProperty("type_name", "Puskesmas");
            faskes.add("address", puskesmas.get("address"));
            json.add("faskes", faskes);
        }
        return json;
    }

    // ---- consultations ----

    static boolean isParty(Request r, JsonObject consultation) {
        String me = Store.str(r.user(), "id");
        if (me.equals(Store.str(consultation, "doctor_id")) || me.equals(Store.str(consultation, "initiator_id"))) return true;
        JsonObject patient = r.store.get("patients", Store.str(consultation, "patient_id"));
        return patient != null && me.equals(Store.str(patient, "user_id"));
    }

    /** The consultation of the path's id: 404 when unknown, 403 when the caller takes no part. */
    static JsonObject partyOf(Request r) {
        JsonObject consultation = r.store.find("consultations", r.path("id"));
        if (!isParty(r, consultation)) throw new StandInServer.HttpError(403, "Anda tidak terlibat dalam konsultasi ini");
        return consultation;
    }

    static Object list(Request r) {
        String status = r.query("status");
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject c : r.store.all("consultations")) {
            if (isParty(r, c) && (status == null || status.equals(Store.str(c, "status")))) found.add(c);
        }
        found.sort(Comparator.comparingLong((JsonObject c) -> c.get("id").getAsLong()).reversed());
        JsonArray list = new JsonArray();
        for (JsonObject c : found) list.add(consultationJson(r, c));
        return list;
    }

    static Object create(Request r) {
        JsonObject body = r.json();
        JsonObject me = r.user();
        String type = Store.str(body, "consultation_type") == null ? "chat" : Store.str(body, "consultation_type");
        if (!Arrays.asList("chat", "video_call", "audio_call").contains(type)) {
            throw new StandInServer.HttpError(422, "Jenis konsultasi tidak dikenal");
        }
        JsonObject consultation = new JsonObject();
        consultation.addProperty("subject", Store.required(body, "subject"));
        consultation.addProperty("complaint", Store.str(body, "complaint"));
        consultation.addProperty("consultation_type", type);

        JsonObject doctor;
        String doctorId = Store.str(body, "doctor_id");
        if (doctorId != null) {
            doctor = r.store.get("users", doctorId);
            if (doctor == null || CHAIN.indexOf(Store.str(doctor, "role")) < 1 || doctorId.equals(Store.str(me, "id"))) {
                throw new StandInServer.HttpError(422, "Dokter tidak valid");
            }
        } else {
            JsonArray available = doctorsOfRole(r, nextRole(Store.str(me, "role")));
            if (available.size() == 0) throw new StandInServer.HttpError(422, "Tidak ada dokter yang tersedia");
            doctor = r.store.get("users", Store.str(available.get(0).getAsJsonObject(), "id"));
        }
        consultation.add("doctor_id", doctor.get("id"));
        JsonObject patient = MedicationApi.callerPatient(r);
        consultation.add("patient_id", patient == null ? null : patient.get("id"));
        consultation.add("initiator_id", me.get("id"));
        consultation.addProperty("status", "waiting");
        consultation.add("parent_consultation_id", null);
        consultation.add("escalation_reason", null);
        return consultationJson(r, r.store.insert("consultations", consultation));
    }

    /** Allowed moves: waiting → in_progress (the doctor accepts) or cancelled, in_progress → completed. */
    static Object updateStatus(Request r) {
        JsonObject consultation = partyOf(r);
        String to = Store.required(r.json(), "status");
        String from = Store.str(consultation, "status");
        boolean allowed = ("waiting".equals(from) && ("in_progress".equals(to) || "cancelled".equals(to)))
                || ("in_progress".equals(from) && "completed".equals(to));
        if (!allowed) throw new StandInServer.HttpError(422, "Status tidak dapat diubah dari " + from + " ke " + to);
        boolean isDoctor = Store.str(r.user(), "id").equals(Store.str(consultation, "doctor_id"));
        if (!isDoctor && !"cancelled".equals(to)) {
            throw new StandInServer.HttpError(403, "Hanya petugas yang ditugaskan yang dapat mengubah status ini");
        }
        consultation.addProperty("status", to);
        consultation.addProperty("updated_at", Store.now());
        String note = "in_progress".equals(to) ? Store.str(r.user(), "name") + " telah bergabung dalam konsultasi"
                : "completed".equals(to) ? "Konsultasi telah diselesaikan" : "Konsultasi dibatalkan";
        addMessage(r, consultation, null, note, "system", null);
        return consultationJson(r, consultation);
    }

    static JsonObject consultationJson(Request r, JsonObject c) {
        JsonObject json = new JsonObject();
        for (String field : new String[] {"id", "status", "consultation_type", "subject", "complaint", "parent_consultation_id", "escalation_reason", "created_at", "updated_at"}) {
            json.add(field, c.get(field));
        }
        JsonObject doctor = r.store.get("users", Store.str(c, "doctor_id"));
        json.add("doctor", doctor == null ? null : doctorJson(r, doctor));
        JsonObject patient = r.store.get("patients", Store.str(c, "patient_id"));
        json.add("patient", patient == null ? null : patientJson(r, patient));
        json.add("initiator", MedicationApi.userOrNull(r, Store.str(c, "initiator_id")));
        return json;
    }

    static JsonObject patientJson(Request r, JsonObject patient) {
        JsonObject json = new JsonObject();
        for (String field : new String[] {"id", "gender", "date_of_birth", "bpjs_number", "contact_person_name", "contact_person_phone"}) {
            json.add(field, patient.get(field));
        }
        json.add("user", AuthApi.userJson(r, r.store.find("users", Store.str(patient, "user_id"))));
        return json;
    }

    // ---- messages ----

    static Object messages(Request r) {
        JsonObject consultation = partyOf(r);
        List<JsonObject> found = r.store.where("consultation_messages", "consultation_id", Store.str(consultation, "id"));
        found.sort(Comparator.comparingLong(m -> m.get("id").getAsLong()));
        JsonArray list = new JsonArray();
        for (JsonObject m : found) list.add(messageJson(r, m));
        JsonObject reply = new JsonObject();
        reply.add("data", list);
        return reply;
    }

    /** A JSON {"message"} body, or multipart with parts "message" and "attachment". */
    static Object sendMessage(Request r) {
        JsonObject consultation = partyOf(r);
        if (!"in_progress".equals(Store.str(consultation, "status"))) {
            throw new StandInServer.HttpError(422, "Konsultasi tidak sedang berlangsung");
        }
        Map<String, Request.Part> parts = r.parts();
        if (parts.isEmpty()) {
            return messageJson(r, addMessage(r, consultation, r.user(), Store.required(r.json(), "message"), "text", null));
        }
        Request.Part file = parts.get("attachment");
        if (file == null || file.bytes.length == 0) throw new StandInServer.HttpError(422, "Kolom attachment wajib diisi");
        if (file.bytes.length > MAX_ATTACHMENT) throw new StandInServer.HttpError(422, "Ukuran lampiran maksimal 5 MB");
        String name = file.fileName == null ? "attachment" : file.fileName.replaceAll("[^A-Za-z0-9._-]", "_");
        String path = "consultations/" + Store.str(consultation, "id") + "/" + System.nanoTime() + "/" + name;
        r.store.putFile(path, file.bytes);
        String type = file.contentType != null && file.contentType.startsWith("image/") ? "image" : "file";
        Request.Part text = parts.get("message");
        return messageJson(r, addMessage(r, consultation, r.user(), text == null ? "" : text.text().trim(), type, path));
    }

    static JsonObject addMessage(Request r, JsonObject consultation, JsonObject user, String text, String type, String path) {
        JsonObject message = new JsonObject();
        message.add("consultation_id", consultation.get("id"));
        message.add("user_id", user == null ? null : user.get("id"));
        message.addProperty("message", text);
        message.addProperty("message_type", type);
        message.addProperty("attachment_path", path);
        return r.store.insert("consultation_messages", message);
    }

    static JsonObject messageJson(Request r, JsonObject m) {
        JsonObject json = new JsonObject();
        for (String field : new String[] {"id", "consultation_id", "user_id", "message", "message_type", "created_at"}) {
            json.add(field, m.get(field));
        }
        json.add("user", MedicationApi.userOrNull(r, Store.str(m, "user_id")));
        String path = Store.str(m, "attachment_path");
        json.addProperty("attachment_url", path == null ? null : r.server.storageUrl(path));
        return json;
    }

    // ---- escalation ----

    /** ReferRequest {reason, targetDoctorId}: the assigned worker hands on to the next role. */
    static Object refer(Request r) {
        JsonObject consultation = partyOf(r);
        JsonObject me = r.user();
        if (!Store.str(me, "id").equals(Store.str(consultation, "doctor_id"))) {
            throw new StandInServer.HttpError(403, "Hanya petugas yang menangani yang dapat melakukan eskalasi");
        }
        if (!"in_progress".equals(Store.str(consultation, "status"))) {
            throw new StandInServer.HttpError(422, "Hanya konsultasi yang sedang berlangsung yang dapat dieskalasi");
        }
        JsonObject body = r.json();
        String reason = Store.str(body, "reason") == null ? "" : Store.str(body, "reason").trim();
        if (reason.length() < 10) throw new StandInServer.HttpError(422, "Alasan eskalasi minimal 10 karakter");
        String nextRole = nextRole(Store.str(me, "role"));
        if (nextRole == null) {
            throw new StandInServer.HttpError(422, "Tidak ada tingkat lebih tinggi untuk eskalasi");
        }
        JsonObject target;
        String targetId = Store.str(body, "targetDoctorId");
        if (targetId != null) {
            target = r.store.get("users", targetId);
            if (target == null || !nextRole.equals(Store.str(target, "role"))) {
                throw new StandInServer.HttpError(422, "Tujuan eskalasi harus " + roleName(nextRole));
            }
        } else {
            JsonArray available = doctorsOfRole(r, nextRole);
            if (available.size() == 0) throw new StandInServer.HttpError(422, "Tidak ada " + roleName(nextRole) + " yang tersedia");
            target = r.store.get("users", Store.str(available.get(0).getAsJsonObject(), "id"));
        }

        JsonObject next = new JsonObject();
        for (String field : new String[] {"patient_id", "consultation_type", "subject", "complaint"}) {
            next.add(field, consultation.get(field));
        }
        next.add("initiator_id", me.get("id"));
        next.add("doctor_id", target.get("id"));
        next.addProperty("status", "waiting");
        next.add("parent_consultation_id", consultation.get("id"));
        next.addProperty("escalation_reason", reason);
        r.store.insert("consultations", next);
        addMessage(r, next, null, "Dirujuk oleh " + roleName(Store.str(me, "role")) + " " + Store.str(me, "name") + ": " + reason, "system", null);
        consultation.addProperty("status", "escalated");
        consultation.addProperty("updated_at", Store.now());

        JsonObject data = new JsonObject();
        data.addProperty("newConsultationId", Store.str(next, "id"));
        data.addProperty("originalConsultationId", Store.str(consultation, "id"));
        data.addProperty("nextRole", nextRole);
        JsonObject reply = new JsonObject();
        reply.addProperty("message", "Konsultasi berhasil dieskalasi ke " + roleName(nextRole));
        reply.add("data", data);
        return reply;
    }

    /** The whole chain the consultation belongs to, original first. */
    static Object escalationHistory(Request r) {
        JsonObject consultation = partyOf(r);
        JsonObject root = consultation;
        while (r.store.get("consultations", Store.str(root, "parent_consultation_id")) != null) {
            root = r.store.get("consultations", Store.str(root, "parent_consultation_id"));
        }
        JsonArray chain = new JsonArray();
        int currentLevel = 0;
        for (JsonObject c = root; c != null; ) {
            JsonObject doctor = r.store.get("users", Store.str(c, "doctor_id"));
            JsonObject item = new JsonObject();
            item.add("id", c.get("id"));
            item.add("doctor_name", doctor == null ? null : doctor.get("name"));
            item.add("doctor_role", doctor == null ? null : doctor.get("role"));
            item.add("status", c.get("status"));
            item.add("escalation_reason", c.get("escalation_reason"));
            item.addProperty("created_at", Store.str(c, "created_at").replace(' ', 'T'));
            item.addProperty("is_original", c == root);
            item.addProperty("level", chain.size() + 1);
            chain.add(item);
            if (c == consultation) currentLevel = chain.size();
            List<JsonObject> children = r.store.where("consultations", "parent_consultation_id", Store.str(c, "id"));
            c = children.isEmpty() ? null : children.get(0);
        }
        JsonObject reply = new JsonObject();
        reply.add("data", chain);
        reply.addProperty("total_escalations", chain.size() - 1);
        reply.addProperty("current_level", currentLevel);
        return reply;
    }
}
