/*
 * Shows one medication log, fetched by the id in EXTRA_LOG_ID, with its video, recording details
 * and supervisor status. A user whose role is kader or petugas_puskesmas can mark a pending log
 * valid or invalid. onCreate stops when the id is missing; otherwise loadLogDetail runs, and its
 * success path fills the text views, prepares the single ExoPlayer, shows the content and decides
 * whether the verify button appears. The verify dialog posts "valid" directly, or asks for a
 * reason before posting "invalid"; verifyLog then reloads through loadLogDetail. One player is
 * handed between the inline view and a fullscreen dialog, paused in onStop, resumed in onStart and
 * released in onDestroy.
 */
package com.cymelix.tb.sangihe.app.ui.medication;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.cymelix.tb.sangihe.app.R;
import com.cymelix.tb.sangihe.app.data.network.ApiClient;
import com.cymelix.tb.sangihe.app.data.network.ApiService;
import com.cymelix.tb.sangihe.app.models.MedicationLog;
import com.cymelix.tb.sangihe.app.utils.PreferencesManager;

import java.text.SimpleDateFormat;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Medication Log Detail Activity
 * Halaman detail e-DOT dengan video player dan opsi verifikasi kader/petugas_puskesmas
 */
public class MedicationLogDetailActivity extends AppCompatActivity {

    /**
     * Intent extra key for the log id; without it onCreate shows a toast and finishes.
     */
    public static final String EXTRA_LOG_ID = "log_id";

    // UI Components
    private Toolbar toolbar;
    private SwipeRefreshLayout swipeRefreshLayout;
    private ProgressBar progressBar;
    private LinearLayout layoutContent;

    // Video Player
    private PlayerView playerView;
    private ImageView ivThumbnail;
    private FrameLayout flPlayerContainer;
    private ImageButton btnFullscreen;

    // Info Components
    private TextView tvPatientName;
    private TextView tvRecordedAt;
    private TextView tvLocation;
    private TextView tvLatLng;
    private TextView tvUploadMethod;
    private TextView tvStatus;
    private TextView tvVerifiedBy;
    private TextView tvVerifiedAt;
    private TextView tvVerificationNote;

    // Actions
    private MaterialButton btnVerify;

    // Data
    private String logId;
    /**
     * Null until the first successful load and replaced on every reload; the display, player,
     * permission check and verify dialog all read it.
     */
    private MedicationLog currentLog;
    private ApiService apiService;
    private PreferencesManager prefManager;

    // Video Player
    private ExoPlayer exoPlayer;
    /**
     * True while the player is attached to the fullscreen dialog's view; the dialog's dismiss
     * listener checks it so the player is moved back to the inline view only once.
     */
    private boolean isFullscreen = false;
    private Dialog fullscreenDialog;
    /**
     * Created anew each time fullscreen is entered, as the target the player is switched to and
     * back from.
     */
    private PlayerView fullPlayerView;
    /**
     * Whether playback was requested when the screen stopped, read by onStart to decide whether to
     * resume.
     */
    private boolean resumePlayback = false;
    /** The verify or reason dialog on screen, dismissed with the activity. */
    private AlertDialog openDialog;

