package stub.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

/** Dashboards of kader, puskesmas staff, doctors and officials, and the puskesmas ranking. */
public class RoleDashboardApi {

    static final List<String> PUSKESMAS_ROLES = Arrays.asList("petugas_puskesmas", "dokter_puskesmas", "dokter_spesialis");
    static final List<String> OFFICIAL_ROLES = Arrays.asList("admin_dinkes", "kepala_dinkes", "bupati", "sekda");

    static void register(StandInServer s) {
        s.store.seed("dashboard");
        s.route("GET", "dashboard/summary", RoleDashboardApi::summary);
        s.route("GET", "dashboard/puskesmas-ranking", RoleDashboardApi::ranking);
    }

    /**
     * Figures of the caller's area: a kader's own patients, the puskesmas of staff and doctors, the
     * whole regency for officials. A patient's summary is DashboardApi's.
     */
    static Object summary(Request r) {
        JsonObject user = r.user();
        String role = r.role();
        if ("pasien".equals(role)) return DashboardApi.summary(r);
        Store store = r.store;
        String puskesmasId = Store.str(user, "puskesmas_id");
        List<JsonObject> patients;
        if ("kader".equals(role)) {
            patients = store.where("patients", "kader_id", Store.str(user, "id"));
        } else if (PUSKESMAS_ROLES.contains(role)) {
            patients = store.where("patients", "puskesmas_id", puskesmasId);
        } else if (OFFICIAL_ROLES.contains(role)) {
            patients = store.all("patients");
            puskesmasId = null;
        } else {
            throw new StandInServer.HttpError(403, "Peran ini tidak memiliki dashboard");
        }
        Set<String> ids = patients.stream().map(p -> Store.str(p, "id")).collect(Collectors.toSet());
        List<JsonObject> treatments = ofPatients(store.all("patient_treatments"), ids);
        List<JsonObject> logs = ofPatients(store.all("medication_logs"), ids);
        String today = Store.today();
        String month = today.substring(0, 7);
        String year = today.substring(0, 4);

        Set<String> active = treatments.stream().filter(t -> is(t, "status", "active"))
                .map(t -> Store.str(t, "patient_id")).collect(Collectors.toSet());
        Set<String> loggedToday = logs.stream().filter(l -> starts(l, "recorded_at", today))
                .map(l -> Store.str(l, "patient_id")).collect(Collectors.toSet());
        Set<String> missed = new HashSet<>(active);
        missed.removeAll(loggedToday);
        String scopePuskesmas = puskesmasId;
        long kaders = store.where("users", "role", "kader").stream()
                .filter(k -> scopePuskesmas == null || scopePuskesmas.equals(Store.str(k, "puskesmas_id"))).count();
        long ytdNew = treatments.stream().filter(t -> starts(t, "start_date", year)).count();
        long deaths = ofPatients(store.all("patient_statuses"), ids).stream()
                .filter(st -> is(st, "status", "meninggal") && starts(st, "status_date", year)).count();

        JsonObject summary = new JsonObject();
        summary.addProperty("total_patients", patients.size());
        summary.addProperty("active_patients", active.size());
        summary.addProperty("today_logs", logs.stream().filter(l -> starts(l, "recorded_at", today)).count());
        summary.addProperty("pending_verification", logs.stream().filter(l -> is(l, "status", "pending")).count());
        summary.addProperty("missed_today", missed.size());
        summary.addProperty("new_cases_this_month", treatments.stream().filter(t -> starts(t, "start_date", month)).count());
        summary.addProperty("recovered_this_month", ended(treatments, "completed", month));
        summary.addProperty("kaders_count", kaders);
        summary.addProperty("ytd_new_cases", ytdNew);
        summary.addProperty("ytd_recovered", ended(treatments, "completed", year));
        summary.addProperty("ytd_deaths", deaths);
        summary.addProperty("ytd_dropout", ended(treatments, "discontinued", year));

        // Case detection: cases found this year against the yearly estimate of the area's districts.
        Set<String> districts = new HashSet<>();
        for (JsonObject p : store.all("puskesmas")) {
            if (puskesmasId == null || puskesmasId.equals(Store.str(p, "id"))) districts.add(Store.str(p, "district_id"));
        }
        if (puskesmasId == null) store.all("districts").forEach(d -> districts.add(Store.str(d, "id")));
        double estimated = store.all("tb_case_estimates").stream()
                .filter(e -> districts.contains(Store.str(e, "district_id")))
                .mapToDouble(e -> Store.num(e, "estimated_cases")).sum();
        long discontinued = treatments.stream().filter(t -> is(t, "status", "discontinued")).count();

        JsonObject indicators = new JsonObject();
        indicators.addProperty("treatment_success_rate", successRate(treatments));
        indicators.addProperty("compliance_rate", (double) PublicApi.complianceRate(logs));
        indicators.addProperty("dropout_rate", percent(discontinued, treatments.size()));
        indicators.addProperty("case_detection_rate", percent(ytdNew, estimated));
        indicators.addProperty("mortality_rate", percent(deaths, patients.size()));

        JsonObject data = new JsonObject();
        data.addProperty("role", role);
        data.add("summary", summary);
        data.add("indicators", indicators);
        return StandInServer.success(data);
    }

