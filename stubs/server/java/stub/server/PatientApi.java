package stub.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.List;

/** Patients, their kader, and the kaders themselves. */
public class PatientApi {

    static void register(StandInServer s) {
        s.store.seed("patients");
        s.route("GET", "patients", PatientApi::list);
        s.route("GET", "patients/my-patients", PatientApi::myPatients);
        s.route("GET", "patients/{id}", r -> patientJson(r, visiblePatient(r, r.path("id"))));
        s.route("PUT", "patients/{id}", PatientApi::update);
        s.route("GET", "patients/{patient}/available-kaders", PatientApi::availableKaders);
        s.route("GET", "patients/{patient}/current-kader", PatientApi::currentKader);
        s.route("POST", "patients/{patient}/assign-kader", PatientApi::assignKader);
        s.route("POST", "patients/{patient}/remove-kader", PatientApi::removeKader);
        s.route("GET", "kaders", PatientApi::kaders);
        s.route("GET", "kaders/{id}", r -> kaderJson(r, kader(r, r.path("id"))));
    }

    /** The newest row of a patient's table (diagnoses, statuses, treatments), or null. */
    static JsonObject latest(Request r, String table, JsonObject patient) {
        List<JsonObject> rows = r.store.where(table, "patient_id", Store.str(patient, "id"));
        return rows.isEmpty() ? null : rows.get(rows.size() - 1);
    }

    /** A patient as the app's Patient model reads it. */
    static JsonObject patientJson(Request r, JsonObject patient) {
        JsonObject json = new JsonObject();
        for (String field : new String[] {"id", "gender", "date_of_birth", "bpjs_number", "contact_person_name", "contact_person_phone"}) {
            json.add(field, patient.get(field));
        }
        json.add("user", MedicationApi.userOrNull(r, Store.str(patient, "user_id")));
        JsonObject diagnosis = latest(r, "patient_diagnoses", patient);
        if (diagnosis != null) {
            diagnosis = diagnosis.deepCopy();
            diagnosis.add("doctor", MedicationApi.userOrNull(r, Store.str(diagnosis, "doctor_id")));
        }
        json.add("latest_diagnosis", diagnosis);
        json.add("latest_status", latest(r, "patient_statuses", patient));
        JsonObject treatment = latest(r, "patient_treatments", patient);
        json.add("latest_treatment", treatment == null ? null : TreatmentApi.treatmentJson(r, treatment));
        json.add("kader", MedicationApi.userOrNull(r, Store.str(patient, "kader_id")));
        return json;
    }

    static JsonArray json(Request r, List<JsonObject> patients) {
        JsonArray list = new JsonArray();
        for (JsonObject p : patients) list.add(patientJson(r, p));
        return list;
    }

    /** Staff lists: a kader the assigned patients, a petugas those of the puskesmas, others all. */
    static Object list(Request r) {
        if ("pasien".equals(r.role())) throw new StandInServer.HttpError(403, "Tidak memiliki akses ke data pasien");
        return json(r, MedicationApi.visiblePatients(r));
    }

    static Object myPatients(Request r) {
        if (!"kader".equals(r.role())) throw new StandInServer.HttpError(403, "Hanya untuk kader");
        return json(r, MedicationApi.visiblePatients(r));
    }

    static JsonObject visiblePatient(Request r, String id) {
        JsonObject patient = r.store.find("patients", id);
        if (!MedicationApi.canSee(r, id)) throw new StandInServer.HttpError(404, "Data tidak ditemukan");
        return patient;
    }

    /** Stores the edited name, address and contact person; other fields of the body are ignored. */
    static Object update(Request r) {
        String role = r.role();
        if (!"petugas_puskesmas".equals(role) && !"dokter_puskesmas".equals(role) && !"admin_dinkes".equals(role)) {
            throw new StandInServer.HttpError(403, "Tidak memiliki akses untuk mengubah data pasien");
        }
        JsonObject patient = visiblePatient(r, r.path("id"));
        JsonObject body = r.json();
        JsonObject userBody = body.has("user") && body.get("user").isJsonObject() ? body.getAsJsonObject("user") : new JsonObject();
        String name = Store.required(userBody, "name");
        JsonObject user = r.store.find("users", Store.str(patient, "user_id"));
        user.addProperty("name", name);
        if (userBody.has("address")) user.add("address", userBody.get("address"));
        for (String field : new String[] {"contact_person_name", "contact_person_phone"}) {
            if (body.has(field)) patient.add(field, body.get(field));
        }
        patient.addProperty("updated_at", Store.now());
        return patientJson(r, patient);
    }

