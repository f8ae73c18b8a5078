/*
 * Records a short medication-taking video for a patient, then compresses it and uploads it with
 * the treatment ID, a local timestamp and GPS coordinates; the same screen shows compliance stats
 * and the three newest log entries. On view creation it reads role and active treatment from
 * preferences, starts two network loads behind a shimmer placeholder, and starts the location
 * lookup; a shared counter removes the shimmer once both loads have reported back. Each capture
 * tap is checked in order: patient role, a ready location, an active treatment ID, then camera
 * permission. The captured video goes through path lookup, a size check and compression (or the
 * original on failure), then a multipart upload, after which stats and history reload. Location
 * comes from the last known fix, then a fresh request, then a fixed default after a timeout or on
 * permission denial; onDestroyView cancels requests and location work.
 */
package com.cymelix.tb.sangihe.app.ui.edot;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.shimmer.ShimmerFrameLayout;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.Priority;
import com.cymelix.tb.sangihe.app.R;
import com.cymelix.tb.sangihe.app.adapters.EdotHistoryAdapter;
import com.cymelix.tb.sangihe.app.data.network.ApiClient;
import com.cymelix.tb.sangihe.app.data.network.ApiService;
import com.cymelix.tb.sangihe.app.models.ComplianceResponse;
import com.cymelix.tb.sangihe.app.models.MedicationLog;
import com.cymelix.tb.sangihe.app.ui.medication.MedicationLogDetailActivity;
import com.cymelix.tb.sangihe.app.utils.PreferencesManager;
import com.cymelix.tb.sangihe.app.utils.VideoCompressor;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class EdotFragment extends Fragment {

    private static final String TAG = "EdotFragment";
    /**
     * Both request codes only tell the two permission prompts apart in onRequestPermissionsResult,
     * so what matters is that they differ.
     */
    private static final int REQUEST_CAMERA_PERMISSION = 200;
    private static final int REQUEST_LOCATION_PERMISSION = 300;

    private Button       btnTakeVideo;
    private TextView     tvStatus;
    private TextView     tvComplianceRate;
    private TextView     tvLocationStatus;
    private TextView     tvAddress;
    private ProgressBar  pbLocation;
    private TextView     tvTreatmentInfo;
    private ProgressBar  pbCompliance;
    private View         viewPreview;
    private LinearLayout layoutPendingUpload;
    private TextView     tvPendingUpload;
    private ProgressBar  pbPendingUpload;
    private RecyclerView rvEdotHistory;
    private TextView     tvHistoryEmpty;
    private TextView     tvViewAllHistory;
    private ShimmerFrameLayout shimmerLayout;
    /**
     * The shimmer is shown while the initial loads run, and this content stays hidden until
     * onApiCallCompleted swaps the two.
     */
    private View contentLayout;

    /**
     * Source of the auth token checked by both loaders, the user role and the stored active
     * treatment ID.
     */
    private PreferencesManager prefManager;
    private ApiService apiService;
    private Uri videoUri;

    /**
     * Starts from preferences and can be replaced by the ID in a compliance response; it must be
     * non-empty before capture because it is sent as the treatment part of the upload.
     */
    private String activeTreatmentId = null;
    private String userRole = null;

    /**
     * Written by every location path (cached fix, fresh fix, default) and read at upload time
     * through getCurrentLatitude/getCurrentLongitude; isLocationReady gates capture and decides
     * whether the timeout applies the default.
     */
    private double  currentLatitude  = 0.0;
    private double  currentLongitude = 0.0;
    private boolean isLocationReady  = false;

    /**
     * Kept so onDestroyView can cancel in-flight requests; each field is overwritten by the next
     * request of its kind, so only the latest one of each kind is cancelled.
     */
    private Call<MedicationLog>         uploadCall;
    private Call<ComplianceResponse>    complianceCall;
    private Call<MedicationLog>         pendingUploadCall;
    private Call<List<MedicationLog>>   historyCall;

    private FusedLocationProviderClient fusedLocationClient;
    private LocationCallback            locationCallback;
    private Handler                     locationTimeoutHandler;
    private Runnable                    locationTimeoutRunnable;
    private EdotHistoryAdapter          historyAdapter;

    /**
     * Counts outstanding initial loads; each of loadComplianceStats and loadMedicationHistory
     * decrements it once, on its early token return, its response or its failure.
     */
    private int pendingApiCalls = 0;

    /**
     * Registered as a field initializer because AndroidX result launchers must be registered
     * before the fragment is created; the callback runs when the camera app returns.
     */
    private final ActivityResultLauncher<Intent> videoCaptureLauncher =
            registerForActivityResult(
                    new ActivityResultContracts.StartActivityForResult(),
                    result -> {
                        // A cancelled recording, or a result without a data Intent, leaves the
                        // previous URI and the UI unchanged.
                        if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null) {
                            videoUri = result.getData().getData();
                            showPreview();
                            compressAndUpload();
                        }
                    }
            );

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // Inflated without attaching, so the fragment manager attaches the view to the container.
        return inflater.inflate(R.layout.fragment_edot, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // These fields must be set before the loaders and role checks below, because each of them
        // reads the role, treatment ID, token or API service.
        prefManager       = new PreferencesManager(requireContext());
        apiService        = ApiClient.getClient().create(ApiService.class);
        userRole          = prefManager.getUserRole();
        activeTreatmentId = prefManager.getActiveTreatmentId();

        // Created before any location method runs; onDestroyView sets it back to null.
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(requireContext());

        // Must run before anything touches a view field, including the shimmer start just below.
        initViews(view);
        setupToolbar(view);

        // Start shimmer
        shimmerLayout.startShimmer();
        // Set before the loaders are called because a missing token makes them decrement at once;
        // with 2 the shimmer hides on the second decrement (2 → 1 → 0).
        pendingApiCalls = 2; // loadComplianceStats + loadMedicationHistory

        // Validasi role
        if (!"pasien".equals(userRole)) {
            btnTakeVideo.setEnabled(false);
            btnTakeVideo.setText("Hanya untuk Pasien");
            tvStatus.setText("Fitur e-DOT hanya untuk pasien TB");
            tvTreatmentInfo.setText("Role Anda: " + getUserRoleDisplayName());
        } else if (activeTreatmentId == null || activeTreatmentId.isEmpty()) {
            btnTakeVideo.setEnabled(false);
            tvStatus.setText("Tidak ada pengobatan aktif");
            tvTreatmentInfo.setText("Silakan hubungi petugas kesehatan");
        } else {
            btnTakeVideo.setEnabled(true);
        }

        // Loads and location lookup start for every role; the click listener re-checks all capture
        // preconditions on each tap.
        loadComplianceStats();
        loadMedicationHistory();
        checkLocationPermissionAndGetLocation();
        btnTakeVideo.setOnClickListener(v -> checkCameraPermissionAndCapture());
    }

    /**
     * Binds every view field; all later UI updates assume these references, so a new widget must
     * be bound here before onViewCreated uses it.
     */
    private void initViews(View view) {
        btnTakeVideo     = view.findViewById(R.id.btn_take_video);
        tvStatus         = view.findViewById(R.id.tv_status);
        tvComplianceRate = view.findViewById(R.id.tv_compliance_rate);
        tvLocationStatus = view.findViewById(R.id.tv_location_status);
        tvAddress        = view.findViewById(R.id.tv_address);
        pbLocation       = view.findViewById(R.id.pb_location);
        tvTreatmentInfo  = view.findViewById(R.id.tv_treatment_info);
        pbCompliance     = view.findViewById(R.id.pb_compliance);
        viewPreview      = view.findViewById(R.id.view_preview);
        layoutPendingUpload = view.findViewById(R.id.layout_pending_upload);
        tvPendingUpload  = view.findViewById(R.id.tv_pending_upload);
        pbPendingUpload  = view.findViewById(R.id.pb_pending_upload);
        rvEdotHistory    = view.findViewById(R.id.rv_edot_history);
        tvHistoryEmpty   = view.findViewById(R.id.tv_history_empty);
        shimmerLayout    = view.findViewById(R.id.shimmer_layout);
        contentLayout    = view.findViewById(R.id.content_layout);
        tvViewAllHistory = view.findViewById(R.id.tv_view_all_history);

        // RecyclerView setup
        rvEdotHistory.setLayoutManager(new LinearLayoutManager(requireContext()));
        // Starts empty and is filled by loadMedicationHistory; tapping an entry opens the detail
        // screen with the log ID under "log_id", while an entry with no video URL does nothing.
        historyAdapter = new EdotHistoryAdapter(new ArrayList<>(), item -> {
            if (item.getVideoUrl() != null && !item.getVideoUrl().isEmpty()) {
                Intent intent = new Intent(requireContext(), MedicationLogDetailActivity.class);
                intent.putExtra("log_id", item.getId());
                startActivity(intent);
            }
        });
        rvEdotHistory.setAdapter(historyAdapter);

        // Tombol Semua
        tvViewAllHistory.setOnClickListener(v -> navigateToHistory());
    }

    private void setupToolbar(View view) {
        Toolbar toolbar = view.findViewById(R.id.toolbar);
        // Toolbar back navigation is handed to the host activity's back handling.
        toolbar.setNavigationOnClickListener(v ->
                requireActivity().onBackPressed()
        );
    }

    /**
     * Maps stored role keys to labels for the non-patient message; a null role gives "Unknown" and
     * an unlisted key is shown unchanged.
     */
    private String getUserRoleDisplayName() {
        if (userRole == null) return "Unknown";
        switch (userRole) {
            case "pasien":           return "Pasien";
            case "kader":            return "Kader";
            case "petugas_puskesmas": return "Petugas Puskesmas";
            case "dokter_puskesmas":  return "Dokter Puskesmas";
            case "admin_dinkes":     return "Admin Dinkes";
            default:                 return userRole;
        }
    }

    // ─────────────────────────────────────────────────────────────────────
    // LOKASI GPS
    // ─────────────────────────────────────────────────────────────────────

    private void checkLocationPermissionAndGetLocation() {
        // Asks for permission only when neither fine nor coarse location is granted, and holding
        // either one goes straight to the lookup; the prompt's outcome arrives in
        // onRequestPermissionsResult under REQUEST_LOCATION_PERMISSION.
        if (ContextCompat.checkSelfPermission(requireContext(),
                Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(requireContext(),
                Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(
                    new String[]{
                            Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.ACCESS_COARSE_LOCATION
                    },
                    REQUEST_LOCATION_PERMISSION
            );
        } else {
            getCurrentLocation();
        }
    }

    @SuppressLint("MissingPermission")
    private void getCurrentLocation() {
        // Checked again because this is also reached from a capture tap and from the permission
        // result; with neither permission it returns silently and leaves the status text as it
        // was.
        if (ActivityCompat.checkSelfPermission(requireContext(),
                Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(requireContext(),
                Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        // Progress stays visible until one of the location paths sets a final status.
        tvLocationStatus.setText("Mendapatkan lokasi...");
        pbLocation.setVisibility(View.VISIBLE);

        // The last known location can be null when the device has no cached fix, and in that case
        // a fresh request is started. The listener is tied to the activity's lifecycle, so it
        // returns once this fragment's view is gone.
        fusedLocationClient.getLastLocation()
                .addOnSuccessListener(requireActivity(), location -> {
                    if (getView() == null) return;
                    // A cached fix is used at once: coordinates are stored, the location counts as
                    // ready and the address lookup starts.
                    if (location != null) {
                        currentLatitude  = location.getLatitude();
                        currentLongitude = location.getLongitude();
                        isLocationReady  = true;
                        pbLocation.setVisibility(View.GONE);
                        tvLocationStatus.setText("Lokasi siap");
                        resolveAddress(currentLatitude, currentLongitude);
                    } else {
                        requestNewLocation();
                    }
                });
    }

    @SuppressLint("MissingPermission")
    private void requestNewLocation() {
        // Same guard as getCurrentLocation, since this is reached from the last-location listener.
        if (ActivityCompat.checkSelfPermission(requireContext(),
                Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(requireContext(),
                Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        // A repeated capture tap starts a new request, so the previous one and its timeout end here.
        if (locationCallback != null) fusedLocationClient.removeLocationUpdates(locationCallback);
        if (locationTimeoutHandler != null) locationTimeoutHandler.removeCallbacks(locationTimeoutRunnable);

        // Asks for high-accuracy updates every 5000 ms, but the callback removes itself after the
        // first non-null fix, so normally only one update is used.
        LocationRequest locationRequest = LocationRequest.create()
                .setPriority(Priority.PRIORITY_HIGH_ACCURACY)
                .setInterval(5000);

        // Coordinates and readiness are stored even after the fragment is detached; only the view
        // updates are skipped then.
        locationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                Location location = locationResult.getLastLocation();
                if (location != null) {
                    currentLatitude  = location.getLatitude();
                    currentLongitude = location.getLongitude();
                    isLocationReady  = true;
                    if (isAdded() && tvLocationStatus != null) {
                        pbLocation.setVisibility(View.GONE);
                        tvLocationStatus.setText("Lokasi siap");
                        resolveAddress(currentLatitude, currentLongitude);
                    }
                    // Removing here stops updates after the first usable fix; a null location
                    // keeps the request running until the timeout or onDestroyView.
                    fusedLocationClient.removeLocationUpdates(this);
                }
            }
        };

        fusedLocationClient.requestLocationUpdates(locationRequest, locationCallback, null);

        // Created on the main thread, because this method runs from the last-location success
        // listener, so the timeout runnable can touch views.
        locationTimeoutHandler = new Handler();
        // Applies the default only if no fix has arrived; the update request is not removed here,
        // so a fix that arrives later still overwrites the default coordinates.
        locationTimeoutRunnable = () -> {
            if (!isAdded()) return;
            if (!isLocationReady) {
                if (tvLocationStatus != null) {
                    pbLocation.setVisibility(View.GONE);
                    tvLocationStatus.setText("Gunakan lokasi default");
                }
                setDefaultLocation();
            }
        };
        // Kalau lokasi belum didapat dalam 10 detik, pakai lokasi default
        locationTimeoutHandler.postDelayed(locationTimeoutRunnable, 10000);
    }

    /**
     * Used on timeout and on location-permission denial; marks the location ready so capture is no
     * longer blocked, and the address line shows what the geocoder gives for these coordinates.
     */
    private void setDefaultLocation() {
        // Lokasi default Sangihe
        currentLatitude  = 3.5;
        currentLongitude = 125.5;
        isLocationReady  = true;
        tvLocationStatus.setText("Lokasi default (Sangihe)");
        resolveAddress(currentLatitude, currentLongitude);
    }

    /**
     * Format koordinat ke "lat, lng" dengan 6 desimal.
     * Dipakai sebagai fallback geocoding.
     */
    private String formatLocation(double lat, double lng) {
        // Uses the default locale, so the default coordinates show as "3.500000, 125.500000", or
        // "3,500000, 125,500000" where the locale's decimal separator is a comma.
        return String.format(Locale.getDefault(), "%.6f, %.6f", lat, lng);
    }

    /**
     * Tampilkan alamat readable via Geocoder.
     * Dipanggil di thread terpisah agar tidak block UI.
     */
    private void resolveAddress(double lat, double lng) {
        // Checked before the thread starts, because the thread calls requireContext.
        if (!isAdded()) return;
        // Geocoder lookups block, so they run off the main thread; results are posted back to the
        // UI thread and applied only while the fragment is still added.
        new Thread(() -> {
            try {
                Geocoder geocoder = new Geocoder(requireContext(),
                        Locale.forLanguageTag("id-ID"));
                // Asks for at most one result; a null or empty list, an empty first address line
                // or any exception all lead to the coordinate fallback below.
                List<Address> addresses = geocoder.getFromLocation(lat, lng, 1);
                if (addresses != null && !addresses.isEmpty()) {
                    Address addr = addresses.get(0);
                    String addressLine = addr.getAddressLine(0);
                    if (addressLine != null && !addressLine.isEmpty()) {
                        requireActivity().runOnUiThread(() -> {
                            if (isAdded() && tvAddress != null) {
                                tvAddress.setText(addressLine);
                            }
                        });
                        // Returning here skips the fallback, so a resolved address is not
                        // overwritten by raw coordinates.
                        return;
                    }
                }
            } catch (Exception e) {
                // gagal geocoding — tampilkan koordinat diformat rapi
            }
            // Fallback: tampilkan koordinat diformat (6 desimal)
            FragmentActivity activity = getActivity();
            if (activity == null) return;
            activity.runOnUiThread(() -> {
                if (isAdded() && tvAddress != null) {
                    tvAddress.setText(formatLocation(lat, lng));
                }
            });
        }).start();
    }

    private String getCurrentLatitude() {
        // Sends the stored latitude as text only when a location is ready and the value is not
        // exactly 0.0, otherwise "3.5"; for example a fix at 3.6 with isLocationReady true gives
        // "3.6".
        if (isLocationReady && currentLatitude != 0.0) {
            return String.valueOf(currentLatitude);
        }
        return "3.5"; // fallback default Sangihe
    }

    private String getCurrentLongitude() {
        // Same rule for longitude, with "125.5" as the fallback text.
        if (isLocationReady && currentLongitude != 0.0) {
            return String.valueOf(currentLongitude);
        }
        return "125.5"; // fallback default Sangihe
    }

    // ─────────────────────────────────────────────────────────────────────
    // VIDEO
    // ─────────────────────────────────────────────────────────────────────

    private void checkCameraPermissionAndCapture() {
        // Role is checked first, then location readiness, treatment ID, network and permissions; a
        // location that is not ready also restarts the lookup, so a later tap after a fix goes
        // through.
        if (!"pasien".equals(userRole)) {
            Toast.makeText(getContext(), getString(R.string.edot_patient_only), Toast.LENGTH_SHORT).show();
            return;
        }

        if (!isLocationReady) {
            Toast.makeText(getContext(), getString(R.string.edot_wait_location), Toast.LENGTH_SHORT).show();
            getCurrentLocation();
            return;
        }

        if (activeTreatmentId == null || activeTreatmentId.isEmpty()) {
            Toast.makeText(getContext(), getString(R.string.edot_no_active_treatment), Toast.LENGTH_SHORT).show();
            return;
        }

        // Peringatkan kalau jaringan tidak tersedia sebelum masuk ke kamera
        if (!isNetworkAvailable()) {
            Toast.makeText(getContext(), "Koneksi tidak stabil. Pastikan koneksi internet bagus sebelum merekam video agar upload berhasil.", Toast.LENGTH_LONG).show();
        }

        // From API 33 both CAMERA and RECORD_AUDIO must be granted, and earlier versions check
        // only CAMERA; after a prompt, onRequestPermissionsResult calls captureVideo directly
        // without repeating the checks above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(requireContext(),
                    Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED
                    || ContextCompat.checkSelfPermission(requireContext(),
                    Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{
                        Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO
                }, REQUEST_CAMERA_PERMISSION);
                return;
            }
        } else {
            if (ContextCompat.checkSelfPermission(requireContext(),
                    Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA_PERMISSION);
                return;
            }
        }

        captureVideo();
    }

    private void captureVideo() {
        // Hands recording to an external camera app with a 30-second limit; the result comes back
        // through videoCaptureLauncher.
        Intent takeVideoIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        takeVideoIntent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, 30);
        takeVideoIntent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);

        // resolveActivity returns null when no installed app handles video capture, in which case
        // a toast is shown instead.
        if (takeVideoIntent.resolveActivity(requireActivity().getPackageManager()) != null) {
            videoCaptureLauncher.launch(takeVideoIntent);
        } else {
            Toast.makeText(getContext(), getString(R.string.edot_no_camera), Toast.LENGTH_SHORT).show();
        }
    }

    private void showPreview() {
        // The preview stays visible until a successful upload hides it again.
        viewPreview.setVisibility(View.VISIBLE);
    }

    private void compressAndUpload() {
        if (videoUri == null) return;

        // The size check and the fallback upload need a file path, so a URI whose provider gives
        // no DATA path stops here with the button enabled again.
        String videoPath = getRealPathFromUri(videoUri);
        if (videoPath == null) {
            btnTakeVideo.setEnabled(true);
            tvStatus.setText("Gagal mendapatkan file video");
            Toast.makeText(getContext(), getString(R.string.edot_video_failed), Toast.LENGTH_SHORT).show();
            return;
        }

        File videoFile = new File(videoPath);
        long fileSize  = videoFile.length();

        // The limit is 50 × 1024 × 1024 = 52,428,800 bytes, checked on the original file before
        // compression; a file of exactly that size passes.
        if (fileSize > 50 * 1024 * 1024) {
            btnTakeVideo.setEnabled(true);
            tvStatus.setText("Video terlalu besar (maks 50MB)");
            Toast.makeText(getContext(), getString(R.string.edot_video_too_large), Toast.LENGTH_SHORT).show();
            return;
        }

        // Disable UI selama kompres + upload
        btnTakeVideo.setEnabled(false);
        tvStatus.setText("Mengompres video...");

        // The compressed output goes to this file, while compress reads from the original URI
        // rather than the resolved path.
        File outputFile = VideoCompressor.getCompressedFile(requireContext());

        // Gunakan VideoCompressor untuk kompres video sebelum upload
        VideoCompressor.compress(requireContext(), videoUri, outputFile, new VideoCompressor.CompressionCallback() {
            @Override
            public void onStart() {
                tvStatus.setText("Mengompres video...");
            }

            @Override
            public void onProgress(double progress) {
                // Treats progress as a fraction and truncates, so 0.456 shows "Mengompres video
                // 45%".
                int pct = (int) (progress * 100);
                tvStatus.setText("Mengompres video " + pct + "%");
            }

            @Override
            public void onSuccess(File compressedFile) {
                if (!isAdded()) return;
                Log.d(TAG, "Compression done: "
                        + compressedFile.getAbsolutePath()
                        + " size=" + compressedFile.length()
                        + " (original=" + videoFile.length() + ")");
                // Every upload from this screen is tagged "real_time".
                uploadVideo(compressedFile, "real_time");
            }

            @Override
            public void onFailure(Throwable error) {
                if (!isAdded()) return;
                Log.e(TAG, "Compression failed, falling back to original", error);
                // Fallback: upload video asli kalau kompres gagal
                tvStatus.setText("Kompres gagal, upload original...");
                // The original was already checked against the 50 MB limit, so a failed
                // compression still produces an upload.
                uploadVideo(videoFile, "real_time");
            }
        });
    }

    // ─────────────────────────────────────────────────────────────────────
    // UPLOAD
    // ─────────────────────────────────────────────────────────────────────

    private void uploadVideo(File videoFile, String uploadMethod) {
        // Builds one multipart request: a part named "video" carrying the file and its name, plus
        // plain-text parts for treatment ID, recording time, latitude, longitude and upload
        // method.
        tvStatus.setText("Mengupload video...");

        RequestBody requestFile  = RequestBody.create(MediaType.parse("video/mp4"), videoFile);
        MultipartBody.Part body  = MultipartBody.Part.createFormData("video", videoFile.getName(), requestFile);

        // Taken when the upload starts, after compression, in device local time as "yyyy-MM-dd
        // HH:mm:ss".
        String timestamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date());

        RequestBody treatmentIdBody  = RequestBody.create(MediaType.parse("text/plain"), activeTreatmentId);
        RequestBody recordedAtBody   = RequestBody.create(MediaType.parse("text/plain"), timestamp);
        // Coordinates are read now, so a fix that arrived during recording or compression is the
        // one sent.
        RequestBody latitudeBody     = RequestBody.create(MediaType.parse("text/plain"), getCurrentLatitude());
        RequestBody longitudeBody    = RequestBody.create(MediaType.parse("text/plain"), getCurrentLongitude());
        RequestBody uploadMethodBody = RequestBody.create(MediaType.parse("text/plain"), uploadMethod);

        uploadCall = apiService.uploadMedicationLog(
                treatmentIdBody, body, recordedAtBody, latitudeBody, longitudeBody, uploadMethodBody
        );

        // Both outcomes enable the button again; a detached fragment skips all UI work.
        uploadCall.enqueue(new Callback<MedicationLog>() {
            @Override
            public void onResponse(Call<MedicationLog> call, Response<MedicationLog> response) {
                if (!isAdded()) return;
                btnTakeVideo.setEnabled(true);
                Log.d(TAG, "upload onResponse: code=" + response.code() + " success=" + response.isSuccessful());

                // Success needs a 2xx code and a parsed body; stats and history then reload so the
                // new log and rate appear, and the preview and URI are cleared.
                if (response.isSuccessful() && response.body() != null) {
                    Log.d(TAG, "Upload success, id=" + response.body().getId());
                    tvStatus.setText("Video berhasil diupload! Menunggu verifikasi.");
                    Toast.makeText(getContext(), getString(R.string.edot_upload_success), Toast.LENGTH_SHORT).show();
                    // These reloads take pendingApiCalls below zero (0 → -1 → -2); the <= 0 test
                    // in onApiCallCompleted only hides the already hidden shimmer again.
                    loadComplianceStats();
                    loadMedicationHistory();
                    viewPreview.setVisibility(View.GONE);
                    videoUri = null;
                } else {
                    try {
                        // Reading the error body can throw, and then the status shows a generic
                        // failure without the code.
                        String errorBody = response.errorBody() != null ? response.errorBody().string() : "-";
                        Log.w(TAG, "Upload failed: code=" + response.code() + " body=" + errorBody);
                        tvStatus.setText("Upload gagal (" + response.code() + ")");
                    } catch (Exception e) {
                        Log.w(TAG, "Upload failed: code=" + response.code());
                        tvStatus.setText("Upload gagal");
                    }
                    Toast.makeText(getContext(), "Upload gagal, coba lagi", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<MedicationLog> call, Throwable t) {
                if (!isAdded()) return;
                btnTakeVideo.setEnabled(true);
                Log.e(TAG, "upload onFailure: " + t.getMessage(), t);
                tvStatus.setText("Koneksi error, coba lagi nanti");
                Toast.makeText(getContext(), "Gagal terhubung ke server", Toast.LENGTH_SHORT).show();
            }
        });
    }

    // ─────────────────────────────────────────────────────────────────────
    // COMPLIANCE STATS
    // ─────────────────────────────────────────────────────────────────────

    private synchronized void onApiCallCompleted() {
        pendingApiCalls--;
        // The shimmer swap happens once the count reaches zero; if the fragment is detached by
        // then, the count still drops and the views are left alone.
        if (pendingApiCalls <= 0 && isAdded() && shimmerLayout != null) {
            shimmerLayout.stopShimmer();
            shimmerLayout.setVisibility(View.GONE);
            contentLayout.setVisibility(View.VISIBLE);
        }
    }

    private void loadComplianceStats() {
        // Jangan panggil API kalau token belum ada
        if (prefManager.getToken() == null) {
            Log.w(TAG, "loadComplianceStats: token null");
            onApiCallCompleted();
            return;
        }

        Log.d(TAG, "loadComplianceStats: calling API");
        complianceCall = apiService.getComplianceStats();
        complianceCall.enqueue(new Callback<ComplianceResponse>() {
            @Override
            public void onResponse(Call<ComplianceResponse> call, Response<ComplianceResponse> response) {
                // Decremented before the isAdded check so the count stays correct even when the
                // view is gone.
                onApiCallCompleted();
                if (!isAdded() || getContext() == null) return;
                Log.d(TAG, "onResponse: code=" + response.code() + " success=" + response.isSuccessful());
                // Each failure shape shows "--%": a non-2xx code, a null body, or a body whose
                // success flag is false.
                if (response.isSuccessful()) {
                    ComplianceResponse body = response.body();
                    if (body == null) {
                        Log.w(TAG, "onResponse: body is null");
                        tvComplianceRate.setText("--%");
                        return;
                    }

                    Log.d(TAG, "onResponse: body.success=" + body.isSuccess() + " data=" + (body.getData() != null ? "present" : "null"));

                    if (body.isSuccess()) {
                        ComplianceResponse.ComplianceData data = body.getData();
                        if (data != null) {
                            Log.d(TAG, "ComplianceData: rate=" + data.getComplianceRate() + " hasActiveTreatment=" + data.isHasActiveTreatment() + " totalLogs=" + data.getTotalLogs() + " todayStatus=" + (data.getTodayStatus() != null ? data.getTodayStatus().getStatus() : "null") + " activeTreatment=" + (data.getActiveTreatment() != null ? data.getActiveTreatment().getPhase() : "null"));
                            // Update ID Pengobatan berdasarkan API response
                            if (data.getActiveTreatment() != null && data.getActiveTreatment().getId() != null) {
                                // A server-provided treatment ID replaces the local one and is
                                // saved to preferences, which enables capture for a patient who
                                // had none stored.
                                activeTreatmentId = data.getActiveTreatment().getId();
                                prefManager.setActiveTreatmentId(activeTreatmentId);
                                // Re-enable tombol kalau sebelumnya disabled
                                if ("pasien".equals(userRole)) {
                                    btnTakeVideo.setEnabled(true);
                                }
                            }

                            // Truncated toward zero, so a rate of 87.9 shows "87%" and sets the
                            // progress bar to 87.
                            int rate = (int) data.getComplianceRate();
                            tvComplianceRate.setText(rate + "%");
                            pbCompliance.setProgress(rate);

                            // Tampilkan fase dan sisa hari pengobatan
                            if (data.getActiveTreatment() != null) {
                                String phase = data.getActiveTreatment().getPhase();
                                int remainingDays = data.getActiveTreatment().getRemainingDays();
                                tvTreatmentInfo.setText("Fase: " + getPhaseDisplayName(phase) + " | Sisa: " + remainingDays + " hari");
                            } else if (!data.isHasActiveTreatment()) {
                                tvTreatmentInfo.setText("Tidak ada pengobatan aktif");
                            }

                            // Update status berdasarkan today status
                            if (data.getTodayStatus() != null) {
                                updateStatusBasedOnTodayStatus(data.getTodayStatus());
                            }

                            // For non-patient roles, show overall compliance summary
                            if (!"pasien".equals(userRole)) {
                                tvStatus.setText("Total Logs: " + data.getTotalLogs() + " | Valid: " + data.getValidLogs());
                            }
                        } else {
                            Log.w(TAG, "onResponse: data is null despite success=true");
                        }
                    } else {
                        Log.w(TAG, "onResponse: success=false message=" + (body.getMessage() != null ? body.getMessage() : "-"));
                        tvComplianceRate.setText("--%");
                        if (response.code() == 403) {
                            tvStatus.setText("Tidak memiliki akses ke fitur ini");
                        }
                    }
                } else {
                    Log.w(TAG, "onResponse: unsuccessful code=" + response.code());
                    tvComplianceRate.setText("--%");
                    if (response.code() == 403) {
                        tvStatus.setText("Tidak memiliki akses ke fitur ini");
                    }
                }
            }

            @Override
            public void onFailure(Call<ComplianceResponse> call, Throwable t) {
                // Counts the same way on failure, which Retrofit also reports when onDestroyView
                // cancels the call.
                onApiCallCompleted();
                if (!isAdded() || getContext() == null) return;
                Log.e(TAG, "onFailure: " + t.getMessage(), t);
                tvComplianceRate.setText("--%");
                tvStatus.setText("Gagal memuat data: " + t.getMessage());
            }
        });
    }

    /**
     * Picks text and color from hasTaken and verified first, then a known status key replaces only
     * the text and keeps the color; for example hasTaken true, verified false and status
     * "tidak_valid" gives the warning color with the invalid-video text, while an unknown key
     * keeps the first text.
     */
    private void updateStatusBasedOnTodayStatus(ComplianceResponse.TodayStatus todayStatus) {
        if (todayStatus.isHasTaken()) {
            if (todayStatus.isVerified()) {
                tvStatus.setText("Hari ini sudah minum obat dan terverifikasi");
                tvStatus.setTextColor(ContextCompat.getColor(requireContext(), R.color.success));
            } else {
                tvStatus.setText("Video sudah diupload, menunggu verifikasi kader");
                tvStatus.setTextColor(ContextCompat.getColor(requireContext(), R.color.warning));
            }
        } else {
            tvStatus.setText("Silakan upload video minum obat hari ini");
            tvStatus.setTextColor(ContextCompat.getColor(requireContext(), R.color.primary));
        }

        // Timpa teks sesuai status verifikasi jika ada
        if (todayStatus.getStatus() != null) {
            switch (todayStatus.getStatus()) {
                case "belum_upload":
                    tvStatus.setText("Silakan upload video minum obat hari ini");
                    break;
                case "menunggu_verifikasi":
                    tvStatus.setText("Video menunggu verifikasi kader");
                    break;
                case "terverifikasi":
                    tvStatus.setText("Verifikasi valid, pertahankan!");
                    break;
                case "tidak_valid":
                    tvStatus.setText("Video tidak valid, silakan upload ulang");
                    break;
            }
        }
    }

    private String getPhaseDisplayName(String phase) {
        // A null phase shows "-" and an unlisted phase key is shown unchanged.
        if (phase == null) return "-";
        switch (phase) {
            case "intensif": return "Intensif";
            case "lanjutan": return "Lanjutan";
            default: return phase;
        }
    }

    private void loadMedicationHistory() {
        // Same token guard and counter rule as loadComplianceStats.
        if (prefManager.getToken() == null) {
            onApiCallCompleted();
            return;
        }

        historyCall = apiService.getMedicationLogs();
        historyCall.enqueue(new Callback<List<MedicationLog>>() {
            @Override
            public void onResponse(Call<List<MedicationLog>> call, Response<List<MedicationLog>> response) {
                onApiCallCompleted();
                if (!isAdded()) return;

                // Each log becomes an adapter item; the date falls back to the created time when
                // the recorded time is null, and a null upload method becomes "real_time".
                List<EdotHistoryAdapter.Item> historyList = new ArrayList<>();
                if (response.isSuccessful() && response.body() != null) {
                    for (MedicationLog log : response.body()) {
                        String date = log.getRecordedAt() != null ? log.getRecordedAt() : log.getCreatedAt();
                        historyList.add(new EdotHistoryAdapter.Item(
                                log.getId(),
                                date,
                                log.getStatusPengawas(),
                                log.getUploadMethod() != null ? log.getUploadMethod() : "real_time",
                                log.getVerificationNote(),
                                log.getVideoUrl()
                        ));
                    }
                }

                // Sort by date descending
                Collections.sort(historyList, (a, b) -> {
                    String da = a.getDate() != null ? a.getDate() : "";
                    String db = b.getDate() != null ? b.getDate() : "";
                    return db.compareTo(da);
                });

                // Show top 3
                List<EdotHistoryAdapter.Item> top3;
                // subList gives a view of the sorted list, and only its first three entries reach
                // the adapter.
                if (historyList.size() > 3) {
                    top3 = historyList.subList(0, 3);
                } else {
                    top3 = historyList;
                }

                historyAdapter.updateData(top3);

                // Judged on the full list, which is empty exactly when the top three are.
                if (historyList.isEmpty()) {
                    rvEdotHistory.setVisibility(View.GONE);
                    tvHistoryEmpty.setVisibility(View.VISIBLE);
                } else {
                    rvEdotHistory.setVisibility(View.VISIBLE);
                    tvHistoryEmpty.setVisibility(View.GONE);
                }
            }

            @Override
            public void onFailure(Call<List<MedicationLog>> call, Throwable t) {
                onApiCallCompleted();
                if (!isAdded()) return;
                // On failure the list is hidden and the empty text shown, while the adapter keeps
                // its earlier data.
                Log.e(TAG, "Failed to load history: " + t.getMessage());
                rvEdotHistory.setVisibility(View.GONE);
                tvHistoryEmpty.setVisibility(View.VISIBLE);
            }
        });
    }

    private boolean isNetworkAvailable() {
        // Returns true only when the active network reports Wi-Fi, cellular or Ethernet transport;
        // no connectivity service or null capabilities give false.
        ConnectivityManager cm = (ConnectivityManager) requireContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) return false;
        NetworkCapabilities nc = cm.getNetworkCapabilities(cm.getActiveNetwork());
        return nc != null && (nc.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                || nc.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
                || nc.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET));
    }

    private String getRealPathFromUri(Uri uri) {
        // Asks the content provider for the file-system path column of the captured video.
        String[] projection = {MediaStore.Video.Media.DATA};
        Cursor cursor = requireContext().getContentResolver().query(uri, projection, null, null, null);
        // Returns null when the provider gives no cursor, no row or no DATA column.
        if (cursor != null) {
            int idx = cursor.getColumnIndex(MediaStore.Video.Media.DATA);
            if (idx < 0 || !cursor.moveToFirst()) {
                cursor.close();
                return null;
            }
            String path = cursor.getString(idx);
            cursor.close();
            return path;
        }
        return null;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        // Only grantResults[0], the CAMERA entry, decides here; an empty array from an interrupted
        // prompt counts as denial.
        if (requestCode == REQUEST_CAMERA_PERMISSION) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                captureVideo();
            } else {
                Toast.makeText(getContext(), getString(R.string.edot_camera_permission), Toast.LENGTH_SHORT).show();
            }
        } else if (requestCode == REQUEST_LOCATION_PERMISSION) {
            // grantResults[0] is the result for ACCESS_FINE_LOCATION and grantResults[1] for
            // ACCESS_COARSE_LOCATION; an approximate-only grant still gives a real location.
            if (grantResults.length > 0 && (grantResults[0] == PackageManager.PERMISSION_GRANTED
                    || (grantResults.length > 1 && grantResults[1] == PackageManager.PERMISSION_GRANTED))) {
                getCurrentLocation();
            } else {
                Toast.makeText(getContext(), getString(R.string.edot_location_permission), Toast.LENGTH_SHORT).show();
                // Denial falls back to the default coordinates so capture is not blocked by
                // location.
                setDefaultLocation();
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    private void navigateToHistory() {
        // Replaces this fragment in the activity's container and adds the change to the back stack
        // as "EdotHistory", so going back recreates this view and runs fresh loads.
        requireActivity().getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.fragment_container, new EdotHistoryFragment())
                .addToBackStack("EdotHistory")
                .commit();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (shimmerLayout != null) shimmerLayout.stopShimmer();
        // Retrofit reports cancelled calls through onFailure, where the isAdded checks skip the
        // view updates.
        if (uploadCall         != null) uploadCall.cancel();
        if (complianceCall     != null) complianceCall.cancel();
        if (pendingUploadCall  != null) pendingUploadCall.cancel();
        if (historyCall        != null) historyCall.cancel();

        // Hentikan update lokasi & handler timeout agar tidak leak setelah view hancur
        if (locationCallback != null && fusedLocationClient != null) {
            // Stops any still-running update request and the pending timeout so neither runs after
            // the view is gone.
            fusedLocationClient.removeLocationUpdates(locationCallback);
        }
        if (locationTimeoutHandler != null && locationTimeoutRunnable != null) {
            locationTimeoutHandler.removeCallbacks(locationTimeoutRunnable);
        }

        // Cleared after removal; the next onViewCreated creates a new location client.
        fusedLocationClient    = null;
        locationCallback       = null;
        locationTimeoutHandler = null;
        locationTimeoutRunnable = null;
    }
}
