/*
 * Shows a regency-wide summary of patient counts and treatment quality rates, all taken from one
 * API request. onViewCreated builds the API service, finds the views, wires pull-to-refresh and
 * starts the first load. Each load or refresh sends the same request and swaps the content for a
 * progress bar. On reply it either fills the count and percentage text views or shows a message,
 * both as a toast and in the empty layout. Callbacks return early once the fragment is no longer
 * added, and the latest request is cancelled when the view is destroyed.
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

public class RegencyDashboardFragment extends Fragment {

    private ApiService apiService;
    private PreferencesManager prefManager;

    private SwipeRefreshLayout swipeRefreshLayout;
    private ProgressBar progressBar;

    // Summary cards
    private TextView tvScope;
    private TextView tvTotalPatients;
    private TextView tvYtdNewCases;
    private TextView tvYtdRecovered;
    private TextView tvYtdDeaths;
    private TextView tvYtdDropout;

    // Quality indicators
    private TextView tvSuccessRate;
    private TextView tvCdr;
    private TextView tvMortalityRate;
    
    // Empty state
    private LinearLayout layoutEmpty;
    private TextView tvEmpty;

    /**
     * Holds only the most recent request; each refresh replaces it, so onDestroyView can cancel
     * just the latest one.
     */
    private Call<DashboardSummary> apiCall;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_regency_dashboard, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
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

        // Starts in the content state, with the swipe layout visible and the spinner and empty
        // layout hidden, before loadDashboard switches it to loading.
        progressBar.setVisibility(View.GONE);
        swipeRefreshLayout.setVisibility(View.VISIBLE);
        layoutEmpty.setVisibility(View.GONE);
    }

    private void setupSwipeRefresh() {
        swipeRefreshLayout.setColorSchemeColors(getResources().getColor(R.color.primary));
        // A pull runs the same load again; both callbacks call setRefreshing(false), or the pull
        // spinner would keep turning after the reply.
        swipeRefreshLayout.setOnRefreshListener(this::loadDashboard);
    }

    private void loadDashboard() {
        // While loading, the whole swipe layout is hidden and only the progress bar shows; both
        // callbacks undo this before touching the content.
        showLoading(true);

        apiCall = apiService.getDashboardSummary();

        apiCall.enqueue(new Callback<DashboardSummary>() {
            @Override
            public void onResponse(Call<DashboardSummary> call, Response<DashboardSummary> response) {

                // FRAGMENT GUARD
                if (!isAdded()) return;

                // Past the guard the fragment is attached, so getString and view updates are
                // usable here.
                showLoading(false);
                swipeRefreshLayout.setRefreshing(false);

                // Three checks must all pass: an HTTP 2xx status, a parsed body, and the body's
                // own success flag. A 200 reply whose flag is false still gets the failure
                // message.
                if (response.isSuccessful()
                        && response.body() != null
                        && response.body().isSuccess()) {

                    DashboardSummary.SummaryData data =
                            response.body().getData();

                    // A successful reply can still carry no data object, and that case is shown as
                    // "no data" rather than as a load failure.
                    if (data != null) {
                        bindSummary(data);
                        bindQualityIndicators(data);
                        // Clears any empty message left behind by an earlier failed or empty load.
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

                // FRAGMENT GUARD
                if (!isAdded()) return;

                showLoading(false);
                swipeRefreshLayout.setRefreshing(false);

                // The throwable's message is placed into the shared error_general format string,
                // so network errors reuse one app-wide wording.
                showEmpty(String.format(
                        getString(R.string.error_general),
                        t.getMessage()
                ));
            }
        });
    }

    private void bindSummary(DashboardSummary.SummaryData data) {
        DashboardSummary.SummaryStats summary = data.getSummary();
        // A reply without a summary block leaves the five count views with their previous text
        // instead of blanking them.
        if (summary != null) {
            tvTotalPatients.setText(String.valueOf(summary.getTotalPatients()));
            tvYtdNewCases.setText(String.valueOf(summary.getYtdNewCases()));
            tvYtdRecovered.setText(String.valueOf(summary.getYtdRecovered()));
            tvYtdDeaths.setText(String.valueOf(summary.getYtdDeaths()));
            tvYtdDropout.setText(String.valueOf(summary.getYtdDropout()));
        }
    }

    private void bindQualityIndicators(DashboardSummary.SummaryData data) {
        DashboardSummary.QualityIndicators indicators = data.getIndicators();
        if (indicators != null) {
            // %.1f rounds to one decimal and %% prints a literal percent sign: for example, 87.46
            // becomes "87.5%", with the decimal mark taken from the device's default locale.
            tvSuccessRate.setText(String.format("%.1f%%", indicators.getTreatmentSuccessRate()));
            tvCdr.setText(String.format("%.1f%%", indicators.getCaseDetectionRate()));
            tvMortalityRate.setText(String.format("%.1f%%", indicators.getMortalityRate()));
        }
    }

    private void showLoading(boolean show) {
        progressBar.setVisibility(show ? View.VISIBLE : View.GONE);
        if (show) {
            swipeRefreshLayout.setVisibility(View.GONE);
        } else {
            swipeRefreshLayout.setVisibility(View.VISIBLE);
        }
    }

    private void showEmpty(String message) {
        // The message appears as a short toast and also as the text of the empty layout, which
        // stays visible until a later successful load hides it.
        Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
        layoutEmpty.setVisibility(View.VISIBLE);
        tvEmpty.setText(message);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Null only if the view is destroyed before any load was started; cancelling stops a late
        // reply for a view that no longer exists.
        if (apiCall != null) {
            apiCall.cancel();
        }
    }
}
