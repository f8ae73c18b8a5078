/*
 * Gson model of a doctor or health worker shown in lists, detail screens and spinners. Identity,
 * contact, credentials and practice schedule are plain strings. Experience, rating, consultation
 * count and the active flag are primitives that read as 0 or false when a key is absent. Nothing
 * is settable, so every value comes from parsing.
 */
package com.cymelix.tb.sangihe.app.models;

import com.google.gson.annotations.SerializedName;

/**
 * Model untuk dokter / tenaga kesehatan yang bisa dikonsultasikan
 */
public class Doctor {

    /**
     * Sent as doctor_id of a new consultation and as the escalation target. Inside a
     * consultation it is compared with the logged-in user id, so it holds the doctor's user id.
     */
    @SerializedName("id")
    private String id;

    @SerializedName("name")
    private String name;

    /**
     * Text as sent; nothing here checks its format.
     */
    @SerializedName("phone")
    private String phone;

    @SerializedName("email")
    private String email;

    /**
     * The consult button is shown by looking this value up as a role key (kader,
     * petugas_puskesmas, dokter_puskesmas, dokter_spesialis), and the filter chips match it
     * exactly. Any other value gets no consult button.
     */
    @SerializedName("specialization")
    private String specialization;

    /**
     * Display label; when null or empty the screens show specialization instead.
     */
    @SerializedName("specialization_name")
    private String specializationName;

    /**
     * Zero or less shows "Pengalaman tidak tersedia".
     */
    @SerializedName("experience_years")
    private int experienceYears;

    /**
     * A double, so a missing key reads as 0.0 and cannot be told apart from a real zero rating.
     */
    @SerializedName("rating")
    private double rating;

    /**
     * int default 0 when absent.
     */
    @SerializedName("consultation_count")
    private int consultationCount;

    /**
     * A missing key reads as false, the same as an inactive doctor.
     */
    @SerializedName("is_active")
    private boolean isActive;

    /**
     * Kept as a String exactly as sent, so any leading zeros or letters survive.
     */
    @SerializedName("str_number")
    private String strNumber;

    @SerializedName("education")
    private String education;

    /**
     * Place of practice; only its name is shown.
     */
    @SerializedName("faskes")
    private FaskesInfo faskes;

    /**
     * Free text as sent; it is not split into days here.
     */
    @SerializedName("practice_days")
    private String practiceDays;

    /**
     * Free text as sent; it is not parsed into times here.
     */
    @SerializedName("practice_hours")
    private String practiceHours;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getPhone() {
        return phone;
    }

    public String getEmail() {
        return email;
    }

    public String getSpecialization() {
        return specialization;
    }

    /**
     * Returns specializationName despite the underscore in the method name; callers fall back to
     * getSpecialization when it is null or empty.
     */
    public String getSpecialization_name() {
        return specializationName;
    }

    public int getExperienceYears() {
        return experienceYears;
    }

    public double getRating() {
        return rating;
    }

    public int getConsultationCount() {
        return consultationCount;
    }

    public boolean isActive() {
        return isActive;
    }

    public String getStrNumber() {
        return strNumber;
    }

    public String getEducation() {
        return education;
    }

    /**
     * Null when the reply has no faskes object.
     */
    public FaskesInfo getFaskes() {
        return faskes;
    }

    public String getPracticeDays() {
        return practiceDays;
    }

    public String getPracticeHours() {
        return practiceHours;
    }

    /**
     * The doctor spinners (ArrayAdapter) show this text.
     */
    @Override
    public String toString() {
        return name;
    }
}
