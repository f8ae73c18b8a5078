package stub.server;

import com.google.gson.JsonObject;

import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/** e-DOT medication logs: video uploads, verification and the compliance figures drawn from them. */
public class MedicationApi {

    static void register(StandInServer s) {
        s.route("GET", "medication-logs", r -> Store.array(json(r, visibleLogs(r, false))));
        s.route("POST", "medication-logs", MedicationApi::upload);
        s.route("GET", "medication-logs/pending", r -> Store.array(json(r, visibleLogs(r, true))));
        s.route("GET", "medication-logs/compliance-stats", MedicationApi::complianceStats);
        s.route("GET", "medication-logs/{id}", r -> logJson(r, visibleLog(r, r.path("id"))));
        s.route("PUT", "medication-logs/{id}/verify", MedicationApi::verify);
    }

    /** The caller's own patient record (pasien), or null. */
    static JsonObject callerPatient(Request r) {
        List<JsonObject> found = r.store.where("patients", "user_id", Store.str(r.user(), "id"));
        return found.isEmpty() ? null : found.get(0);
    }

    /**
     * Patients the caller may see: a patient only self, a kader the assigned ones, a petugas
     * those of the puskesmas, other staff all.
     */
    static List<JsonObject> visiblePatients(Request r) {
        String role = r.role();
        if ("pasien".equals(role)) {
            JsonObject own = callerPatient(r);
            List<JsonObject> list = new ArrayList<>();
            if (own != null) list.add(own);
            return list;
        }
        if ("kader".equals(role)) return r.store.where("patients", "kader_id", Store.str(r.user(), "id"));
        if ("petugas_puskesmas".equals(role)) return r.store.where("patients", "puskesmas_id", Store.str(r.user(), "puskesmas_id"));
        return r.store.all("patients");
    }

    static boolean canSee(Request r, String patientId) {
        for (JsonObject p : visiblePatients(r)) {
            if (Store.str(p, "id").equals(patientId)) return true;
        }
        return false;
    }

    static List<JsonObject> visibleLogs(Request r, boolean pendingOnly) {
        Set<String> visible = visiblePatients(r).stream().map(p -> Store.str(p, "id")).collect(Collectors.toSet());
        List<JsonObject> logs = new ArrayList<>();
        for (JsonObject log : r.store.all("medication_logs")) {
            if (pendingOnly && !"pending".equals(Store.str(log, "status"))) continue;
            if (visible.contains(Store.str(log, "patient_id"))) logs.add(log);
        }
        return logs;
    }

    static JsonObject visibleLog(Request r, String id) {
        JsonObject log = r.store.find("medication_logs", id);
        if (!canSee(r, Store.str(log, "patient_id"))) throw new StandInServer.HttpError(404, "Data tidak ditemukan");
        return log;
    }

    /** A patient as nested in other records: id and user. */
    static JsonObject patientRef(Request r, JsonObject patient) {
        JsonObject json = new JsonObject();
        json.add("id", patient.get("id"));
        json.add("user", AuthApi.userJson(r, r.store.find("users", Store.str(patient, "user_id"))));
        return json;
    }

    static JsonObject userOrNull(Request r, String userId) {
        JsonObject user = userId == null ? null : r.store.get("users", userId);
        return user == null ? null : AuthApi.userJson(r, user);
    }

    /** A log as the app's MedicationLog reads it. */
    static JsonObject logJson(Request r, JsonObject log) {
        JsonObject json = new JsonObject();
        for (String field : new String[] {"id", "patient_treatment_id", "recorded_at", "created_at", "upload_method",
                "verification_note", "location_name", "latitude", "longitude", "verified_at"}) {
            json.add(field, log.get(field));
        }
        json.addProperty("status_pengawas", Store.str(log, "status"));
        String video = Store.str(log, "video_path");
        json.addProperty("video_url", video == null ? null : r.server.storageUrl(video));
        json.add("patient", patientRef(r, r.store.find("patients", Store.str(log, "patient_id"))));
        json.add("verifikator", userOrNull(r, Store.str(log, "verified_by")));
        return json;
    }

