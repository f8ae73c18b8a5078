/*
 * Holds the single message string that Gson reads from the server's activation reply.
 */
package com.cymelix.tb.sangihe.app.models;

import com.google.gson.annotations.SerializedName;

/**
 * Reply of POST activate.
 */
public class ActivateAccountResponse {

    @SerializedName("message")
    private String message;

    public String getMessage() {
        return message;
    }
}
