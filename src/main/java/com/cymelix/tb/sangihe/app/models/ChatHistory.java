/*
 * Read-only pair of strings filled by Gson; either one stays null when its key is absent from a
 * history entry.
 */
package com.cymelix.tb.sangihe.app.models;

import com.google.gson.annotations.SerializedName;

/**
 * One entry of GET chatbot/history/{sessionId}: a question and the chatbot's answer.
 */
public class ChatHistory {

    @SerializedName("question")
    private String question;

    @SerializedName("answer")
    private String answer;

    public String getQuestion() {
        return question;
    }

    public String getAnswer() {
        return answer;
    }
}
