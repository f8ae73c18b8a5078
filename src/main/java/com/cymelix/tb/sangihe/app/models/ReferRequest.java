/*
 * Carries a referral's reason and target doctor id through plain getters and setters. Without
 * @SerializedName, Gson would use the field names themselves, including camelCase targetDoctorId,
 * as JSON keys.
 */
package com.cymelix.tb.sangihe.app.models;

/**
 * Refer Request Model
 */
public class ReferRequest {
    private String reason;
    private String targetDoctorId;

    public String getReason() {
        return reason;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    public String getTargetDoctorId() {
        return targetDoctorId;
    }

    public void setTargetDoctorId(String targetDoctorId) {
        this.targetDoctorId = targetDoctorId;
    }
}
