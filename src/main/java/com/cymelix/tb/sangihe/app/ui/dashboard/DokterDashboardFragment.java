/*
 * Shows a doctor's dashboard with three counts: total patients, active patients and today's logs.
 * All three are read from one DashboardSummary, fetched when the view is created and again on each
 * pull-to-refresh. loadDashboard hides the swipe container behind the progress bar, and the
 * asynchronous callback restores it. The callback then either writes the counts or passes a
 * message to showEmpty. apiCall is shared with onDestroyView, which cancels the pending request
 * when the view goes away.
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
 * DokterDashboardFragment - Dashboard khusus untuk peran Dokter.
 *
 * Menampilkan ikhtisar pasien
 * (total pasien, pasien aktif, dan log hari ini).
 */
public class DokterDashboardFragment extends Fragment {

    private SwipeRefreshLayout swipeRefreshLayout;
    private ProgressBar progressBar;
    private TextView tvTotalPatients;
    private TextView tvActivePatients;
    private TextView tvTodayLogs;
    private LinearLayout layoutEmpty;
    private TextView tvEmpty;

    private ApiService apiService;
    @SuppressWarnings("unused")
    private PreferencesManager prefManager;
    /**
     * Only the latest request is kept; each refresh overwrites it, and onDestroyView cancels
     * whatever it holds then.
     */
    private Call<DashboardSummary> apiCall;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_dokter_dashboard, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        apiService = ApiClient.getClient().create(ApiService.class);
        prefManager = new PreferencesManager(requireContext());

        // initViews must run first, since setupSwipeRefresh and loadDashboard use the views it
        // looks up.
        initViews(view);
        setupSwipeRefresh();
        loadDashboard();
    }

    private void initViews(View view) {
        swipeRefreshLayout = view.findViewById(R.id.swipe_refresh_layout);
        progressBar = view.findViewById(R.id.progress_bar);
        tvTotalPatients = view.findViewById(R.id.tv_total_patients);
        tvActivePatients = view.findViewById(R.id.tv_active_patients);
        tvTodayLogs = view.findViewById(R.id.tv_today_logs);
        layoutEmpty = view.findViewById(R.id.layout_empty);
        tvEmpty = view.findViewById(R.id.tv_empty);

        progressBar.setVisibility(View.GONE);
        // Visible at first; showLoading hides it again as soon as loadDashboard starts.
        swipeRefreshLayout.setVisibility(View.VISIBLE);
        layoutEmpty.setVisibility(View.GONE);
    }

    private void setupSwipeRefresh() {
        swipeRefreshLayout.setColorSchemeColors(getResources().getColor(R.color.primary));
        swipeRefreshLayout.setOnRefreshListener(this::loadDashboard);
    }

    private void loadDashboard() {
        showLoading(true);

        apiCall = apiService.getDashboardSummary();
        apiCall.enqueue(new Callback<DashboardSummary>() {
            @Override
            public void onResponse(@NonNull Call<DashboardSummary> call,
                                   @NonNull Response<DashboardSummary> response) {
                // Skips all UI work once the fragment is detached, because getString and the Toast
                // context need an attached fragment.
                if (!isAdded()) return;
                showLoading(false);
                swipeRefreshLayout.setRefreshing(false);

                // A 2xx status, a non-null body and the body's isSuccess flag must all hold; any
                // other outcome shows the failure message.
                if (response.isSuccessful() && response.body() != null
                        && response.body().isSuccess()) {
                    DashboardSummary.SummaryData data = response.body().getData();
                    // A missing data block or a missing summary both lead to the no-data message,
                    // so the three counts are either all written from one summary or all left as
                    // they were.
                    if (data != null && data.getSummary() != null) {
                        DashboardSummary.SummaryStats stats = data.getSummary();
                        tvTotalPatients.setText(String.valueOf(stats.getTotalPatients()));
                        tvActivePatients.setText(String.valueOf(stats.getActivePatients()));
                        tvTodayLogs.setText(String.valueOf(stats.getTodayLogs()));
                        // Clears an error panel left by an earlier failed refresh.
                        layoutEmpty.setVisibility(View.GONE);
                    } else {
                        showEmpty("Tidak ada data dashboard");
                    }
                } else {
                    showEmpty("Gagal memuat data dashboard");
                }
            }

            @Override
            public void onFailure(@NonNull Call<DashboardSummary> call,
                                  @NonNull Throwable t) {
                if (!isAdded()) return;
                showLoading(false);
                swipeRefreshLayout.setRefreshing(false);
                // Network errors, conversion errors and cancellation end here; the throwable's
                // message, which can be null, is formatted into error_general.
                showEmpty(String.format(getString(R.string.error_general), t.getMessage()));
            }
        });
    }

    private void showLoading(boolean show) {
        progressBar.setVisibility(show ? View.VISIBLE : View.GONE);
        // While loading, the content is removed from the layout rather than dimmed, so the
        // progress bar is the only feedback.
        if (show) {
            swipeRefreshLayout.setVisibility(View.GONE);
        } else {
            swipeRefreshLayout.setVisibility(View.VISIBLE);
        }
    }

    private void showEmpty(String message) {
        // The same text goes to a short toast and to the empty panel; the swipe content is not
        // hidden.
        Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
        layoutEmpty.setVisibility(View.VISIBLE);
        tvEmpty.setText(message);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (apiCall != null) {
            // Cancels the pending request so it stops when the view is destroyed; this has no
            // effect if the call already completed.
            apiCall.cancel();
        }
    }
}
