/*
 * Gson model that serves as the create request and as the parsed consultation reply. Setters exist
 * only for the four fields a new consultation sends, while id, status, doctor, patient and
 * initiator come only from the server. doctorId has a setter but no getter; a reply's doctor is
 * read through getDoctor instead.
 */
package com.cymelix.tb.sangihe.app.models;

import com.google.gson.annotations.SerializedName;

/**
 * Model untuk konsultasi
 */
public class Consultation {

    /**
     * The whole object is the body of POST consultations, so every field is an object type: Gson
     * leaves null fields out, and a new consultation sends only subject, complaint,
     * consultation_type and doctor_id.
     */
    @SerializedName("id")
    private String id;

    /**
     * waiting, in_progress, completed, cancelled or escalated.
     */
    @SerializedName("status")
    private String status;

    /**
     * chat, video_call or audio_call.
     */
    @SerializedName("consultation_type")
    private String consultationType;

    /**
     * Set through setSubject when building a new consultation and filled from the reply otherwise.
     */
    @SerializedName("subject")
    private String subject;

    @SerializedName("complaint")
    private String complaint;

    /**
     * Sent when creating; the reply describes the doctor in the nested doctor object.
     */
    @SerializedName("doctor_id")
    private String doctorId;

    /**
     * ConsultationFragment compares doctor.id with the logged-in user id to decide who may
     * escalate, so the id here is the doctor's user id.
     */
    @SerializedName("doctor")
    private Doctor doctor;

    /**
     * May be null; the initiator is then the party to show.
     */
    @SerializedName("patient")
    private Patient patient;

    /**
     * The user who opened the consultation; shown when there is no patient object.
     */
    @SerializedName("initiator")
    private User initiator;

    /**
     * Null on a locally built request; it is set only when a reply is parsed.
     */
    public String getId() {
        return id;
    }

    /**
     * Plain string compared by value; nothing here restricts it to the listed states.
     */
    public String getStatus() {
        return status;
    }

    public String getConsultationType() {
        return consultationType;
    }

    public void setConsultationType(String consultationType) {
        this.consultationType = consultationType;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getComplaint() {
        return complaint;
    }

    public void setComplaint(String complaint) {
        this.complaint = complaint;
    }

    /**
     * Write-only: the value is sent in the body and is never read back from this object.
     */
    public void setDoctorId(String doctorId) {
        this.doctorId = doctorId;
    }

    public Doctor getDoctor() {
        return doctor;
    }

    public Patient getPatient() {
        return patient;
    }

    public User getInitiator() {
        return initiator;
    }
}
