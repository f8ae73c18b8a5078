/*
 * Holds compliance counts, a rate and an active-treatment flag as plain mutable fields with no
 * Gson annotations. Values therefore come from the setters rather than from JSON keys, and any
 * field never set stays zero or false.
 */
package com.cymelix.tb.sangihe.app.models;

/**
 * Compliance statistics model
 */
public class ComplianceStats {
    private int totalLogs;
    private int validLogs;
    /**
     * pendingLogs has no counterpart in ComplianceResponse.ComplianceData, so it stays zero unless
     * set explicitly.
     */
    private int pendingLogs;
    private int missedDays;
    private int consecutiveMissedDays;
    /**
     * Nothing ties complianceRate to validLogs and totalLogs; whoever sets them must keep them
     * consistent.
     */
    private double complianceRate;
    private boolean hasActiveTreatment;

    public int getTotalLogs() {
        return totalLogs;
    }

    public void setTotalLogs(int totalLogs) {
        this.totalLogs = totalLogs;
    }

    public int getValidLogs() {
        return validLogs;
    }

    public void setValidLogs(int validLogs) {
        this.validLogs = validLogs;
    }

    public int getPendingLogs() {
        return pendingLogs;
    }

    public void setPendingLogs(int pendingLogs) {
        this.pendingLogs = pendingLogs;
    }

    public int getMissedDays() {
        return missedDays;
    }

    public void setMissedDays(int missedDays) {
        this.missedDays = missedDays;
    }

    public int getConsecutiveMissedDays() {
        return consecutiveMissedDays;
    }

    public void setConsecutiveMissedDays(int consecutiveMissedDays) {
        this.consecutiveMissedDays = consecutiveMissedDays;
    }

    public double getComplianceRate() {
        return complianceRate;
    }

    public void setComplianceRate(double complianceRate) {
        this.complianceRate = complianceRate;
    }

    public boolean isHasActiveTreatment() {
        return hasActiveTreatment;
    }

    public void setHasActiveTreatment(boolean hasActiveTreatment) {
        this.hasActiveTreatment = hasActiveTreatment;
    }
}
