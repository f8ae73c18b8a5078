/*
 * Gson target for one recorded medication-intake entry: when it was recorded, how it was uploaded,
 * the video, the nested patient, the place, and the verification result with who made it and when.
 * All timestamps stay as raw strings and the coordinates are primitive doubles, so this class does
 * no parsing or validation. It is read-only, with getters and no setters.
 */
package com.cymelix.tb.sangihe.app.models;

import com.google.gson.annotations.SerializedName;

/**
 * Model untuk log minum obat (e-DOT): satu video rekaman pasien beserta status verifikasinya
 */
public class MedicationLog {

    /**
     * A String, because screens pass it on as the Intent extra log_id and read it back with
     * getStringExtra.
     */
    @SerializedName("id")
    private String id;

    /**
     * Raw text as sent, expected as "yyyy-MM-dd HH:mm:ss". The e-DOT history falls back to
     * created_at when it is null.
     */
    @SerializedName("recorded_at")
    private String recordedAt;

    @SerializedName("created_at")
    private String createdAt;

    /**
     * pending, valid or invalid.
     */
    @SerializedName("status_pengawas")
    private String statusPengawas;

    /**
     * real_time or delayed.
     */
    @SerializedName("upload_method")
    private String uploadMethod;

    /**
     * Free text from the server; null when the key is absent.
     */
    @SerializedName("verification_note")
    private String verificationNote;

    /**
     * Played by ExoPlayer as given, so it must be an absolute URL.
     */
    @SerializedName("video_url")
    private String videoUrl;

    /**
     * Nested patient with its user; the screens show patient.user.name.
     */
    @SerializedName("patient")
    private Patient patient;

    /**
     * Nothing here links it to latitude or longitude; either may be present without the other.
     */
    @SerializedName("location_name")
    private String locationName;

    /**
     * Primitive doubles, so a missing or null key reads as 0, which the screens treat as "no
     * coordinates". Gson also accepts a quoted number here.
     */
    @SerializedName("latitude")
    private double latitude;

    @SerializedName("longitude")
    private double longitude;

    /**
     * The user who verified the log; null while it is pending.
     */
    @SerializedName("verifikator")
    private User verifikator;

    /**
     * Raw timestamp text, left unparsed like recorded_at and created_at.
     */
    @SerializedName("verified_at")
    private String verifiedAt;

    public String getId() {
        return id;
    }

    public String getRecordedAt() {
        return recordedAt;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    /**
     * Returns the raw key; callers compare it against pending, valid and invalid themselves.
     */
    public String getStatusPengawas() {
        return statusPengawas;
    }

    public String getUploadMethod() {
        return uploadMethod;
    }

    public String getVerificationNote() {
        return verificationNote;
    }

    public String getVideoUrl() {
        return videoUrl;
    }

    public Patient getPatient() {
        return patient;
    }

    public String getLocationName() {
        return locationName;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public User getVerifikator() {
        return verifikator;
    }

    public String getVerifiedAt() {
        return verifiedAt;
    }
}
