/*
 * Shows a kader's dashboard counts from the dashboard-summary endpoint. onViewCreated builds the
 * Retrofit service, binds the views, wires pull-to-refresh and starts the first load, and each
 * refresh repeats the same request. The response handler fills five count TextViews or falls back
 * to showEmpty, which both shows a toast and shows the inline empty message. showLoading swaps the
 * progress bar and the swipe layout, and onDestroyView cancels the last request held in apiCall.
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
import androidx.cardview.widget.CardView;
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
 * Kader dashboard with patient, verification and daily log stats.
 */
public class KaderDashboardFragment extends Fragment {

    private SwipeRefreshLayout swipeRefreshLayout;
    private ProgressBar progressBar;
    private TextView tvTotalPatients, tvActivePatients, tvPendingVerification;
    private TextView tvTodayLogs, tvMissedToday;
    private CardView cardVillageCompliance, cardRecentPending;
    private LinearLayout layoutVillageStats, layoutEmpty;
    private TextView tvEmpty;

    private ApiService apiService;
    private PreferencesManager prefManager;
    /**
     * Holds only the most recent request; each load overwrites it, so onDestroyView cancels just
     * that one.
     */
    private Call<DashboardSummary> apiCall;

    public KaderDashboardFragment() {
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_kader_dashboard, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // apiService must exist before loadDashboard runs at the end of this method.
        apiService = ApiClient.getClient().create(ApiService.class);
        prefManager = new PreferencesManager(requireContext());

        // Order matters: initViews must fill the fields before setupSwipeRefresh and loadDashboard
        // touch them.
        initViews(view);
        setupSwipeRefresh();
        loadDashboard();
    }

    private void initViews(View view) {
        swipeRefreshLayout = view.findViewById(R.id.swipe_refresh_layout);
        progressBar = view.findViewById(R.id.progress_bar);

        tvTotalPatients = view.findViewById(R.id.tv_total_patients);
        tvActivePatients = view.findViewById(R.id.tv_active_patients);
        tvPendingVerification = view.findViewById(R.id.tv_pending_verification);
        tvTodayLogs = view.findViewById(R.id.tv_today_logs);
        tvMissedToday = view.findViewById(R.id.tv_missed_today);

        cardVillageCompliance = view.findViewById(R.id.card_village_compliance);
        cardRecentPending = view.findViewById(R.id.card_recent_pending);
        layoutVillageStats = view.findViewById(R.id.layout_village_stats);

        layoutEmpty = view.findViewById(R.id.layout_empty);
        tvEmpty = view.findViewById(R.id.tv_empty);

        // Starting state: content visible, with the spinner, both cards and the empty panel
        // hidden.
        progressBar.setVisibility(View.GONE);
        swipeRefreshLayout.setVisibility(View.VISIBLE);
        cardVillageCompliance.setVisibility(View.GONE);
        cardRecentPending.setVisibility(View.GONE);
        layoutEmpty.setVisibility(View.GONE);
    }

    private void setupSwipeRefresh() {
        swipeRefreshLayout.setColorSchemeColors(getResources().getColor(R.color.primary));
        // Each pull re-runs the full load, replacing apiCall with a new request.
        swipeRefreshLayout.setOnRefreshListener(this::loadDashboard);
    }

    /**
     * Starts the summary request asynchronously; Retrofit runs the callbacks later on the main
     * thread, and each callback ends both the progress bar and the pull-to-refresh spinner
     * whatever the outcome.
     */
    private void loadDashboard() {
        showLoading(true);

        apiCall = apiService.getDashboardSummary();
        apiCall.enqueue(new Callback<DashboardSummary>() {
            @Override
            public void onResponse(@NonNull Call<DashboardSummary> call,
                                   @NonNull Response<DashboardSummary> response) {
                // Drops results that arrive once the fragment is no longer added, since the code
                // below needs views and resources.
                if (!isAdded()) return;
                showLoading(false);
                swipeRefreshLayout.setRefreshing(false);

                // Three checks in order: an HTTP 2xx status, a parsed body, and the body's own
                // success flag; failing any one shows the load-failed message.
                if (response.isSuccessful() && response.body() != null && response.body().isSuccess()) {
                    DashboardSummary.SummaryData data = response.body().getData();
                    // A successful body without data or summary counts as empty rather than
                    // failed. Each count is shown as its decimal string, so 12 becomes "12".
                    if (data != null && data.getSummary() != null) {
                        DashboardSummary.SummaryStats summary = data.getSummary();
                        tvTotalPatients.setText(String.valueOf(summary.getTotalPatients()));
                        tvActivePatients.setText(String.valueOf(summary.getActivePatients()));
                        tvPendingVerification.setText(String.valueOf(summary.getPendingVerification()));
                        tvTodayLogs.setText(String.valueOf(summary.getTodayLogs()));
                        tvMissedToday.setText(String.valueOf(summary.getMissedToday()));

                        // Hides an empty panel left over from an earlier failed load.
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
                // The error_general string is the format pattern, filled with the exception
                // message; a null message is rendered as "null".
                showEmpty(String.format(getString(R.string.error_general), t.getMessage()));
            }
        });
    }

    /**
     * Shows either the spinner or the whole swipe layout, never both, so a pull-to-refresh also
     * hides the content until the response arrives.
     */
    private void showLoading(boolean show) {
        progressBar.setVisibility(show ? View.VISIBLE : View.GONE);
        if (show) {
            swipeRefreshLayout.setVisibility(View.GONE);
        } else {
            swipeRefreshLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Reports the message twice, as a short toast and as the text of the inline empty panel, which
     * stays visible until a later successful load hides it.
     */
    private void showEmpty(String message) {
        Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
        layoutEmpty.setVisibility(View.VISIBLE);
        tvEmpty.setText(message);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cancels the request that may still be in flight; apiCall is null only if no load has
        // started.
        if (apiCall != null) apiCall.cancel();
    }
}
