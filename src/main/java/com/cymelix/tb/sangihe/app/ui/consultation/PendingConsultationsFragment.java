/*
 * Narrows the consultation list to a doctor's queue by overriding the parent's hooks: there is no
 * new-consultation button, the request asks for status "waiting", the filter keeps items assigned
 * to this doctor, and the empty text is its own.
 */
package com.cymelix.tb.sangihe.app.ui.consultation;

import com.cymelix.tb.sangihe.app.models.Consultation;

import java.util.List;

import retrofit2.Call;

/**
 * Doctors' tab "Antrian": the waiting consultations assigned to the doctor. A tap opens the
 * consultation, which offers accept or reject.
 */
public class PendingConsultationsFragment extends MyConsultationsFragment {

    @Override
    protected boolean canStartConsultation() {
        return false;
    }

    @Override
    protected Call<List<Consultation>> createCall() {
        return apiService.getConsultationsByStatus("waiting");
    }

    /**
     * The server also returns waiting consultations the doctor opened; only those assigned to
     * the doctor are in the queue.
     */
    @Override
    protected boolean isListed(Consultation consultation) {
        // Both the doctor and the stored user id must be non-null, and the ids must be equal; an
        // item with no doctor is dropped.
        return consultation.getDoctor() != null
                && prefManager.getUserId() != null
                && prefManager.getUserId().equals(consultation.getDoctor().getId());
    }

    @Override
    protected String emptyText() {
        return "Tidak ada konsultasi yang menunggu";
    }
}
