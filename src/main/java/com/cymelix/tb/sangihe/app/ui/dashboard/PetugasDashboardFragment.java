/*
 * Loads the dashboard summary and shows its case counts and quality-indicator percentages.
 * onViewCreated builds the Retrofit service, binds the views, wires pull-to-refresh and starts the
 * first load. A successful response goes to bindSummary and bindQualityIndicators, and each skips
 * its whole group when its part of the data is absent. Failures go to showEmpty. showLoading swaps
 * the spinner and the content, and onDestroyView cancels the latest request.
 */
package com.cymelix.tb.sangihe.app.ui.dashboard;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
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
import com.cymelix.tb.sangihe.app.models.DashboardSummary;
import com.cymelix.tb.sangihe.app.utils.PreferencesManager;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Petugas dashboard with aggregated disease statistics, quality indicators.
 */
public class PetugasDashboardFragment extends Fragment {

    private SwipeRefreshLayout swipeRefreshLayout;
    private ProgressBar progressBar;
    private TextView tvTotalPatients, tvActivePatients, tvNewCasesMonth;
    private TextView tvRecoveredMonth, tvKadersCount;
    private TextView tvSuccessRate, tvComplianceRate, tvDropoutRate;
    private LinearLayout layoutEmpty;
    private TextView tvEmpty;

    private ApiService apiService;
    private PreferencesManager prefManager;
    /**
     * Only the latest request is kept; each refresh replaces it.
     */
    private Call<DashboardSummary> apiCall;

    public PetugasDashboardFragment() {
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_petugas_dashboard, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        apiService = ApiClient.getClient().create(ApiService.class);
        prefManager = new PreferencesManager(requireContext());

        // initViews has to fill the fields before the refresh listener and the first load use
        // them.
        initViews(view);
        setupSwipeRefresh();
        loadDashboard();
    }

    private void initViews(View view) {
        swipeRefreshLayout = view.findViewById(R.id.swipe_refresh_layout);
        progressBar = view.findViewById(R.id.progress_bar);

        // Disease stats
        tvTotalPatients = view.findViewById(R.id.tv_total_patients);
        tvActivePatients = view.findViewById(R.id.tv_active_patients);
        tvNewCasesMonth = view.findViewById(R.id.tv_new_cases_month);
        tvRecoveredMonth = view.findViewById(R.id.tv_recovered_month);
        tvKadersCount = view.findViewById(R.id.tv_kaders_count);

        // Quality indicators
        tvSuccessRate = view.findViewById(R.id.tv_success_rate);
        tvComplianceRate = view.findViewById(R.id.tv_compliance_rate);
        tvDropoutRate = view.findViewById(R.id.tv_dropout_rate);

        // Empty state
        layoutEmpty = view.findViewById(R.id.layout_empty);
        tvEmpty = view.findViewById(R.id.tv_empty);

        // Initial state: content shown, with the spinner and the empty panel hidden.
        progressBar.setVisibility(View.GONE);
        swipeRefreshLayout.setVisibility(View.VISIBLE);
        layoutEmpty.setVisibility(View.GONE);
    }

    private void setupSwipeRefresh() {
        swipeRefreshLayout.setColorSchemeColors(getResources().getColor(R.color.primary));
        // Every pull repeats the whole load with a fresh request.
        swipeRefreshLayout.setOnRefreshListener(this::loadDashboard);
    }

    private void loadDashboard() {
        showLoading(true);

        apiCall = apiService.getDashboardSummary();
        apiCall.enqueue(new Callback<DashboardSummary>() {
            @Override
            public void onResponse(@NonNull Call<DashboardSummary> call,
                                   @NonNull Response<DashboardSummary> response) {
                // Skips the result once the fragment is no longer added, since the code below
                // reads resources and views.
                if (!isAdded()) return;
                showLoading(false);
                swipeRefreshLayout.setRefreshing(false);

                // Needs a 2xx status, a parsed body and the body's success flag; any failing check
                // shows the load-failed message.
                if (response.isSuccessful() && response.body() != null && response.body().isSuccess()) {
                    DashboardSummary.SummaryData data = response.body().getData();
                    if (data != null) {
                        // Both binders run on the same data. Either may leave its fields untouched
                        // if its section is null, yet the empty panel is still hidden.
                        bindSummary(data);
                        bindQualityIndicators(data);
                        layoutEmpty.setVisibility(View.GONE);
                    } else {
                        showEmpty("Tidak ada data dashboard");
                    }
                } else {
                    showEmpty("Gagal memuat data dashboard");
                }
            }

            @Override
            public void onFailure(@NonNull Call<DashboardSummary> call, @NonNull Throwable t) {
                if (!isAdded()) return;
                showLoading(false);
                swipeRefreshLayout.setRefreshing(false);
                // error_general serves as the format pattern, filled with the exception message.
                showEmpty(String.format(getString(R.string.error_general), t.getMessage()));
            }
        });
    }

    private void bindSummary(DashboardSummary.SummaryData data) {
        DashboardSummary.SummaryStats summary = data.getSummary();
        // A null summary leaves all five counts with their earlier text.
        if (summary != null) {
            tvTotalPatients.setText(String.valueOf(summary.getTotalPatients()));
            tvActivePatients.setText(String.valueOf(summary.getActivePatients()));
            tvNewCasesMonth.setText(String.valueOf(summary.getNewCasesThisMonth()));
            tvRecoveredMonth.setText(String.valueOf(summary.getRecoveredThisMonth()));
            tvKadersCount.setText(String.valueOf(summary.getKadersCount()));
        }
    }

    private void bindQualityIndicators(DashboardSummary.SummaryData data) {
        DashboardSummary.QualityIndicators indicators = data.getIndicators();
        if (indicators != null) {
            // Each rate gets one decimal and a literal percent sign, so 87.26 shows as "87.3%". No
            // Locale is passed, so the device's default locale picks the decimal separator, and
            // the %f conversion needs the getters to return floating-point values.
            tvSuccessRate.setText(String.format("%.1f%%", indicators.getTreatmentSuccessRate()));
            tvComplianceRate.setText(String.format("%.1f%%", indicators.getComplianceRate()));
            tvDropoutRate.setText(String.format("%.1f%%", indicators.getDropoutRate()));
        }
    }

    /**
     * Shows either the spinner or the swipe layout, so a pull-to-refresh also hides the content
     * until the response arrives.
     */
    private void showLoading(boolean show) {
        progressBar.setVisibility(show ? View.VISIBLE : View.GONE);
        if (show) {
            swipeRefreshLayout.setVisibility(View.GONE);
        } else {
            swipeRefreshLayout.setVisibility(View.VISIBLE);
        }
    }

    private void showEmpty(String message) {
        // The message goes both to a short toast and to the inline empty panel, which a later
        // successful load hides again.
        Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
        layoutEmpty.setVisibility(View.VISIBLE);
        tvEmpty.setText(message);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cancels the last started request when the view is destroyed; apiCall is null only if no
        // load has run.
        if (apiCall != null) apiCall.cancel();
    }
}
