/*
 * Holds the JSON body of a patient dashboard response as Gson parses it: a success flag and a data
 * object. The data object groups the patient's identity, the active treatment, compliance counts,
 * today's medication status, the latest diagnosis, the current status and an unread notification
 * count. Each section is its own static class, so Gson builds the whole tree in one pass by
 * matching each @SerializedName key to a field. A key missing from the JSON leaves its field at
 * the Java default: null for objects and strings, false for booleans and 0 for numbers. Callers
 * should therefore check sections for null before reading them.
 */
package com.cymelix.tb.sangihe.app.models;

import com.google.gson.annotations.SerializedName;

/**
 * Patient Dashboard Response
 */
public class PatientDashboard {

    /**
     * Stays false when the response has no "success" key, which reads the same as an explicit
     * false.
     */
    @SerializedName("success")
    private boolean success;

    /**
     * Null when the response omits "data", so check isSuccess and this value before reading any
     * section.
     */
    @SerializedName("data")
    private PatientDashboardData data;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public PatientDashboardData getData() {
        return data;
    }

    public void setData(PatientDashboardData data) {
        this.data = data;
    }

    /**
     * Inner data class containing all dashboard info
     */
    public static class PatientDashboardData {
        /**
         * Each section below is a separate object, and any one of them may be null on its own when
         * the server leaves it out while sending the others.
         */
        @SerializedName("patient")
        private PatientInfo patient;

        @SerializedName("active_treatment")
        private ActiveTreatmentInfo activeTreatment;

        @SerializedName("compliance")
        private ComplianceInfo compliance;

        @SerializedName("today_status")
        private TodayStatusInfo todayStatus;

        @SerializedName("latest_diagnosis")
        private DiagnosisInfo latestDiagnosis;

        @SerializedName("current_status")
        private CurrentStatusInfo currentStatus;

        /**
         * A primitive int, so a missing key reads as 0 and cannot be told apart from a real count
         * of zero.
         */
        @SerializedName("unread_notifications")
        private int unreadNotifications;

        // Getters and Setters
        public PatientInfo getPatient() {
            return patient;
        }

        public void setPatient(PatientInfo patient) {
            this.patient = patient;
        }

        public ActiveTreatmentInfo getActiveTreatment() {
            return activeTreatment;
        }

        public void setActiveTreatment(ActiveTreatmentInfo activeTreatment) {
            this.activeTreatment = activeTreatment;
        }

        public ComplianceInfo getCompliance() {
            return compliance;
        }

        public void setCompliance(ComplianceInfo compliance) {
            this.compliance = compliance;
        }

        public TodayStatusInfo getTodayStatus() {
            return todayStatus;
        }

        public void setTodayStatus(TodayStatusInfo todayStatus) {
            this.todayStatus = todayStatus;
        }

        public DiagnosisInfo getLatestDiagnosis() {
            return latestDiagnosis;
        }

        public void setLatestDiagnosis(DiagnosisInfo latestDiagnosis) {
            this.latestDiagnosis = latestDiagnosis;
        }

        public CurrentStatusInfo getCurrentStatus() {
            return currentStatus;
        }

        public void setCurrentStatus(CurrentStatusInfo currentStatus) {
            this.currentStatus = currentStatus;
        }

        public int getUnreadNotifications() {
            return unreadNotifications;
        }

        public void setUnreadNotifications(int unreadNotifications) {
            this.unreadNotifications = unreadNotifications;
        }
    }

    /**
     * Patient basic info
     */
    public static class PatientInfo {
        /**
         * PatientInfo has no setters, so its values are set only when Gson fills the fields by
         * reflection during parsing.
         */
        @SerializedName("id")
        private String id;

        @SerializedName("nik")
        private String nik;

        @SerializedName("name")
        private String name;

        public String getId() {
            return id;
        }

        public String getNik() {
            return nik;
        }

        public String getName() {
            return name;
        }
    }

    /**
     * Active treatment details
     */
    public static class ActiveTreatmentInfo {
        @SerializedName("id")
        private String id;

        /**
         * Kept as the raw string from the server; no date parsing happens in this model.
         */
        @SerializedName("start_date")
        private String startDate;

        @SerializedName("phase")
        private String phase;

        /**
         * Carries the server's count as is; nothing here derives it from startDate, and a missing
         * key also reads as 0.
         */
        @SerializedName("remaining_days")
        private int remainingDays;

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

    /**
     * Compliance statistics
     */
    public static class ComplianceInfo {
        /**
         * The rate below is read as sent rather than computed from totalLogs and validLogs, so
         * this class keeps no link between the three values.
         */
        @SerializedName("total_logs")
        private int totalLogs;

        @SerializedName("valid_logs")
        private int validLogs;

        /**
         * A double, so a fractional rate such as 85.5 keeps its fraction after parsing.
         */
        @SerializedName("compliance_rate")
        private double complianceRate;

        @SerializedName("missed_days")
        private int missedDays;

        /**
         * Stored separately from missedDays; neither value is computed from the other here.
         */
        @SerializedName("consecutive_missed_days")
        private int consecutiveMissedDays;

        public int getTotalLogs() {
            return totalLogs;
        }

        public int getValidLogs() {
            return validLogs;
        }

        public double getComplianceRate() {
            return complianceRate;
        }

        public int getMissedDays() {
            return missedDays;
        }

        public int getConsecutiveMissedDays() {
            return consecutiveMissedDays;
        }
    }

    /**
     * Today's medication status
     */
    public static class TodayStatusInfo {
        /**
         * hasTaken and isVerified are separate booleans that both default to false, so a response
         * without them reads as not taken and not verified.
         */
        @SerializedName("has_taken")
        private boolean hasTaken;

        @SerializedName("status")
        private String status;

        @SerializedName("is_verified")
        private boolean isVerified;

        public boolean isHasTaken() {
            return hasTaken;
        }

        /**
         * Returns the isVerified field; a field and a method may share a name because Java keeps
         * fields and methods in separate namespaces.
         */
        public boolean isVerified() {
            return isVerified;
        }

        public String getStatus() {
            return status;
        }
    }

    /**
     * Latest diagnosis info
     */
    public static class DiagnosisInfo {
        @SerializedName("date")
        private String date;

        @SerializedName("tb_type")
        private String tbType;

        @SerializedName("hiv_status")
        private String hivStatus;

        public String getDate() {
            return date;
        }

        public String getTbType() {
            return tbType;
        }

        public String getHivStatus() {
            return hivStatus;
        }
    }

    /**
     * Current status info
     */
    public static class CurrentStatusInfo {
        /**
         * Both values are plain strings with no fixed set of allowed statuses and no date parsing
         * in this class.
         */
        @SerializedName("status")
        private String status;

        @SerializedName("date")
        private String date;

        public String getStatus() {
            return status;
        }

        public String getDate() {
            return date;
        }
    }
}
