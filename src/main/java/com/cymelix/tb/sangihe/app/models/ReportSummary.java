/*
 * Maps a report summary response: a success flag and a data object holding a per-regency
 * comparison list, a month-by-month trend list and the report date. Regency rows carry totals,
 * active counts and a double success rate. Trend rows pair a month label with new and recovered
 * counts. Everything is read-only and filled by Gson, so missing lists are null and missing
 * numbers are 0.
 */
package com.cymelix.tb.sangihe.app.models;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Model for Reports Summary Data
 */
public class ReportSummary {

    @SerializedName("success")
    private boolean success;

    @SerializedName("data")
    private Data data;

    public boolean isSuccess() {
        return success;
    }

    public Data getData() {
        return data;
    }

    public static class Data {
        /**
         * Both lists keep the order of the JSON arrays, since nothing here sorts them, and each is
         * null rather than empty when its key is missing.
         */
        @SerializedName("regency_comparison")
        private List<RegencyComparison> regencyComparison;

        @SerializedName("monthly_trend")
        private List<MonthlyTrend> monthlyTrend;

        /**
         * A raw string that is not parsed into a date in this class.
         */
        @SerializedName("report_date")
        private String reportDate;

        public List<RegencyComparison> getRegencyComparison() {
            return regencyComparison;
        }

        public List<MonthlyTrend> getMonthlyTrend() {
            return monthlyTrend;
        }

        public String getReportDate() {
            return reportDate;
        }
    }

    public static class RegencyComparison {
        @SerializedName("regency_name")
        private String regencyName;

        @SerializedName("total_patients")
        private int totalPatients;

        @SerializedName("active_patients")
        private int activePatients;

        /**
         * A double, so a fractional rate such as 72.4 keeps its fraction.
         */
        @SerializedName("success_rate")
        private double successRate;

        public String getRegencyName() {
            return regencyName;
        }

        public int getTotalPatients() {
            return totalPatients;
        }

        public int getActivePatients() {
            return activePatients;
        }

        public double getSuccessRate() {
            return successRate;
        }
    }

    public static class MonthlyTrend {
        /**
         * Kept as the label the server sends; it is not parsed into a date, so sorting by it
         * compares text.
         */
        @SerializedName("month")
        private String month;

        @SerializedName("new_cases")
        private int newCases;

        @SerializedName("recovered")
        private int recovered;

        public String getMonth() {
            return month;
        }

        public int getNewCases() {
            return newCases;
        }

        public int getRecovered() {
            return recovered;
        }
    }
}
