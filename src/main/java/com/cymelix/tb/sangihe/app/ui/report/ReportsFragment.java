/*
 * Fetches the report summary for the signed-in user and fills fixed text views in five groups:
 * patients, treatments, medication logs, compliance and extra figures. loadReport runs when the
 * view is created and on each swipe-to-refresh, storing the new request in apiCall. Its callbacks
 * stop both spinners, then pass the data to showReport or a message to showEmpty. Each group in
 * the data is optional and is skipped when absent.
 */
package com.cymelix.tb.sangihe.app.ui.report;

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
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.cymelix.tb.sangihe.app.R;
import com.cymelix.tb.sangihe.app.data.network.ApiClient;
import com.cymelix.tb.sangihe.app.data.network.ApiService;
import com.cymelix.tb.sangihe.app.models.ReportSummaryResponse;

import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Tab "Laporan" (petugas puskesmas, dinkes, bupati and sekda): the report summary of the
 * caller's area, in groups of patients, treatments, medication logs, compliance and extra figures.
 */
public class ReportsFragment extends Fragment {

    private static final String TAG = "ReportsFragment";

    private SwipeRefreshLayout swipeRefreshLayout;
    private ProgressBar progressBar;
    private View layoutContent;
    private TextView tvEmpty;

    private ApiService apiService;
    /**
     * Holds the latest request, which onDestroyView cancels.
     */
    private Call<ReportSummaryResponse> apiCall;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_reports, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        apiService = ApiClient.getClient().create(ApiService.class);

        swipeRefreshLayout = view.findViewById(R.id.swipe_refresh_layout);
        progressBar = view.findViewById(R.id.progress_bar);
        layoutContent = view.findViewById(R.id.layout_content);
        tvEmpty = view.findViewById(R.id.tv_empty);

        swipeRefreshLayout.setColorSchemeColors(getResources().getColor(R.color.primary));
        swipeRefreshLayout.setOnRefreshListener(this::loadReport);
        loadReport();
    }

    private void loadReport() {
        // The centre progress bar shows even on a swipe refresh, next to the swipe indicator. Both
        // are hidden in either callback.
        progressBar.setVisibility(View.VISIBLE);
        apiCall = apiService.getReportSummary();
        apiCall.enqueue(new Callback<ReportSummaryResponse>() {
            @Override
            public void onResponse(Call<ReportSummaryResponse> call, Response<ReportSummaryResponse> response) {
                if (!isAdded()) return;
                progressBar.setVisibility(View.GONE);
                swipeRefreshLayout.setRefreshing(false);
                Log.d(TAG, "onResponse: code=" + response.code());
                // The figures sit under getData, and a body without data is handled like an error.
                if (response.isSuccessful() && response.body() != null && response.body().getData() != null) {
                    showReport(response.body().getData());
                } else {
                    // 403 means the server refused this user access, so it gets its own message.
                    // Every other failing code shows the general one.
                    showEmpty(response.code() == 403 ? "Anda tidak memiliki akses ke laporan" : "Gagal memuat laporan");
                }
            }

            @Override
            public void onFailure(Call<ReportSummaryResponse> call, Throwable t) {
                if (!isAdded()) return;
                progressBar.setVisibility(View.GONE);
                swipeRefreshLayout.setRefreshing(false);
                // error_general is used as a format pattern, with the exception message filled in.
                showEmpty(String.format(getString(R.string.error_general), t.getMessage()));
            }
        });
    }

    private void showReport(ReportSummaryResponse.ReportData data) {
        layoutContent.setVisibility(View.VISIBLE);
        tvEmpty.setVisibility(View.GONE);
        // Each group is null-checked on its own. An omitted group's views keep whatever they
        // showed before, for example the previous values after a refresh.
        if (data.getPatients() != null) {
            setText(R.id.tv_patients_total, data.getPatients().getTotal());
            setText(R.id.tv_patients_male, data.getPatients().getMale());
            setText(R.id.tv_patients_female, data.getPatients().getFemale());
        }
        if (data.getTreatments() != null) {
            setText(R.id.tv_treatments_total, data.getTreatments().getTotal());
            setText(R.id.tv_treatments_active, data.getTreatments().getActive());
            setText(R.id.tv_treatments_completed, data.getTreatments().getCompleted());
            setText(R.id.tv_treatments_discontinued, data.getTreatments().getDiscontinued());
        }
        if (data.getMedicationLogs() != null) {
            setText(R.id.tv_logs_total, data.getMedicationLogs().getTotal());
            setText(R.id.tv_logs_valid, data.getMedicationLogs().getValid());
            setText(R.id.tv_logs_invalid, data.getMedicationLogs().getInvalid());
            setText(R.id.tv_logs_pending, data.getMedicationLogs().getPending());
        }
        if (data.getCompliance() != null) {
            ((TextView) requireView().findViewById(R.id.tv_average_rate)).setText(
                    String.format(Locale.getDefault(), "%.1f%%", data.getCompliance().getAverageRate()));
        }
        if (data.getExtra() != null) {
            setText(R.id.tv_total_kaders, data.getExtra().getTotalKaders());
            setText(R.id.tv_new_cases, data.getExtra().getNewCasesThisMonth());
        }
    }

    /**
     * The view is looked up on every call instead of being cached. requireView throws if the
     * fragment has no view.
     */
    private void setText(int id, int value) {
        ((TextView) requireView().findViewById(id)).setText(String.valueOf(value));
    }

    /**
     * The message appears both as a toast and in the empty text. The content block is hidden, so
     * earlier figures are not left on screen next to an error.
     */
    private void showEmpty(String message) {
        Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
        layoutContent.setVisibility(View.GONE);
        tvEmpty.setVisibility(View.VISIBLE);
        tvEmpty.setText(message);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops the pending request when the layout is destroyed.
        if (apiCall != null) apiCall.cancel();
    }
}
