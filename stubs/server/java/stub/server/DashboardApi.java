package stub.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

/**
 * The patient's dashboard: summary and early warnings. Other roles' dashboards answer the same
 * paths in their own classes, so these hand any other caller on.
 */
public class DashboardApi {

    static void register(StandInServer s) {
        s.route("GET", "dashboard/early-warning", DashboardApi::earlyWarning);
    }

    static Object summary(Request r) {
        JsonObject patient = MedicationApi.callerPatient(r);
        if (patient == null) throw new StandInServer.HttpError(405, "Tidak ditemukan: GET /api/dashboard/summary");
        JsonObject user = r.user();
        JsonObject data = new JsonObject();
        data.addProperty("role", "pasien");
        JsonObject p = new JsonObject();
        p.add("id", patient.get("id"));
        p.add("nik", user.get("nik"));
        p.add("name", user.get("name"));
        data.add("patient", p);
        JsonObject treatment = MedicationApi.activeTreatment(r, Store.str(patient, "id"));
        if (treatment != null) {
            data.add("active_treatment", MedicationApi.activeTreatmentJson(r, treatment));
            int[] f = MedicationApi.treatmentFigures(r, treatment);
            JsonObject compliance = new JsonObject();
            compliance.addProperty("total_logs", r.store.where("medication_logs", "patient_treatment_id", Store.str(treatment, "id")).size());
            compliance.addProperty("valid_logs", f[0]);
            compliance.addProperty("compliance_rate", MedicationApi.rate(f[0], f[1]));
            compliance.addProperty("missed_days", f[2]);
            compliance.addProperty("consecutive_missed_days", f[3]);
            data.add("compliance", compliance);
        }
        return StandInServer.success(data);
    }

    /** Who is warned for a number of missed days: the kader first, then the puskesmas, then the regency. */
    static String level(int days) {
        return days >= 7 ? "kabupaten" : days >= 3 ? "puskesmas" : "kader";
    }

    /** Warnings from the missed days of the patient's active treatment, due by the end of today. */
    static Object earlyWarning(Request r) {
        JsonObject patient = MedicationApi.callerPatient(r);
        if (!"pasien".equals(r.role()) || patient == null) {
            throw new StandInServer.HttpError(405, "Tidak ditemukan: GET /api/dashboard/early-warning");
        }
        JsonArray warnings = new JsonArray();
        JsonObject treatment = MedicationApi.activeTreatment(r, Store.str(patient, "id"));
        if (treatment != null) {
            int[] f = MedicationApi.treatmentFigures(r, treatment);
            String deadline = Store.today() + " 23:59:59";
            if (f[3] > 0) {
                warnings.add(warning("Obat belum diminum", f[3] + " hari berturut-turut tanpa video minum obat", level(f[3]), deadline));
            }
            if (f[2] > 0) {
                warnings.add(warning("Hari terlewat", f[2] + " hari terlewat sejak pengobatan dimulai", level(f[2]), deadline));
            }
        }
        JsonObject data = new JsonObject();
        data.add("warnings", warnings);
        return StandInServer.success(data);
    }

    static JsonObject warning(String title, String message, String level, String deadline) {
        JsonObject w = new JsonObject();
        w.addProperty("title", title);
        w.addProperty("message", message);
        w.addProperty("level", level);
        w.addProperty("deadline", deadline);
        return w;
    }
}