    /** Every puskesmas with its treatment success rate, best first (ties: more patients first). */
    static Object ranking(Request r) {
        if (!OFFICIAL_ROLES.contains(r.role())) {
            throw new StandInServer.HttpError(403, "Hanya untuk Dinas Kesehatan dan pimpinan daerah");
        }
        List<JsonObject> rows = new ArrayList<>();
        List<JsonObject> treatments = r.store.all("patient_treatments");
        for (JsonObject puskesmas : r.store.all("puskesmas")) {
            List<JsonObject> patients = r.store.where("patients", "puskesmas_id", Store.str(puskesmas, "id"));
            Set<String> ids = patients.stream().map(p -> Store.str(p, "id")).collect(Collectors.toSet());
            JsonObject row = new JsonObject();
            row.add("puskesmas_id", puskesmas.get("id"));
            row.add("puskesmas_name", puskesmas.get("name"));
            row.addProperty("total_patients", patients.size());
            row.addProperty("success_rate", successRate(ofPatients(treatments, ids)));
            rows.add(row);
        }
        rows.sort((a, b) -> {
            int bySuccess = Double.compare(Store.num(b, "success_rate"), Store.num(a, "success_rate"));
            return bySuccess != 0 ? bySuccess : Double.compare(Store.num(b, "total_patients"), Store.num(a, "total_patients"));
        });
        JsonArray ranking = new JsonArray();
        for (int i = 0; i < rows.size(); i++) {
            rows.get(i).addProperty("rank", i + 1);
            ranking.add(rows.get(i));
        }
        return ranking;
    }

    /** Completed treatments among the finished ones (completed or discontinued), in percent. */
    static double successRate(List<JsonObject> treatments) {
        long completed = treatments.stream().filter(t -> is(t, "status", "completed")).count();
        long discontinued = treatments.stream().filter(t -> is(t, "status", "discontinued")).count();
        return percent(completed, completed + discontinued);
    }

    private static double percent(double part, double whole) {
        return whole <= 0 ? 0 : Math.round(part * 1000.0 / whole) / 10.0;
    }

    private static long ended(List<JsonObject> treatments, String status, String period) {
        return treatments.stream().filter(t -> is(t, "status", status) && starts(t, "end_date", period)).count();
    }

    private static List<JsonObject> ofPatients(List<JsonObject> rows, Set<String> patientIds) {
        return rows.stream().filter(row -> patientIds.contains(Store.str(row, "patient_id"))).collect(Collectors.toList());
    }

    private static boolean is(JsonObject row, String field, String value) {
        return value.equals(Store.str(row, field));
    }

    private static boolean starts(JsonObject row, String field, String prefix) {
        String value = Store.str(row, field);
        return value != null && value.startsWith(prefix);
    }
}
