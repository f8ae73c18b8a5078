/*
 * Lists medication logs that await verification, lets the reviewer watch each log's video in a
 * dialog and mark it valid or invalid, and sends that verdict to the server. Loading goes through
 * loadPendingLogs, which fills logList; the adapter shows it, and showLoading reads it to choose
 * between the list and the empty view. Tapping verify opens showVerifyDialog, which builds one
 * ExoPlayer that toggleFullscreen moves between views and releasePlayer frees when the dialog
 * closes. A verdict goes through verifyLog, and on success the list is reloaded. onDestroyView
 * cancels the last request of each kind and closes the player and the open dialog.
 */
package com.cymelix.tb.sangihe.app.ui.verification;

import android.app.Dialog;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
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

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.material.button.MaterialButton;
import com.cymelix.tb.sangihe.app.R;
import com.cymelix.tb.sangihe.app.adapters.MedicationLogAdapter;
import com.cymelix.tb.sangihe.app.data.network.ApiClient;
import com.cymelix.tb.sangihe.app.data.network.ApiService;
import com.cymelix.tb.sangihe.app.models.MedicationLog;
import com.cymelix.tb.sangihe.app.utils.PreferencesManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Fragment untuk memverifikasi medication logs yang pending
 */
public class PendingVerificationFragment extends Fragment {

    private RecyclerView rvPending;
    private ProgressBar progressBar;
    private SwipeRefreshLayout swipeRefreshLayout;
    private LinearLayout layoutEmpty;
    private TextView tvEmpty;

    private MedicationLogAdapter adapter;
    /**
     * The same list object is handed to the adapter and read by showLoading, so it is cleared and
     * refilled in place rather than replaced.
     */
    private List<MedicationLog> logList = new ArrayList<>();

    private ApiService apiService;
    private PreferencesManager prefManager;
    /**
     * Held only so onDestroyView can cancel them; each new request overwrites its field, so only
     * the latest of each kind is cancelled.
     */
    private Call<List<MedicationLog>> loadCall;
    private Call<MedicationLog> verifyCall;

    /**
     * Exists only while a verify dialog with a non-empty video URL is open; releasePlayer sets it
     * back to null.
     */
    private ExoPlayer exoPlayer;
    private Dialog fullscreenDialog;
    private PlayerView fullPlayerView;
    /**
     * True while the player is attached to fullPlayerView inside fullscreenDialog; both dismiss
     * paths read it to decide whether to hand the player back.
     */
    private boolean isFullscreen = false;
    /** The verify or reason dialog on screen, dismissed with the view. */
    private Dialog openDialog;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_pending_verification, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        apiService = ApiClient.getClient().create(ApiService.class);
        prefManager = new PreferencesManager(requireContext());

