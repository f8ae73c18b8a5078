/*
 * Gson target for the login reply; token and user each stay null when their key is absent, so
 * callers must check both.
 */
package com.cymelix.tb.sangihe.app.models;

import com.google.gson.annotations.SerializedName;

/**
 * Reply of POST login: the Bearer token and the logged-in user.
 */
public class LoginResponse {

    @SerializedName("token")
    private String token;

    @SerializedName("user")
    private User user;

    public String getToken() {
        return token;
    }

    public User getUser() {
        return user;
    }
}
