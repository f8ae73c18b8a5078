package stub.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.List;

/** Patient treatments: the list per patient, one treatment, and its compliance chart. */
public class TreatmentApi {

    static void register(StandInServer s) {
        s.route("GET", "patients/{id}/treatments", TreatmentApi::list);
        s.route("GET", "patient-treatments/{id}", r -> treatmentJson(r, visibleTreatment(r)));
        s.route("GET", "patient-treatments/{id}/compliance-chart", TreatmentApi::chart);
    }

    static int durationDays(Request r, JsonObject treatment) {
        JsonObject regimen = r.store.get("regimens", Store.str(treatment, "regimen_id"));
        return (int) Store.num(regimen, "duration_months") * 30;
    }

    /** A treatment as the app's PatientTreatment reads it. */
    static JsonObject treatmentJson(Request r, JsonObject treatment) {
        JsonObject json = treatment.deepCopy();
        JsonObject regimen = r.store.get("regimens", Store.str(treatment, "regimen_id"));
        if (regimen != null) {
            JsonObject reg = new JsonObject();
            reg.add("id", regimen.get("id"));
            reg.add("name", regimen.get("name"));
            reg.addProperty("duration_days", durationDays(r, treatment));
            json.add("regimen", reg);
        }
        json.add("prescriber", MedicationApi.userOrNull(r, Store.str(treatment, "prescribed_by")));
        json.add("assigned_kader", MedicationApi.userOrNull(r, Store.str(treatment, "assigned_kader_id")));
        return json;
    }

    static Object list(Request r) {
        String patientId = r.path("id");
        r.store.find("patients", patientId);
        if (!MedicationApi.canSee(r, patientId)) throw new StandInServer.HttpError(403, "Tidak memiliki akses ke data pasien ini");
        JsonArray list = new JsonArray();
        for (JsonObject t : r.store.where("patient_treatments", "patient_id", patientId)) list.add(treatmentJson(r, t));
        return list;
    }

    static JsonObject visibleTreatment(Request r) {
        JsonObject treatment = r.store.find("patient_treatments", r.path("id"));
        if (!MedicationApi.canSee(r, Store.str(treatment, "patient_id"))) {
            throw new StandInServer.HttpError(404, "Data tidak ditemukan");
        }
        return treatment;
    }

    /**
     * The last seven days of the treatment (up to today or its end): logs taken per day and the
     * past days missed; then each week since the start with its share of days with a valid log.
     */
    static Object chart(Request r) {
        JsonObject treatment = visibleTreatment(r);
        List<JsonObject> logs = r.store.where("medication_logs", "patient_treatment_id", Store.str(treatment, "id"));
        LocalDate start = LocalDate.parse(Store.str(treatment, "start_date"));
        LocalDate today = LocalDate.now();
        String end = Store.str(treatment, "end_date");
        LocalDate last = end != null && LocalDate.parse(end).isBefore(today) ? LocalDate.parse(end) : today;

        JsonArray labels = new JsonArray();
        JsonArray taken = new JsonArray();
        JsonArray missed = new JsonArray();
        DateTimeFormatter label = DateTimeFormatter.ofPattern("dd/MM");
        for (LocalDate d = last.minusDays(6); !d.isAfter(last); d = d.plusDays(1)) {
            int count = 0;
            for (JsonObject log : logs) {
                if (d.equals(MedicationApi.day(Store.str(log, "recorded_at"))) && !"invalid".equals(Store.str(log, "status"))) count++;
            }
            labels.add(d.format(label));
            taken.add(count);
            missed.add(count == 0 && !d.isBefore(start) && d.isBefore(today) ? 1 : 0);
        }

        JsonArray weekly = new JsonArray();
        int week = 0;
        for (LocalDate from = start; !from.isAfter(last); from = from.plusDays(7)) {
            LocalDate to = from.plusDays(6).isAfter(last) ? last : from.plusDays(6);
            int days = 0;
            int validDays = 0;
            for (LocalDate d = from; !d.isAfter(to); d = d.plusDays(1)) {
                days++;
                for (JsonObject log : logs) {
                    if (d.equals(MedicationApi.day(Store.str(log, "recorded_at"))) && "valid".equals(Store.str(log, "status"))) {
                        validDays++;
                        break;
                    }
                }
            }
            JsonObject w = new JsonObject();
            w.addProperty("week", "Minggu " + (++week));
            w.addProperty("rate", MedicationApi.rate(validDays, days));
            weekly.add(w);
        }

        JsonObject data = new JsonObject();
        JsonObject daily = new JsonObject();
        daily.add("labels", labels);
        daily.add("taken", taken);
        daily.add("missed", missed);
        data.add("daily", daily);
        data.add("weekly", weekly);
        return StandInServer.success(data);
    }
}
