/*
 * Maps a reports summary response whose data splits into five sections. They are patient counts by
 * sex, treatment counts by outcome, medication log counts by validation state, an average
 * compliance rate and extra figures for kaders and this month's new cases. Each section is a
 * separate static class that Gson fills from its own JSON key, and each is null when that key is
 * missing. The classes store the numbers only; nothing checks that parts add up to a total, such
 * as male plus female against total.
 */
package com.cymelix.tb.sangihe.app.models;

import com.google.gson.annotations.SerializedName;

/**
 * Reports - Summary Statistics Response
 */
public class ReportSummaryResponse {

    @SerializedName("success")
    private boolean success;

    @SerializedName("data")
    private ReportData data;

    public boolean isSuccess() {
        return success;
    }

    public ReportData getData() {
        return data;
    }

    public static class ReportData {
        @SerializedName("patients")
        private PatientStats patients;

        @SerializedName("treatments")
        private TreatmentStats treatments;

        @SerializedName("medication_logs")
        private MedicationLogStats medicationLogs;

        @SerializedName("compliance")
        private ComplianceStats compliance;

        /**
         * Null when the server sends no "extra" object, regardless of whether the other four
         * sections are present.
         */
        @SerializedName("extra")
        private ExtraStats extra;

        public PatientStats getPatients() {
            return patients;
        }

        public TreatmentStats getTreatments() {
            return treatments;
        }

        public MedicationLogStats getMedicationLogs() {
            return medicationLogs;
        }

        public ComplianceStats getCompliance() {
            return compliance;
        }

        public ExtraStats getExtra() {
            return extra;
        }
    }

    public static class PatientStats {
        /**
         * male and female are separate counts; total is read as sent, not derived from them.
         */
        @SerializedName("total")
        private int total;

        @SerializedName("male")
        private int male;

        @SerializedName("female")
        private int female;

        public int getTotal() {
            return total;
        }

        public int getMale() {
            return male;
        }

        public int getFemale() {
            return female;
        }
    }

    public static class TreatmentStats {
        @SerializedName("total")
        private int total;

        /**
         * Read as sent; for example, total 10 with 6 active, 3 completed and 1 discontinued adds
         * up, but no code here enforces that.
         */
        @SerializedName("active")
        private int active;

        @SerializedName("completed")
        private int completed;

        @SerializedName("discontinued")
        private int discontinued;

        public int getTotal() {
            return total;
        }

        public int getActive() {
            return active;
        }

        public int getCompleted() {
            return completed;
        }

        public int getDiscontinued() {
            return discontinued;
        }
    }

    public static class MedicationLogStats {
        @SerializedName("total")
        private int total;

        @SerializedName("valid")
        private int valid;

        @SerializedName("invalid")
        private int invalid;

        /**
         * pending sits beside valid and invalid, and as in the other sections their sum is not
         * checked against total.
         */
        @SerializedName("pending")
        private int pending;

        public int getTotal() {
            return total;
        }

        public int getValid() {
            return valid;
        }

        public int getInvalid() {
            return invalid;
        }

        public int getPending() {
            return pending;
        }
    }

    public static class ComplianceStats {
        /**
         * A double, so an average such as 92.5 keeps its fraction; it reads 0.0 when the key is
         * missing.
         */
        @SerializedName("average_rate")
        private double averageRate;

        public double getAverageRate() {
            return averageRate;
        }
    }

    public static class ExtraStats {
        @SerializedName("total_kaders")
        private int totalKaders;

        /**
         * An int that reads 0 both when the key is missing and when there really were no new
         * cases.
         */
        @SerializedName("new_cases_this_month")
        private int newCasesThisMonth;

        public int getTotalKaders() {
            return totalKaders;
        }

        public int getNewCasesThisMonth() {
            return newCasesThisMonth;
        }
    }
}
