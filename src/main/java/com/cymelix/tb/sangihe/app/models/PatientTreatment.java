/*
 * Represents one treatment course as a Gson-mapped object that links a patient, a diagnosis, a
 * regimen, the prescriber and an assigned kader. Some links appear twice. They exist as string ids
 * (regimenId, prescribedBy, assignedKaderId) and as nested objects (regimen, prescriber,
 * assignedKader). The nested objects are null whenever the response carries only the ids. The
 * class implements Serializable, so it can pass through Java serialization, but the nested
 * TreatmentRegimen and User objects must be serializable too whenever they are set. With no
 * serialVersionUID declared, the JVM derives one from the class's shape, so changing fields
 * changes it.
 */
package com.cymelix.tb.sangihe.app.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Model untuk Patient Treatment
 */
public class PatientTreatment implements Serializable {

    @SerializedName("id")
    private String id;

    @SerializedName("patient_id")
    private String patientId;

    @SerializedName("patient_diagnosis_id")
    private String patientDiagnosisId;

    @SerializedName("regimen_id")
    private String regimenId;

    /**
     * prescribedBy and assignedKaderId hold ids, while prescriber and assignedKader below hold the
     * matching User objects; setting one of a pair never updates the other.
     */
    @SerializedName("prescribed_by")
    private String prescribedBy;

    @SerializedName("assigned_kader_id")
    private String assignedKaderId;

    /**
     * Start and end dates are raw strings that are neither parsed nor compared here, so nothing
     * checks that endDate comes after startDate.
     */
    @SerializedName("start_date")
    private String startDate;

    @SerializedName("end_date")
    private String endDate;

    /**
     * A primitive int, so a missing key reads as 0; a caller that divides by this value must guard
     * against that case.
     */
    @SerializedName("expected_daily_logs")
    private int expectedDailyLogs;

    @SerializedName("phase")
    private String phase;

    @SerializedName("status")
    private String status;

    /**
     * Stored independently of status; this class neither requires nor clears it for any status
     * value.
     */
    @SerializedName("discontinued_reason")
    private String discontinuedReason;

    @SerializedName("notes")
    private String notes;

    /**
     * Null when the response sends only regimen_id; setRegimenId and setRegimen do not touch each
     * other, so keep the pair in step by hand.
     */
    @SerializedName("regimen")
    private TreatmentRegimen regimen;

    @SerializedName("prescriber")
    private User prescriber;

    @SerializedName("assigned_kader")
    private User assignedKader;

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }

    public String getPatientId() { return patientId; }
    public void setPatientId(String patientId) { this.patientId = patientId; }

    public String getPatientDiagnosisId() { return patientDiagnosisId; }
    public void setPatientDiagnosisId(String patientDiagnosisId) { this.patientDiagnosisId = patientDiagnosisId; }

    public String getRegimenId() { return regimenId; }
    public void setRegimenId(String regimenId) { this.regimenId = regimenId; }

    public String getPrescribedBy() { return prescribedBy; }
    public void setPrescribedBy(String prescribedBy) { this.prescribedBy = prescribedBy; }

    public String getAssignedKaderId() { return assignedKaderId; }
    public void setAssignedKaderId(String assignedKaderId) { this.assignedKaderId = assignedKaderId; }

    public String getStartDate() { return startDate; }
    public void setStartDate(String startDate) { this.startDate = startDate; }

    public String getEndDate() { return endDate; }
    public void setEndDate(String endDate) { this.endDate = endDate; }

    public int getExpectedDailyLogs() { return expectedDailyLogs; }
    public void setExpectedDailyLogs(int expectedDailyLogs) { this.expectedDailyLogs = expectedDailyLogs; }

    public String getPhase() { return phase; }
    public void setPhase(String phase) { this.phase = phase; }

    public String getStatus() { return status; }
    public void setStatus(String status) { this.status = status; }

    public String getDiscontinuedReason() { return discontinuedReason; }
    public void setDiscontinuedReason(String discontinuedReason) { this.discontinuedReason = discontinuedReason; }

    public String getNotes() { return notes; }
    public void setNotes(String notes) { this.notes = notes; }

    public TreatmentRegimen getRegimen() { return regimen; }
    public void setRegimen(TreatmentRegimen regimen) { this.regimen = regimen; }

    public User getPrescriber() { return prescriber; }
    public void setPrescriber(User prescriber) { this.prescriber = prescriber; }

    public User getAssignedKader() { return assignedKader; }
    public void setAssignedKader(User assignedKader) { this.assignedKader = assignedKader; }
}