    static List<JsonObject> json(Request r, List<JsonObject> logs) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject log : logs) out.add(logJson(r, log));
        return out;
    }

    /** A patient's multipart upload: stores the video and a pending log. */
    static Object upload(Request r) {
        JsonObject patient = callerPatient(r);
        if (!"pasien".equals(r.role()) || patient == null) {
            throw new StandInServer.HttpError(403, "Hanya pasien yang dapat mengupload video");
        }
        Map<String, Request.Part> parts = r.parts();
        Request.Part video = parts.get("video");
        if (video == null || video.bytes.length == 0) throw new StandInServer.HttpError(422, "Video wajib diupload");
        JsonObject body = new JsonObject();
        for (String field : new String[] {"patient_treatment_id", "recorded_at", "latitude", "longitude", "upload_method"}) {
            Request.Part part = parts.get(field);
            if (part != null) body.addProperty(field, part.text());
        }
        JsonObject treatment = r.store.get("patient_treatments", Store.required(body, "patient_treatment_id"));
        if (treatment == null || !Store.str(patient, "id").equals(Store.str(treatment, "patient_id"))
                || !"active".equals(Store.str(treatment, "status"))) {
            throw new StandInServer.HttpError(422, "Pengobatan aktif tidak ditemukan");
        }
        JsonObject log = new JsonObject();
        log.add("patient_id", patient.get("id"));
        log.add("patient_treatment_id", treatment.get("id"));
        log.addProperty("recorded_at", body.has("recorded_at") ? Store.str(body, "recorded_at") : Store.now());
        log.addProperty("latitude", Store.num(body, "latitude"));
        log.addProperty("longitude", Store.num(body, "longitude"));
        log.addProperty("upload_method", body.has("upload_method") ? Store.str(body, "upload_method") : "real_time");
        log.addProperty("status", "pending");
        log = r.store.insert("medication_logs", log);
        String path = "videos/log-" + Store.str(log, "id") + ".mp4";
        r.store.putFile(path, video.bytes);
        log.addProperty("video_path", path);
        return logJson(r, log);
    }

    /** A kader's or petugas' verdict; status and note come in the query. */
    static Object verify(Request r) {
        String role = r.role();
        if (!"kader".equals(role) && !"petugas_puskesmas".equals(role)) {
            throw new StandInServer.HttpError(403, "Tidak memiliki akses verifikasi");
        }
        JsonObject log = visibleLog(r, r.path("id"));
        String status = r.query("status");
        if (!"valid".equals(status) && !"invalid".equals(status)) {
            throw new StandInServer.HttpError(422, "Status harus valid atau invalid");
        }
        log.addProperty("status", status);
        log.add("verified_by", r.user().get("id"));
        log.addProperty("verified_at", Store.now());
        log.addProperty("verification_note", r.query("verification_note"));
        log.addProperty("updated_at", Store.now());
        return logJson(r, log);
    }

    static LocalDate day(String dateTime) {
        return LocalDate.parse(dateTime.substring(0, 10));
    }

    /** The patient's active treatment, or null. */
    static JsonObject activeTreatment(Request r, String patientId) {
        for (JsonObject t : r.store.where("patient_treatments", "patient_id", patientId)) {
            if ("active".equals(Store.str(t, "status"))) return t;
        }
        return null;
    }

    /** Days from today to the treatment's end (its end date, or the regimen's length), at least 0. */
    static long remainingDays(Request r, JsonObject treatment) {
        String end = Store.str(treatment, "end_date");
        LocalDate endDate = end != null ? LocalDate.parse(end)
                : day(Store.str(treatment, "start_date")).plusDays(TreatmentApi.durationDays(r, treatment));
        return Math.max(0, ChronoUnit.DAYS.between(LocalDate.now(), endDate));
    }

    /** True when a log on that day counts as taken (uploaded and not rejected). */
    static boolean taken(List<JsonObject> logs, LocalDate day) {
        for (JsonObject log : logs) {
            if (day.equals(day(Store.str(log, "recorded_at"))) && !"invalid".equals(Store.str(log, "status"))) return true;
        }
        return false;
    }

    /**
     * One treatment's figures: valid, expected (days from the start through today) and the days
     * before today with nothing taken, in all and in a row up to yesterday.
     */
    static int[] treatmentFigures(Request r, JsonObject treatment) {
        List<JsonObject> logs = r.store.where("medication_logs", "patient_treatment_id", Store.str(treatment, "id"));
        LocalDate start = day(Store.str(treatment, "start_date"));
        LocalDate today = LocalDate.now();
        int valid = 0;
        for (JsonObject log : logs) if ("valid".equals(Store.str(log, "status"))) valid++;
        int expected = (int) Math.max(0, ChronoUnit.DAYS.between(start, today) + 1);
        int missed = 0;
        int inARow = 0;
        for (LocalDate d = start; d.isBefore(today); d = d.plusDays(1)) {
            if (taken(logs, d)) {
                inARow = 0;
            } else {
                missed++;
                inARow++;
            }
        }
        return new int[] {valid, expected, missed, inARow};
    }

    static double rate(int valid, int expected) {
        return expected == 0 ? 0 : Math.round(valid * 1000.0 / expected) / 10.0;
    }

    /** Today's log of a treatment as the app's today_status. */
    static JsonObject todayStatus(Request r, JsonObject treatment) {
        JsonObject latest = null;
        for (JsonObject log : r.store.where("medication_logs", "patient_treatment_id", Store.str(treatment, "id"))) {
            if (LocalDate.now().equals(day(Store.str(log, "recorded_at")))) latest = log;
        }
        String status = latest == null ? null : Store.str(latest, "status");
        JsonObject json = new JsonObject();
        json.addProperty("has_taken", latest != null && !"invalid".equals(status));
        json.addProperty("is_verified", "valid".equals(status));
        json.addProperty("status", latest == null ? "belum_upload" : "valid".equals(status) ? "terverifikasi"
                : "invalid".equals(status) ? "tidak_valid" : "menunggu_verifikasi");
        return json;
    }

    static JsonObject activeTreatmentJson(Request r, JsonObject treatment) {
        JsonObject json = new JsonObject();
        json.add("id", treatment.get("id"));
        json.add("start_date", treatment.get("start_date"));
        json.add("phase", treatment.get("phase"));
        json.addProperty("remaining_days", remainingDays(r, treatment));
        return json;
    }

    /**
     * Compliance of the patients the caller sees, narrowed by patient_id, village_id or
     * district_id. The rate is valid logs over the days since each active treatment started.
     */
    static Object complianceStats(Request r) {
        List<JsonObject> patients = new ArrayList<>();
        String patientId = r.query("patient_id");
        if (patientId != null && !canSee(r, patientId)) {
            throw new StandInServer.HttpError(403, "Tidak memiliki akses ke data pasien ini");
        }
        for (JsonObject p : visiblePatients(r)) {
            if (patientId != null && !patientId.equals(Store.str(p, "id"))) continue;
            if (r.query("village_id") != null && !r.query("village_id").equals(Store.str(p, "village_id"))) continue;
            if (r.query("district_id") != null) {
                JsonObject village = r.store.get("villages", Store.str(p, "village_id"));
                if (village == null || !r.query("district_id").equals(Store.str(village, "district_id"))) continue;
            }
            patients.add(p);
        }
        int totalLogs = 0, validLogs = 0, validInActive = 0, expected = 0, missed = 0, inARow = 0;
        List<JsonObject> active = new ArrayList<>();
        for (JsonObject p : patients) {
            for (JsonObject log : r.store.where("medication_logs", "patient_id", Store.str(p, "id"))) {
                totalLogs++;
                if ("valid".equals(Store.str(log, "status"))) validLogs++;
            }
            JsonObject treatment = activeTreatment(r, Store.str(p, "id"));
            if (treatment == null) continue;
            active.add(treatment);
            int[] f = treatmentFigures(r, treatment);
            validInActive += f[0];
            expected += f[1];
            missed += f[2];
            inARow = Math.max(inARow, f[3]);
        }
        JsonObject data = new JsonObject();
        data.addProperty("has_active_treatment", !active.isEmpty());
        data.addProperty("compliance_rate", rate(validInActive, expected));
        data.addProperty("total_logs", totalLogs);
        data.addProperty("valid_logs", validLogs);
        data.addProperty("missed_days", missed);
        data.addProperty("consecutive_missed_days", inARow);
        // One patient's own figures carry the treatment and today's status.
        if (patients.size() == 1 && active.size() == 1) {
            data.add("today_status", todayStatus(r, active.get(0)));
            data.add("active_treatment", activeTreatmentJson(r, active.get(0)));
        }
        return StandInServer.success(data);
    }
}
