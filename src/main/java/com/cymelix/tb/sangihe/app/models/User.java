/*
 * Gson target for an account of any role, Serializable so that it can be copied along with the
 * objects that hold it. Identity, role and contact fields come straight from the JSON. The village
 * and, for patients, the patient record are nested objects, so a user can embed a patient that in
 * turn embeds users. Name, phone and address have setters, so a local copy can be changed in
 * place.
 */
package com.cymelix.tb.sangihe.app.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Model untuk User
 */
public class User implements Serializable {

    /**
     * Serializable because Patient and PatientTreatment, which travel in a Bundle, hold users.
     * The nested Village and Patient must therefore be Serializable too.
     */
    @SerializedName("id")
    private String id;

    @SerializedName("name")
    private String name;

    @SerializedName("email")
    private String email;

    /**
     * Role key: pasien, kader, petugas_puskesmas, dokter_puskesmas, dokter_spesialis,
     * admin_dinkes, kepala_dinkes, bupati or sekda.
     */
    @SerializedName("role")
    private String role;

    @SerializedName("phone")
    private String phone;

    @SerializedName("address")
    private String address;

    /**
     * Nested object; read its name through getVillage().getName(), checking for null first,
     * because a missing key leaves it null.
     */
    @SerializedName("village")
    private Village village;

    /**
     * Null unless the user has a patient record (role pasien).
     */
    @SerializedName("patient")
    private Patient patient;

    /**
     * A path relative to the storage folder, not a full URL.
     */
    @SerializedName("profile_photo")
    private String profilePhoto;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getEmail() {
        return email;
    }

    /**
     * Raw role key; callers compare it with the strings listed on the field.
     */
    public String getRole() {
        return role;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public Village getVillage() {
        return village;
    }

    public Patient getPatient() {
        return patient;
    }

    public String getProfilePhoto() {
        return profilePhoto;
    }

    /**
     * Desa/kelurahan tempat user tinggal
     */
    public static class Village implements Serializable {
        @SerializedName("name")
        private String name;

        public String getName() {
            return name;
        }
    }
}
