/*
 * Lists medication logs from ApiService, either all of them or only the pending ones, and lets the
 * user open a log's detail screen or give a verdict on it. onViewCreated wires the views, the
 * adapter, swipe refresh and the two filter tabs, then calls loadLogs. Every later refresh goes
 * back through loadLogs: a swipe, a filter tap or a successful verification. logList backs the
 * adapter and is refilled in place, while showLoading swaps the visible content for the progress
 * bar during each request. A verdict goes from showVerifyDialog, optionally through
 * showVerificationNoteDialog for a reason, to verifyLog, which reloads the list on success.
 */
package com.cymelix.tb.sangihe.app.ui.medication;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.cymelix.tb.sangihe.app.R;
import com.cymelix.tb.sangihe.app.adapters.MedicationLogAdapter;
import com.cymelix.tb.sangihe.app.data.network.ApiClient;
import com.cymelix.tb.sangihe.app.data.network.ApiService;
import com.cymelix.tb.sangihe.app.models.MedicationLog;
import com.cymelix.tb.sangihe.app.utils.PreferencesManager;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MedicationLogFragment extends Fragment {
    
    /**
     * Created in onViewCreated, so it is null until the view exists; every load and verify call
     * goes through it.
     */
    private ApiService apiService;
    private PreferencesManager prefManager;
    
    private RecyclerView rvLogs;
    private ProgressBar progressBar;
    private SwipeRefreshLayout swipeRefreshLayout;
    private LinearLayout layoutEmpty;
    private TextView tvEmpty;
    private TextView tvPendingFilter;
    private TextView tvAllFilter;
    private MedicationLogAdapter adapter;
    /**
     * The adapter is built around this list; loadLogs clears and refills this same instance rather
     * than assigning a new one, then passes it to updateData.
     */
    private List<MedicationLog> logList = new ArrayList<>();
    /**
     * Chooses both the endpoint loadLogs calls and the empty-view text. Only the two filter tabs
     * set it, and it starts as false, showing all logs.
     */
    private boolean showOnlyPending = false;
    /** The list load in flight; a new load cancels it so an older reply cannot replace the list. */
    private Call<List<MedicationLog>> loadCall;
    /** The verify or reason dialog on screen, dismissed with the view. */
    private AlertDialog openDialog;
    
    public MedicationLogFragment() {
        // Required empty public constructor
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with attachToRoot false because the fragment manager attaches the returned view
        // itself.
        return inflater.inflate(R.layout.fragment_medication_log, container, false);
    }
    
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        
        apiService = ApiClient.getClient().create(ApiService.class);
        prefManager = new PreferencesManager(requireContext());
        
        // Order matters: the setups read views found in initViews, updateFilterUI (run inside
        // setupFilterButtons) needs both tabs, and loadLogs needs the adapter and swipe layout
        // already in place.
        initViews(view);
        setupRecyclerView();
        setupSwipeRefresh();
        setupFilterButtons();
        loadLogs();
    }
    
    private void initViews(View view) {
        rvLogs = view.findViewById(R.id.rv_logs);
        progressBar = view.findViewById(R.id.progress_bar);
        swipeRefreshLayout = view.findViewById(R.id.swipe_refresh_layout);
        layoutEmpty = view.findViewById(R.id.layout_empty);
        tvEmpty = view.findViewById(R.id.tv_empty);
        tvPendingFilter = view.findViewById(R.id.tv_pending_filter);
        tvAllFilter = view.findViewById(R.id.tv_all_filter);
        
        // Set initial visibility explicitly
        progressBar.setVisibility(View.GONE);
        rvLogs.setVisibility(View.VISIBLE);
        layoutEmpty.setVisibility(View.GONE);
    }
    
    private void setupRecyclerView() {
        adapter = new MedicationLogAdapter(logList, new MedicationLogAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(MedicationLog log) {
                Intent intent = new Intent(getContext(), MedicationLogDetailActivity.class);
                // Only the id is passed, under the key log_id, so the detail activity must read
                // that same key.
                intent.putExtra("log_id", log.getId());
                startActivity(intent);
            }
            
            @Override
            public void onVerifyClick(MedicationLog log) {
                showVerifyDialog(log);
            }
        });
        
        rvLogs.setLayoutManager(new LinearLayoutManager(getContext()));
        rvLogs.setAdapter(adapter);
    }
    
    private void setupSwipeRefresh() {
        swipeRefreshLayout.setColorSchemeColors(getResources().getColor(R.color.primary));
        // A pull reruns loadLogs with the current filter; both of its callbacks stop the spinner.
        swipeRefreshLayout.setOnRefreshListener(() -> loadLogs());
    }
    
    private void setupFilterButtons() {
        tvAllFilter.setOnClickListener(v -> {
            // Tapping the tab that is already active still restyles and reloads.
            showOnlyPending = false;
            updateFilterUI();
            loadLogs();
        });
        
        tvPendingFilter.setOnClickListener(v -> {
            showOnlyPending = true;
            updateFilterUI();
            loadLogs();
        });
        
        // Initial UI state
        updateFilterUI();
    }
    
    /**
     * One tab always gets the primary background with white text and the other the light gray
     * background with dark gray text, so the pair reads as a toggle.
     */
    private void updateFilterUI() {
        if (showOnlyPending) {
            tvPendingFilter.setBackgroundColor(getResources().getColor(R.color.primary));
            tvPendingFilter.setTextColor(getResources().getColor(R.color.white));
            tvAllFilter.setBackgroundColor(getResources().getColor(R.color.gray_light));
            tvAllFilter.setTextColor(getResources().getColor(R.color.gray_dark));
        } else {
            tvAllFilter.setBackgroundColor(getResources().getColor(R.color.primary));
            tvAllFilter.setTextColor(getResources().getColor(R.color.white));
            tvPendingFilter.setBackgroundColor(getResources().getColor(R.color.gray_light));
            tvPendingFilter.setTextColor(getResources().getColor(R.color.gray_dark));
        }
    }
    
    /**
     * Shows the loader, picks getPendingLogs or getMedicationLogs from showOnlyPending, cancels
     * any earlier load and enqueues the new one. Only a successful, non-null, non-empty body
     * replaces logList. A failed status, a null body or an empty list all show the empty view with
     * the filter's own text. A network failure goes to showError instead.
     */
    private void loadLogs() {
        showLoading(true);
        
        Call<List<MedicationLog>> call;
        if (showOnlyPending) {
            call = apiService.getPendingLogs();
        } else {
            call = apiService.getMedicationLogs();
        }
        // Cancelling a Retrofit call makes its onFailure run with isCanceled true, which the
        // callback below ignores.
        if (loadCall != null) loadCall.cancel();
        loadCall = call;
        
        call.enqueue(new Callback<List<MedicationLog>>() {
            @Override
            public void onResponse(Call<List<MedicationLog>> call, Response<List<MedicationLog>> response) {
                // The reply can arrive after the fragment is detached; returning here keeps the
                // code from touching views or resources with no context.
                if (!isAdded()) return;
                
                showLoading(false);
                // Stops the pull-to-refresh spinner whether or not this load came from a swipe;
                // when no spinner is showing it has no visible effect.
                swipeRefreshLayout.setRefreshing(false);
                
                if (response.isSuccessful() && response.body() != null && !response.body().isEmpty()) {
                    logList.clear();
                    logList.addAll(response.body());
                    adapter.updateData(logList);
                    
                    rvLogs.setVisibility(View.VISIBLE);
                    layoutEmpty.setVisibility(View.GONE);
                } else {
                    rvLogs.setVisibility(View.GONE);
                    layoutEmpty.setVisibility(View.VISIBLE);
                    tvEmpty.setText(showOnlyPending ? "Tidak ada pending verifikasi" : "Belum ada data e-DOT");
                }
            }
            
            @Override
            public void onFailure(Call<List<MedicationLog>> call, Throwable t) {
                // Without the isCanceled check, a load replaced by a newer one would hide the list
                // and show an error after the fact.
                if (!isAdded() || call.isCanceled()) return;
                
                showLoading(false);
                swipeRefreshLayout.setRefreshing(false);
                showError(String.format(getString(R.string.error_general), t.getMessage()));
            }
        });
    }
    
    /**
     * Both buttons dismiss the dialog first. Valid then sends the verdict with a null note, and
     * invalid opens the reason dialog. The patient name falls back to a dash when the log has no
     * patient or the patient has no user. The recorded time is shown as returned.
     */
    private void showVerifyDialog(MedicationLog log) {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
        
        // Inflated with a null parent because the dialog supplies the container, so any layout
        // params on the root view are ignored.
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_verify_medication, null);
        TextView tvLogInfo = dialogView.findViewById(R.id.tv_log_info);
        com.google.android.material.button.MaterialButton btnValid = dialogView.findViewById(R.id.btn_valid);
        com.google.android.material.button.MaterialButton btnInvalid = dialogView.findViewById(R.id.btn_invalid);
        
        String patientName = log.getPatient() != null && log.getPatient().getUser() != null 
            ? log.getPatient().getUser().getName() : "-";
        tvLogInfo.setText("Pasien: " + patientName + "\nWaktu: " + log.getRecordedAt());
        
        // Uses create rather than show so that the button listeners below can capture this dialog
        // and dismiss it.
        AlertDialog dialog = builder
                .setView(dialogView)
                .setTitle("Verifikasi Video")
                .setCancelable(true)
                .create();
        
        btnValid.setOnClickListener(v -> {
            dialog.dismiss();
            verifyLog(log, "valid", null);
        });
        
        btnInvalid.setOnClickListener(v -> {
            dialog.dismiss();
            showVerificationNoteDialog(log);
        });
        
        // Stored before showing so that onDestroyView can dismiss it if the view goes away while
        // it is open.
        openDialog = dialog;
        dialog.show();
    }
    
    /**
     * Collects the reason for an invalid verdict. Cancel just closes the dialog and sends nothing.
     * openDialog now points at this dialog, replacing the verify dialog, which has already been
     * dismissed.
     */
    private void showVerificationNoteDialog(MedicationLog log) {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_verification_note, null);
        final EditText etNote = dialogView.findViewById(R.id.et_note);
        
        openDialog = builder.setView(dialogView)
                .setTitle("Alasan Invalid")
                .setPositiveButton("Simpan", (dialog, which) -> {
                    String note = etNote.getText().toString().trim();
                    // Whitespace-only input trims to an empty string and is replaced by the
                    // default note, so an invalid verdict never carries an empty note.
                    if (note.isEmpty()) note = "Video tidak valid";
                    verifyLog(log, "invalid", note);
                })
                .setNegativeButton("Batal", null)
                .show();
    }
    
    /**
     * Sends the status, valid or invalid, with its note (null for valid) for the log's id. On
     * success it shows a toast and calls loadLogs, so the list reflects the server's state under
     * the current filter. On an error status or a network failure it shows a toast and shows the
     * list again.
     */
    private void verifyLog(MedicationLog log, String status, String note) {
        // Hides both the list and the empty view, so each callback below must restore one of them.
        showLoading(true);
        
        Call<MedicationLog> call = apiService.verifyMedicationLog(
                log.getId(),
                status,
                note
        );
        
        call.enqueue(new Callback<MedicationLog>() {
            @Override
            public void onResponse(Call<MedicationLog> call, Response<MedicationLog> response) {
                if (!isAdded()) return;
                
                showLoading(false);
                if (response.isSuccessful()) {
                    Toast.makeText(getContext(), "Verifikasi berhasil", Toast.LENGTH_SHORT).show();
                    // loadLogs calls showLoading(true) at once, so the list stays hidden until the
                    // reload's own callback decides what to show.
                    loadLogs();
                } else {
                    // showLoading(false) does not restore content, so the list is shown here
                    // whatever was visible before the request.
                    rvLogs.setVisibility(View.VISIBLE);
                    Toast.makeText(getContext(), "Verifikasi gagal", Toast.LENGTH_SHORT).show();
                }
            }
            
            @Override
            public void onFailure(Call<MedicationLog> call, Throwable t) {
                if (!isAdded()) return;
                
                showLoading(false);
                rvLogs.setVisibility(View.VISIBLE);
                Toast.makeText(getContext(), String.format(getString(R.string.error_general), t.getMessage()), Toast.LENGTH_SHORT).show();
            }
        });
    }
    
    /**
     * Hiding the loader only re-enables swipe. Callers must decide whether the list or the empty
     * view becomes visible; a failed verification shows the list again.
     */
    private void showLoading(boolean show) {
        progressBar.setVisibility(show ? View.VISIBLE : View.GONE);
        if (show) {
            // Hides the previous content so that the progress bar alone shows the state.
            rvLogs.setVisibility(View.GONE);
            layoutEmpty.setVisibility(View.GONE);
            // Disable swipe refresh while loading
            swipeRefreshLayout.setEnabled(false);
        } else {
            // Enable swipe refresh when not loading
            swipeRefreshLayout.setEnabled(true);
        }
    }
    
    /**
     * Reached only from a network failure of the list load. The message appears both as a toast
     * and as the empty-view text, in place of the list.
     */
    private void showError(String message) {
        Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
        rvLogs.setVisibility(View.GONE);
        layoutEmpty.setVisibility(View.VISIBLE);
        tvEmpty.setText(message);
    }
    
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // openDialog holds only the most recent dialog shown; dismissing it here keeps that dialog
        // from outliving the fragment's view.
        if (openDialog != null) openDialog.dismiss();
    }
}
