/*
 * Holds the parsed early-warning reply as three nested layers: the response with its success flag,
 * a data object, and the list of warning items. Callers walk isSuccess, getData and getWarnings in
 * that order. Gson leaves an object field null when its key is absent, so data and the list can
 * each be null even when success is true.
 */
package com.cymelix.tb.sangihe.app.models;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Reply of GET dashboard/early-warning
 */
public class EarlyWarningResponse {

    /**
     * A missing "success" reads as false, and the dashboard then hides the warning list.
     */
    @SerializedName("success")
    private boolean success;

    @SerializedName("data")
    private EarlyWarningData data;

    public boolean isSuccess() {
        return success;
    }

    public EarlyWarningData getData() {
        return data;
    }

    public static class EarlyWarningData {
        @SerializedName("warnings")
        private List<WarningItem> warnings;

        public List<WarningItem> getWarnings() {
            return warnings;
        }
    }

    /**
     * One warning; all four fields are raw strings taken from the JSON, with no parsing or
     * defaults applied here.
     */
    public static class WarningItem {
        @SerializedName("title")
        private String title;

        @SerializedName("message")
        private String message;

        /**
         * kader or puskesmas; any other value is shown as Kabupaten.
         */
        @SerializedName("level")
        private String level;

        /**
         * Expected as "yyyy-MM-dd HH:mm:ss"; other text is shown as sent.
         */
        @SerializedName("deadline")
        private String deadline;

        public String getTitle() {
            return title;
        }

        public String getMessage() {
            return message;
        }

        public String getLevel() {
            return level;
        }

        public String getDeadline() {
            return deadline;
        }
    }
}
