package stub.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.List;

/** Public statistics and TB screenings. */
public class PublicApi {

    static void register(StandInServer s) {
        s.publicRoute("GET", "public/stats", PublicApi::stats);
        s.publicRoute("POST", "public/tb-screenings", r -> screening(r, null));
        s.route("POST", "tb-screenings", r -> screening(r, r.user()));
    }

    /** Totals and cases per district, counted from the store. */
    static Object stats(Request r) {
        Store store = r.store;
        List<JsonObject> treatments = store.all("patient_treatments");
        JsonObject stats = new JsonObject();
        stats.addProperty("total_patients", store.all("patients").size());
        stats.addProperty("active_treatments", treatments.stream().filter(t -> "active".equals(Store.str(t, "status"))).count());
        stats.addProperty("recovered", treatments.stream().filter(t -> "completed".equals(Store.str(t, "status"))).count());
        stats.addProperty("total_screenings", store.all("tb_screenings").size());
        stats.addProperty("compliance_rate", complianceRate(store.all("medication_logs")));
        JsonArray districts = new JsonArray();
        for (JsonObject district : store.all("districts")) {
            int cases = 0;
            for (JsonObject patient : store.all("patients")) {
                JsonObject village = store.get("villages", Store.str(patient, "village_id"));
                if (village != null && Store.str(district, "id").equals(Store.str(village, "district_id"))) cases++;
            }
            JsonObject d = new JsonObject();
            d.add("name", district.get("name"));
            d.addProperty("case_count", cases);
            districts.add(d);
        }
        stats.add("districts", districts);
        return stats;
    }

    /** Valid logs among the verified ones, in whole percent. */
    static int complianceRate(List<JsonObject> logs) {
        long verified = logs.stream().filter(l -> !"pending".equals(Store.str(l, "status"))).count();
        long valid = logs.stream().filter(l -> "valid".equals(Store.str(l, "status"))).count();
        return verified == 0 ? 0 : (int) Math.round(valid * 100.0 / verified);
    }

    static Object screening(Request r, JsonObject user) {
        JsonObject body = r.json();
        Store.required(body, "patient_name");
        if (!body.has("age") || body.get("age").isJsonNull()) throw new StandInServer.HttpError(422, "Kolom age wajib diisi");
        body.remove("id");
        body.addProperty("status", "new");
        body.add("user_id", user == null ? null : user.get("id"));
        return r.store.insert("tb_screenings", body);
    }
}
