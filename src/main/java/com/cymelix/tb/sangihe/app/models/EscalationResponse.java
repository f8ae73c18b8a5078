/*
 * Holds an escalation reply as a message plus a nested EscalationData with the new and original
 * consultation ids and the next role. No field carries @SerializedName, so a parser using default
 * naming, such as Gson's, matches JSON keys to the Java field names, for example
 * newConsultationId.
 */
package com.cymelix.tb.sangihe.app.models;

/**
 * Response model untuk escalate consultation
 */
public class EscalationResponse {

    private String message;
    private EscalationData data;

    /**
     * Returns null both when data is missing and when data has no id, so a null result cannot tell
     * the two cases apart.
     */
    public String getNewConsultationId() {
        return data != null ? data.getNewConsultationId() : null;
    }

    public String getNextRole() {
        return data != null ? data.getNextRole() : null;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public EscalationData getData() {
        return data;
    }

    public void setData(EscalationData data) {
        this.data = data;
    }

    /**
     * Nested data object
     */
    public static class EscalationData {
        private String newConsultationId;
        /**
         * originalConsultationId has no shortcut on the outer class; read it through getData()
         * after a null check.
         */
        private String originalConsultationId;
        private String nextRole;

        public String getNewConsultationId() {
            return newConsultationId;
        }

        public void setNewConsultationId(String newConsultationId) {
            this.newConsultationId = newConsultationId;
        }

        public String getOriginalConsultationId() {
            return originalConsultationId;
        }

        public void setOriginalConsultationId(String originalConsultationId) {
            this.originalConsultationId = originalConsultationId;
        }

        public String getNextRole() {
            return nextRole;
        }

        public void setNextRole(String nextRole) {
            this.nextRole = nextRole;
        }
    }
}
