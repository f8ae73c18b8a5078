/*
 * Holds one screening record as exchanged in JSON through Gson, with each field bound by
 * @SerializedName to its snake_case key; being Serializable, it can also travel through Java
 * serialization, for example as an Intent extra. Patient details, symptom flags, risk-factor flags
 * and the returned score, level, recommendation and status sit side by side as plain fields.
 * Nothing here computes the score or level. The helper methods at the end only turn the stored
 * riskLevel and coughDuration codes into display text or a color resource, passing unknown codes
 * through and treating null as empty or gray.
 */
package com.cymelix.tb.sangihe.app.models;

import com.google.gson.annotations.SerializedName;
import com.cymelix.tb.sangihe.app.R;

import java.io.Serializable;

public class Skrining implements Serializable {
    @SerializedName("id")
    private String id;

    @SerializedName("patient_name")
    private String patientName;

    @SerializedName("patient_nik")
    private String patientNik;

    @SerializedName("patient_phone")
    private String patientPhone;

    /**
     * A missing or null age key leaves the default 0, because Gson does not assign null to a
     * primitive field, so an age of 0 cannot be told apart from an absent one.
     */
    @SerializedName("age")
    private int age;

    @SerializedName("gender")
    private String gender;

    // Gejala TB
    @SerializedName("cough_duration")
    private String coughDuration; // none, 1_week, 2_weeks, 3_weeks, more_than_3_weeks

    /**
     * This flag and every boolean flag after it default to false when their key is absent from the
     * JSON, which reads the same as an explicit false.
     */
    @SerializedName("has_blood_cough")
    private boolean hasBloodCough;

    @SerializedName("has_fever")
    private boolean hasFever;

    @SerializedName("has_night_sweat")
    private boolean hasNightSweat;

    @SerializedName("weight_loss")
    private boolean weightLoss;

    @SerializedName("chest_pain")
    private boolean chestPain;

    @SerializedName("fatigue")
    private boolean fatigue;

    @SerializedName("appetite_loss")
    private boolean appetiteLoss;

    // Faktor Risiko
    @SerializedName("close_contact_with_tb")
    private boolean closeContactWithTb;

    @SerializedName("hiv_positive")
    private boolean hivPositive;

    @SerializedName("diabetes")
    private boolean diabetes;

    @SerializedName("smoker")
    private boolean smoker;

    // Results
    @SerializedName("risk_score")
    private int riskScore;

    /**
     * Stored independently of riskScore, and nothing in this class keeps the two consistent, so
     * the helpers show whatever level string was received or set.
     */
    @SerializedName("risk_level")
    private String riskLevel; // rendah, sedang, tinggi

    @SerializedName("recommendation")
    private String recommendation;

    /**
     * Held as the raw string received; unlike riskLevel, it has no display helper here.
     */
    @SerializedName("status")
    private String status;

    /**
     * Kept as the text received, with no date parsing in this class.
     */
    @SerializedName("created_at")
    private String createdAt;

    // Getters and Setters
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getPatientName() {
        return patientName;
    }

    public void setPatientName(String patientName) {
        this.patientName = patientName;
    }

    public String getPatientNik() {
        return patientNik;
    }

    public void setPatientNik(String patientNik) {
        this.patientNik = patientNik;
    }

    public String getPatientPhone() {
        return patientPhone;
    }

    public void setPatientPhone(String patientPhone) {
        this.patientPhone = patientPhone;
    }

    public int getAge() {
        return age;
    }

