/*
 * Three-level Gson model of a compliance chart reply: a success flag, then a data object holding
 * one daily series and a list of weekly points. Daily values come as parallel lists indexed by
 * day, and weekly values as label and rate pairs. Nothing here checks the list lengths or whether
 * a value falls within range.
 */
package com.cymelix.tb.sangihe.app.models;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Reply of GET patient-treatments/{id}/compliance-chart
 */
public class ComplianceChart {

    /**
     * The charts are drawn only when this is true; a missing key reads as false.
     */
    @SerializedName("success")
    private boolean success;

    /**
     * Null when the reply has no data key, even if success is true.
     */
    @SerializedName("data")
    private ChartData data;

    public boolean isSuccess() {
        return success;
    }

    public ChartData getData() {
        return data;
    }

    /**
     * Either part stays null when its key is absent, independent of the other.
     */
    public static class ChartData {
        @SerializedName("daily")
        private DailyChart daily;

        @SerializedName("weekly")
        private List<WeeklyChart> weekly;

        public DailyChart getDaily() {
            return daily;
        }

        public List<WeeklyChart> getWeekly() {
            return weekly;
        }
    }

    /**
     * Three parallel lists, one entry per day. taken and missed must be at least as long as
     * labels, or drawing the bar chart throws.
     */
    public static class DailyChart {
        @SerializedName("labels")
        private List<String> labels;

        /**
         * Index i of taken and of missed belongs to labels.get(i); for example, seven labels need
         * at least seven counts in each list.
         */
        @SerializedName("taken")
        private List<Integer> taken;

        /**
         * Boxed Integer, so a JSON null entry parses to null rather than 0.
         */
        @SerializedName("missed")
        private List<Integer> missed;

        public List<String> getLabels() {
            return labels;
        }

        public List<Integer> getTaken() {
            return taken;
        }

        public List<Integer> getMissed() {
            return missed;
        }
    }

    public static class WeeklyChart {
        /**
         * Axis label of the week.
         */
        @SerializedName("week")
        private String week;

        /**
         * Percentage, plotted on a fixed 0 to 100 axis.
         */
        @SerializedName("rate")
        private double rate;

        public String getWeek() {
            return week;
        }

        public double getRate() {
            return rate;
        }
    }
}
