/*
 * Shows a patient's dashboard built from two independent requests, the dashboard summary and the
 * early-warning list. loadDashboardData starts both together when the view is created and on each
 * pull-to-refresh. The summary callback fills whichever count, compliance, patient and treatment
 * fields are present and ends the loading state. The warning callback refills the shared
 * warningList and toggles the RecyclerView. The callbacks do not wait for each other, so warnings
 * may appear before or after the summary, and onDestroyView cancels the latest request of each
 * kind.
 */
package com.cymelix.tb.sangihe.app.ui.dashboard;

import android.os.Bundle;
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
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.cymelix.tb.sangihe.app.R;
import com.cymelix.tb.sangihe.app.adapters.EarlyWarningAdapter;
import com.cymelix.tb.sangihe.app.data.network.ApiClient;
import com.cymelix.tb.sangihe.app.data.network.ApiService;
import com.cymelix.tb.sangihe.app.models.DashboardSummary;
import com.cymelix.tb.sangihe.app.models.EarlyWarningResponse;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Patient dashboard with treatment indicators, daily summary, and early warnings.
 */
public class PatientDashboardFragment extends Fragment {

    private SwipeRefreshLayout swipeRefreshLayout;
    private ProgressBar progressBar;
    private TextView tvTotalPatients, tvActivePatients, tvComplianceRate, tvTodayLogs;
    private TextView tvPatientName, tvTreatmentPhase, tvRemainingDays, tvComplianceStats;
    private RecyclerView rvEarlyWarnings;

    private EarlyWarningAdapter earlyWarningAdapter;
    /**
     * Backing list handed to the adapter at setup; each warning load clears and refills it in
     * place rather than replacing it.
     */
    private List<EarlyWarningResponse.WarningItem> warningList = new ArrayList<>();
    private ApiService apiService;
    /**
     * Latest request of each kind; a refresh overwrites both, and onDestroyView cancels whatever
     * they hold.
     */
    private Call<DashboardSummary> summaryCall;
    private Call<EarlyWarningResponse> warningCall;

    public PatientDashboardFragment() {
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_patient_dashboard, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        apiService = ApiClient.getClient().create(ApiService.class);

        // initViews must run first, since setupRecyclerView and the loads use the fields it sets.
        initViews(view);
        setupRecyclerView();
        setupSwipeRefresh();
        loadDashboardData();
    }

    private void initViews(View view) {
        swipeRefreshLayout = view.findViewById(R.id.swipe_refresh_layout);
        progressBar = view.findViewById(R.id.progress_bar);

        tvTotalPatients = view.findViewById(R.id.tv_total_patients);
        tvActivePatients = view.findViewById(R.id.tv_active_patients);
        tvComplianceRate = view.findViewById(R.id.tv_compliance_rate);
        tvTodayLogs = view.findViewById(R.id.tv_today_logs);
        tvPatientName = view.findViewById(R.id.tv_patient_name);
        tvTreatmentPhase = view.findViewById(R.id.tv_treatment_phase);
        tvRemainingDays = view.findViewById(R.id.tv_remaining_days);
        tvComplianceStats = view.findViewById(R.id.tv_compliance_stats);

        rvEarlyWarnings = view.findViewById(R.id.rv_early_warnings);

        // Unlike the text fields, the spinner and swipe layout are used without null checks, so
        // the layout must provide them.
        progressBar.setVisibility(View.GONE);
        swipeRefreshLayout.setVisibility(View.VISIBLE);
    }

    private void setupRecyclerView() {
        // The adapter gets the same warningList instance that the warning callback later refills.
        earlyWarningAdapter = new EarlyWarningAdapter(warningList);
        rvEarlyWarnings.setLayoutManager(new LinearLayoutManager(getContext()));
        rvEarlyWarnings.setAdapter(earlyWarningAdapter);
    }

    private void setupSwipeRefresh() {
        swipeRefreshLayout.setColorSchemeColors(
                getResources().getColor(R.color.primary));
        swipeRefreshLayout.setOnRefreshListener(this::loadDashboardData);
    }

