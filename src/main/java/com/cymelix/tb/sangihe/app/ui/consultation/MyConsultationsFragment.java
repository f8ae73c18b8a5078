/*
 * Lists the user's consultations and opens one in ConsultationFragment on tap. onViewCreated
 * builds the services, the adapter and the new-consultation button, then loadConsultations runs
 * the call from createCall, keeps each item that isListed accepts, and sets the empty text.
 * Subclasses change the list through four protected hooks: canStartConsultation, createCall,
 * isListed and emptyText. Those hooks can use apiService and prefManager, which exist only after
 * onViewCreated has run. The request in flight is kept so onDestroyView can cancel it.
 */
package com.cymelix.tb.sangihe.app.ui.consultation;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cymelix.tb.sangihe.app.R;
import com.cymelix.tb.sangihe.app.data.network.ApiClient;
import com.cymelix.tb.sangihe.app.data.network.ApiService;
import com.cymelix.tb.sangihe.app.models.Consultation;
import com.cymelix.tb.sangihe.app.utils.PreferencesManager;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Tab "Konsultasi" (pasien, kader, doctors): the user's consultations. A tap opens the chat; a
 * patient can also start a new consultation.
 */
public class MyConsultationsFragment extends Fragment {

    private static final String TAG = "MyConsultationsFragment";

    private RecyclerView rvConsultations;
    private ProgressBar progressBar;
    private TextView tvEmpty;

    /**
     * Protected so subclass hooks can call the server and read the signed-in user; both are null
     * before onViewCreated.
     */
    protected ApiService apiService;
    protected PreferencesManager prefManager;
    private final List<Consultation> consultations = new ArrayList<>();
    /**
     * Kept only so onDestroyView can cancel the request.
     */
    private Call<List<Consultation>> consultationsCall;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_consultation_list, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        apiService = ApiClient.getClient().create(ApiService.class);
        prefManager = new PreferencesManager(requireContext());

        rvConsultations = view.findViewById(R.id.rv_consultations);
        progressBar = view.findViewById(R.id.progress_bar);
        tvEmpty = view.findViewById(R.id.tv_empty);
        rvConsultations.setLayoutManager(new LinearLayoutManager(getContext()));
        // The adapter is an inner class that reads consultations straight from the fragment, so
        // there is no second list to keep in step.
        rvConsultations.setAdapter(new ConsultationListAdapter());

        // Without a consultation_id, ConsultationFragment offers the new-consultation dialog.
        FloatingActionButton fabNew = view.findViewById(R.id.fab_new_consultation);
        // The button's visibility is decided once per view from the saved role; in this class only
        // "pasien" sees it.
        fabNew.setVisibility(canStartConsultation() ? View.VISIBLE : View.GONE);
        fabNew.setOnClickListener(v -> openConsultation(null));

