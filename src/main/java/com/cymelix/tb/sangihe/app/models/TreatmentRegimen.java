/*
 * Gson target for a treatment regimen: a name and its length in days, Serializable so that it can
 * travel inside nested patient data.
 */
package com.cymelix.tb.sangihe.app.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Model untuk regimen pengobatan
 */
public class TreatmentRegimen implements Serializable {

    @SerializedName("name")
    private String name;

    /**
     * Reads 0 when the key is absent.
     */
    @SerializedName("duration_days")
    private int durationDays;

    public String getName() {
        return name;
    }

    public int getDurationDays() {
        return durationDays;
    }
}
