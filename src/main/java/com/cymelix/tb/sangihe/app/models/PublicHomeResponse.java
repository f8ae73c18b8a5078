/*
 * Maps the public home response: a success flag and a data object with summary stats, a news list
 * and a three-level regional hierarchy. The hierarchy nests regencies, each with districts, and
 * each district with puskesmas entries. Every level carries an int id, a name and its own
 * total_patients count as sent by the server. No class sums the child counts, so a parent's total
 * is read as given rather than derived from its children. All fields are getter-only and filled by
 * Gson, and lists are null when their keys are absent.
 */
package com.cymelix.tb.sangihe.app.models;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class PublicHomeResponse {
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
        @SerializedName("stats")
        private Stats stats;

        @SerializedName("news")
        private List<News> news;

        /**
         * Null when the response leaves out "hierarchy". Walk it through getRegencies, then each
         * getDistricts, then each getPuskesmas, checking every list for null.
         */
        @SerializedName("hierarchy")
        private HierarchyData hierarchy;

        public Stats getStats() {
            return stats;
        }

        public List<News> getNews() {
            return news;
        }

        public HierarchyData getHierarchy() {
            return hierarchy;
        }
    }

    public static class HierarchyData {
        @SerializedName("regencies")
        private List<RegencyItem> regencies;

        public List<RegencyItem> getRegencies() {
            return regencies;
        }
    }

    public static class RegencyItem {
        /**
         * The ids at every level are ints, so a missing key becomes 0, which a caller cannot tell
         * apart from a real id of 0.
         */
        @SerializedName("id")
        private int id;
        @SerializedName("name")
        private String name;
        /**
         * Read as sent; for example, a regency may report 40 while its districts list 15 and 20,
         * because nothing here adds the children up.
         */
        @SerializedName("total_patients")
        private int totalPatients;
        @SerializedName("districts")
        private List<DistrictItem> districts;

        public int getId() { return id; }
        public String getName() { return name; }
        public int getTotalPatients() { return totalPatients; }
        public List<DistrictItem> getDistricts() { return districts; }
    }

    public static class DistrictItem {
        @SerializedName("id")
        private int id;
        @SerializedName("name")
        private String name;
        @SerializedName("total_patients")
        private int totalPatients;
        @SerializedName("puskesmas")
        private List<PuskesmasItem> puskesmas;

        public int getId() { return id; }
        public String getName() { return name; }
        public int getTotalPatients() { return totalPatients; }
        public List<PuskesmasItem> getPuskesmas() { return puskesmas; }
    }

    /**
     * The leaf of the hierarchy, with no child list below it.
     */
    public static class PuskesmasItem {
        @SerializedName("id")
        private int id;
        @SerializedName("name")
        private String name;
        @SerializedName("total_patients")
        private int totalPatients;

        public int getId() { return id; }
        public String getName() { return name; }
        public int getTotalPatients() { return totalPatients; }
    }

    public static class Stats {
        /**
         * These four counts are separate server values; none is derived from another here, and
         * each reads 0 when its key is missing.
         */
        @SerializedName("total_patients")
        private int totalPatients;

        @SerializedName("active_patients")
        private int activePatients;

        @SerializedName("recovered")
        private int recovered;

        @SerializedName("kaders_count")
        private int kadersCount;

        public int getTotalPatients() {
            return totalPatients;
        }

        public int getActivePatients() {
            return activePatients;
        }

        public int getRecovered() {
            return recovered;
        }

        public int getKadersCount() {
            return kadersCount;
        }
    }
}
