/*
 * Maps a flat public statistics payload of whole-number counts, plus a list of case counts per
 * district. Gson fills the fields by key, and any missing number reads as 0.
 */
package com.cymelix.tb.sangihe.app.models;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Model untuk Public Stats Response
 */
public class PublicStatsResponse {

    @SerializedName("total_patients")
    private int totalPatients;

    @SerializedName("active_treatments")
    private int activeTreatments;

    @SerializedName("recovered")
    private int recovered;

    @SerializedName("total_screenings")
    private int totalScreenings;

    /**
     * Held as an int, unlike the double rates in the other report models, so it carries only
     * whole-number values.
     */
    @SerializedName("compliance_rate")
    private int complianceRate;

    /**
     * Null when absent; each DistrictData carries only a name and a case count, with no id to
     * match it against other hierarchy data.
     */
    @SerializedName("districts")
    private List<DistrictData> districts;

    public int getTotalPatients() {
        return totalPatients;
    }

    public int getActiveTreatments() {
        return activeTreatments;
    }

    public int getRecovered() {
        return recovered;
    }

    public int getTotalScreenings() {
        return totalScreenings;
    }

    public int getComplianceRate() {
        return complianceRate;
    }

    public List<DistrictData> getDistricts() {
        return districts;
    }

    public static class DistrictData {
        @SerializedName("name")
        private String name;

        @SerializedName("case_count")
        private int caseCount;

        public String getName() {
            return name;
        }

        public int getCaseCount() {
            return caseCount;
        }
    }
}
