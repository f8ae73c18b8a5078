/*
 * Fetches treatment-compliance statistics from the API and fills in the rate, the log counts,
 * today's intake status and the active-treatment fields. onViewCreated creates the service, binds
 * the views and registers the refresh gesture before the first load. A pull on the
 * SwipeRefreshLayout repeats the same request. Each callback first clears both loading indicators,
 * then either calls updateUI or shows a toast. onDestroyView cancels the latest call.
 */
package com.cymelix.tb.sangihe.app.ui.compliance;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.cymelix.tb.sangihe.app.R;
import com.cymelix.tb.sangihe.app.data.network.ApiClient;
import com.cymelix.tb.sangihe.app.data.network.ApiService;
import com.cymelix.tb.sangihe.app.models.ComplianceResponse;
import com.cymelix.tb.sangihe.app.utils.PreferencesManager;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * ComplianceStatsFragment - Statistik kepatuhan pengobatan
 */
public class ComplianceStatsFragment extends Fragment {

    private SwipeRefreshLayout swipeRefreshLayout;
    private ProgressBar progressBar;

    // Statistics
    private TextView tvComplianceRate;
    private TextView tvTotalLogs;
    private TextView tvValidLogs;
    private TextView tvMissedDays;
    private TextView tvTodayStatus;
    private TextView tvTreatmentPhase;
    private TextView tvRemainingDays;
    private ProgressBar pbCompliance;

    // API
    private ApiService apiService;
    /**
     * Only the latest request is kept. A refresh replaces it, so onDestroyView cancels just that
     * one.
     */
    private Call<ComplianceResponse> apiCall;
    private PreferencesManager prefManager;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_compliance_stats, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        apiService = ApiClient.getClient().create(ApiService.class);
        prefManager = new PreferencesManager(requireContext());

        initViews(view);
        setupSwipeRefresh();
        loadComplianceStats();
    }

    private void initViews(View view) {
        swipeRefreshLayout = view.findViewById(R.id.swipe_refresh_layout);
        progressBar = view.findViewById(R.id.progress_bar);

        tvComplianceRate = view.findViewById(R.id.tv_compliance_rate);
        tvTotalLogs = view.findViewById(R.id.tv_total_logs);
        tvValidLogs = view.findViewById(R.id.tv_valid_logs);
        tvMissedDays = view.findViewById(R.id.tv_missed_days);
        tvTodayStatus = view.findViewById(R.id.tv_today_status);
        tvTreatmentPhase = view.findViewById(R.id.tv_treatment_phase);
        tvRemainingDays = view.findViewById(R.id.tv_remaining_days);
        pbCompliance = view.findViewById(R.id.pb_compliance);

        // The screen starts with the content shown and the progress bar hidden.
        // loadComplianceStats shows the bar right after.
        progressBar.setVisibility(View.GONE);
        swipeRefreshLayout.setVisibility(View.VISIBLE);
    }

    private void setupSwipeRefresh() {
        swipeRefreshLayout.setColorSchemeResources(R.color.primary);
        // Each pull issues a fresh request, and both callbacks stop the refresh spinner.
        swipeRefreshLayout.setOnRefreshListener(this::loadComplianceStats);
    }

    private void loadComplianceStats() {
        showLoading(true);

        apiCall = apiService.getMyCompliance();
        apiCall.enqueue(new Callback<ComplianceResponse>() {
            @Override
            public void onResponse(@NonNull Call<ComplianceResponse> call,
                                   @NonNull Response<ComplianceResponse> response) {
                // Skips the update when the fragment is no longer attached, because updateUI reads
                // resources and the toast needs a context.
                if (!isAdded()) return;

                showLoading(false);
                swipeRefreshLayout.setRefreshing(false);

                // Requires HTTP success, a body, and the body's own success flag. A successful
                // response with null data leaves the screen as it was and shows no toast.
                if (response.isSuccessful() && response.body() != null && response.body().isSuccess()) {
                    ComplianceResponse.ComplianceData data = response.body().getData();
                    if (data != null) {
                        updateUI(data);
                    }
                } else {
                    Toast.makeText(getContext(), "Gagal memuat data", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(@NonNull Call<ComplianceResponse> call, @NonNull Throwable t) {
                if (!isAdded()) return;

                showLoading(false);
                swipeRefreshLayout.setRefreshing(false);
                // getString returns the pattern, and String.format inserts the throwable's message
                // into it.
                Toast.makeText(getContext(),
                        String.format(getString(R.string.error_general), t.getMessage()),
                        Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void updateUI(ComplianceResponse.ComplianceData data) {
        // Compliance Rate
        int complianceRate = (int) data.getComplianceRate();
        tvComplianceRate.setText(complianceRate + "%");
        pbCompliance.setProgress(complianceRate);

        // Statistics
        tvTotalLogs.setText(String.valueOf(data.getTotalLogs()));
        tvValidLogs.setText(String.valueOf(data.getValidLogs()));
        tvMissedDays.setText(String.valueOf(data.getMissedDays()));

        // Today Status
        if (data.getTodayStatus() != null) {
            if (data.getTodayStatus().isHasTaken()) {
                tvTodayStatus.setText("✓ Sudah minum obat hari ini");
                tvTodayStatus.setTextColor(getResources().getColor(R.color.success));
            } else {
                tvTodayStatus.setText("⚠️ Belum minum obat hari ini");
                tvTodayStatus.setTextColor(getResources().getColor(R.color.warning));
            }
        }

        // Treatment Phase
        if (data.getActiveTreatment() != null) {
            String phase = data.getActiveTreatment().getPhase();
            // A null phase shows "-". Otherwise the phase is upper-cased, so "intensive" becomes
            // "INTENSIVE".
            tvTreatmentPhase.setText(phase != null ? phase.toUpperCase() : "-");
            // For example, 45 remaining days shows as "45 hari". Both fields keep their old text
            // when there is no active treatment.
            tvRemainingDays.setText(data.getActiveTreatment().getRemainingDays() + " hari");
        }
    }

    /**
     * Only toggles the progress bar. The swipe layout is never hidden here, so earlier values stay
     * visible during a reload.
     */
    private void showLoading(boolean show) {
        progressBar.setVisibility(show ? View.VISIBLE : View.GONE);
        if (!show) {
            swipeRefreshLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cancels the pending request when the view goes away.
        if (apiCall != null) apiCall.cancel();
    }
}
