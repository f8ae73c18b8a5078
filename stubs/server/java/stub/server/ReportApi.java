package stub.server;

import com.google.gson.JsonObject;

import java.time.LocalDate;
import java.util.List;

/** The report summary, counted over the patients of the caller's area. */
public class ReportApi {

    static void register(StandInServer s) {
        s.route("GET", "reports/summary", ReportApi::summary);
    }

    static JsonObject counts(String[] names, int[] values) {
        JsonObject json = new JsonObject();
        for (int i = 0; i < names.length; i++) json.addProperty(names[i], values[i]);
        return json;
    }

    /** A petugas counts the puskesmas; dinkes, bupati and sekda the whole regency. */
    static Object summary(Request r) {
        String role = r.role();
        String puskesmas;
        if ("petugas_puskesmas".equals(role)) {
            puskesmas = Store.str(r.user(), "puskesmas_id");
        } else if (RoleDashboardApi.OFFICIAL_ROLES.contains(role)) {
            puskesmas = null;
        } else {
            throw new StandInServer.HttpError(403, "Tidak memiliki akses ke laporan");
        }
        List<JsonObject> patients = puskesmas == null ? r.store.all("patients") : r.store.where("patients", "puskesmas_id", puskesmas);
        int male = 0, female = 0, newCases = 0;
        int[] treatments = new int[4];
        int[] logs = new int[4];
        double rateSum = 0;
        int rated = 0;
        String month = LocalDate.now().toString().substring(0, 7);
        for (JsonObject p : patients) {
            if ("L".equals(Store.str(p, "gender"))) male++;
            if ("P".equals(Store.str(p, "gender"))) female++;
            JsonObject diagnosis = PatientApi.latest(r, "patient_diagnoses", p);
            if (diagnosis != null && Store.str(diagnosis, "diagnosis_date").startsWith(month)) newCases++;
            for (JsonObject t : r.store.where("patient_treatments", "patient_id", Store.str(p, "id"))) {
                treatments[0]++;
                String status = Store.str(t, "status");
                if ("active".equals(status)) {
                    treatments[1]++;
                    int[] f = MedicationApi.treatmentFigures(r, t);
                    rateSum += MedicationApi.rate(f[0], f[1]);
                    rated++;
                }
                if ("completed".equals(status)) treatments[2]++;
                if ("discontinued".equals(status)) treatments[3]++;
            }
            for (JsonObject log : r.store.where("medication_logs", "patient_id", Store.str(p, "id"))) {
                logs[0]++;
                String status = Store.str(log, "status");
                if ("valid".equals(status)) logs[1]++;
                if ("invalid".equals(status)) logs[2]++;
                if ("pending".equals(status)) logs[3]++;
            }
        }
        int kaders = 0;
        for (JsonObject user : r.store.where("users", "role", "kader")) {
            if (puskesmas == null || puskesmas.equals(Store.str(user, "puskesmas_id"))) kaders++;
        }
        JsonObject data = new JsonObject();
        data.add("patients", counts(new String[] {"total", "male", "female"}, new int[] {patients.size(), male, female}));
        data.add("treatments", counts(new String[] {"total", "active", "completed", "discontinued"}, treatments));
        data.add("medication_logs", counts(new String[] {"total", "valid", "invalid", "pending"}, logs));
        JsonObject compliance = new JsonObject();
        compliance.addProperty("average_rate", rated == 0 ? 0 : Math.round(rateSum * 10 / rated) / 10.0);
        data.add("compliance", compliance);
        data.add("extra", counts(new String[] {"total_kaders", "new_cases_this_month"}, new int[] {kaders, newCases}));
        return StandInServer.success(data);
    }
}
