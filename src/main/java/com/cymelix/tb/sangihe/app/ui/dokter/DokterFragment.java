/*
 * Shows a list of doctors fetched from the API, with chip filters by specialization, a stats card
 * and a detail dialog that can lead to a consultation screen or a phone chat link. loadDokter
 * fills dokterList with the full server reply, applyFilter copies the matching doctors into
 * filteredList and hands it to the adapter, and updateStats sums figures over the whole
 * dokterList. Taps in the list come back through the adapter's listener methods. The role saved in
 * preferences, ranked through ROLE_LEVEL, decides whether the dialog's consultation and call
 * buttons appear.
 */
package com.cymelix.tb.sangihe.app.ui.dokter;

import android.app.AlertDialog;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.cymelix.tb.sangihe.app.R;
import com.cymelix.tb.sangihe.app.adapters.DoctorAdapter;
import com.cymelix.tb.sangihe.app.data.network.ApiClient;
import com.cymelix.tb.sangihe.app.data.network.ApiService;
import com.cymelix.tb.sangihe.app.models.Doctor;
import com.cymelix.tb.sangihe.app.ui.consultation.ConsultationFragment;
import com.cymelix.tb.sangihe.app.utils.PreferencesManager;
import com.cymelix.tb.sangihe.app.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Acts as the adapter's click listener, so row taps, consultation taps and call taps from the list
 * all arrive at the three overrides below.
 */
public class DokterFragment extends Fragment implements DoctorAdapter.OnDokterClickListener {

    private static final String TAG = "DokterFragment";

    private RecyclerView rvDokter;
    private ProgressBar progressBar;
    private SwipeRefreshLayout swipeRefreshLayout;
    private TextView tvEmpty, tvTotalDokter;
    private CardView cardStats;
    private ChipGroup chipGroupFilter;
    private Chip chipAll, chipPuskesmas, chipSpesialis, chipUmum;

    private DoctorAdapter adapter;
    /**
     * dokterList holds the last successful server reply; filteredList is the subset on screen and
     * is the same list object given to the adapter at construction.
     */
    private List<Doctor> dokterList = new ArrayList<>();
    private List<Doctor> filteredList = new ArrayList<>();
    private ApiService apiService;
    private PreferencesManager prefManager;
    /**
     * Either "all" or a specialization key compared against Doctor.getSpecialization; starting at
     * "all" makes the first load show every doctor.
     */
    private String currentFilter = "all";
    /**
     * Kept as a field so the consultation button's click handler, created before the dialog
     * exists, can dismiss it later.
     */
    private AlertDialog detailDialog;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_dokter, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        apiService = ApiClient.getClient().create(ApiService.class);
        prefManager = new PreferencesManager(requireContext());

        initViews(view);
        setupRecyclerView();
        setupSwipeRefresh();
        setupFilters();
        // Runs after the views and adapter are set up, because both network callbacks touch them.
        loadDokter();

