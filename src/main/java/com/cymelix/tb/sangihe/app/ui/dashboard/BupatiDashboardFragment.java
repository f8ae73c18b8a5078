/*
 * Fetches a dashboard summary from the API and shows its patient counts and three quality
 * percentages. When the request fails or returns no data, it shows a toast and an empty-state
 * panel instead. onViewCreated creates the service and preferences, binds the views, wires
 * pull-to-refresh and then starts the first load, and each refresh runs the same loadDashboard
 * call. The callback ignores results once the fragment is no longer added. onDestroyView cancels
 * the last stored call so that a late response does not reach views that are gone.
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

public class BupatiDashboardFragment extends Fragment {

    private ApiService apiService;
    private PreferencesManager prefManager;
    /**
     * Holds only the most recently started request, because each load overwrites it, so
     * onDestroyView can cancel only that one.
     */
    private Call<DashboardSummary> apiCall;

    private SwipeRefreshLayout swipeRefreshLayout;
    private ProgressBar progressBar;
    private TextView tvScope;
    private TextView tvTotalPatients, tvYtdNewCases, tvYtdRecovered;
    private TextView tvYtdDeaths, tvYtdDropout;
    private TextView tvSuccessRate, tvCdr, tvMortalityRate;
    private LinearLayout layoutEmpty;
    private TextView tvEmpty;

    public BupatiDashboardFragment() {}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_bupati_dashboard, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        apiService = ApiClient.getClient().create(ApiService.class);
        prefManager = new PreferencesManager(requireContext());

        initViews(view);
        setupSwipeRefresh();
        loadDashboard();
    }

    private void initViews(View view) {
        swipeRefreshLayout = view.findViewById(R.id.swipe_refresh_layout);
        progressBar = view.findViewById(R.id.progress_bar);

        tvScope = view.findViewById(R.id.tv_scope);

        tvTotalPatients = view.findViewById(R.id.tv_total_patients);
        tvYtdNewCases = view.findViewById(R.id.tv_ytd_new_cases);
        tvYtdRecovered = view.findViewById(R.id.tv_ytd_recovered);
        tvYtdDeaths = view.findViewById(R.id.tv_ytd_deaths);
        tvYtdDropout = view.findViewById(R.id.tv_ytd_dropout);
        tvSuccessRate = view.findViewById(R.id.tv_success_rate);
        tvCdr = view.findViewById(R.id.tv_cdr);
        tvMortalityRate = view.findViewById(R.id.tv_mortality_rate);
        layoutEmpty = view.findViewById(R.id.layout_empty);
        tvEmpty = view.findViewById(R.id.tv_empty);

        // Starting state shows the content with the spinner and empty panel hidden, until
        // loadDashboard switches to the loading state.
        progressBar.setVisibility(View.GONE);
        swipeRefreshLayout.setVisibility(View.VISIBLE);
        layoutEmpty.setVisibility(View.GONE);
    }

    private void setupSwipeRefresh() {
        swipeRefreshLayout.setColorSchemeColors(getResources().getColor(R.color.primary));
        swipeRefreshLayout.setOnRefreshListener(() -> loadDashboard());
    }

    private void loadDashboard() {
        // Hides the whole refresh layout behind the spinner, both on the first load and on a
        // pull-to-refresh; both callback paths undo this and also stop the refresh indicator.
        showLoading(true);
        apiCall = apiService.getDashboardSummary();
        apiCall.enqueue(new Callback<DashboardSummary>() {
            @Override
            public void onResponse(Call<DashboardSummary> call,
                                   Response<DashboardSummary> response) {
                // Retrofit can deliver after the fragment is detached, and without this guard
                // getString and the view updates would run with no host and getString would throw.
                if (!isAdded()) return;
                showLoading(false);
                swipeRefreshLayout.setRefreshing(false);

                // Success needs an HTTP 2xx, a parsed body and the body's own success flag; if any
                // of these fails, getData is never read and the generic failure message is shown.
                if (response.isSuccessful() && response.body() != null
                        && response.body().isSuccess()) {
                    DashboardSummary.SummaryData data = response.body().getData();
                    if (data != null) {
                        bindSummary(data);
                        bindQualityIndicators(data);
                        // Hides an empty panel left visible by an earlier failed load, since
                        // showEmpty never hides it itself.
                        layoutEmpty.setVisibility(View.GONE);
                    } else {
                        showEmpty("Tidak ada data dashboard");
                    }
                } else {
                    showEmpty("Gagal memuat data dashboard");
                }
            }

            @Override
            public void onFailure(Call<DashboardSummary> call, Throwable t) {
                if (!isAdded()) return;
                showLoading(false);
                swipeRefreshLayout.setRefreshing(false);
                // Network and conversion errors end up here rather than in onResponse, and the
                // throwable's message is inserted into the error_general format string.
                showEmpty(String.format(getString(R.string.error_general), t.getMessage()));
            }
        });
    }

    private void bindSummary(DashboardSummary.SummaryData data) {
        DashboardSummary.SummaryStats s = data.getSummary();
        // A missing summary section leaves the counters showing whatever they held before; the
        // indicators below behave the same way.
        if (s != null) {
            tvTotalPatients.setText(String.valueOf(s.getTotalPatients()));
            tvYtdNewCases.setText(String.valueOf(s.getYtdNewCases()));
            tvYtdRecovered.setText(String.valueOf(s.getYtdRecovered()));
            tvYtdDeaths.setText(String.valueOf(s.getYtdDeaths()));
            tvYtdDropout.setText(String.valueOf(s.getYtdDropout()));
        }
    }

    private void bindQualityIndicators(DashboardSummary.SummaryData data) {
        DashboardSummary.QualityIndicators q = data.getIndicators();
        if (q != null) {
            // One decimal plus a literal percent sign, so 87.456 becomes "87.5%"; the value is
            // treated as already a percentage, and the default locale decides the decimal
            // separator.
            tvSuccessRate.setText(String.format("%.1f%%", q.getTreatmentSuccessRate()));
            tvCdr.setText(String.format("%.1f%%", q.getCaseDetectionRate()));
            tvMortalityRate.setText(String.format("%.1f%%", q.getMortalityRate()));
        }
    }

    private void showLoading(boolean isLoading) {
        progressBar.setVisibility(isLoading ? View.VISIBLE : View.GONE);
        // Spinner and content are mutually exclusive: one is VISIBLE exactly when the other is
        // GONE.
        if (isLoading) swipeRefreshLayout.setVisibility(View.GONE);
        else swipeRefreshLayout.setVisibility(View.VISIBLE);
    }

    private void showEmpty(String message) {
        // Every failure path both shows a toast and writes the same text into the empty panel, and
        // the counters behind the panel are not cleared.
        Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
        layoutEmpty.setVisibility(View.VISIBLE);
        tvEmpty.setText(message);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (apiCall != null) apiCall.cancel();
    }
}
