/*
 * Gson target for one kader as listed by the server: identity and contact fields, village,
 * district and facility names, two counters and an active flag. Every string field is null when
 * its key is missing, so display code must supply its own fallback.
 */
package com.cymelix.tb.sangihe.app.models;

import com.google.gson.annotations.SerializedName;

/**
 * Model untuk Kader (pengawas minum obat)
 */
public class Kader {

    /**
     * The kader's user id, sent back as kader_id when assigning.
     */
    @SerializedName("id")
    private String id;

    @SerializedName("name")
    private String name;

    @SerializedName("phone")
    private String phone;

    @SerializedName("email")
    private String email;

    @SerializedName("address")
    private String address;

    @SerializedName("village_name")
    private String villageName;

    @SerializedName("district_name")
    private String districtName;

    @SerializedName("faskes_name")
    private String faskesName;

    /**
     * Counts read 0 when the key is absent; KaderFragment sums them over the list.
     */
    @SerializedName("patient_count")
    private int patientCount;

    /**
     * Taken as sent; nothing here checks that it stays at or below patient_count.
     */
    @SerializedName("verified_count")
    private int verifiedCount;

    /**
     * Primitive, so a missing key reads as false, which means inactive.
     */
    @SerializedName("is_active")
    private boolean isActive;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getPhone() {
        return phone;
    }

    public String getEmail() {
        return email;
    }

    public String getAddress() {
        return address;
    }

    public String getVillageName() {
        return villageName;
    }

    public String getDistrictName() {
        return districtName;
    }

    public String getFaskesName() {
        return faskesName;
    }

    public int getPatientCount() {
        return patientCount;
    }

    public int getVerifiedCount() {
        return verifiedCount;
    }

    public boolean isActive() {
        return isActive;
    }
}
