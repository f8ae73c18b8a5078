/*
 * Wraps a single token string so that Gson serializes it as a JSON object under the fcm_token key.
 */
package com.cymelix.tb.sangihe.app.models;

import com.google.gson.annotations.SerializedName;

/**
 * Body of POST fcm-token, sent when Firebase hands the app a new token.
 */
public class FcmTokenRequest {

    @SerializedName("fcm_token")
    private String fcmToken;

    public FcmTokenRequest(String fcmToken) {
        this.fcmToken = fcmToken;
    }
}
