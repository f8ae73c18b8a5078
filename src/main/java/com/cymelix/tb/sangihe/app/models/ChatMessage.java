/*
 * A consultation chat message, either parsed from the server or built locally as a send body. Only
 * message has a setter, so every other field can come only from parsing. Rendering picks text,
 * image or file from messageType and the conversation side from userId.
 */
package com.cymelix.tb.sangihe.app.models;

import com.google.gson.annotations.SerializedName;

/**
 * Pesan dalam konsultasi
 */
public class ChatMessage {

    /**
     * ConsultationFragment parses the message list with a plain new Gson(), so these annotations
     * are what map the keys. As a send body only message is set; Gson leaves the null fields out.
     */
    @SerializedName("message")
    private String message;

    /**
     * system, image or file; anything else is shown as text.
     */
    @SerializedName("message_type")
    private String messageType;

    /**
     * A String, because ChatAdapter compares it with equals() to the logged-in user id to tell
     * own messages from the other party's.
     */
    @SerializedName("user_id")
    private String userId;

    /**
     * Sender; only its name is shown.
     */
    @SerializedName("user")
    private User user;

    /**
     * Loaded by Glide and ExoPlayer as given, so it must be an absolute URL.
     */
    @SerializedName("attachment_url")
    private String attachmentUrl;

    /**
     * Raw timestamp text as received; nothing here parses it.
     */
    @SerializedName("created_at")
    private String createdAt;

    public String getMessage() {
        return message;
    }

    /**
     * The only mutator, so a locally built message carries nothing but its text and every other
     * field stays null.
     */
    public void setMessage(String message) {
        this.message = message;
    }

    public String getMessageType() {
        return messageType;
    }

    public String getUserId() {
        return userId;
    }

    public User getUser() {
        return user;
    }

    /**
     * Null for plain text messages, where there is no attachment to load.
     */
    public String getAttachmentUrl() {
        return attachmentUrl;
    }

    public String getCreatedAt() {
        return createdAt;
    }
}
