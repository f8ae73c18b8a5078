/*
 * Request body whose fields are set once through the constructor and never changed. Gson writes
 * both under snake_case keys and leaves out either one that is null.
 */
package com.cymelix.tb.sangihe.app.models;

import com.google.gson.annotations.SerializedName;

/**
 * Body of POST chatbot/send: the user's question within a session.
 */
public class ChatRequest {

    @SerializedName("session_id")
    private String sessionId;

    @SerializedName("message")
    private String message;

    /**
     * Either argument may be null; the default Gson then drops that key from the body.
     */
    public ChatRequest(String sessionId, String message) {
        this.sessionId = sessionId;
        this.message = message;
    }

    public String getSessionId() {
        return sessionId;
    }

    public String getMessage() {
        return message;
    }
}
