/*
 * Gson target for a patient's latest status: a status key and its date as raw text, Serializable
 * so that it can travel inside a Patient.
 */
package com.cymelix.tb.sangihe.app.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Model untuk status pasien
 */
public class PatientStatus implements Serializable {

    /**
     * dirawat, sembuh, meninggal, putus_berobat, pindah or resisten.
     */
    @SerializedName("status")
    private String status;

    @SerializedName("status_date")
    private String statusDate;

    public String getStatus() {
        return status;
    }

    public String getStatusDate() {
        return statusDate;
    }
}
