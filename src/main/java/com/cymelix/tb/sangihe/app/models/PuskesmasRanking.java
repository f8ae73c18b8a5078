/*
 * Holds one entry of a puskesmas ranking: the id, name, patient count, success rate and rank, all
 * as the server sends them. The class neither computes nor checks the rank, so ordering a list by
 * it is left to the caller.
 */
package com.cymelix.tb.sangihe.app.models;

import com.google.gson.annotations.SerializedName;

/**
 * Model for Puskesmas ranking
 */
public class PuskesmasRanking {

    @SerializedName("puskesmas_id")
    private int puskesmasId;

    @SerializedName("puskesmas_name")
    private String puskesmasName;

    @SerializedName("total_patients")
    private int totalPatients;

    @SerializedName("success_rate")
    private double successRate;

    /**
     * Defaults to 0 when the key is missing, which is outside any ranking that starts at 1.
     */
    @SerializedName("rank")
    private int rank;

    public int getPuskesmasId() {
        return puskesmasId;
    }

    public String getPuskesmasName() {
        return puskesmasName;
    }

    public int getTotalPatients() {
        return totalPatients;
    }

    public double getSuccessRate() {
        return successRate;
    }

    public int getRank() {
        return rank;
    }
}