    static JsonObject kader(Request r, String id) {
        JsonObject user = r.store.find("users", id);
        if (!"kader".equals(Store.str(user, "role"))) throw new StandInServer.HttpError(404, "Kader tidak ditemukan");
        return user;
    }

    /** A kader as the app's Kader model reads it, with patients and verifications counted. */
    static JsonObject kaderJson(Request r, JsonObject user) {
        JsonObject json = new JsonObject();
        for (String field : new String[] {"id", "name", "phone", "email", "address"}) json.add(field, user.get(field));
        JsonObject village = r.store.get("villages", Store.str(user, "village_id"));
        JsonObject district = village == null ? null : r.store.get("districts", Store.str(village, "district_id"));
        JsonObject puskesmas = r.store.get("puskesmas", Store.str(user, "puskesmas_id"));
        json.add("village_name", village == null ? null : village.get("name"));
        json.add("district_name", district == null ? null : district.get("name"));
        json.add("faskes_name", puskesmas == null ? null : puskesmas.get("name"));
        json.addProperty("patient_count", r.store.where("patients", "kader_id", Store.str(user, "id")).size());
        json.addProperty("verified_count", r.store.where("medication_logs", "verified_by", Store.str(user, "id")).size());
        json.addProperty("is_active", Store.bool(user, "activated"));
        return json;
    }

    /** Kaders of the caller's puskesmas; callers above a puskesmas see all. */
    static Object kaders(Request r) {
        String puskesmas = Store.str(r.user(), "puskesmas_id");
        JsonArray list = new JsonArray();
        for (JsonObject user : r.store.where("users", "role", "kader")) {
            if (puskesmas == null || puskesmas.equals(Store.str(user, "puskesmas_id"))) list.add(kaderJson(r, user));
        }
        return list;
    }

    static JsonObject assignable(Request r) {
        if (!"petugas_puskesmas".equals(r.role())) throw new StandInServer.HttpError(403, "Hanya petugas puskesmas");
        return visiblePatient(r, r.path("patient"));
    }

    /** Active kaders of the patient's puskesmas. */
    static Object availableKaders(Request r) {
        JsonObject patient = assignable(r);
        JsonArray list = new JsonArray();
        for (JsonObject user : r.store.where("users", "role", "kader")) {
            if (Store.bool(user, "activated") && Store.str(patient, "puskesmas_id").equals(Store.str(user, "puskesmas_id"))) {
                list.add(kaderJson(r, user));
            }
        }
        return list;
    }

    static Object currentKader(Request r) {
        JsonObject patient = visiblePatient(r, r.path("patient"));
        String kaderId = Store.str(patient, "kader_id");
        if (kaderId == null) throw new StandInServer.HttpError(404, "Pasien belum memiliki kader");
        return kaderJson(r, kader(r, kaderId));
    }

    /** Sets the patient's kader, and that of the active treatment. */
    static void setKader(Request r, JsonObject patient, String kaderId) {
        patient.addProperty("kader_id", kaderId);
        JsonObject treatment = MedicationApi.activeTreatment(r, Store.str(patient, "id"));
        if (treatment != null) treatment.addProperty("assigned_kader_id", kaderId);
    }

    static Object assignKader(Request r) {
        JsonObject patient = assignable(r);
        JsonObject kader = r.store.get("users", Store.required(r.json(), "kader_id"));
        if (kader == null || !"kader".equals(Store.str(kader, "role")) || !Store.bool(kader, "activated")
                || !Store.str(patient, "puskesmas_id").equals(Store.str(kader, "puskesmas_id"))) {
            throw new StandInServer.HttpError(422, "Kader tidak tersedia untuk pasien ini");
        }
        setKader(r, patient, Store.str(kader, "id"));
        return null;
    }

    static Object removeKader(Request r) {
        setKader(r, assignable(r), null);
        return null;
    }
}