    // Permissions
    private boolean canVerify = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_medication_log_detail);

        apiService = ApiClient.getClient().create(ApiService.class);
        prefManager = new PreferencesManager(this);

        // Get log ID from intent
        logId = getIntent().getStringExtra(EXTRA_LOG_ID);
        // Returning right after finish skips all view setup, so none of the later methods run with
        // null views.
        if (logId == null) {
            Toast.makeText(this, getString(R.string.medication_log_id_not_found), Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        // Views are looked up before the toolbar and refresh setup that use them, and the first
        // load starts last.
        initViews();
        setupToolbar();
        setupSwipeRefresh();
        loadLogDetail();
    }

    private void initViews() {
        toolbar = findViewById(R.id.toolbar);
        swipeRefreshLayout = findViewById(R.id.swipe_refresh_layout);
        progressBar = findViewById(R.id.progress_bar);
        layoutContent = findViewById(R.id.layout_content);

        // Video player
        playerView = findViewById(R.id.player_view);
        ivThumbnail = findViewById(R.id.iv_thumbnail);
        flPlayerContainer = findViewById(R.id.fl_player_container);
        btnFullscreen = findViewById(R.id.btn_fullscreen);

        // Info
        tvPatientName = findViewById(R.id.tv_patient_name);
        tvRecordedAt = findViewById(R.id.tv_recorded_at);
        tvLocation = findViewById(R.id.tv_location);
        tvLatLng = findViewById(R.id.tv_lat_lng);
        tvUploadMethod = findViewById(R.id.tv_upload_method);
        tvStatus = findViewById(R.id.tv_status);
        tvVerifiedBy = findViewById(R.id.tv_verified_by);
        tvVerifiedAt = findViewById(R.id.tv_verified_at);
        tvVerificationNote = findViewById(R.id.tv_verification_note);

        // Actions
        btnVerify = findViewById(R.id.btn_verify);

        // Initial visibility
        layoutContent.setVisibility(View.GONE);

        // The button starts in whatever state the layout gives it; checkVerificationPermission
        // shows or hides it after each load.
        btnVerify.setOnClickListener(v -> showVerifyDialog());
    }

    private void setupToolbar() {
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle("Detail e-DOT");
        }
        toolbar.setNavigationOnClickListener(v -> onBackPressed());
    }

    private void setupSwipeRefresh() {
        swipeRefreshLayout.setColorSchemeColors(
                ContextCompat.getColor(this, R.color.primary),
                ContextCompat.getColor(this, R.color.secondary)
        );
        // Pull-to-refresh reruns the same load; showLoading disables the refresh layout meanwhile
        // so two loads cannot overlap.
        swipeRefreshLayout.setOnRefreshListener(this::loadLogDetail);
    }

    private void loadLogDetail() {
        showLoading(true);

        Call<MedicationLog> call = apiService.getMedicationLog(logId);
        call.enqueue(new Callback<MedicationLog>() {
            @Override
            public void onResponse(Call<MedicationLog> call, Response<MedicationLog> response) {
                // Both callbacks clear the progress bar and the refresh spinner, since a load may
                // come from either onCreate or a pull.
                showLoading(false);
                swipeRefreshLayout.setRefreshing(false);

                if (response.isSuccessful() && response.body() != null) {
                    currentLog = response.body();
                    // The content is filled and the player prepared before the content is shown,
                    // and the verify button's visibility is decided from the freshly loaded
                    // status.
                    displayLogInfo();
                    setupVideoPlayer();
                    layoutContent.setVisibility(View.VISIBLE);
                    checkVerificationPermission();
                } else {
                    showError("Gagal memuat data");
                }
            }

            @Override
            public void onFailure(Call<MedicationLog> call, Throwable t) {
                showLoading(false);
                swipeRefreshLayout.setRefreshing(false);
                showError(String.format(getString(R.string.error_general), t.getMessage()));
            }
        });
    }

    private void displayLogInfo() {
        if (currentLog == null) return;

        // Patient info
        if (currentLog.getPatient() != null && currentLog.getPatient().getUser() != null) {
            tvPatientName.setText(currentLog.getPatient().getUser().getName());
            toolbar.setTitle(currentLog.getPatient().getUser().getName());
        }

        // Recorded at
        tvRecordedAt.setText(formatDateTime(currentLog.getRecordedAt()));

        // Location name
        if (currentLog.getLocationName() != null && !currentLog.getLocationName().isEmpty()) {
            tvLocation.setText(currentLog.getLocationName());
        } else {
            tvLocation.setText("Tidak ada informasi lokasi");
        }

        // Lat/Lng (clickable to open maps)
        double lat = currentLog.getLatitude();
        double lng = currentLog.getLongitude();
        // The label uses the default locale, which may print commas as decimal separators, while
        // the geo URI below uses Locale.US; lat -3.5 and lng 125.5 give
        // "geo:-3.500000,125.500000?q=-3.500000,125.500000".
        tvLatLng.setText(String.format(Locale.getDefault(), "%.5f, %.5f", lat, lng));
        tvLatLng.setOnClickListener(v -> {
            Uri gmmIntentUri = Uri.parse(String.format(Locale.US, "geo:%f,%f?q=%f,%f", lat, lng, lat, lng));
            Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
            mapIntent.setPackage("com.google.android.apps.maps");
            // The intent first targets one maps package; if nothing resolves it, the package is
            // cleared and a chooser lists any app that handles geo URIs.
            if (mapIntent.resolveActivity(getPackageManager()) != null) {
                startActivity(mapIntent);
            } else {
                // Fallback to any app that can open the location
                mapIntent.setPackage(null);
                startActivity(Intent.createChooser(mapIntent, "Buka dengan"));
            }
        });

        // Upload method
        String uploadMethod = "real_time".equals(currentLog.getUploadMethod()) ? "Real Time" : "Delayed";
        tvUploadMethod.setText(uploadMethod);

        // Status Pengawas
        String statusPengawas = currentLog.getStatusPengawas();
        tvStatus.setText(formatStatus(statusPengawas));

        int colorRes;
        // "valid" is coloured success and "pending" warning; everything else, including "invalid",
        // null or an unknown value, gets the error colour.
        if ("valid".equals(statusPengawas)) {
            colorRes = R.color.success;
        } else if ("pending".equals(statusPengawas)) {
            colorRes = R.color.warning;
        } else {
            colorRes = R.color.error;
        }
        tvStatus.setTextColor(ContextCompat.getColor(this, colorRes));

        // Verified by
        if (currentLog.getVerifikator() != null) {
            tvVerifiedBy.setText(currentLog.getVerifikator().getName());
        } else {
            tvVerifiedBy.setText("-");
        }

        // Verified at
        tvVerifiedAt.setText(formatDateTime(currentLog.getVerifiedAt()));

        // Verification note
        if (currentLog.getVerificationNote() != null && !currentLog.getVerificationNote().isEmpty()) {
            tvVerificationNote.setText(currentLog.getVerificationNote());
            tvVerificationNote.setVisibility(View.VISIBLE);
        } else {
            tvVerificationNote.setVisibility(View.GONE);
        }
    }

    private void setupVideoPlayer() {
        // Without a URL, no player is created, and the inline player view and the fullscreen
        // button are hidden.
        if (currentLog == null || currentLog.getVideoUrl() == null) {
            playerView.setVisibility(View.GONE);
            btnFullscreen.setVisibility(View.GONE);
            return;
        }

        // Initialize ExoPlayer
        boolean newPlayer = exoPlayer == null;
        if (newPlayer) {
            exoPlayer = new ExoPlayer.Builder(this).build();
            playerView.setPlayer(exoPlayer);
        }

        // Set video URL
        String videoUrl = currentLog.getVideoUrl();
        Uri videoUri = Uri.parse(videoUrl);
        MediaItem mediaItem = MediaItem.fromUri(videoUri);
        exoPlayer.setMediaItem(mediaItem);
        exoPlayer.prepare();

        // Setup player listeners, once per player: a refresh or a reload after a verify reuses it
        if (newPlayer) exoPlayer.addListener(new Player.Listener() {
            @Override
            public void onPlaybackStateChanged(int playbackState) {
                if (playbackState == Player.STATE_READY) {
                    // The thumbnail covers the player until the first media reaches STATE_READY;
                    // nothing here shows it again.
                    ivThumbnail.setVisibility(View.GONE);
                }
            }
        });

        // Setting the listener on each load replaces the previous one, so a tap toggles only once.
        btnFullscreen.setOnClickListener(v -> toggleFullscreen());
    }

    private void toggleFullscreen() {
        if (isFullscreen) {
            // Exit fullscreen
            if (fullscreenDialog != null) {
                fullscreenDialog.dismiss();
                fullscreenDialog = null;
            }
            // Moves the player back from the fullscreen view to the inline view so the inline view
            // plays again.
            PlayerView.switchTargetView(exoPlayer, fullPlayerView, playerView);
            isFullscreen = false;
        } else {
            // Enter fullscreen
            isFullscreen = true;
            fullscreenDialog = new Dialog(this, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
            fullscreenDialog.setCancelable(true);
            // A cancelable dialog can close by back press without the toggle; this listener then
            // restores the inline view, and the flag check keeps it from switching a second time.
            fullscreenDialog.setOnDismissListener(d -> {
                if (isFullscreen) {
                    isFullscreen = false;
                    PlayerView.switchTargetView(exoPlayer, fullPlayerView, playerView);
                }
            });

            // ExoPlayer ignores setPlayer with the player a view already holds, so the player is
            // handed from view to view, here and on the way back.
            fullPlayerView = new PlayerView(this);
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

    private void checkVerificationPermission() {
        String role = prefManager.getUserRole();
        // Only these two role strings qualify; a null or any other role is not authorized.
        boolean isAuthorized = "kader".equals(role) || "petugas_puskesmas".equals(role);

        // Show verify button only if user is kader/petugas_puskesmas and log is pending
        if (isAuthorized && currentLog != null &&
                "pending".equals(currentLog.getStatusPengawas())) {
            canVerify = true;
            btnVerify.setVisibility(View.VISIBLE);
        } else {
            canVerify = false;
            btnVerify.setVisibility(View.GONE);
        }
    }

    private void showVerifyDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_verify_medication, null);

        TextView tvLogInfo = dialogView.findViewById(R.id.tv_log_info);
        MaterialButton btnValid = dialogView.findViewById(R.id.btn_valid);
        MaterialButton btnInvalid = dialogView.findViewById(R.id.btn_invalid);

        // Display log info in dialog
        String patientName = (currentLog.getPatient() != null && currentLog.getPatient().getUser() != null)
                ? currentLog.getPatient().getUser().getName() : "-";
        // The recording time uses the same formatting as the detail screen, so a null time shows
        // "-".
        tvLogInfo.setText("Pasien: " + patientName + "\nWaktu: " + formatDateTime(currentLog.getRecordedAt()));

        AlertDialog dialog = builder
                .setView(dialogView)
                .setTitle("Verifikasi Video")
                .setCancelable(true)
                .create();

        // Each button closes this dialog before acting; "invalid" opens the reason dialog, which
        // then replaces this one in openDialog.
        btnValid.setOnClickListener(v -> {
            dialog.dismiss();
            verifyLog("valid", null);
        });

        btnInvalid.setOnClickListener(v -> {
            dialog.dismiss();
            showVerificationNoteDialog();
        });

        openDialog = dialog;
        dialog.show();
    }

    private void showVerificationNoteDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_verification_note, null);
        TextInputEditText etNote = dialogView.findViewById(R.id.et_note);

        openDialog = builder.setView(dialogView)
                .setTitle("Alasan Invalid")
                .setPositiveButton("Simpan", (dialog, which) -> {
                    String note = etNote.getText().toString().trim();
                    if (note.isEmpty()) {
                        note = "Video tidak valid";
                    }
                    verifyLog("invalid", note);
                })
                .setNegativeButton("Batal", null)
                .show();
    }

    private void verifyLog(String status, String note) {
        // Loading hides the content and disables refresh until one of the callbacks below runs.
        showLoading(true);

        Call<MedicationLog> call = apiService.verifyMedicationLog(logId, status, note);
        call.enqueue(new Callback<MedicationLog>() {
            @Override
            public void onResponse(Call<MedicationLog> call, Response<MedicationLog> response) {
                showLoading(false);

                // Only the status code is checked and the body is ignored; the reload fetches the
                // new state and hides the verify button when the log is no longer pending.
                if (response.isSuccessful()) {
                    Toast.makeText(MedicationLogDetailActivity.this,
                            "Verifikasi berhasil", Toast.LENGTH_SHORT).show();

                    // Reload data
                    loadLogDetail();
                } else {
                    // showLoading(false) does not show the content again, so after a failed
                    // verification it is restored here, keeping the old data visible.
                    layoutContent.setVisibility(View.VISIBLE);
                    Toast.makeText(MedicationLogDetailActivity.this,
                            "Verifikasi gagal", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<MedicationLog> call, Throwable t) {
                showLoading(false);
                layoutContent.setVisibility(View.VISIBLE);
                Toast.makeText(MedicationLogDetailActivity.this,
                        String.format(getString(R.string.error_general), t.getMessage()), Toast.LENGTH_SHORT).show();
            }
        });
    }

    // Utility Methods
    private String formatDateTime(String dateStr) {
        // Null gives "-". A string not matching "yyyy-MM-dd HH:mm:ss" from its start is returned
        // unchanged, for example one with a T separator. A matching one is reformatted as
        // day/month/year and hour:minute, with the seconds dropped.
        if (dateStr == null) return "-";
        try {
            // Both formatters are built on each call rather than shared as fields.
            SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            SimpleDateFormat outputFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault());
            java.util.Date date = inputFormat.parse(dateStr);
            return outputFormat.format(date);
        } catch (Exception e) {
            return dateStr;
        }
    }

    private String formatStatus(String status) {
        // Null gives "-", and an unknown status is shown as received.
        if (status == null) return "-";
        switch (status) {
            case "valid": return "Valid";
            case "pending": return "Pending Verifikasi";
            case "invalid": return "Invalid";
            default: return status;
        }
    }

    private void showLoading(boolean show) {
        progressBar.setVisibility(show ? View.VISIBLE : View.GONE);
        // While loading, the content is hidden and pull-to-refresh is disabled so a second load
        // cannot start; a successful load or a failed verification shows the content again.
        if (show) {
            layoutContent.setVisibility(View.GONE);
            swipeRefreshLayout.setEnabled(false);
        } else {
            swipeRefreshLayout.setEnabled(true);
        }
    }

    private void showError(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
        // Hides the content after a failed load, so the screen shows only the toast and no stale
        // data.
        layoutContent.setVisibility(View.GONE);
    }

    // Lifecycle
    /** Playback pauses while the screen is not visible and goes on when it returns. */
    @Override
    protected void onStop() {
        super.onStop();
        if (exoPlayer != null) {
            // playWhenReady is captured before pause(), because pausing clears it; onStart then
            // resumes only if playback had been requested.
            resumePlayback = exoPlayer.getPlayWhenReady();
            exoPlayer.pause();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // On the first start no player exists yet, and a player that was paused by the user stays
        // paused.
        if (exoPlayer != null && resumePlayback) exoPlayer.play();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The fullscreen dialog is dismissed before the player is released, and both references
        // are cleared; an open verify or reason dialog is dismissed too.
        if (openDialog != null) openDialog.dismiss();
        if (fullscreenDialog != null) {
            fullscreenDialog.dismiss();
            fullscreenDialog = null;
        }
        if (exoPlayer != null) {
            exoPlayer.release();
            exoPlayer = null;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up item goes back, the same as its navigation click.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
