/*
 * Lists patients for kader assignment and lets the user assign or remove a kader. loadPatients
 * fetches the list when the view is created, on swipe-to-refresh and after every change. A tap in
 * the adapter calls loadAvailableKaders, which fetches the kaders for that patient and opens
 * showKaderDialog. Picking a name calls assignKader and the neutral button calls removeKader; both
 * report through changeCallback, which reloads the list on success. Every callback returns early
 * once the fragment is no longer added, because its views and context may be gone.
 */
package com.cymelix.tb.sangihe.app.ui.assign;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.cymelix.tb.sangihe.app.R;
import com.cymelix.tb.sangihe.app.adapters.AssignKaderAdapter;
import com.cymelix.tb.sangihe.app.data.network.ApiClient;
import com.cymelix.tb.sangihe.app.data.network.ApiService;
import com.cymelix.tb.sangihe.app.models.Kader;
import com.cymelix.tb.sangihe.app.models.Patient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Petugas puskesmas tab "Assign Kader": the patients with their kader. Tapping a patient offers
 * the kaders available for them, and removing the current one.
 */
public class AssignKaderFragment extends Fragment {

    /**
     * Log tag for the status codes of assign and remove replies.
     */
    private static final String TAG = "AssignKaderFragment";

    private RecyclerView rvPatients;
    private ProgressBar progressBar;
    private SwipeRefreshLayout swipeRefreshLayout;
    private TextView tvEmpty;

    private ApiService apiService;
    private AssignKaderAdapter adapter;
    /**
     * Created once and refilled in place, so the adapter built with it keeps the same instance.
     */
    private List<Patient> patientList = new ArrayList<>();
    /**
     * Holds only the latest list request so that onDestroyView can cancel it; the kader and change
     * calls are not stored and rely on the isAdded checks instead.
     */
    private Call<List<Patient>> loadCall;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_assign_kader, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        apiService = ApiClient.getClient().create(ApiService.class);

        rvPatients = view.findViewById(R.id.rv_patients);
        progressBar = view.findViewById(R.id.progress_bar);
        swipeRefreshLayout = view.findViewById(R.id.swipe_refresh_layout);
        tvEmpty = view.findViewById(R.id.tv_empty);

        // The adapter's tap callback receives the tapped Patient, whose id loadAvailableKaders
        // uses for the lookup.
        adapter = new AssignKaderAdapter(patientList, this::loadAvailableKaders);
        rvPatients.setLayoutManager(new LinearLayoutManager(getContext()));
        rvPatients.setAdapter(adapter);
        swipeRefreshLayout.setColorSchemeColors(getResources().getColor(R.color.primary));
        swipeRefreshLayout.setOnRefreshListener(this::loadPatients);

        loadPatients();
    }

    private void loadPatients() {
        // The spinner also shows during a swipe refresh, next to the swipe indicator, and both are
        // hidden together when the reply arrives.
        progressBar.setVisibility(View.VISIBLE);
        // A new call replaces the stored one; an earlier call still in flight is not cancelled and
        // can still refill the list.
        loadCall = apiService.getPatients();
        loadCall.enqueue(new Callback<List<Patient>>() {
            @Override
            public void onResponse(Call<List<Patient>> call, Response<List<Patient>> response) {
                if (!isAdded()) return;
                progressBar.setVisibility(View.GONE);
                swipeRefreshLayout.setRefreshing(false);
                if (response.isSuccessful() && response.body() != null) {
                    patientList.clear();
                    patientList.addAll(response.body());
                    adapter.updateData(patientList);
                    tvEmpty.setVisibility(patientList.isEmpty() ? View.VISIBLE : View.GONE);
                    tvEmpty.setText("Belum ada data pasien");
                } else {
                    // On an error status the previous rows stay in the adapter, and the error text
                    // is shown alongside them.
                    tvEmpty.setVisibility(View.VISIBLE);
                    tvEmpty.setText("Gagal memuat data pasien");
                }
            }

            @Override
            public void onFailure(Call<List<Patient>> call, Throwable t) {
                if (!isAdded()) return;
                progressBar.setVisibility(View.GONE);
                swipeRefreshLayout.setRefreshing(false);
                tvEmpty.setVisibility(View.VISIBLE);
                tvEmpty.setText(String.format(getString(R.string.error_general), t.getMessage()));
            }
        });
    }

    private void loadAvailableKaders(Patient patient) {
        // The server decides which kaders are offered; the dialog shows exactly the list it
        // returns.
        apiService.getAvailableKaders(patient.getId()).enqueue(new Callback<List<Kader>>() {
            @Override
            public void onResponse(Call<List<Kader>> call, Response<List<Kader>> response) {
                if (!isAdded()) return;
                if (response.isSuccessful() && response.body() != null) {
                    showKaderDialog(patient, response.body());
                } else {
                    Toast.makeText(getContext(), "Gagal memuat data kader", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<List<Kader>> call, Throwable t) {
                if (!isAdded()) return;
                Toast.makeText(getContext(), String.format(getString(R.string.error_general), t.getMessage()), Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void showKaderDialog(Patient patient, List<Kader> kaders) {
        String[] names = new String[kaders.size()];
        for (int i = 0; i < kaders.size(); i++) {
            // Each row shows a name and that kader's current load, for example "Kader A (3
            // pasien)".
            names[i] = kaders.get(i).getName() + " (" + kaders.get(i).getPatientCount() + " pasien)";
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext())
                .setTitle("Pilih Kader untuk " + (patient.getUser() != null ? patient.getUser().getName() : "-"))
                .setItems(names, (dialog, which) -> assignKader(patient, kaders.get(which)))
                .setNegativeButton("Batal", null);
        // With no kaders the item list is empty, so a message tells the user why nothing can be
        // picked; Batal and, when set, Hapus Kader remain.
        if (kaders.isEmpty()) {
            builder.setMessage("Tidak ada kader tersedia");
        }
        // Removal is offered only when a kader is already assigned, so the remove call is never
        // sent for a patient without one.
        if (patient.getKader() != null) {
            builder.setNeutralButton("Hapus Kader", (dialog, which) -> removeKader(patient));
        }
        builder.show();
    }

    private void assignKader(Patient patient, Kader kader) {
        Map<String, String> body = new HashMap<>();
        // The kader's id is sent under kader_id, while the patient id goes in the path.
        body.put("kader_id", kader.getId());
        apiService.assignKader(patient.getId(), body).enqueue(changeCallback("Kader berhasil ditugaskan"));
    }

    private void removeKader(Patient patient) {
        apiService.removeKader(patient.getId()).enqueue(changeCallback("Kader berhasil dihapus"));
    }

    /** A change reloads the list on success; a refusal shows its status code. */
    private Callback<Void> changeCallback(String successMessage) {
        // One factory serves both assign and remove, so they share the same success, refusal and
        // failure handling.
        return new Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
                if (!isAdded()) return;
                Log.d(TAG, "change: code=" + response.code());
                if (response.isSuccessful()) {
                    Toast.makeText(getContext(), successMessage, Toast.LENGTH_SHORT).show();
                    // Fetches the patients again so that the row shows the new kader assignment as
                    // the server now has it.
                    loadPatients();
                } else {
                    Toast.makeText(getContext(), "Gagal menyimpan (" + response.code() + ")", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {
                if (!isAdded()) return;
                Toast.makeText(getContext(), String.format(getString(R.string.error_general), t.getMessage()), Toast.LENGTH_SHORT).show();
            }
        };
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cancels the pending list request; its callback then sees isAdded false and leaves the
        // destroyed views alone.
        if (loadCall != null) loadCall.cancel();
    }
}
