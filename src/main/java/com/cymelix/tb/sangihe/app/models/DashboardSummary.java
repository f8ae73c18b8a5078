/*
 * Wraps a dashboard reply as a success flag and a SummaryData. SummaryData holds a role plus
 * optional sections for an admin view (summary counts and indicators) and a patient view (patient,
 * active_treatment, compliance). Gson fills each section from its snake_case key, and a section
 * absent from the JSON stays null, so check for null before reading inside it. Only two getters
 * derive their values: the year-to-date new-case and recovered counts fall back to the month's
 * counts when the yearly value is not above zero. Every other accessor returns its field as
 * stored.
 */
package com.cymelix.tb.sangihe.app.models;

import com.google.gson.annotations.SerializedName;

/**
 * Dashboard Summary Response Model
 * Supports both Patient and Admin/Kader dashboard data
 */
public class DashboardSummary {

    @SerializedName("success")
    private boolean success;

    /**
     * data is null when the reply has no data key, even if success is true.
     */
    @SerializedName("data")
    private SummaryData data;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public SummaryData getData() {
        return data;
    }

    public void setData(SummaryData data) {
        this.data = data;
    }

    /**
     * Summary Data - Supports both Patient and Admin views
     */
    public static class SummaryData {
        /**
         * role is the raw string sent; nothing here checks it against the sections present, so a
         * reply may carry both the patient and admin sections or neither.
         */
        @SerializedName("role")
        private String role;

        @SerializedName("summary")
        private SummaryStats summary;

        /**
         * Gson fills indicators from either the indicators key or the quality_indicators key, so
         * both reply shapes land in this one field.
         */
        @SerializedName(value = "indicators", alternate = {"quality_indicators"})
        private QualityIndicators indicators;

        // Patient-specific fields
        @SerializedName("patient")
        private PatientInfo patient;

        /**
         * activeTreatment matches ComplianceResponse.ActiveTreatment field for field but is a
         * separate type, so one cannot be assigned to the other.
         */
        @SerializedName("active_treatment")
        private ActiveTreatmentInfo activeTreatment;

        /**
         * compliance carries no has_active_treatment or today_status, unlike
         * ComplianceResponse.ComplianceData.
         */
        @SerializedName("compliance")
        private ComplianceInfo compliance;

        // Getters and Setters
        public String getRole() {
            return role;
        }

        public void setRole(String role) {
            this.role = role;
        }

        public SummaryStats getSummary() {
            return summary;
        }

        public void setSummary(SummaryStats summary) {
            this.summary = summary;
        }

        public QualityIndicators getIndicators() {
            return indicators;
        }

        public void setIndicators(QualityIndicators indicators) {
            this.indicators = indicators;
        }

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
    }

    /**
     * Summary Statistics (for Admin)
     */
    public static class SummaryStats {
        /**
         * Every count is an int that defaults to zero when its key is missing, so a zero here does
         * not show whether the backend actually sent it.
         */
        @SerializedName("total_patients")
        private int totalPatients;

        @SerializedName("active_patients")
        private int activePatients;

        @SerializedName("today_logs")
        private int todayLogs;

        @SerializedName("pending_verification")
        private int pendingVerification;

        @SerializedName("missed_today")
        private int missedToday;

        /**
         * newCasesThisMonth and recoveredThisMonth also act as fallbacks for the year-to-date
         * getters, so changing them changes those results whenever the yearly value is zero or
         * less.
         */
        @SerializedName("new_cases_this_month")
        private int newCasesThisMonth;

        @SerializedName("recovered_this_month")
        private int recoveredThisMonth;

        @SerializedName("kaders_count")
        private int kadersCount;

        /**
         * ytdNewCases is never returned raw; getYtdNewCases replaces any value of zero or less
         * with newCasesThisMonth.
         */
        @SerializedName("ytd_new_cases")
        private int ytdNewCases;

        @SerializedName("ytd_recovered")
        private int ytdRecovered;

        @SerializedName("ytd_deaths")
        private int ytdDeaths;

        @SerializedName("ytd_dropout")
        private int ytdDropout;

        // Getters and Setters
        public int getTotalPatients() {
            return totalPatients;
        }

        public void setTotalPatients(int totalPatients) {
            this.totalPatients = totalPatients;
        }

        public int getActivePatients() {
            return activePatients;
        }

        public void setActivePatients(int activePatients) {
            this.activePatients = activePatients;
        }

        public int getTodayLogs() {
            return todayLogs;
        }

        public void setTodayLogs(int todayLogs) {
            this.todayLogs = todayLogs;
        }

        public int getPendingVerification() {
            return pendingVerification;
        }

        public void setPendingVerification(int pendingVerification) {
            this.pendingVerification = pendingVerification;
        }

