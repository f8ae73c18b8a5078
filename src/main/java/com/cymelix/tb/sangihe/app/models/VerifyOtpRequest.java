/*
 * Request body pairing an activation token with an OTP; Gson writes the two fields under the keys
 * activation_token and otp, and the constructor fills both at once.
 */
package com.cymelix.tb.sangihe.app.models;

import com.google.gson.annotations.SerializedName;

public class VerifyOtpRequest {
    @SerializedName("activation_token")
    private String activationToken;

    @SerializedName("otp")
    private String otp;

    public VerifyOtpRequest(String activationToken, String otp) {
        this.activationToken = activationToken;
        this.otp = otp;
    }

    public String getActivationToken() {
        return activationToken;
    }

    public void setActivationToken(String activationToken) {
        this.activationToken = activationToken;
    }

    public String getOtp() {
        return otp;
    }

    public void setOtp(String otp) {
        this.otp = otp;
    }
}