        loadConsultations();
    }

    protected boolean canStartConsultation() {
        return "pasien".equals(prefManager.getUserRole());
    }

    /**
     * Hook for the request; it is called on every load.
     */
    protected Call<List<Consultation>> createCall() {
        return apiService.getConsultations();
    }

    /**
     * Every consultation the server returns for the user is listed here.
     */
    protected boolean isListed(Consultation consultation) {
        return true;
    }

    /**
     * Hook for the text shown when a successful load leaves no listed items.
     */
    protected String emptyText() {
        return "Belum ada konsultasi";
    }

    private void loadConsultations() {
        progressBar.setVisibility(View.VISIBLE);
        tvEmpty.setVisibility(View.GONE);

        // createCall runs on every load to get a fresh Call, because a Retrofit Call can be
        // executed only once.
        consultationsCall = createCall();
        consultationsCall.enqueue(new Callback<List<Consultation>>() {
            @Override
            public void onResponse(Call<List<Consultation>> call, Response<List<Consultation>> response) {
                if (!isAdded()) return;
                progressBar.setVisibility(View.GONE);

                // The list is cleared before success is checked, so a failed response also empties
                // it and shows the failure text rather than stale rows.
                consultations.clear();
                if (response.isSuccessful() && response.body() != null) {
                    for (Consultation c : response.body()) {
                        // The filter runs on the client. With the pending subclass, for example, 5
                        // waiting items of which 2 are assigned to this doctor give 2 rows.
                        if (isListed(c)) consultations.add(c);
                    }
                    tvEmpty.setText(emptyText());
                } else {
                    tvEmpty.setText(getString(R.string.consultation_load_failed));
                }
                // getAdapter() returns the ConsultationListAdapter set in onViewCreated.
                rvConsultations.getAdapter().notifyDataSetChanged();
                // Visibility depends on the list size, not on success: a failure shows its text
                // because the list was just emptied, and a success with zero listed items shows
                // emptyText.
                tvEmpty.setVisibility(consultations.isEmpty() ? View.VISIBLE : View.GONE);
                Log.d(TAG, "Loaded " + consultations.size() + " consultations");
            }

            @Override
            public void onFailure(Call<List<Consultation>> call, Throwable t) {
                // Unlike the response path, this path does not clear the list, so rows this
                // instance loaded earlier stay under the error text.
                if (!isAdded()) return;
                progressBar.setVisibility(View.GONE);
                tvEmpty.setText(String.format(getString(R.string.error_general), t.getMessage()));
                tvEmpty.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * A null id puts a null consultation_id into the arguments. replace swaps the view in
     * fragment_container, and the back stack entry lets Back return to this list.
     */
    private void openConsultation(String consultationId) {
        ConsultationFragment fragment = new ConsultationFragment();
        Bundle args = new Bundle();
        args.putString("consultation_id", consultationId);
        fragment.setArguments(args);

        requireActivity().getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_container, fragment)
                .addToBackStack("consultation")
                .commit();
    }

    /**
     * The other party: the patient (or the initiator) for the assigned doctor, else the doctor.
     */
    private String otherParty(Consultation c) {
        // The user counts as the assigned doctor only if every id along the chain is non-null and
        // the doctor's id equals the stored user id; for example, doctor id "7" with user id "7"
        // shows the patient side.
        boolean isAssignedDoctor = c.getDoctor() != null
                && c.getDoctor().getId() != null
                && c.getDoctor().getId().equals(prefManager.getUserId());
        if (isAssignedDoctor) {
            // The patient object is joined to the string, so its toString() supplies the text.
            if (c.getPatient() != null) return "Pasien: " + c.getPatient();
            if (c.getInitiator() != null) return "Dari: " + c.getInitiator().getName();
            return "-";
        }
        // Everyone else, including a doctor who is not the one assigned, sees the doctor's name,
        // or "-" when there is no doctor.
        return "Dokter: " + (c.getDoctor() != null ? c.getDoctor().getName() : "-");
    }

    /**
     * Maps known status codes to labels. An unknown code is shown as received, and a null status
     * shows "-".
     */
    private static String statusLabel(String status) {
        if (status == null) return "-";
        switch (status) {
            case "waiting": return "Menunggu";
            case "in_progress": return "Sedang Berlangsung";
            case "completed": return "Selesai";
            case "cancelled": return "Dibatalkan";
            case "escalated": return "Di-Escalate";
            default: return status;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cancels any request still running when the view is destroyed.
        if (consultationsCall != null) consultationsCall.cancel();
    }

    /**
     * A non-static inner class, so it reads consultations and calls otherParty and
     * openConsultation on the enclosing fragment.
     */
    private class ConsultationListAdapter extends RecyclerView.Adapter<ConsultationListAdapter.Holder> {

        @NonNull
        @Override
        public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new Holder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_consultation, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull Holder holder, int position) {
            Consultation c = consultations.get(position);
            holder.tvSubject.setText(c.getSubject());
            holder.tvOtherParty.setText(otherParty(c));
            holder.tvStatus.setText(statusLabel(c.getStatus()));
            // The listener is set on every bind, so a recycled row opens the id of the item it now
            // shows.
            holder.itemView.setOnClickListener(v -> openConsultation(c.getId()));
        }

        @Override
        public int getItemCount() {
            return consultations.size();
        }

        class Holder extends RecyclerView.ViewHolder {
            final TextView tvSubject, tvOtherParty, tvStatus;

            Holder(View itemView) {
                super(itemView);
                tvSubject = itemView.findViewById(R.id.tv_subject);
                tvOtherParty = itemView.findViewById(R.id.tv_other_party);
                tvStatus = itemView.findViewById(R.id.tv_status);
            }
        }
    }
}
