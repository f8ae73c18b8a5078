/*
 * Wraps a compliance reply in a success flag, a message and a nested ComplianceData, which holds
 * counts, a rate, today's status and the active treatment. Gson fills each field from the
 * snake_case key in its @SerializedName. When a key is absent, primitives stay false or zero and
 * objects stay null. Every nested type also implements Serializable, so Java serialization can
 * write the whole object tree.
 */
package com.cymelix.tb.sangihe.app.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Model for Compliance Status from Backend
 */
public class ComplianceResponse implements Serializable {

    @SerializedName("success")
    private boolean success;

    @SerializedName("message")
    private String message;

    /**
     * data stays null when the reply has no data key, so check getData() for null before reading
     * its fields.
     */
    @SerializedName("data")
    private ComplianceData data;

    // Getters and Setters
    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public ComplianceData getData() {
        return data;
    }

    public void setData(ComplianceData data) {
        this.data = data;
    }

    // Inner class for compliance data
    public static class ComplianceData implements Serializable {
        /**
         * A missing has_active_treatment key reads as false, the same as an explicit false.
         */
        @SerializedName("has_active_treatment")
        private boolean hasActiveTreatment;

        /**
         * complianceRate is stored exactly as sent, with no scaling or range check, so the backend
         * decides whether it is 0–1 or 0–100.
         */
        @SerializedName("compliance_rate")
        private double complianceRate;

        @SerializedName("total_logs")
        private int totalLogs;

        @SerializedName("valid_logs")
        private int validLogs;

        @SerializedName("missed_days")
        private int missedDays;

        @SerializedName("consecutive_missed_days")
        private int consecutiveMissedDays;

        /**
         * todayStatus and activeTreatment are nested objects and stay null when their keys are
         * absent, unlike the primitive fields, which default to zero or false.
         */
        @SerializedName("today_status")
        private TodayStatus todayStatus;

        @SerializedName("active_treatment")
        private ActiveTreatment activeTreatment;

        // Getters and Setters
        public boolean isHasActiveTreatment() {
            return hasActiveTreatment;
        }

        public void setHasActiveTreatment(boolean hasActiveTreatment) {
            this.hasActiveTreatment = hasActiveTreatment;
        }

        public double getComplianceRate() {
            return complianceRate;
        }

        public void setComplianceRate(double complianceRate) {
            this.complianceRate = complianceRate;
        }

        public int getTotalLogs() {
            return totalLogs;
        }

        public void setTotalLogs(int totalLogs) {
            this.totalLogs = totalLogs;
        }

        public int getValidLogs() {
            return validLogs;
        }

        public void setValidLogs(int validLogs) {
            this.validLogs = validLogs;
        }

        public int getMissedDays() {
            return missedDays;
        }

        public void setMissedDays(int missedDays) {
            this.missedDays = missedDays;
        }

        public int getConsecutiveMissedDays() {
            return consecutiveMissedDays;
        }

        public void setConsecutiveMissedDays(int consecutiveMissedDays) {
            this.consecutiveMissedDays = consecutiveMissedDays;
        }

        public TodayStatus getTodayStatus() {
            return todayStatus;
        }

        public void setTodayStatus(TodayStatus todayStatus) {
            this.todayStatus = todayStatus;
        }

        public ActiveTreatment getActiveTreatment() {
            return activeTreatment;
        }

        public void setActiveTreatment(ActiveTreatment activeTreatment) {
            this.activeTreatment = activeTreatment;
        }
    }

    // Inner class for today status
    public static class TodayStatus implements Serializable {
        @SerializedName("has_taken")
        private boolean hasTaken;

        /**
         * Gson binds this field through the key is_verified, not through the getter name
         * isVerified().
         */
        @SerializedName("is_verified")
        private boolean isVerified;

        @SerializedName("status")
        private String status;

        // Getters
        public boolean isHasTaken() {
            return hasTaken;
        }

        public boolean isVerified() {
            return isVerified;
        }

        public String getStatus() {
            return status;
        }
    }

    // Inner class for active treatment
    public static class ActiveTreatment implements Serializable {
        @SerializedName("id")
        private String id;

        /**
         * startDate is kept as the raw string sent; nothing here parses it as a date.
         */
        @SerializedName("start_date")
        private String startDate;

        @SerializedName("phase")
        private String phase;

        /**
         * remainingDays reads as zero both when the backend sends zero and when the key is
         * missing.
         */
        @SerializedName("remaining_days")
        private int remainingDays;

        // Getters
        public String getId() {
            return id;
        }

        public String getStartDate() {
            return startDate;
        }

        public String getPhase() {
            return phase;
        }

        public int getRemainingDays() {
            return remainingDays;
        }
    }
}