    private void loadDashboardData() {
        // Loading is shown once for both requests but cleared only by the summary callbacks, so
        // the spinner ends when the summary finishes even if warnings are still loading.
        showLoading(true);

        // Load dashboard summary
        summaryCall = apiService.getDashboardSummary();
        summaryCall.enqueue(new Callback<DashboardSummary>() {
            @Override
            public void onResponse(@NonNull Call<DashboardSummary> call,
                                   @NonNull Response<DashboardSummary> response) {
                // Results that arrive after the fragment is no longer added are ignored, since the
                // code below touches views.
                if (!isAdded()) return;
                showLoading(false);
                swipeRefreshLayout.setRefreshing(false);

                // On a failed status, a missing body or a false success flag nothing changes: the
                // fields keep their previous text and no message is shown.
                if (response.isSuccessful() && response.body() != null && response.body().isSuccess()) {
                    DashboardSummary.SummaryData data = response.body().getData();
                    if (data != null) {
                        // Summary stats
                        if (data.getSummary() != null) {
                            // Each view is null-checked, so a view id absent from the inflated
                            // layout only skips that field.
                            if (tvTotalPatients != null) tvTotalPatients.setText(String.valueOf(data.getSummary().getTotalPatients()));
                            if (tvActivePatients != null) tvActivePatients.setText(String.valueOf(data.getSummary().getActivePatients()));
                            if (tvTodayLogs != null) tvTodayLogs.setText(String.valueOf(data.getSummary().getTodayLogs()));
                        }
                        // Compliance rate
                        if (tvComplianceRate != null) {
                            // Indicators take precedence over compliance for this field, and with
                            // both absent the text is left as is. The value is joined with a
                            // percent sign, so 90 becomes "90%".
                            if (data.getIndicators() != null) {
                                tvComplianceRate.setText(data.getIndicators().getComplianceRate() + "%");
                            } else if (data.getCompliance() != null) {
                                tvComplianceRate.setText(data.getCompliance().getComplianceRate() + "%");
                            }
                        }

                        // Patient info
                        if (data.getPatient() != null && tvPatientName != null) {
                            tvPatientName.setText(data.getPatient().getName());
                        }

                        // Treatment phase
                        if (data.getActiveTreatment() != null) {
                            if (tvTreatmentPhase != null)
                                tvTreatmentPhase.setText(data.getActiveTreatment().getPhase());
                            // Remaining days get a unit suffix, so 45 becomes "45 hari".
                            if (tvRemainingDays != null)
                                tvRemainingDays.setText(data.getActiveTreatment().getRemainingDays() + " hari");
                        }

                        // Compliance detail
                        if (data.getCompliance() != null && tvComplianceStats != null) {
                            // This field always shows the compliance object's rate, even when the
                            // rate field above came from indicators.
                            tvComplianceStats.setText(data.getCompliance().getComplianceRate() + "%");
                        }
                    }
                }
            }

            @Override
            public void onFailure(@NonNull Call<DashboardSummary> call, @NonNull Throwable t) {
                if (!isAdded()) return;
                showLoading(false);
                // A failed summary request only ends the loading state; the fields keep their
                // previous values.
                swipeRefreshLayout.setRefreshing(false);
            }
        });

        // Load early warnings
        warningCall = apiService.getEarlyWarnings();
        // Started right after the summary request without waiting for it, so both run in parallel.
        warningCall.enqueue(new Callback<EarlyWarningResponse>() {
            @Override
            public void onResponse(@NonNull Call<EarlyWarningResponse> call,
                                   @NonNull Response<EarlyWarningResponse> response) {
                if (!isAdded()) return;

                if (response.isSuccessful() && response.body() != null && response.body().isSuccess()) {
                    EarlyWarningResponse.EarlyWarningData data = response.body().getData();
                    // Only a non-empty list replaces the shown items; an empty or missing list
                    // just hides the RecyclerView and leaves the earlier items in warningList.
                    if (data != null && data.getWarnings() != null && !data.getWarnings().isEmpty()) {
                        warningList.clear();
                        warningList.addAll(data.getWarnings());
                        // updateData receives the same list object the adapter was built with.
                        earlyWarningAdapter.updateData(warningList);
                        rvEarlyWarnings.setVisibility(View.VISIBLE);
                    } else {
                        rvEarlyWarnings.setVisibility(View.GONE);
                    }
                } else {
                    rvEarlyWarnings.setVisibility(View.GONE);
                }
            }

            @Override
            public void onFailure(@NonNull Call<EarlyWarningResponse> call, @NonNull Throwable t) {
                if (!isAdded()) return;
                // Network failures hide the warnings instead of showing an error.
                rvEarlyWarnings.setVisibility(View.GONE);
            }
        });
    }

    private void showLoading(boolean show) {
        // Hides the whole swipe layout while the spinner shows, so content and spinner never
        // appear together.
        progressBar.setVisibility(show ? View.VISIBLE : View.GONE);
        if (show) {
            swipeRefreshLayout.setVisibility(View.GONE);
        } else {
            swipeRefreshLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cancels each request, but only if it was started.
        if (summaryCall != null) summaryCall.cancel();
        if (warningCall != null) warningCall.cancel();
    }
}