    public void setAge(int age) {
        this.age = age;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public String getCoughDuration() {
        return coughDuration;
    }

    /**
     * Accepts any string; only the five codes listed on the field get a label from
     * getCoughDurationText.
     */
    public void setCoughDuration(String coughDuration) {
        this.coughDuration = coughDuration;
    }

    public boolean isHasBloodCough() {
        return hasBloodCough;
    }

    public void setHasBloodCough(boolean hasBloodCough) {
        this.hasBloodCough = hasBloodCough;
    }

    public boolean isHasFever() {
        return hasFever;
    }

    public void setHasFever(boolean hasFever) {
        this.hasFever = hasFever;
    }

    public boolean isHasNightSweat() {
        return hasNightSweat;
    }

    public void setHasNightSweat(boolean hasNightSweat) {
        this.hasNightSweat = hasNightSweat;
    }

    public boolean isWeightLoss() {
        return weightLoss;
    }

    public void setWeightLoss(boolean weightLoss) {
        this.weightLoss = weightLoss;
    }

    public boolean isChestPain() {
        return chestPain;
    }

    public void setChestPain(boolean chestPain) {
        this.chestPain = chestPain;
    }

    public boolean isFatigue() {
        return fatigue;
    }

    public void setFatigue(boolean fatigue) {
        this.fatigue = fatigue;
    }

    public boolean isAppetiteLoss() {
        return appetiteLoss;
    }

    public void setAppetiteLoss(boolean appetiteLoss) {
        this.appetiteLoss = appetiteLoss;
    }

    public boolean isCloseContactWithTb() {
        return closeContactWithTb;
    }

    public void setCloseContactWithTb(boolean closeContactWithTb) {
        this.closeContactWithTb = closeContactWithTb;
    }

    public boolean isHivPositive() {
        return hivPositive;
    }

    public void setHivPositive(boolean hivPositive) {
        this.hivPositive = hivPositive;
    }

    public boolean isDiabetes() {
        return diabetes;
    }

    public void setDiabetes(boolean diabetes) {
        this.diabetes = diabetes;
    }

    public boolean isSmoker() {
        return smoker;
    }

    public void setSmoker(boolean smoker) {
        this.smoker = smoker;
    }

    public int getRiskScore() {
        return riskScore;
    }

    public void setRiskScore(int riskScore) {
        this.riskScore = riskScore;
    }

    public String getRiskLevel() {
        return riskLevel;
    }

    /**
     * No check is made that the value is one of the codes the helpers recognise; any other string
     * is later shown as-is by getRiskLevelText and gets the gray color.
     */
    public void setRiskLevel(String riskLevel) {
        this.riskLevel = riskLevel;
    }

    public String getRecommendation() {
        return recommendation;
    }

    public void setRecommendation(String recommendation) {
        this.recommendation = recommendation;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }

    // Helper methods
    public String getRiskLevelText() {
        // Null yields an empty string instead of a label. The switch compares exactly, so case
        // matters: "tinggi" maps to its label, while "Tinggi" falls to default and is returned
        // unchanged.
        if (riskLevel == null) return "";
        switch (riskLevel) {
            case "rendah": return "Risiko Rendah";
            case "sedang": return "Risiko Sedang";
            case "tinggi": return "Risiko Tinggi";
            default: return riskLevel;
        }
    }

    /**
     * Returns a color resource id from R.color, not a packed ARGB value, so a caller must resolve
     * it, for example with ContextCompat.getColor, before applying it. Null and every unrecognised
     * level share the gray resource.
     */
    public int getRiskLevelColor() {
        if (riskLevel == null) return R.color.gray;
        switch (riskLevel) {
            case "rendah": return R.color.success;
            case "sedang": return R.color.warning;
            case "tinggi": return R.color.error;
            default: return R.color.gray;
        }
    }

    public String getCoughDurationText() {
        // Same pattern as getRiskLevelText: for example "2_weeks" becomes "2 minggu", an unknown
        // code such as "4_weeks" is returned unchanged, and null gives an empty string.
        if (coughDuration == null) return "";
        switch (coughDuration) {
            case "none": return "Tidak batuk";
            case "1_week": return "1 minggu";
            case "2_weeks": return "2 minggu";
            case "3_weeks": return "3 minggu";
            case "more_than_3_weeks": return "Lebih dari 3 minggu";
            default: return coughDuration;
        }
    }
}
