/*
 * Envelope model whose only content is the message list; data stays null when the wrapped body has
 * no data key, so it needs a null check before iterating.
 */
package com.cymelix.tb.sangihe.app.models;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Wrapped form {"data": [...]} of GET consultations/{id}/messages. ConsultationFragment also
 * accepts a bare array and uses this class only when the body does not start with '['.
 */
public class ChatMessageListResponse {

    @SerializedName("data")
    private List<ChatMessage> data;

    public List<ChatMessage> getData() {
        return data;
    }
}
