/*
 * Gson target for one patient, also carried between screens as a Serializable. Personal details
 * come from the nested user. The patient adds gender, birth date, insurance number, an emergency
 * contact, the latest diagnosis, status and treatment, and the assigned kader. Only the
 * contact-person fields have setters, so those two can be changed on an object that has already
 * been parsed.
 */
package com.cymelix.tb.sangihe.app.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Model untuk Patient
 */
public class Patient implements Serializable {

    /**
     * Serializable because PatientDataFragment puts a patient in its arguments Bundle. Writing a
     * filled object also needs every nested type to be Serializable; PatientDiagnosis is not, so
     * a patient with a latest_diagnosis throws NotSerializableException when it is written.
     */
    @SerializedName("id")
    private String id;

    /**
     * Name, phone, email and address live on the user, not on the patient.
     */
    @SerializedName("user")
    private User user;

    /**
     * "L" or "P".
     */
    @SerializedName("gender")
    private String gender;

    /**
     * Raw text as sent, expected as yyyy-MM-dd.
     */
    @SerializedName("date_of_birth")
    private String dateOfBirth;

    @SerializedName("bpjs_number")
    private String bpjsNumber;

    @SerializedName("contact_person_name")
    private String contactPersonName;

    @SerializedName("contact_person_phone")
    private String contactPersonPhone;

    @SerializedName("latest_diagnosis")
    private PatientDiagnosis latestDiagnosis;

    /**
     * Nested status object; null when the key is absent or null.
     */
    @SerializedName("latest_status")
    private PatientStatus latestStatus;

    @SerializedName("latest_treatment")
    private PatientTreatment latestTreatment;

    /**
     * The kader assigned to the patient; null when none is.
     */
    @SerializedName("kader")
    private User kader;

    public String getId() {
        return id;
    }

    public User getUser() {
        return user;
    }

    public String getGender() {
        return gender;
    }

    /**
     * Unparsed text; working out the age or formatting the date is left to callers.
     */
    public String getDateOfBirth() {
        return dateOfBirth;
    }

    public String getBpjsNumber() {
        return bpjsNumber;
    }

    public String getContactPersonName() {
        return contactPersonName;
    }

    /**
     * Changes only this local object; nothing here sends the new value to the server.
     */
    public void setContactPersonName(String contactPersonName) {
        this.contactPersonName = contactPersonName;
    }

    public String getContactPersonPhone() {
        return contactPersonPhone;
    }

    public void setContactPersonPhone(String contactPersonPhone) {
        this.contactPersonPhone = contactPersonPhone;
    }

    public PatientDiagnosis getLatestDiagnosis() {
        return latestDiagnosis;
    }

    public PatientStatus getLatestStatus() {
        return latestStatus;
    }

    public PatientTreatment getLatestTreatment() {
        return latestTreatment;
    }

    /**
     * The accept dialog of a consultation shows the patient through this text.
     */
    @Override
    public String toString() {
        // Falls back to "-" when the nested user is absent, so a patient sent without a user still
        // gets a label.
        return user != null ? user.getName() : "-";
    }

    /**
     * Returns a User, not a Kader model, so its id, name and phone come from the User fields.
     */
    public User getKader() {
        return kader;
    }
}
