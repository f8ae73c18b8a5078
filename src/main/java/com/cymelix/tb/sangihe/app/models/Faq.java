/*
 * Gson target for one FAQ entry: a question and its answer text, each null when its key is absent.
 */
package com.cymelix.tb.sangihe.app.models;

import com.google.gson.annotations.SerializedName;

/**
 * One entry of GET edukasi/faqs.
 */
public class Faq {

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
