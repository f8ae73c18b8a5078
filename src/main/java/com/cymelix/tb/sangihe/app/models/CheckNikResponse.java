/*
 * Holds a NIK check result that Gson fills from the keys found, activated, message and name; with
 * no setters, the values come only from deserialization.
 */
package com.cymelix.tb.sangihe.app.models;

import com.google.gson.annotations.SerializedName;

/**
 * Response model for NIK verification
 * Matches backend response format
 */
public class CheckNikResponse {

    /**
     * A key missing from the JSON leaves found and activated false and the strings null.
     */
    @SerializedName("found")
    private boolean found;

    @SerializedName("activated")
    private boolean activated;

    @SerializedName("message")
    private String message;

    @SerializedName("name")
    private String name;

    public boolean isFound() {
        return found;
    }

    public boolean isActivated() {
        return activated;
    }

    public String getMessage() {
        return message;
    }

    public String getName() {
        return name;
    }
}
