/*
 * Shows a patient's treatment-history screen: a compliance summary and a list of past treatments,
 * both fetched from the backend through Retrofit. When the view is created, the fragment wires up
 * its views, starts a shimmer placeholder and calls loadAllData, which sends two asynchronous
 * requests in parallel. Every callback path of both requests decrements a shared pending counter
 * through onApiCallCompleted. Only when that counter reaches zero is the shimmer hidden, the
 * content shown and the swipe-refresh spinner cleared. Compliance results fill the rate, progress
 * bar, today status, schedule and day counts, with setDefaultStats on any non-success path;
 * treatment results fill the adapter or show the empty state.
 */
package com.cymelix.tb.sangihe.app.ui.history;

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
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.facebook.shimmer.ShimmerFrameLayout;
import com.cymelix.tb.sangihe.app.R;
import com.cymelix.tb.sangihe.app.adapters.TreatmentHistoryAdapter;
import com.cymelix.tb.sangihe.app.data.network.ApiClient;
import com.cymelix.tb.sangihe.app.data.network.ApiService;
import com.cymelix.tb.sangihe.app.models.ComplianceResponse;
import com.cymelix.tb.sangihe.app.models.PatientTreatment;
import com.cymelix.tb.sangihe.app.utils.PreferencesManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class HistoryFragment extends Fragment {

    private ApiService apiService;
    private PreferencesManager prefManager;

    private RecyclerView rvTreatmentHistory;
    private TextView tvNextSchedule;
    private TextView tvComplianceRate;
    private TextView tvTotalDays;
    private TextView tvRemainingDays;
    private TextView tvTodayStatus;
    private TextView tvTodayVerified;
    private TextView tvEmptyState;
    private TextView tvTotalTreatments;
    private ProgressBar pbCompliance;
    private ShimmerFrameLayout shimmerLayout;
    private SwipeRefreshLayout swipeRefreshLayout;
    private LinearLayout layoutEmptyState;
    private View contentLayout;

    private TreatmentHistoryAdapter historyAdapter;
    /**
     * Refilled in place by the treatment callback rather than reassigned; this is the list passed
     * to the adapter at setup and again to updateData.
     */
    private List<PatientTreatment> treatmentList = new ArrayList<>();

    /**
     * Kept so onDestroyView can cancel requests still in flight; each loadAllData overwrites them
     * with the newest calls.
     */
    private Call<ComplianceResponse> complianceCall;
    private Call<List<PatientTreatment>> treatmentCall;

    // Threading: Track active calls
    private int pendingApiCalls = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_history, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        apiService = ApiClient.getClient().create(ApiService.class);
        prefManager = new PreferencesManager(requireContext());

        initViews(view);
        setupToolbar(view);
        setupRecyclerView();
        setupSwipeRefresh();

        // Show shimmer on start
        shimmerLayout.startShimmer();
        // The shimmer is started before the requests go out, so it animates while both are
        // pending; the content is made visible only once both finish.
        loadAllData();
    }

    private void initViews(View view) {
        rvTreatmentHistory = view.findViewById(R.id.rv_treatment_history);
        tvNextSchedule = view.findViewById(R.id.tv_next_schedule);
        tvComplianceRate = view.findViewById(R.id.tv_compliance_rate);
        tvTotalDays = view.findViewById(R.id.tv_total_days);
        tvRemainingDays = view.findViewById(R.id.tv_remaining_days);
        tvTodayStatus = view.findViewById(R.id.tv_today_status);
        tvTodayVerified = view.findViewById(R.id.tv_today_verified);
        tvEmptyState = view.findViewById(R.id.tv_empty_state);
        tvTotalTreatments = view.findViewById(R.id.tv_total_treatments);
        pbCompliance = view.findViewById(R.id.pb_compliance);
        shimmerLayout = view.findViewById(R.id.shimmer_layout);
        swipeRefreshLayout = view.findViewById(R.id.swipe_refresh_layout);
        layoutEmptyState = view.findViewById(R.id.layout_empty_state);
        contentLayout = view.findViewById(R.id.content_layout);
    }

    private void setupToolbar(View view) {
        Toolbar toolbar = view.findViewById(R.id.toolbar);
        // The toolbar's navigation icon defers to the activity's back handling.
        toolbar.setNavigationOnClickListener(v -> requireActivity().onBackPressed());
    }

    private void setupRecyclerView() {
        historyAdapter = new TreatmentHistoryAdapter(treatmentList);
        rvTreatmentHistory.setLayoutManager(new LinearLayoutManager(getContext()));
        rvTreatmentHistory.setAdapter(historyAdapter);
    }

    private void setupSwipeRefresh() {
        swipeRefreshLayout.setColorSchemeColors(
                getResources().getColor(R.color.primary),
                getResources().getColor(R.color.secondary));
        // Pull-to-refresh reruns loadAllData, which resets the counter to 2; the shimmer is not
        // restarted, so only the refresh spinner shows until both calls end.
        swipeRefreshLayout.setOnRefreshListener(this::loadAllData);
    }

    /**
     * Load all data with proper threading coordination
     * Both API calls run in parallel, shimmer stops after BOTH complete
     */
    private void loadAllData() {
        // Must be set before either load starts, because a missing token makes each load call
        // onApiCallCompleted synchronously; with no token the counter goes 2 to 1 to 0 at once and
        // the content appears without any network request.
        pendingApiCalls = 2; // Track 2 API calls
        loadComplianceStats();
        loadTreatmentHistory();
    }

    /**
     * Called when an API call completes (success or failure)
     * Stops shimmer only when ALL calls are done
     */
    private synchronized void onApiCallCompleted() {
        // Example: compliance returns first and the counter drops to 1, so nothing changes;
        // treatments return and it hits 0, revealing the content. The <= 0 test still fires if the
        // counter goes below zero.
        pendingApiCalls--;
        // Callbacks can arrive after the fragment has left its host, so the view work is skipped
        // unless it is still added.
        if (pendingApiCalls <= 0 && isAdded() && shimmerLayout != null) {
            shimmerLayout.stopShimmer();
            shimmerLayout.setVisibility(View.GONE);
            contentLayout.setVisibility(View.VISIBLE);
            if (swipeRefreshLayout != null) {
                swipeRefreshLayout.setRefreshing(false);
            }
        }
    }

    private void loadComplianceStats() {
        if (prefManager.getToken() == null) {
            // No request is sent without a token, but the counter must still drop so the shimmer
            // can end, and the stats fall back to defaults.
            onApiCallCompleted();
            setDefaultStats();
            return;
        }

        complianceCall = apiService.getMyCompliance();
        complianceCall.enqueue(new Callback<ComplianceResponse>() {
            @Override
            public void onResponse(Call<ComplianceResponse> call,
                    Response<ComplianceResponse> response) {
                // Decremented before the isAdded check so the count stays right even when the UI
                // is not updated.
                onApiCallCompleted();

                if (!isAdded())
                    return;

                // Needs an HTTP success code, a non-null body and the body's own success flag; a
                // 2xx reply whose flag is false goes to the else branch and shows the server's
                // message.
                if (response.isSuccessful() && response.body() != null
                        && response.body().isSuccess()) {
                    ComplianceResponse.ComplianceData data = response.body().getData();
                    if (data != null) {
                        updateComplianceUI(data);
                    } else {
                        setDefaultStats();
                    }
                } else {
                    setDefaultStats();
                    // Retrofit leaves body() null for non-2xx replies, so those show the generic
                    // load-error string.
                    String errorMsg = response.body() != null
                            ? response.body().getMessage()
                            : getString(R.string.error_load_data);
                    Toast.makeText(getContext(), errorMsg, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<ComplianceResponse> call, Throwable t) {
                onApiCallCompleted();

                if (!isAdded())
                    return;

                setDefaultStats();
                // error_general is used as a format string that receives the throwable's message.
                Toast.makeText(getContext(),
                        String.format(getString(R.string.error_general), t.getMessage()),
                        Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void updateComplianceUI(ComplianceResponse.ComplianceData data) {
        // The cast drops any fractional part, e.g. 79.9 becomes 79 and falls in the warning band.
        int rate = (int) data.getComplianceRate();
        tvComplianceRate.setText(rate + "%");
        pbCompliance.setProgress(rate);

        // Bands: 80 and up uses the success colour, 50 to 79 warning, below 50 error.
        if (rate >= 80) {
            pbCompliance.setProgressTintList(getResources().getColorStateList(R.color.success));
        } else if (rate >= 50) {
            pbCompliance.setProgressTintList(getResources().getColorStateList(R.color.warning));
        } else {
            pbCompliance.setProgressTintList(getResources().getColorStateList(R.color.error));
        }

        // With a null today status both today views keep whatever text and colour they already
        // had.
        if (data.getTodayStatus() != null) {
            if (data.getTodayStatus().isHasTaken()) {
                tvTodayStatus.setText("✓ Sudah minum obat");
                tvTodayStatus.setTextColor(getResources().getColor(R.color.success));
                // The verification line is only meaningful once today's dose is taken; pending
                // verification is shown in the warning colour.
                tvTodayVerified.setText(data.getTodayStatus().isVerified() ? "✓ Terverifikasi"
                        : "⏳ Menunggu Verifikasi");
                tvTodayVerified.setTextColor(data.getTodayStatus().isVerified()
                        ? getResources().getColor(R.color.success)
                        : getResources().getColor(R.color.warning));
            } else {
                tvTodayStatus.setText("⚠️ Belum minum obat");
                tvTodayStatus.setTextColor(getResources().getColor(R.color.warning));
                tvTodayVerified.setText("-");
                tvTodayVerified.setTextColor(getResources().getColor(R.color.gray_dark));
            }
        }

        // Precedence: not taken today gives the today text; otherwise an active treatment gives
        // the tomorrow text, which includes a null today status; otherwise no schedule. The time
        // is fixed text, not read from the data.
        if (data.getTodayStatus() != null && !data.getTodayStatus().isHasTaken()) {
            tvNextSchedule.setText("Hari ini, jam 08:00 WITA");
        } else if (data.getActiveTreatment() != null) {
            tvNextSchedule.setText("Besok, jam 08:00 WITA");
        } else {
            tvNextSchedule.setText("Belum ada jadwal");
        }

        if (data.getActiveTreatment() != null) {
            // Elapsed days are computed locally from the start date, while remaining days come
            // straight from the server.
            int totalDays = calculateTotalDays(data.getActiveTreatment().getStartDate());
            tvTotalDays.setText(String.valueOf(totalDays));
            tvRemainingDays.setText(data.getActiveTreatment().getRemainingDays() + " hari");
        } else {
            tvTotalDays.setText("0");
            tvRemainingDays.setText("0 hari");
        }
    }

    private void loadTreatmentHistory() {
        // Same token guard as the compliance load; no defaults are set, so the list and empty
        // state keep their current visibility.
        if (prefManager.getToken() == null) {
            onApiCallCompleted();
            return;
        }

        String patientId = prefManager.getPatientId();
        // Falls back to the user id when no patient id is stored.
        if (patientId == null) {
            patientId = prefManager.getUserId();
        }

        treatmentCall = apiService.getTreatments(patientId);
        treatmentCall.enqueue(new Callback<List<PatientTreatment>>() {
            @Override
            public void onResponse(Call<List<PatientTreatment>> call,
                    Response<List<PatientTreatment>> response) {
                onApiCallCompleted();

                if (!isAdded())
                    return;

                // An empty list is handled like an error and shows the empty state; treatmentList
                // is left as it was, only hidden.
                if (response.isSuccessful() && response.body() != null
                        && !response.body().isEmpty()) {
                    treatmentList.clear();
                    treatmentList.addAll(response.body());
                    historyAdapter.updateData(treatmentList);

                    rvTreatmentHistory.setVisibility(View.VISIBLE);
                    layoutEmptyState.setVisibility(View.GONE);

                    // Guarded because findViewById returns null when the inflated layout has no
                    // view with that id.
                    if (tvTotalTreatments != null) {
                        tvTotalTreatments.setText(treatmentList.size() + " pengobatan");
                    }
                } else {
                    rvTreatmentHistory.setVisibility(View.GONE);
                    layoutEmptyState.setVisibility(View.VISIBLE);
                    tvEmptyState.setText("Belum ada riwayat pengobatan");
                }
            }

            @Override
            public void onFailure(Call<List<PatientTreatment>> call, Throwable t) {
                onApiCallCompleted();

                if (!isAdded())
                    return;

                rvTreatmentHistory.setVisibility(View.GONE);
                layoutEmptyState.setVisibility(View.VISIBLE);
                // Failures show the throwable's message inside the empty state rather than as a
                // toast.
                tvEmptyState.setText("Gagal memuat data: " + t.getMessage());
            }
        });
    }

    /**
     * Inclusive count of days from a yyyy-MM-dd start to now. If the start is today, the
     * difference is under one day, giving 0 + 1 = 1; if it was 10.5 days ago, 10 + 1 = 11. A null,
     * empty or unparseable date returns 0.
     */
    private int calculateTotalDays(String startDateStr) {
        if (startDateStr == null || startDateStr.isEmpty())
            return 0;
        try {
            // The date is parsed in the device time zone, so the start means local midnight of
            // that day.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
            Date startDate = sdf.parse(startDateStr);
            Date today = new Date();
            long diff = today.getTime() - startDate.getTime();
            // The day length of 86,400,000 ms fits in an int, and the division is done in long
            // because diff is long; truncation toward zero makes a start half a day in the future
            // also yield 1.
            return (int) (diff / (1000 * 60 * 60 * 24)) + 1;
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Resets the texts and the progress value, but leaves the progress tint and the verified text
     * colour from any earlier load.
     */
    private void setDefaultStats() {
        tvComplianceRate.setText("0%");
        pbCompliance.setProgress(0);
        tvTotalDays.setText("0");
        tvRemainingDays.setText("0 hari");
        tvTodayStatus.setText("⚠️ Belum ada data");
        tvTodayStatus.setTextColor(getResources().getColor(R.color.gray_dark));
        tvTodayVerified.setText("-");
        tvNextSchedule.setText("Belum ada jadwal");
    }

    /**
     * Unlike onApiCallCompleted, this toggles the shimmer against the whole swipe-refresh layout
     * rather than contentLayout.
     */
    private void showLoading(boolean show) {
        if (show) {
            shimmerLayout.setVisibility(View.VISIBLE);
            shimmerLayout.startShimmer();
            swipeRefreshLayout.setVisibility(View.GONE);
        } else {
            shimmerLayout.stopShimmer();
            shimmerLayout.setVisibility(View.GONE);
            swipeRefreshLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cancels requests still in flight for the view being destroyed, and stops the shimmer
        // animation.
        if (complianceCall != null)
            complianceCall.cancel();
        if (treatmentCall != null)
            treatmentCall.cancel();
        if (shimmerLayout != null)
            shimmerLayout.stopShimmer();
    }
}