        Toolbar toolbar = view.findViewById(R.id.toolbar);
        if (toolbar != null) {
            toolbar.setNavigationOnClickListener(v -> requireActivity().onBackPressed());
        }
    }

    private void initViews(View view) {
        rvDokter = view.findViewById(R.id.rv_dokter);
        progressBar = view.findViewById(R.id.progress_bar);
        swipeRefreshLayout = view.findViewById(R.id.swipe_refresh_layout);
        tvEmpty = view.findViewById(R.id.tv_empty);
        tvTotalDokter = view.findViewById(R.id.tv_total_dokter);
        cardStats = view.findViewById(R.id.card_stats);
        chipGroupFilter = view.findViewById(R.id.chip_group_filter);
        chipAll = view.findViewById(R.id.chip_all);
        chipPuskesmas = view.findViewById(R.id.chip_puskesmas);
        chipSpesialis = view.findViewById(R.id.chip_spesialis);
        chipUmum = view.findViewById(R.id.chip_umum);
    }

    private void setupRecyclerView() {
        adapter = new DoctorAdapter(filteredList, this);
        adapter.setUserRole(prefManager.getUserRole());
        rvDokter.setLayoutManager(new LinearLayoutManager(getContext()));
        rvDokter.setAdapter(adapter);
    }

    private void setupSwipeRefresh() {
        swipeRefreshLayout.setColorSchemeColors(getResources().getColor(R.color.primary));
        // A pull reruns the full fetch; both callbacks turn the refresh spinner off again.
        swipeRefreshLayout.setOnRefreshListener(() -> loadDokter());
    }

    /**
     * Each chip acts only when it becomes checked, so unchecking a chip leaves the last filter in
     * place; filtering is local and makes no network call.
     */
    private void setupFilters() {
        chipAll.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                currentFilter = "all";
                applyFilter();
            }
        });

        chipPuskesmas.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                currentFilter = "dokter_puskesmas";
                applyFilter();
            }
        });

        chipSpesialis.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                currentFilter = "dokter_spesialis";
                applyFilter();
            }
        });

        chipUmum.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                currentFilter = "dokter_umum";
                applyFilter();
            }
        });
    }

    /**
     * Rebuilds filteredList in place from dokterList. For example, with filter "dokter_umum" and
     * doctors whose specializations are "dokter_umum", null and "dokter_spesialis", only the first
     * is kept; a null specialization never matches a filter other than "all".
     */
    private void applyFilter() {
        filteredList.clear();

        if (currentFilter.equals("all")) {
            filteredList.addAll(dokterList);
        } else {
            for (Doctor doctor : dokterList) {
                if (doctor.getSpecialization() != null &&
                        doctor.getSpecialization().equals(currentFilter)) {
                    filteredList.add(doctor);
                }
            }
        }

        // The adapter is told to refresh with the rebuilt list.
        adapter.updateData(filteredList);

        if (filteredList.isEmpty()) {
            showEmpty("Tidak ada dokter dengan filter ini");
        } else {
            tvEmpty.setVisibility(View.GONE);
            rvDokter.setVisibility(View.VISIBLE);
        }
    }

    private void loadDokter() {
        showLoading(true);

        String token = prefManager.getToken();
        // Without a stored token no request is sent and the user is asked to log in again; the
        // token itself is not passed to getDoctors here.
        if (token == null) {
            showLoading(false);
            showEmpty("Token tidak ditemukan. Silakan login kembali.");
            return;
        }

        Call<List<Doctor>> call = apiService.getDoctors();

        call.enqueue(new Callback<List<Doctor>>() {
            @Override
            public void onResponse(Call<List<Doctor>> call, Response<List<Doctor>> response) {
                // A reply can come after the view is gone, or the fragment is.
                if (!isAdded() || getView() == null) return;
                showLoading(false);
                swipeRefreshLayout.setRefreshing(false);

                // Success needs a 2xx code and a non-null body; dokterList is cleared and refilled
                // so the chip currently selected is applied to the fresh data.
                if (response.isSuccessful() && response.body() != null) {
                    dokterList.clear();
                    dokterList.addAll(response.body());

                    // applyFilter has already shown the list or its "not found" message.
                    applyFilter();
                    // Safe to use getView() inside updateStats here, because the guard at the top
                    // of this callback has already returned if the view was gone.
                    updateStats();

                    // For an empty reply applyFilter has already shown its filter message, and
                    // this replaces it with the no-data message; otherwise the stats card, hidden
                    // by showLoading, is shown again.
                    if (dokterList.isEmpty()) {
                        showEmpty("Belum ada data dokter");
                    } else {
                        cardStats.setVisibility(View.VISIBLE);
                    }

                    Log.d(TAG, "Loaded " + dokterList.size() + " dokter");
                } else {
                    // On an error code or empty body the previous dokterList is left as it was,
                    // but the list and stats are hidden behind the message.
                    showEmpty("Gagal memuat data dokter");
                    Log.e(TAG, "Response error: " + response.code());
                }
            }

            @Override
            public void onFailure(Call<List<Doctor>> call, Throwable t) {
                if (!isAdded() || getView() == null) return;
                showLoading(false);
                swipeRefreshLayout.setRefreshing(false);
                // The exception message is put into the general error string resource.
                showEmpty(String.format(getString(R.string.error_general), t.getMessage()));
                Log.e(TAG, "Load dokter failed", t);
            }
        });
    }

    /**
     * Counts only active doctors, but sums consultations and ratings over every doctor and
     * averages the rating over all of them. Example: ratings 4.0, 5.0 and 3.0 give 12.0 / 3 = 4.0,
     * shown as "4.0 ★".
     */
    private void updateStats() {
        int totalDokter = 0;
        int totalKonsultasi = 0;
        float totalRating = 0;

        for (Doctor doctor : dokterList) {
            if (doctor.isActive()) totalDokter++;
            totalKonsultasi += doctor.getConsultationCount();
            totalRating += doctor.getRating();
        }

        // An empty list would divide by zero, so it shows 0 instead, which displays as "0.0 ★".
        float avgRating = dokterList.isEmpty() ? 0 : totalRating / dokterList.size();

        tvTotalDokter.setText(String.format("%d Dokter Aktif", totalDokter));

        // These two views are looked up on each call and may not be in the layout, hence the null
        // checks below.
        TextView tvTotalKonsultasi = getView().findViewById(R.id.tv_total_konsultasi);
        TextView tvAvgRating = getView().findViewById(R.id.tv_avg_rating);

        if (tvTotalKonsultasi != null) {
            tvTotalKonsultasi.setText(String.valueOf(totalKonsultasi));
        }

        if (tvAvgRating != null) {
            tvAvgRating.setText(String.format("%.1f ★", avgRating));
        }
    }

    @Override
    public void onDokterClick(Doctor doctor) {
        showDokterDetailDialog(doctor);
    }

    @Override
    public void onConsultationClick(Doctor doctor) {
        // The consultation screen receives the doctor's id and name as arguments; adding the
        // transaction to the back stack lets Back return to this list.
        Bundle bundle = new Bundle();
        bundle.putString("doctor_id", doctor.getId());
        bundle.putString("doctor_name", doctor.getName());

        ConsultationFragment consultationFragment = new ConsultationFragment();
        consultationFragment.setArguments(bundle);

        requireActivity().getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_container, consultationFragment)
                .addToBackStack("consultation")
                .commit();
    }

    @Override
    public void onCallClick(Doctor doctor) {
        String phone = doctor.getPhone();
        if (phone != null && !phone.isEmpty()) {
            String url = "https://wa.me/" + phone.replaceAll("[^0-9]", "");
            android.content.Intent intent = new android.content.Intent(android.content.Intent.ACTION_VIEW,
                    android.net.Uri.parse(url));
            startActivity(intent);
        } else {
            Toast.makeText(getContext(), "Nomor telepon dokter tidak tersedia", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Builds a new dialog on each tap and overwrites detailDialog; every missing text value falls
     * back to a placeholder instead of an empty view.
     */
    private void showDokterDetailDialog(Doctor doctor) {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_dokter_detail, null);

        TextView tvName = dialogView.findViewById(R.id.tv_name);
        TextView tvSpecialization = dialogView.findViewById(R.id.tv_specialization);
        TextView tvExperience = dialogView.findViewById(R.id.tv_experience);
        TextView tvRating = dialogView.findViewById(R.id.tv_rating);
        TextView tvPhone = dialogView.findViewById(R.id.tv_phone);
        TextView tvEmail = dialogView.findViewById(R.id.tv_email);
        TextView tvStrNumber = dialogView.findViewById(R.id.tv_str_number);
        TextView tvEducation = dialogView.findViewById(R.id.tv_education);
        TextView tvPracticePlace = dialogView.findViewById(R.id.tv_practice_place);
        TextView tvPracticeDays = dialogView.findViewById(R.id.tv_practice_days);
        TextView tvPracticeHours = dialogView.findViewById(R.id.tv_practice_hours);
        TextView tvConsultationCount = dialogView.findViewById(R.id.tv_consultation_count);
        TextView tvStatus = dialogView.findViewById(R.id.tv_status);

        tvName.setText(doctor.getName() != null ? doctor.getName() : "Dokter");

        // Specialization
        String specName = doctor.getSpecialization_name();
        // When the display name is missing, the raw specialization key is shown, and "Umum" is
        // shown when both are null.
        if (specName == null || specName.isEmpty()) {
            specName = doctor.getSpecialization();
        }
        tvSpecialization.setText(specName != null ? specName : "Umum");

        // Experience
        int exp = doctor.getExperienceYears();
        // Zero or negative years count as unknown.
        if (exp > 0) {
            tvExperience.setText(exp + " tahun");
        } else {
            tvExperience.setText("Pengalaman tidak tersedia");
        }

        tvRating.setText(String.format("%.1f ★", doctor.getRating()));

        // Phone - masked for display
        if (doctor.getPhone() != null && !doctor.getPhone().isEmpty()) {
            // Only a masked form is shown here; the full number is used just by the call action.
            tvPhone.setText(StringUtils.maskPhone(doctor.getPhone()));
        } else {
            tvPhone.setText("-");
        }

        // Email
        if (doctor.getEmail() != null && !doctor.getEmail().isEmpty()) {
            tvEmail.setText(doctor.getEmail());
        } else {
            tvEmail.setText("-");
        }

        if (doctor.getStrNumber() != null && !doctor.getStrNumber().isEmpty()) {
            tvStrNumber.setText(doctor.getStrNumber());
        } else {
            tvStrNumber.setText("-");
        }

        if (doctor.getEducation() != null && !doctor.getEducation().isEmpty()) {
            tvEducation.setText(doctor.getEducation());
        } else {
            tvEducation.setText("-");
        }

        // Both the facility object and its name have to be present, or "-" is shown.
        if (doctor.getFaskes() != null && doctor.getFaskes().getName() != null) {
            tvPracticePlace.setText(doctor.getFaskes().getName());
        } else {
            tvPracticePlace.setText("-");
        }

        if (doctor.getPracticeDays() != null && !doctor.getPracticeDays().isEmpty()) {
            tvPracticeDays.setText(doctor.getPracticeDays());
        } else {
            tvPracticeDays.setText("-");
        }

        if (doctor.getPracticeHours() != null && !doctor.getPracticeHours().isEmpty()) {
            tvPracticeHours.setText(doctor.getPracticeHours());
        } else {
            tvPracticeHours.setText("-");
        }

        int jumlahKonsultasi = doctor.getConsultationCount();
        tvConsultationCount.setText(jumlahKonsultasi + " konsultasi");

        if (doctor.isActive()) {
            tvStatus.setText("Aktif");
            tvStatus.setTextColor(getResources().getColor(R.color.success));
        } else {
            tvStatus.setText("Tidak Aktif");
            tvStatus.setTextColor(getResources().getColor(R.color.error));
        }

        // Show consultation button if hierarchy allows
        View btnConsultation = dialogView.findViewById(R.id.btn_consultation);
        // The button stays only when the doctor is exactly one level above the user; otherwise it
        // is removed from the layout.
        if (canConsultByHierarchy(doctor)) {
            btnConsultation.setOnClickListener(v -> {
                onConsultationClick(doctor);
                // detailDialog is assigned when the dialog is shown below, which happens before
                // this button can be tapped.
                detailDialog.dismiss();
            });
        } else {
            btnConsultation.setVisibility(View.GONE);
        }

        // Show call button if user role is appropriate
        View btnCall = dialogView.findViewById(R.id.btn_call);
        String currentRole = prefManager.getUserRole();
        // The call button is shown only to these two roles; its listener is attached either way,
        // but a GONE view receives no taps.
        boolean showCall = "dokter_puskesmas".equals(currentRole) || "dokter_spesialis".equals(currentRole);
        btnCall.setVisibility(showCall ? View.VISIBLE : View.GONE);
        btnCall.setOnClickListener(v -> {
            onCallClick(doctor);
        });

        // A null listener on the positive button means "Tutup" only closes the dialog.
        detailDialog = builder.setView(dialogView)
                .setTitle("Detail Dokter")
                .setPositiveButton("Tutup", null)
                .show();
    }

    // Consultation is allowed only with the role exactly one level above the current user
    private boolean canConsultByHierarchy(Doctor doctor) {
        // Example: role "kader" (level 1) may consult only a doctor whose specialization maps to
        // level 2; "dokter_spesialis" (level 4) always gets false, because no level 5 exists.
        String currentRole = prefManager.getUserRole();
        if (currentRole == null) return false;

        Integer currentLevel = ROLE_LEVEL.get(currentRole);
        String doctorRole = doctor.getSpecialization();
        // The doctor's specialization key is looked up in the same map as user roles, so a
        // specialization that is not a role key yields null and false.
        Integer doctorLevel = ROLE_LEVEL.get(doctorRole);

        if (currentLevel != null && doctorLevel != null) {
            return doctorLevel == currentLevel + 1;
        }
        return false;
    }

    /**
     * While loading, the list, the empty message and the stats are hidden, and pull-to-refresh is
     * disabled so a second pull cannot start during the request; it is enabled again when loading
     * ends.
     */
    private void showLoading(boolean isLoading) {
        progressBar.setVisibility(isLoading ? View.VISIBLE : View.GONE);
        if (isLoading) {
            rvDokter.setVisibility(View.GONE);
            tvEmpty.setVisibility(View.GONE);
            cardStats.setVisibility(View.GONE);
            swipeRefreshLayout.setEnabled(false);
        } else {
            swipeRefreshLayout.setEnabled(true);
        }
    }

    /**
     * Hides the list and the stats card and shows the given message in their place.
     */
    private void showEmpty(String message) {
        rvDokter.setVisibility(View.GONE);
        cardStats.setVisibility(View.GONE);
        tvEmpty.setVisibility(View.VISIBLE);
        tvEmpty.setText(message);
    }

    /**
     * Ranks role strings from 0 to 4; both the user's role and a doctor's specialization are
     * looked up here, and a key that is not in the map yields null.
     */
    private static final java.util.HashMap<String, Integer> ROLE_LEVEL = new java.util.HashMap<>();
    static {
        ROLE_LEVEL.put("pasien", 0);
        ROLE_LEVEL.put("kader", 1);
        ROLE_LEVEL.put("petugas_puskesmas", 2);
        ROLE_LEVEL.put("dokter_puskesmas", 3);
        ROLE_LEVEL.put("dokter_spesialis", 4);
    }
}
