package com.cymelix.tb.sangihe.app.models;

import com.google.gson.annotations.SerializedName;
import com.cymelix.tb.sangihe.app.R;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Individual escalation history item model
 */
public class EscalationHistoryItem implements Serializable {

    @SerializedName("id")
    private String id;

    @SerializedName("doctor_name")
    private String doctorName;

    /**
     * Role of the doctor/helper:
     * - kader: Kader TB
     * - petugas_puskesmas: Petugas Puskesmas
     * - dokter_puskesmas: Dokter Puskesmas
     * - dokter_spesialis: Dokter Spesialis
     * - admin_dinkes: Admin Dinas Kesehatan
     */
    @SerializedName("doctor_role")
    private String doctorRole;

    /**
     * Status of the consultation:
     * - waiting: Menunggu diproses
     * - in_progress: Sedang berlangsung
     * - completed: Selesai
     * - cancelled: Dibatalkan
     * - escalated: Di-escalate
     */
    @SerializedName("status")
    private String status;

    @SerializedName("escalation_reason")
    private String escalationReason;

    @SerializedName("created_at")
    private String createdAt;

    /**
     * The field is named isOriginal, with getter isOriginal() and setter setOriginal(). The JSON
     * key is fixed by the annotation.
     */
    @SerializedName("is_original")
    private boolean isOriginal;

    @SerializedName("level")
    private int level;

    // Getters and Setters
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getDoctorName() {
        // Never returns null. A missing name becomes "Tidak diketahui", so callers cannot detect
        // the absence through this getter.
        return doctorName != null ? doctorName : "Tidak diketahui";
    }

    public void setDoctorName(String doctorName) {
        this.doctorName = doctorName;
    }

    public String getDoctorRole() {
        return doctorRole;
    }

    public void setDoctorRole(String doctorRole) {
        this.doctorRole = doctorRole;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getEscalationReason() {
        return escalationReason;
    }

    public void setEscalationReason(String escalationReason) {
        this.escalationReason = escalationReason;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }

    public boolean isOriginal() {
        return isOriginal;
    }

    public void setOriginal(boolean original) {
        isOriginal = original;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    /**
     * Get formatted role name for display (Indonesian)
     */
    public String getFormattedRole() {
        // A null role gives the English "Unknown". Unmatched roles are returned raw, and the
        // switch is case-sensitive.
        if (doctorRole == null)
            return "Unknown";

        switch (doctorRole) {
            case "kader":
                return "Kader TB";
            case "petugas_puskesmas":
                return "Petugas Puskesmas";
            case "dokter_puskesmas":
                return "Dokter Puskesmas";
            case "dokter_spesialis":
                return "Dokter Spesialis";
            case "admin_dinkes":
                return "Admin Dinas Kesehatan";
            default:
                return doctorRole;
        }
    }

    /**
     * Get formatted status name for display (Indonesian)
     */
    public String getFormattedStatus() {
        // A null status gives an empty string. Unknown values are returned unchanged, without the
        // symbol prefix the known labels carry.
        if (status == null)
            return "";

        switch (status) {
            case "waiting":
                return "⏳ Menunggu";
            case "in_progress":
                return "💬 Sedang Berlangsung";
            case "completed":
                return "✓ Selesai";
            case "cancelled":
                return "✗ Dibatalkan";
            case "escalated":
                return "↑ Di-Escalate";
            default:
                return status;
        }
    }

    /**
     * Get formatted date for display
     * Input format: "2024-12-11T10:30:45.000Z"
     * Output format: "11 Dec 2024, 10:30"
     */
    public String getFormattedDate() {
        if (createdAt == null)
            return "";

        try {
            // Handle various date formats from backend
            String dateStr = createdAt;

            // Remove milliseconds and timezone if present
            // Format: "2024-12-11T10:30:45.000Z" -> "2024-12-11T10:30:45"
            if (dateStr.length() > 19) {
                // Keeps the first 19 characters, "yyyy-MM-ddTHH:mm:ss". Any "Z" or offset is
                // dropped here. A trailing "Z" is read as UTC below; any other time is read in the
                // device's default time zone.
                dateStr = dateStr.substring(0, 19);
            }

            // New formatters are built on every call because SimpleDateFormat is not thread-safe.
            // MMM follows the device locale, so "Dec" in the sample appears only in English
            // locales.
            SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());
            SimpleDateFormat outputFormat = new SimpleDateFormat("dd MMM yyyy, HH:mm", Locale.getDefault());
            if (createdAt.endsWith("Z")) {
                inputFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            }

            // A date-only string such as "2024-12-11" has no time part. It fails to parse and
            // falls through to the catch, which returns createdAt.
            Date date = inputFormat.parse(dateStr);
            return outputFormat.format(date);
        } catch (Exception e) {
            // If parsing fails, return original date string
            return createdAt;
        }
    }

    /**
     * Get status icon drawable resource for UI
     */
    public int getStatusIcon() {
        // A null status and an unknown status both fall back to the clock icon, the same as
        // "waiting".
        if (status == null)
            return R.drawable.ic_clock;

        switch (status) {
            case "waiting":
                return R.drawable.ic_clock;
            case "in_progress":
                return R.drawable.ic_chat;
            case "completed":
                return R.drawable.ic_check;
            case "cancelled":
                return R.drawable.ic_close;
            case "escalated":
                return R.drawable.ic_assign;
            default:
                return R.drawable.ic_clock;
        }
    }
}
