/*
 * Carries a NIK and a role as a Gson request body; both values are fixed at construction because
 * there are no setters.
 */
package com.cymelix.tb.sangihe.app.models;

import com.google.gson.annotations.SerializedName;

/**
 * Request model for NIK verification
 */
public class CheckNikRequest {

    @SerializedName("nik")
    private String nik;

    @SerializedName("role")
    private String role;

    public CheckNikRequest(String nik, String role) {
        this.nik = nik;
        this.role = role;
    }

    public String getNik() {
        return nik;
    }

    public String getRole() {
        return role;
    }
}
