package com.cymelix.tb.sangihe.app;

import com.google.gson.JsonObject;

import java.time.LocalDate;

import stub.server.Store;

/**
 * A new patient of kader Ani (user 8) for one test, so that its figures do not depend on what
 * other tests do to the seeded ones: an active intensive treatment started some days ago and
 * ending in 50 days, with logs on the given days ago ("3:valid", "1:pending").
 */
public final class PatientFixture {

    private static int count;

    public final String nik;
    public final JsonObject user;
    public final JsonObject patient;
    public final JsonObject treatment;

    public PatientFixture(Store store, String name, int startDaysAgo, String... logs) {
        synchronized (PatientFixture.class) {
            nik = String.format("71039900000000%02d", ++count);
        }
        JsonObject u = new JsonObject();
        u.addProperty("name", name);
        u.addProperty("nik", nik);
        u.addProperty("phone", "0813" + nik.substring(8));
        u.addProperty("password", "password123");
        u.addProperty("role", "pasien");
        u.addProperty("activated", true);
        u.addProperty("village_id", 1);
        user = store.insert("users", u);
        JsonObject p = new JsonObject();
        p.add("user_id", user.get("id"));
        p.addProperty("kader_id", 8);
        p.addProperty("puskesmas_id", 1);
        p.addProperty("village_id", 1);
        p.addProperty("gender", "L");
        p.addProperty("date_of_birth", "1990-01-01");
        patient = store.insert("patients", p);
        JsonObject t = new JsonObject();
        t.add("patient_id", patient.get("id"));
        t.addProperty("regimen_id", 1);
        t.addProperty("phase", "intensif");
        t.addProperty("status", "active");
        t.addProperty("start_date", LocalDate.now().minusDays(startDaysAgo).toString());
        t.addProperty("end_date", LocalDate.now().plusDays(50).toString());
        t.addProperty("prescribed_by", 6);
        t.addProperty("assigned_kader_id", 8);
        treatment = store.insert("patient_treatments", t);
        for (String log : logs) log(store, Integer.parseInt(log.split(":")[0]), log.split(":")[1]);
    }

    public JsonObject log(Store store, int daysAgo, String status) {
        JsonObject l = new JsonObject();
        l.add("patient_id", patient.get("id"));
        l.add("patient_treatment_id", treatment.get("id"));
        l.addProperty("recorded_at", LocalDate.now().minusDays(daysAgo) + " 07:00:00");
        l.addProperty("status", status);
        l.addProperty("upload_method", "real_time");
        l.addProperty("location_name", "Santiago, Tahuna");
        l.addProperty("latitude", 3.6054);
        l.addProperty("longitude", 125.4896);
        l.addProperty("video_path", "videos/log-sample.mp4");
        if (!"pending".equals(status)) {
            l.addProperty("verified_by", 8);
            l.addProperty("verified_at", LocalDate.now().minusDays(daysAgo) + " 10:00:00");
        }
        if ("invalid".equals(status)) l.addProperty("verification_note", "Obat tidak terlihat");
        return store.insert("medication_logs", l);
    }
}
