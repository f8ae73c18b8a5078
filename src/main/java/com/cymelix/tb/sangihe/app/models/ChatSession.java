/*
 * Carries only the session id the server returns when a chat starts; a reply without that key
 * leaves it null.
 */
package com.cymelix.tb.sangihe.app.models;

import com.google.gson.annotations.SerializedName;

/**
 * Reply of POST chatbot/start.
 */
public class ChatSession {

    /**
     * A String, sent back in ChatRequest and as the path of GET chatbot/history/{sessionId}.
     */
    @SerializedName("session_id")
    private String sessionId;

    public String getSessionId() {
        return sessionId;
    }
}
