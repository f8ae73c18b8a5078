/*
 * Holds a list of escalation history items with a total count and a current level, which Gson
 * fills from the keys data, total_escalations and current_level.
 */
package com.cymelix.tb.sangihe.app.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

/**
 * Response model untuk escalation history
 */
public class EscalationHistoryResponse implements Serializable {

    /**
     * data is null, not an empty list, when the key is absent, so check it for null before
     * iterating.
     */
    @SerializedName("data")
    private List<EscalationHistoryItem> data;

    /**
     * totalEscalations is sent separately and is not derived from data.size().
     */
    @SerializedName("total_escalations")
    private int totalEscalations;

    @SerializedName("current_level")
    private int currentLevel;

    // Getters and Setters
    public List<EscalationHistoryItem> getData() {
        return data;
    }

    public void setData(List<EscalationHistoryItem> data) {
        this.data = data;
    }

    public int getTotalEscalations() {
        return totalEscalations;
    }

    public void setTotalEscalations(int totalEscalations) {
        this.totalEscalations = totalEscalations;
    }

    public int getCurrentLevel() {
        return currentLevel;
    }

    public void setCurrentLevel(int currentLevel) {
        this.currentLevel = currentLevel;
    }
}
