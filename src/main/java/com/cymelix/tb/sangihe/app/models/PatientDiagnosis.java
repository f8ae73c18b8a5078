/*
 * Holds one diagnosis record for a patient as Gson maps it from JSON. Clinical results are kept as
 * free strings, and the diagnosing doctor is nested as a User object. Plain getters and setters
 * expose every field, so the object can be filled from a response or built by hand. Nothing here
 * validates or converts any value.
 */
package com.cymelix.tb.sangihe.app.models;

import com.google.gson.annotations.SerializedName;

/**
 * Model untuk Patient Diagnosis
 */
public class PatientDiagnosis {

    @SerializedName("id")
    private String id;

    /**
     * Refers to the patient by id only; no patient object is nested here.
     */
    @SerializedName("patient_id")
    private String patientId;

    /**
     * A raw string that is never parsed here, so whatever date format the server sends passes
     * through unchanged.
     */
    @SerializedName("diagnosis_date")
    private String diagnosisDate;

    /**
     * The TB type, HIV and diabetes statuses and the test result fields are all plain strings, so
     * no set of allowed values is enforced in this class.
     */
    @SerializedName("tb_type")
    private String tbType;

    @SerializedName("hiv_status")
    private String hivStatus;

    @SerializedName("diabetes_status")
    private String diabetesStatus;

    @SerializedName("sputum_result")
    private String sputumResult;

    @SerializedName("chest_xray_result")
    private String chestXrayResult;

    @SerializedName("genexpert_result")
    private String genexpertResult;

    @SerializedName("other_comorbidities")
    private String otherComorbidities;

    @SerializedName("clinical_notes")
    private String clinicalNotes;

    /**
     * A nested object that is null when the JSON omits "doctor"; unlike patientId, it carries the
     * whole User rather than just an id.
     */
    @SerializedName("doctor")
    private User doctor;

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }

    public String getPatientId() { return patientId; }
    public void setPatientId(String patientId) { this.patientId = patientId; }

    public String getDiagnosisDate() { return diagnosisDate; }
    public void setDiagnosisDate(String diagnosisDate) { this.diagnosisDate = diagnosisDate; }

    public String getTbType() { return tbType; }
    public void setTbType(String tbType) { this.tbType = tbType; }

    public String getHivStatus() { return hivStatus; }
    public void setHivStatus(String hivStatus) { this.hivStatus = hivStatus; }

    public String getDiabetesStatus() { return diabetesStatus; }
    public void setDiabetesStatus(String diabetesStatus) { this.diabetesStatus = diabetesStatus; }

    public String getSputumResult() { return sputumResult; }
    public void setSputumResult(String sputumResult) { this.sputumResult = sputumResult; }

    public String getChestXrayResult() { return chestXrayResult; }
    public void setChestXrayResult(String chestXrayResult) { this.chestXrayResult = chestXrayResult; }

    public String getGenexpertResult() { return genexpertResult; }
    public void setGenexpertResult(String genexpertResult) { this.genexpertResult = genexpertResult; }

    public String getOtherComorbidities() { return otherComorbidities; }
    public void setOtherComorbidities(String otherComorbidities) { this.otherComorbidities = otherComorbidities; }

    public String getClinicalNotes() { return clinicalNotes; }
    public void setClinicalNotes(String clinicalNotes) { this.clinicalNotes = clinicalNotes; }

    public User getDoctor() { return doctor; }
    public void setDoctor(User doctor) { this.doctor = doctor; }
}
