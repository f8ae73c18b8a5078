/*
 * Lists medication logs awaiting verification, fetched from the API, and lets a reviewer judge
 * each one in a dialog that shows the patient, the time, the location and the recorded video.
 * Marking a log valid sends the verdict at once, while marking it invalid first asks for a reason
 * in a second dialog; a successful verdict reloads the list. One ExoPlayer, held in a field, is
 * shared by the inline player view and a fullscreen dialog, and releasePlayer tears both down
 * whenever the verify dialog closes or the view is destroyed. The two retained network calls and
 * the open dialog are kept in fields so onDestroyView can cancel and dismiss them.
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
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.facebook.shimmer.ShimmerFrameLayout;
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
import java.util.List;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class VerificationFragment extends Fragment {

    private ApiService apiService;
    private PreferencesManager prefManager;
    private RecyclerView rvPending;
    private ShimmerFrameLayout shimmerLayout;
    private LinearLayout contentLayout;
    private SwipeRefreshLayout swipeRefreshLayout;
    private LinearLayout layoutEmpty;
    private TextView tvEmpty;

    private MedicationLogAdapter adapter;
    /**
     * The adapter receives this list at construction, and each successful load refills the same
     * instance in place before calling updateData.
     */
    private List<MedicationLog> logList = new ArrayList<>();
    /**
     * Created per verify dialog only when the log has a video URL; otherwise it stays null, and
     * releasePlayer sets it back to null.
     */
    private ExoPlayer exoPlayer;
    private Dialog fullscreenDialog;
    private PlayerView fullPlayerView;
    /**
     * True while the fullscreen dialog holds the player; the fullscreen dialog's dismiss listener
     * checks it so that closing by back press also hands the player back.
     */
    private boolean isFullscreen = false;
    /** The verify or reason dialog on screen, dismissed with the view. */
    private Dialog openDialog;

    /**
     * Each new request overwrites its field, so onDestroyView cancels only the latest load and the
     * latest verify call.
     */
    private Call<List<MedicationLog>> loadCall;
    private Call<MedicationLog> verifyCall;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_verification, container, false);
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

        loadPendingLogs();
    }

    private void initViews(View view) {
        rvPending = view.findViewById(R.id.rv_pending);
        shimmerLayout = view.findViewById(R.id.shimmer_layout);
        contentLayout = view.findViewById(R.id.content_layout);
        swipeRefreshLayout = view.findViewById(R.id.swipe_refresh_layout);
        layoutEmpty = view.findViewById(R.id.layout_empty);
        tvEmpty = view.findViewById(R.id.tv_empty);

        // Start in the loading state, with shimmer shown, content hidden and pull-to-refresh off,
        // until the first load's callback calls showLoading(false).
        shimmerLayout.setVisibility(View.VISIBLE);
        contentLayout.setVisibility(View.GONE);
        rvPending.setVisibility(View.VISIBLE);
        layoutEmpty.setVisibility(View.GONE);
        swipeRefreshLayout.setEnabled(false);
    }

    private void setupToolbar(View view) {
        Toolbar toolbar = view.findViewById(R.id.toolbar);
    }

    private void setupRecyclerView() {
        adapter = new MedicationLogAdapter(logList, new MedicationLogAdapter.OnItemClickListener() {
            @Override public void onItemClick(MedicationLog log) { }
            // Only the verify button reacts; it opens the verification dialog for that row's log.
            @Override public void onVerifyClick(MedicationLog log) { showVerifyDialog(log); }
        });
        rvPending.setLayoutManager(new LinearLayoutManager(getContext()));
        rvPending.setAdapter(adapter);
    }

    private void setupSwipeRefresh() {
        swipeRefreshLayout.setColorSchemeColors(getResources().getColor(R.color.primary));
        // A pull reruns the same load, and both of its callbacks call setRefreshing(false) to stop
        // the spinner.
        swipeRefreshLayout.setOnRefreshListener(this::loadPendingLogs);
    }

    private void loadPendingLogs() {
        showLoading(true);

        loadCall = apiService.getPendingLogs();
        loadCall.enqueue(new Callback<List<MedicationLog>>() {
            @Override
            public void onResponse(Call<List<MedicationLog>> call, Response<List<MedicationLog>> response) {
                // The response can arrive after the fragment is detached, when getString and the
                // view fields can no longer be used, so the callback stops here.
                if (!isAdded()) return;

                showLoading(false);
                swipeRefreshLayout.setRefreshing(false);

                // An empty list is handled like an unsuccessful response: the list view is hidden
                // and the empty message is shown, but logList is not cleared, so earlier items
                // stay in the adapter behind the hidden view.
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
                // showError both toasts the message and puts it into the empty-state view in place
                // of the list.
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

        // Falls back to "-" when either the patient or its user is missing.
        String patientName = (log.getPatient() != null && log.getPatient().getUser() != null)
                ? log.getPatient().getUser().getName() : "-";
        String formattedDate = formatDateTime(log.getRecordedAt());
        tvLogInfo.setText("Pasien: " + patientName + "\nWaktu: " + formattedDate);

        // A non-empty location name wins; otherwise coordinates are shown only when both are
        // non-zero, e.g. 3.5 and 125.6 become "3.50000, 125.60000" under an English default
        // locale, and a value of exactly 0 on either axis counts as no location.
        String locationText = null;
        if (log.getLocationName() != null && !log.getLocationName().isEmpty()) {
            locationText = log.getLocationName();
        } else if (log.getLatitude() != 0 && log.getLongitude() != 0) {
            locationText = String.format(Locale.getDefault(), "%.5f, %.5f", log.getLatitude(), log.getLongitude());
        }
        // With neither a name nor usable coordinates, the location view keeps whatever visibility
        // the layout gives it.
        if (locationText != null) {
            tvLocation.setText(locationText);
            tvLocation.setVisibility(View.VISIBLE);
        }

        AlertDialog dialog = builder.setView(dialogView)
                .setTitle("Verifikasi Video")
                .setCancelable(true)
                .create();

        String videoUrl = log.getVideoUrl();
        // Without a URL no player is built and the inline player view is left empty.
        if (videoUrl != null && !videoUrl.isEmpty()) {
            exoPlayer = new ExoPlayer.Builder(requireContext()).build();
            playerView.setPlayer(exoPlayer);
            MediaItem mediaItem = MediaItem.fromUri(Uri.parse(videoUrl));
            exoPlayer.setMediaItem(mediaItem);
            exoPlayer.prepare();
            exoPlayer.setPlayWhenReady(true);
        }

        btnFullscreen.setOnClickListener(v -> toggleFullscreen(playerView));

        // Dismissing first fires the dismiss listener, which releases the player before the
        // request is sent.
        btnValid.setOnClickListener(v -> {
            dialog.dismiss();
            verifyLog(log, "valid", null);
        });

        // The verify dialog closes, releasing its player, before the reason dialog opens.
        btnInvalid.setOnClickListener(v -> {
            dialog.dismiss();
            showVerificationNoteDialog(log);
        });

        // Runs on every way the dialog closes, whether by a button, by cancelling or from
        // onDestroyView, so the player is always released with it.
        dialog.setOnDismissListener(d -> {
            releasePlayer();
            fullscreenDialog = null;
        });

        // Kept so onDestroyView can close whichever dialog is showing.
        openDialog = dialog;
        dialog.show();
    }

    /**
     * One player is shared by the inline view and the fullscreen view; whichever view is shown
     * is handed the player, so the video keeps its position when switching.
     */
    private void toggleFullscreen(PlayerView playerView) {
        if (isFullscreen) {
            if (fullscreenDialog != null) {
                fullscreenDialog.dismiss();
                fullscreenDialog = null;
            }
            PlayerView.switchTargetView(exoPlayer, fullPlayerView, playerView);
            isFullscreen = false;
        } else {
            // The flag is set before the dialog exists so the dismiss listener below sees
            // fullscreen as active if the user backs out.
            isFullscreen = true;
            fullscreenDialog = new Dialog(requireContext(), android.R.style.Theme_Black_NoTitleBar_Fullscreen);
            fullscreenDialog.setCancelable(true);
            // Back-press dismissal skips the button path, so the listener returns the player to
            // the inline view itself.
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
                    ViewGroup.LayoutParams.MATCH_PARENT));
            fullscreenDialog.setContentView(fullPlayerView);
            fullscreenDialog.show();
        }
    }

    /**
     * Closes the fullscreen dialog first, then stops and releases the player and clears both
     * fields, so later calls find nulls and do nothing; it runs both from the verify dialog's
     * dismiss listener and from onDestroyView.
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
        isFullscreen = false;
    }

    /**
     * Parses the server's "yyyy-MM-dd HH:mm:ss" form and rewrites it with the full Indonesian
     * month name; null gives "-", and any string that fails to parse, such as one with a "T"
     * between date and time, is shown unchanged.
     */
    private String formatDateTime(String dateStr) {
        if (dateStr == null) return "-";
        try {
            SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            SimpleDateFormat outputFormat = new SimpleDateFormat("dd MMMM yyyy, HH:mm:ss", Locale.forLanguageTag("id-ID"));
            return outputFormat.format(inputFormat.parse(dateStr));
        } catch (Exception e) {
            return dateStr;
        }
    }

    /**
     * Asks for the reason behind an invalid verdict; "Batal" only closes the dialog and sends
     * nothing.
     */
    private void showVerificationNoteDialog(MedicationLog log) {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_verification_note, null);
        EditText etNote = dialogView.findViewById(R.id.et_note);

        openDialog = builder.setView(dialogView)
                .setTitle("Alasan Invalid")
                .setPositiveButton("Simpan", (dialog, which) -> {
                    String note = etNote.getText().toString().trim();
                    // A blank or whitespace-only note is replaced with a default reason, so an
                    // invalid verdict always carries a note.
                    if (note.isEmpty()) note = "Video tidak valid";
                    verifyLog(log, "invalid", note);
                })
                .setNegativeButton("Batal", null)
                .show();
    }

    /**
     * Sends the verdict for the log's id, with a null note for valid; on success it toasts and
     * reloads, which brings the shimmer back, and on an error response or failure it only toasts
     * and leaves the list as it was.
     */
    private void verifyLog(MedicationLog log, String status, String note) {
        showLoading(true);
        verifyCall = apiService.verifyMedicationLog(log.getId(), status, note);
        verifyCall.enqueue(new Callback<MedicationLog>() {
            @Override
            public void onResponse(Call<MedicationLog> call, Response<MedicationLog> response) {
                if (!isAdded()) return;
                showLoading(false);
                if (response.isSuccessful()) {
                    Toast.makeText(getContext(), getString(R.string.verification_success), Toast.LENGTH_SHORT).show();
                    loadPendingLogs();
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

    /**
     * Swaps the shimmer and the content, and turns pull-to-refresh off while loading so a second
     * pull cannot start another request over the running one.
     */
    private void showLoading(boolean show) {
        if (show) {
            shimmerLayout.startShimmer();
            shimmerLayout.setVisibility(View.VISIBLE);
            contentLayout.setVisibility(View.GONE);
            swipeRefreshLayout.setEnabled(false);
        } else {
            shimmerLayout.stopShimmer();
            shimmerLayout.setVisibility(View.GONE);
            contentLayout.setVisibility(View.VISIBLE);
            swipeRefreshLayout.setEnabled(true);
        }
    }

    /**
     * Hides the list and shows the message in the empty-state view as well as in a toast.
     */
    private void showError(String message) {
        Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
        rvPending.setVisibility(View.GONE);
        layoutEmpty.setVisibility(View.VISIBLE);
        tvEmpty.setText(message);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cancel pending requests
        if (loadCall != null) loadCall.cancel();
        if (verifyCall != null) verifyCall.cancel();
        // Releasing the player before dismissing the dialog means the dismiss listener's own
        // releasePlayer call finds nothing left to do.
        releasePlayer();
        if (openDialog != null) openDialog.dismiss();
    }
}
