/*
 * Builds an escalation request body holding a session id string and an integer message id, both
 * fixed at construction and written by Gson under session_id and message_id.
 */
package com.cymelix.tb.sangihe.app.models;

import com.google.gson.annotations.SerializedName;

/**
 * Request model untuk escalate consultation
 */
public class EscalateRequest {

    @SerializedName("session_id")
    private String sessionId;

    @SerializedName("message_id")
    private int messageId;

    public EscalateRequest(String sessionId, int messageId) {
        this.sessionId = sessionId;
        this.messageId = messageId;
    }

    public String getSessionId() {
        return sessionId;
    }

    public int getMessageId() {
        return messageId;
    }
}
