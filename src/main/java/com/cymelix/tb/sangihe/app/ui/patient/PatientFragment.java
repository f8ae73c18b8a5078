/*
 * Shows a list of patients fetched from the API, choosing the endpoint by the stored user role.
 * onViewCreated builds the API service and preferences, wires the views, adapter and swipe
 * refresh, then calls loadPatients once, and each swipe refresh calls it again. loadPatients
 * toggles the shimmer placeholder through showLoading and enqueues a Retrofit call. On reply it
 * either refills the shared patientList and adapter or shows the empty layout with a message.
 * Tapping a row opens the detail screen with the patient id, and the call held in apiCall is
 * cancelled when the view is destroyed.
 */
package com.cymelix.tb.sangihe.app.ui.patient;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.facebook.shimmer.ShimmerFrameLayout;
import com.cymelix.tb.sangihe.app.R;
import com.cymelix.tb.sangihe.app.adapters.PatientAdapter;
import com.cymelix.tb.sangihe.app.data.network.ApiClient;
import com.cymelix.tb.sangihe.app.data.network.ApiService;
import com.cymelix.tb.sangihe.app.models.Patient;
import com.cymelix.tb.sangihe.app.utils.PreferencesManager;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class PatientFragment extends Fragment {

    private RecyclerView rvPatients;
    private ShimmerFrameLayout shimmerLayout;
    private LinearLayout contentLayout;
    private SwipeRefreshLayout swipeRefreshLayout;
    private LinearLayout layoutEmpty;
    private TextView tvEmpty;

    private PatientAdapter patientAdapter;
    /**
     * A single list instance handed to the adapter; loadPatients refills it in place instead of
     * replacing it, so the fragment and adapter keep sharing the same object.
     */
    private List<Patient> patientList = new ArrayList<>();
    private ApiService apiService;
    private PreferencesManager prefManager;
    /**
     * Read once in onViewCreated, so a role change only takes effect when the view is created
     * again.
     */
    private String currentRole;
    /**
     * Holds only the most recently enqueued call; each loadPatients overwrites it, so
     * onDestroyView cancels just that one.
     */
    private Call<?> apiCall;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_patient, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // apiService and prefManager must be set before loadPatients runs at the end of this
        // method.
        apiService = ApiClient.getClient().create(ApiService.class);
        prefManager = new PreferencesManager(requireContext());
        currentRole = prefManager.getUserRole();

        initViews(view);
        setupToolbar(view);
        setupRecyclerView();
        setupSwipeRefresh();
        loadPatients();
    }

    private void initViews(View view) {
        rvPatients = view.findViewById(R.id.rv_patients);
        shimmerLayout = view.findViewById(R.id.shimmer_layout);
        contentLayout = view.findViewById(R.id.content_layout);
        swipeRefreshLayout = view.findViewById(R.id.swipe_refresh_layout);
        layoutEmpty = view.findViewById(R.id.layout_empty);
        tvEmpty = view.findViewById(R.id.tv_empty);

        // Initial state - show shimmer
        shimmerLayout.setVisibility(View.VISIBLE);
        // Content stays hidden behind the shimmer until showLoading(false) reveals it.
        contentLayout.setVisibility(View.GONE);
        swipeRefreshLayout.setVisibility(View.VISIBLE);
        rvPatients.setVisibility(View.VISIBLE);
        layoutEmpty.setVisibility(View.GONE);

        // Swipe refresh stays disabled until loading finishes
        swipeRefreshLayout.setEnabled(false);
    }

    private void setupToolbar(View view) {
        Toolbar toolbar = view.findViewById(R.id.toolbar);
    }

    private void setupRecyclerView() {
        // The click handler passes only the id, under the key "patient_id", which the detail
        // activity must read with the same key.
        patientAdapter = new PatientAdapter(patientList, patient -> {
            Intent intent = new Intent(getContext(), PatientDetailActivity.class);
            intent.putExtra("patient_id", patient.getId());
            startActivity(intent);
        });

        rvPatients.setLayoutManager(new LinearLayoutManager(getContext()));
        rvPatients.setAdapter(patientAdapter);
    }

    private void setupSwipeRefresh() {
        // Set refresh colors
        swipeRefreshLayout.setColorSchemeColors(getResources().getColor(R.color.primary),
                getResources().getColor(R.color.secondary));

        // Set refresh listener
        swipeRefreshLayout.setOnRefreshListener(() -> {
            loadPatients();
        });
    }

    private void loadPatients() {
        // Show shimmer, hide content
        showLoading(true);

        // No request is made without a stored token, so the loading state and refresh spinner are
        // cleared here because no callback will clear them.
        if (prefManager.getToken() == null) {
            showLoading(false);
            swipeRefreshLayout.setRefreshing(false);
            showEmpty("Token tidak ditemukan. Silakan login kembali.");
            return;
        }

        Call<List<Patient>> call;
        // Only the role "kader" gets its own patients endpoint; every other role, including a null
        // one, falls to the full list without an exception.
        if ("kader".equals(currentRole)) {
            call = apiService.getMyPatients();
        } else {
            call = apiService.getPatients();
        }

        apiCall = call;

        call.enqueue(new Callback<List<Patient>>() {
            @Override
            public void onResponse(Call<List<Patient>> call, Response<List<Patient>> response) {
                // The reply can arrive after the fragment is detached, so it returns early instead
                // of touching views that may be gone.
                if (!isAdded())
                    return;

                showLoading(false);
                swipeRefreshLayout.setRefreshing(false);

                // A successful reply with a null or empty body falls into the else branch, so an
                // empty result shows the empty layout rather than a blank list.
                if (response.isSuccessful() && response.body() != null && !response.body().isEmpty()) {
                    patientList.clear();
                    patientList.addAll(response.body());
                    patientAdapter.updateData(patientList);

                    // Needed because an earlier showEmpty may have hidden the list.
                    rvPatients.setVisibility(View.VISIBLE);
                    layoutEmpty.setVisibility(View.GONE);
                } else {
                    // HTTP 403 gets its own message; any other failed code, or a 200 with an empty
                    // list, shows the no-data message.
                    if (response.code() == 403) {
                        showEmpty("Anda tidak memiliki akses ke data ini");
                    } else {
                        showEmpty("Belum ada data pasien");
                    }
                }
            }

            @Override
            public void onFailure(Call<List<Patient>> call, Throwable t) {
                if (!isAdded())
                    return;

                showLoading(false);
                swipeRefreshLayout.setRefreshing(false);
                // Network or parsing failures show the throwable's message after the prefix
                // "Error: ".
                showEmpty("Error: " + t.getMessage());
            }
        });
    }

    /**
     * Pull-to-refresh is disabled while the shimmer runs, so a second pull cannot start another
     * request mid-load, and re-enabled once loading ends.
     */
    private void showLoading(boolean show) {
        if (show) {
            shimmerLayout.startShimmer();
            shimmerLayout.setVisibility(View.VISIBLE);
            contentLayout.setVisibility(View.GONE);
            swipeRefreshLayout.setEnabled(false);
        } else {
            shimmerLayout.stopShimmer();
            shimmerLayout.setVisibility(View.GONE);
            contentLayout.setVisibility(View.VISIBLE);
            swipeRefreshLayout.setEnabled(true);
        }
    }

    /**
     * Only swaps the list for the message; callers end the loading state themselves.
     */
    private void showEmpty(String message) {
        rvPatients.setVisibility(View.GONE);
        layoutEmpty.setVisibility(View.VISIBLE);
        tvEmpty.setText(message);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Any reply that still arrives is caught by the isAdded checks in the callbacks.
        if (apiCall != null) {
            apiCall.cancel();
        }
    }
}
