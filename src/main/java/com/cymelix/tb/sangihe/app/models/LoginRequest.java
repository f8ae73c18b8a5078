/*
 * Serializes the credentials for the login call; both values are stored as given, with no trimming
 * or checks, and the class has no getters.
 */
package com.cymelix.tb.sangihe.app.models;

import com.google.gson.annotations.SerializedName;

/**
 * Body of POST login: one field that holds either the NIK or the email, and the password.
 */
public class LoginRequest {

    @SerializedName("login")
    private String login;

    @SerializedName("password")
    private String password;

    public LoginRequest(String login, String password) {
        this.login = login;
        this.password = password;
    }
}
