/*
 * Wraps one status string as the JSON object {"status": ...}; the value is not checked against the
 * allowed set here.
 */
package com.cymelix.tb.sangihe.app.models;

import com.google.gson.annotations.SerializedName;

/**
 * Body of PUT consultations/{id}/update-status: in_progress, completed or cancelled.
 */
public class StatusRequest {

    @SerializedName("status")
    private String status;

    public StatusRequest(String status) {
        this.status = status;
    }
}