        public int getMissedToday() {
            return missedToday;
        }

        public void setMissedToday(int missedToday) {
            this.missedToday = missedToday;
        }

        public int getNewCasesThisMonth() {
            return newCasesThisMonth;
        }

        public void setNewCasesThisMonth(int newCasesThisMonth) {
            this.newCasesThisMonth = newCasesThisMonth;
        }

        public int getRecoveredThisMonth() {
            return recoveredThisMonth;
        }

        public void setRecoveredThisMonth(int recoveredThisMonth) {
            this.recoveredThisMonth = recoveredThisMonth;
        }

        public int getKadersCount() {
            return kadersCount;
        }

        public void setKadersCount(int kadersCount) {
            this.kadersCount = kadersCount;
        }

        // Jika ytd_new_cases = 0, fallback ke newCasesThisMonth (supaya card tidak "0")
        public int getYtdNewCases() {
            // Any value not above zero falls back, including negatives: with new_cases_this_month
            // 4, a ytd_new_cases of 0 returns 4, -1 also returns 4, and 12 returns 12 regardless
            // of the month.
            return ytdNewCases > 0 ? ytdNewCases : newCasesThisMonth;
        }

        public void setYtdNewCases(int ytdNewCases) {
            this.ytdNewCases = ytdNewCases;
        }

        /**
         * Applies the same fallback to recoveries: with recovered_this_month 3, a ytd_recovered of
         * 0 returns 3, while 20 returns 20.
         */
        public int getYtdRecovered() {
            return ytdRecovered > 0 ? ytdRecovered : recoveredThisMonth;
        }

        public void setYtdRecovered(int ytdRecovered) {
            this.ytdRecovered = ytdRecovered;
        }

        /**
         * Deaths and dropouts have no month fallback, so a missing or zero yearly value comes back
         * as zero.
         */
        public int getYtdDeaths() {
            return ytdDeaths;
        }

        public void setYtdDeaths(int ytdDeaths) {
            this.ytdDeaths = ytdDeaths;
        }

        public int getYtdDropout() {
            return ytdDropout;
        }

        public void setYtdDropout(int ytdDropout) {
            this.ytdDropout = ytdDropout;
        }
    }

    /**
     * Quality Indicators
     */
    public static class QualityIndicators {
        /**
         * All rates are doubles copied unchanged; this class does no scaling or range check.
         */
        @SerializedName("compliance_rate")
        private double complianceRate;

        @SerializedName("treatment_success_rate")
        private double treatmentSuccessRate;

        @SerializedName("dropout_rate")
        private double dropoutRate;

        @SerializedName("case_detection_rate")
        private double caseDetectionRate;

        @SerializedName("mortality_rate")
        private double mortalityRate;

        // Getters and Setters
        public double getComplianceRate() {
            return complianceRate;
        }

        public void setComplianceRate(double complianceRate) {
            this.complianceRate = complianceRate;
        }

        public double getTreatmentSuccessRate() {
            return treatmentSuccessRate;
        }

        public void setTreatmentSuccessRate(double treatmentSuccessRate) {
            this.treatmentSuccessRate = treatmentSuccessRate;
        }

        public double getDropoutRate() {
            return dropoutRate;
        }

        public void setDropoutRate(double dropoutRate) {
            this.dropoutRate = dropoutRate;
        }

        public double getCaseDetectionRate() {
            return caseDetectionRate;
        }

        public void setCaseDetectionRate(double caseDetectionRate) {
            this.caseDetectionRate = caseDetectionRate;
        }

        public double getMortalityRate() {
            return mortalityRate;
        }

        public void setMortalityRate(double mortalityRate) {
            this.mortalityRate = mortalityRate;
        }
    }

    /**
     * Patient Information (for Patient view)
     */
    public static class PatientInfo {
        /**
         * PatientInfo, ActiveTreatmentInfo and ComplianceInfo have getters only, so their fields
         * are set by Gson's reflection and not by setters.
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
     * Active Treatment Information (for Patient view)
     */
    public static class ActiveTreatmentInfo {
        @SerializedName("id")
        private String id;

        @SerializedName("start_date")
        private String startDate;

        @SerializedName("phase")
        private String phase;

        /**
         * remainingDays reads as zero both when the backend sends zero and when the key is absent.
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
     * Compliance Information (for Patient view)
     */
    public static class ComplianceInfo {
        @SerializedName("total_logs")
        private int totalLogs;

        @SerializedName("valid_logs")
        private int validLogs;

        /**
         * complianceRate arrives alongside total_logs and valid_logs but is not computed from them
         * here; it is whatever the backend supplied.
         */
        @SerializedName("compliance_rate")
        private double complianceRate;

        @SerializedName("missed_days")
        private int missedDays;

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
}