        // The API service must exist and the views must be found before the first load, because
        // loadPendingLogs and its callbacks use both.
        initViews(view);
        setupRecyclerView();
        setupSwipeRefresh();
        loadPendingLogs();
    }

    private void initViews(View view) {
        rvPending = view.findViewById(R.id.rv_pending);
        progressBar = view.findViewById(R.id.progress_bar);
        swipeRefreshLayout = view.findViewById(R.id.swipe_refresh_layout);
        layoutEmpty = view.findViewById(R.id.layout_empty);
        tvEmpty = view.findViewById(R.id.tv_empty);

        // Before the first response the list is shown, empty, and the empty layout stays hidden.
        progressBar.setVisibility(View.GONE);
        rvPending.setVisibility(View.VISIBLE);
        layoutEmpty.setVisibility(View.GONE);
    }

    private void setupRecyclerView() {
        adapter = new MedicationLogAdapter(logList, new MedicationLogAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(MedicationLog log) {
                // No action when item clicked
            }

            @Override
            public void onVerifyClick(MedicationLog log) {
                // Opening the dialog is the only action on a row; a plain item tap does nothing.
                showVerifyDialog(log);
            }
        });
        rvPending.setLayoutManager(new LinearLayoutManager(getContext()));
        rvPending.setAdapter(adapter);
    }

    private void setupSwipeRefresh() {
        swipeRefreshLayout.setColorSchemeColors(
                getResources().getColor(R.color.primary)
        );
        // A pull reruns the same load; showLoading disables the layout while a request runs, so a
        // second pull cannot start an overlapping load.
        swipeRefreshLayout.setOnRefreshListener(this::loadPendingLogs);
    }

    private void loadPendingLogs() {
        showLoading(true);

        loadCall = apiService.getPendingLogs();
        loadCall.enqueue(new Callback<List<MedicationLog>>() {
            @Override
            public void onResponse(Call<List<MedicationLog>> call, Response<List<MedicationLog>> response) {
                // Responses that arrive after the fragment is detached are dropped, since
                // getString and requireContext would fail without a host.
                if (!isAdded()) return;
                // showLoading first picks visibility from the current logList; the branch below
                // then overrides it with the result of this response.
                showLoading(false);
                swipeRefreshLayout.setRefreshing(false);

                // An error status, a null body and an empty list are all shown as the empty state;
                // in that branch logList keeps its previous rows, which are only hidden.
                if (response.isSuccessful() && response.body() != null && !response.body().isEmpty()) {
                    logList.clear();
                    logList.addAll(response.body());
                    adapter.updateData(logList);
                    rvPending.setVisibility(View.VISIBLE);
                    layoutEmpty.setVisibility(View.GONE);
                } else {
                    rvPending.setVisibility(View.GONE);
                    layoutEmpty.setVisibility(View.VISIBLE);
                    tvEmpty.setText("Tidak ada pending verifikasi");
                }
            }

            @Override
            public void onFailure(Call<List<MedicationLog>> call, Throwable t) {
                if (!isAdded()) return;
                showLoading(false);
                swipeRefreshLayout.setRefreshing(false);
                // The empty view's text is replaced by the formatted failure message, so it stays
                // until a later successful load.
                showError(String.format(getString(R.string.error_general), t.getMessage()));
            }
        });
    }

    private void showVerifyDialog(MedicationLog log) {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_verify_medication, null);

        TextView tvLogInfo = dialogView.findViewById(R.id.tv_log_info);
        MaterialButton btnValid = dialogView.findViewById(R.id.btn_valid);
        MaterialButton btnInvalid = dialogView.findViewById(R.id.btn_invalid);
        PlayerView playerView = dialogView.findViewById(R.id.player_view);
        ImageButton btnFullscreen = dialogView.findViewById(R.id.btn_fullscreen);
        TextView tvLocation = dialogView.findViewById(R.id.tv_location);

        // Falls back to "-" when the log has no patient or the patient has no user.
        String patientName = "-";
        if (log.getPatient() != null && log.getPatient().getUser() != null) {
            patientName = log.getPatient().getUser().getName();
        }
        String recordedAt = formatDateTime(log.getRecordedAt());
        tvLogInfo.setText("Pasien: " + patientName + "\nWaktu: " + recordedAt);

        String locationText = null;
        // A location name wins; otherwise coordinates are shown only when both are non-zero, e.g.
        // 3.5 and 125.6 give "3.50000, 125.60000" (with a comma as decimal separator in locales
        // that use one). If neither applies, tvLocation keeps the visibility the layout gives it.
        if (log.getLocationName() != null && !log.getLocationName().isEmpty()) {
            locationText = log.getLocationName();
        } else if (log.getLatitude() != 0 && log.getLongitude() != 0) {
            locationText = String.format(Locale.getDefault(),
                "%.5f, %.5f", log.getLatitude(), log.getLongitude());
        }
        if (locationText != null) {
            tvLocation.setText(locationText);
            tvLocation.setVisibility(View.VISIBLE);
        }

        AlertDialog dialog = builder.setView(dialogView)
                .setTitle("Verifikasi Video")
                .setCancelable(true)
                .create();

        String videoUrl = log.getVideoUrl();
        // Without a URL no player is created, so exoPlayer stays null for this dialog.
        if (videoUrl != null && !videoUrl.isEmpty()) {
            exoPlayer = new ExoPlayer.Builder(requireContext()).build();
            playerView.setPlayer(exoPlayer);
            exoPlayer.setMediaItem(MediaItem.fromUri(Uri.parse(videoUrl)));
            exoPlayer.prepare();
            exoPlayer.setPlayWhenReady(true);
        }

        // The button is wired even when no player was created.
        btnFullscreen.setOnClickListener(v -> toggleFullscreen(playerView));

        btnValid.setOnClickListener(v -> {
            // Dismissing first fires the dismiss listener, so the player is released before the
            // request is sent.
            dialog.dismiss();
            verifyLog(log, "valid", null);
        });

        btnInvalid.setOnClickListener(v -> {
            dialog.dismiss();
            // The dialog is dismissed before the reason dialog opens, so the video stops while the
            // reason is typed.
            showVerificationNoteDialog(log);
        });

        // Every way of closing the dialog (buttons, back, outside tap, onDestroyView) ends here,
        // which releases the player and any fullscreen dialog.
        dialog.setOnDismissListener(d -> {
            releasePlayer();
            fullscreenDialog = null;
        });

        openDialog = dialog;
        dialog.show();
    }

    private void toggleFullscreen(PlayerView playerView) {
        // On the way back, isFullscreen is cleared right after dismiss; the dismiss listener runs
        // later, sees false, and does not switch the player a second time.
        if (isFullscreen) {
            if (fullscreenDialog != null) {
                fullscreenDialog.dismiss();
                fullscreenDialog = null;
            }
            PlayerView.switchTargetView(exoPlayer, fullPlayerView, playerView);
            isFullscreen = false;
        } else {
            // Set before the dialog exists, so a back press that dismisses the fullscreen dialog
            // takes the listener's path and returns the player to the inline view.
            isFullscreen = true;
            fullscreenDialog = new Dialog(requireContext(), android.R.style.Theme_Black_NoTitleBar_Fullscreen);
            fullscreenDialog.setCancelable(true);
            fullscreenDialog.setOnDismissListener(d -> {
                if (isFullscreen) {
                    isFullscreen = false;
                    PlayerView.switchTargetView(exoPlayer, fullPlayerView, playerView);
                }
            });

            // ExoPlayer ignores setPlayer with the player a view already holds, so the player is
            // handed from view to view, here and on the way back.
            fullPlayerView = new PlayerView(requireContext());
            PlayerView.switchTargetView(exoPlayer, playerView, fullPlayerView);
            fullPlayerView.setUseController(true);
            fullPlayerView.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            ));
            fullscreenDialog.setContentView(fullPlayerView);
            fullscreenDialog.show();
        }
    }

    /**
     * Safe to call repeatedly: each step is guarded by a null check and leaves its field null, so
     * a second call from onDestroyView after the dialog's own dismiss does nothing more.
     */
    private void releasePlayer() {
        if (fullscreenDialog != null) {
            fullscreenDialog.dismiss();
            fullscreenDialog = null;
        }
        if (exoPlayer != null) {
            exoPlayer.stop();
            exoPlayer.release();
            exoPlayer = null;
        }
        // The fullscreen dismiss listener runs after this line, sees false, and so never switches
        // a released player.
        isFullscreen = false;
    }

    private String formatDateTime(String dateTime) {
        // A null input gives "-"; text that does not match the input pattern is returned unchanged
        // rather than failing. The output uses Indonesian month names, with the day, full month
        // name and year followed by the time.
        if (dateTime == null) return "-";
        try {
            SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            SimpleDateFormat outputFormat = new SimpleDateFormat("dd MMMM yyyy, HH:mm:ss", Locale.forLanguageTag("id-ID"));
            Date date = inputFormat.parse(dateTime);
            return outputFormat.format(date);
        } catch (Exception e) {
            return dateTime;
        }
    }

    private void showVerificationNoteDialog(MedicationLog log) {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_verification_note, null);

        EditText etNote = dialogView.findViewById(R.id.et_note);

        openDialog = builder.setView(dialogView)
                .setTitle("Alasan Invalid")
                .setPositiveButton("Simpan", (dialog, which) -> {
                    String note = etNote.getText().toString().trim();
                    // An empty or whitespace-only reason is replaced by a default text, so an
                    // invalid verdict always carries a note.
                    if (note.isEmpty()) {
                        note = "Video tidak valid";
                    }
                    verifyLog(log, "invalid", note);
                })
                .setNegativeButton("Batal", null)
                .show();
    }

    private void verifyLog(MedicationLog log, String status, String note) {
        showLoading(true);

        // The status is the literal "valid" or "invalid"; the note is null for valid.
        verifyCall = apiService.verifyMedicationLog(log.getId(), status, note);
        verifyCall.enqueue(new Callback<MedicationLog>() {
            @Override
            public void onResponse(Call<MedicationLog> call, Response<MedicationLog> response) {
                if (!isAdded()) return;
                showLoading(false);

                if (response.isSuccessful()) {
                    Toast.makeText(getContext(), getString(R.string.verification_success), Toast.LENGTH_SHORT).show();
                    // On success the whole list is fetched again, so the verified log leaves the
                    // list only after that reload returns.
                    loadPendingLogs(); // Reload the list
                } else {
                    Toast.makeText(getContext(), getString(R.string.verification_failed), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<MedicationLog> call, Throwable t) {
                if (!isAdded()) return;
                showLoading(false);
                Toast.makeText(getContext(), String.format(getString(R.string.error_general), t.getMessage()), Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void showLoading(boolean isLoading) {
        // While loading, both the list and the empty view are hidden and pull-to-refresh is
        // disabled. When loading ends, the choice follows logList: no rows shows the empty view,
        // any row shows the list.
        progressBar.setVisibility(isLoading ? View.VISIBLE : View.GONE);
        if (isLoading) {
            rvPending.setVisibility(View.GONE);
            layoutEmpty.setVisibility(View.GONE);
            swipeRefreshLayout.setEnabled(false);
        } else {
            rvPending.setVisibility(logList.isEmpty() ? View.GONE : View.VISIBLE);
            layoutEmpty.setVisibility(logList.isEmpty() ? View.VISIBLE : View.GONE);
            swipeRefreshLayout.setEnabled(true);
        }
    }

    private void showError(String message) {
        Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
        // Also used as the failure state of the list: the message replaces the empty-view text and
        // the list is hidden.
        rvPending.setVisibility(View.GONE);
        layoutEmpty.setVisibility(View.VISIBLE);
        tvEmpty.setText(message);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cancelling stops a pending request; the isAdded checks in the callbacks drop any
        // callback that still arrives after the fragment is detached.
        if (loadCall != null) {
            loadCall.cancel();
        }
        if (verifyCall != null) {
            verifyCall.cancel();
        }
        releasePlayer();
        // Dismissing the verify dialog here fires its dismiss listener, which calls releasePlayer
        // again after the call above.
        if (openDialog != null) openDialog.dismiss();
    }
}
