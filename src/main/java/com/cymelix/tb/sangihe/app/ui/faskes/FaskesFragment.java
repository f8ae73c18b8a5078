/*
 * Lists health facilities from the API, with type chips, a text search and, when a location fix is
 * available, ordering by distance. Startup runs from onViewCreated through
 * checkLocationPermissionAndLoad, then the permission result, then getCurrentLocation, and ends in
 * loadFaskes whatever the permission or GPS outcome. loadFaskes fills faskesList, the full server
 * list, and writes distances into its items. applyFilter then rebuilds filteredList, the list the
 * adapter was built with, from currentFilter and searchQuery. currentLat/currentLng of 0 and
 * sortByDistance together record whether a fix was obtained. Item taps open a detail dialog, a
 * maps intent or the dialer.
 */
package com.cymelix.tb.sangihe.app.ui.faskes;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.cymelix.tb.sangihe.app.R;
import com.cymelix.tb.sangihe.app.adapters.FaskesAdapter;
import com.cymelix.tb.sangihe.app.data.network.ApiClient;
import com.cymelix.tb.sangihe.app.data.network.ApiService;
import com.cymelix.tb.sangihe.app.models.FaskesInfo;
import com.cymelix.tb.sangihe.app.utils.LocationHelper;
import com.cymelix.tb.sangihe.app.utils.PreferencesManager;
import com.cymelix.tb.sangihe.app.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class FaskesFragment extends Fragment implements FaskesAdapter.OnFaskesClickListener {

    private static final String TAG = "FaskesFragment";
    /**
     * Request code matched in onRequestPermissionsResult to recognise this fragment's location
     * request.
     */
    private static final int LOCATION_PERMISSION_REQUEST = 100;

    private RecyclerView rvFaskes;
    private ProgressBar progressBar;
    private SwipeRefreshLayout swipeRefreshLayout;
    private TextView tvEmpty;
    private TextView tvTotalFaskes;
    private CardView cardStats;
    private ChipGroup chipGroupFilter;
    private Chip chipAll;
    private Chip chipPuskesmas;
    private Chip chipHospital;
    private Chip chipPustu;
    private Chip chipKlinik;
    private EditText etSearch;
    private ImageView btnMap;

    private ApiService apiService;
    private PreferencesManager prefManager;
    private LocationHelper locationHelper;

    private FaskesAdapter adapter;
    /**
     * Full list from the last successful load; filtering never removes items from it.
     */
    private List<FaskesInfo> faskesList = new ArrayList<>();
    /**
     * Items currently shown. The same instance is handed to the adapter in setupRecyclerView and
     * refilled in place by applyFilter.
     */
    private List<FaskesInfo> filteredList = new ArrayList<>();

    /**
     * Zero means no fix has been obtained. The distance checks test only latitude against 0.
     */
    private double currentLat = 0;
    private double currentLng = 0;
    /**
     * Set to true only after a non-null location arrives, and never reset in this class.
     */
    private boolean sortByDistance = false;

    /**
     * One of "all", "puskesmas", "rumah_sakit", "pustu" or "klinik", as set by the chip listeners.
     */
    private String currentFilter = "all";
    /**
     * Updated only when the search field's editor action fires, not on every keystroke.
     */
    private String searchQuery = "";

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_faskes, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        apiService = ApiClient.getClient().create(ApiService.class);
        prefManager = new PreferencesManager(requireContext());
        locationHelper = new LocationHelper(requireContext());

        initViews(view);

        // Pads the root view's top by the status bar inset so content sits below it, and zeroes
        // the bottom padding.
        view.setOnApplyWindowInsetsListener((v, insets) -> {
            v.setPadding(v.getPaddingLeft(), insets.getSystemWindowInsetTop(),
                    v.getPaddingRight(), 0);
            return insets;
        });

        // The adapter must exist before loading starts, because applyFilter calls
        // adapter.updateData.
        setupRecyclerView();
        setupSwipeRefresh();
        setupFilters();
        setupSearch();
        // Starts the permission, location and load chain. The list stays hidden behind the
        // progress bar until loadFaskes answers.
        checkLocationPermissionAndLoad();
        
        Toolbar toolbar = view.findViewById(R.id.toolbar);
        if (toolbar != null) {
            toolbar.setNavigationOnClickListener(v -> requireActivity().onBackPressed());
        }
    }

    private void initViews(View view) {
        rvFaskes = view.findViewById(R.id.rv_faskes);
        progressBar = view.findViewById(R.id.progress_bar);
        swipeRefreshLayout = view.findViewById(R.id.swipe_refresh_layout);
        tvEmpty = view.findViewById(R.id.tv_empty);
        tvTotalFaskes = view.findViewById(R.id.tv_total_faskes);
        cardStats = view.findViewById(R.id.card_stats);
        chipGroupFilter = view.findViewById(R.id.chip_group_filter);
        chipAll = view.findViewById(R.id.chip_all);
        chipPuskesmas = view.findViewById(R.id.chip_puskesmas);
        chipHospital = view.findViewById(R.id.chip_hospital);
        chipPustu = view.findViewById(R.id.chip_pustu);
        chipKlinik = view.findViewById(R.id.chip_klinik);
        etSearch = view.findViewById(R.id.et_search);
        btnMap = view.findViewById(R.id.btn_map);

        btnMap.setOnClickListener(v -> showMapView());
    }

    /**
     * Shows the spinner first so the screen is in its loading state while the permission dialog or
     * the location lookup is pending.
     */
    private void checkLocationPermissionAndLoad() {
        showLoading(true);
        
        if (ContextCompat.checkSelfPermission(requireContext(),
                Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // Uses the fragment's requestPermissions so the result comes back to this fragment's
            // onRequestPermissionsResult.
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    LOCATION_PERMISSION_REQUEST);
        } else {
            getCurrentLocation();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == LOCATION_PERMISSION_REQUEST) {
            // An empty grantResults, as with a cancelled dialog, counts as a denial. Denial still
            // loads the list, just without distances.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                getCurrentLocation();
            } else {
                Toast.makeText(getContext(), getString(R.string.faskes_location_permission), Toast.LENGTH_LONG).show();
                loadFaskes();
            }
        }
    }

    /**
     * Every path ends in loadFaskes: a fix, a null location, a location error or GPS switched off.
     * Only a non-null location enables distance sorting.
     */
    private void getCurrentLocation() {
        if (locationHelper.isLocationEnabled()) {
            locationHelper.getCurrentLocation(new LocationHelper.LocationCallback() {
                @Override
                public void onLocationReceived(Location location) {
                    if (location != null) {
                        currentLat = location.getLatitude();
                        currentLng = location.getLongitude();
                        sortByDistance = true;
                        Log.d(TAG, "Location obtained: " + currentLat + ", " + currentLng);
                    }
                    loadFaskes();
                }

                @Override
                public void onLocationError(String error) {
                    Log.e(TAG, "Location error: " + error);
                    loadFaskes();
                }
            });
        } else {
            Toast.makeText(getContext(), getString(R.string.faskes_gps_required), Toast.LENGTH_LONG).show();
            loadFaskes();
        }
    }

    private void setupRecyclerView() {
        adapter = new FaskesAdapter(filteredList, this);
        rvFaskes.setLayoutManager(new LinearLayoutManager(getContext()));
        rvFaskes.setAdapter(adapter);
    }

    private void setupSwipeRefresh() {
        swipeRefreshLayout.setColorSchemeColors(getResources().getColor(R.color.primary));
        // With a fix already held, a pull simply reloads. Otherwise it retries the location first,
        // so a user who turned GPS on later can get distances.
        swipeRefreshLayout.setOnRefreshListener(() -> {
            if (sortByDistance && currentLat != 0) {
                loadFaskes();
            } else {
                getCurrentLocation();
            }
        });
    }

    private void setupFilters() {
        // Each listener acts only on becoming checked, so the chip being unchecked at the same
        // time does not run a second filter with a stale value.
        chipAll.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                currentFilter = "all";
                applyFilter();
            }
        });

        chipPuskesmas.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                currentFilter = "puskesmas";
                applyFilter();
            }
        });

        chipHospital.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                // Stored as a prefix-like key; applyFilter matches it by substring so that both
                // hospital types are covered.
                currentFilter = "rumah_sakit";
                applyFilter();
            }
        });

        chipPustu.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                currentFilter = "pustu";
                applyFilter();
            }
        });

        chipKlinik.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                currentFilter = "klinik";
                applyFilter();
            }
        });
    }

    private void setupSearch() {
        // Returning true consumes the editor action. A blank or whitespace-only entry becomes ""
        // and clears the search.
        etSearch.setOnEditorActionListener((v, actionId, event) -> {
            searchQuery = v.getText().toString().trim();
            applyFilter();
            return true;
        });
    }

    /**
     * Rebuilds filteredList from faskesList by type and search, sorts it by distance when a fix
     * exists, and then shows either the list or a message that depends on whether a search is
     * active.
     */
    private void applyFilter() {
        filteredList.clear();

        for (FaskesInfo faskes : faskesList) {
            // Hospitals are matched with contains. For example, the type "rumah_sakit_provinsi"
            // contains "rumah_sakit" and is kept, while the other types need an exact match.
            boolean typeMatch = currentFilter.equals("all") ||
                    (currentFilter.equals("puskesmas") && "puskesmas".equals(faskes.getType())) ||
                    (currentFilter.equals("rumah_sakit") && faskes.getType() != null && faskes.getType().contains("rumah_sakit")) ||
                    (currentFilter.equals("pustu") && "pustu".equals(faskes.getType())) ||
                    (currentFilter.equals("klinik") && "klinik".equals(faskes.getType()));

            // Case-insensitive substring match on name or address. For example, the query "Tahuna"
            // matches an address containing "tahuna".
            boolean searchMatch = searchQuery.isEmpty() ||
                    (faskes.getName() != null && faskes.getName().toLowerCase().contains(searchQuery.toLowerCase())) ||
                    (faskes.getAddress() != null && faskes.getAddress().toLowerCase().contains(searchQuery.toLowerCase()));

            if (typeMatch && searchMatch) {
                filteredList.add(faskes);
            }
        }

        // Distances exist only if loadFaskes computed them after a fix. Facilities without
        // coordinates carry 99999 and so end up last.
        if (sortByDistance && currentLat != 0) {
            filteredList.sort((a, b) -> Double.compare(a.getDistance(), b.getDistance()));
        }

        adapter.updateData(filteredList);

        if (filteredList.isEmpty()) {
            tvEmpty.setVisibility(View.VISIBLE);
            rvFaskes.setVisibility(View.GONE);
            tvEmpty.setText(searchQuery.isEmpty() ? "Tidak ada fasilitas kesehatan" : "Tidak ditemukan hasil untuk \"" + searchQuery + "\"");
        } else {
            tvEmpty.setVisibility(View.GONE);
            rvFaskes.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Requests all facilities. On success it computes distances, then applyFilter, then
     * updateStats, then the stats card; on any failure it shows a message in tvEmpty.
     */
    private void loadFaskes() {
        showLoading(true);

        String token = prefManager.getToken();
        // Only checks that a token is present; getHealthFacilities is called without it.
        if (token == null) {
            showLoading(false);
            swipeRefreshLayout.setRefreshing(false);
            showEmpty("Token tidak ditemukan. Silakan login kembali.");
            return;
        }

        Call<List<FaskesInfo>> call = apiService.getHealthFacilities();

        call.enqueue(new Callback<List<FaskesInfo>>() {
            @Override
            public void onResponse(Call<List<FaskesInfo>> call, Response<List<FaskesInfo>> response) {
                // The user may have left the screen before the reply; updateStats needs its view.
                if (!isAdded() || getView() == null) return;
                showLoading(false);
                swipeRefreshLayout.setRefreshing(false);

                if (response.isSuccessful() && response.body() != null) {
                    // The list is replaced only on success, so a failed refresh keeps the previous
                    // data in memory even though the empty message hides it.
                    faskesList.clear();
                    faskesList.addAll(response.body());

                    // Distances are computed once per load, here, rather than in applyFilter. This
                    // means a later change of filter reuses them.
                    if (sortByDistance && currentLat != 0) {
                        for (FaskesInfo faskes : faskesList) {
                            double facilityLat = faskes.getLatitudeDouble();
                            double facilityLng = faskes.getLongitudeDouble();

                            // A facility with a zero latitude or longitude counts as unlocated and
                            // gets 99999, which pushes it to the end of the distance sort.
                            if (facilityLat != 0 && facilityLng != 0) {
                                double distance = LocationHelper.calculateDistance(
                                        currentLat, currentLng, facilityLat, facilityLng);
                                faskes.setDistance(distance);
                            } else {
                                faskes.setDistance(99999);
                            }
                        }
                    }

                    applyFilter();
                    updateStats();

                    // applyFilter has already shown the list or its "not found" message.
                    if (faskesList.isEmpty()) {
                        showEmpty("Belum ada data fasilitas kesehatan");
                    } else {
                        // showLoading hid the stats card, so it has to be shown again here once
                        // data exists.
                        cardStats.setVisibility(View.VISIBLE);
                    }

                    Log.d(TAG, "Loaded " + faskesList.size() + " faskes");
                } else {
                    showEmpty("Gagal memuat data fasilitas kesehatan");
                    Log.e(TAG, "Response error: " + response.code());
                }
            }

            @Override
            public void onFailure(Call<List<FaskesInfo>> call, Throwable t) {
                if (!isAdded() || getView() == null) return;
                showLoading(false);
                swipeRefreshLayout.setRefreshing(false);
                // Inserts the throwable's message into the general error string resource.
                showEmpty(String.format(getString(R.string.error_general), t.getMessage()));
                Log.e(TAG, "Load faskes failed", t);
            }
        });
    }

    /**
     * Counts facilities by type for the stats card. Both "rumah_sakit_kabupaten" and
     * "rumah_sakit_provinsi" count as hospitals. Null or other types count only toward the total.
     * For example, a list holding puskesmas, klinik, rumah_sakit_provinsi and an unknown type
     * shows 4 in total with 1, 1, 0 and 1 for puskesmas, hospital, pustu and klinik.
     */
    private void updateStats() {
        int puskesmasCount = 0;
        int hospitalCount = 0;
        int pustuCount = 0;
        int klinikCount = 0;

        for (FaskesInfo faskes : faskesList) {
            String type = faskes.getType();
            if (type == null) continue;
            
            switch (type) {
                case "puskesmas":
                    puskesmasCount++;
                    break;
                case "klinik":
                    klinikCount++;
                    break;
                case "pustu":
                    pustuCount++;
                    break;
                case "rumah_sakit_kabupaten":
                case "rumah_sakit_provinsi":
                    hospitalCount++;
                    break;
            }
        }

        tvTotalFaskes.setText(String.format("%d Fasilitas Kesehatan", faskesList.size()));

        // getView is non-null here because loadFaskes's callback returns early when there is no
        // view.
        TextView tvPuskesmasCount = getView().findViewById(R.id.tv_puskesmas_count);
        TextView tvHospitalCount = getView().findViewById(R.id.tv_hospital_count);
        TextView tvPustuCount = getView().findViewById(R.id.tv_pustu_count);
        TextView tvKlinikCount = getView().findViewById(R.id.tv_klinik_count);

        // Each counter is optional in the layout and is written only if found.
        if (tvPuskesmasCount != null)
            tvPuskesmasCount.setText(String.valueOf(puskesmasCount));
        if (tvHospitalCount != null)
            tvHospitalCount.setText(String.valueOf(hospitalCount));
        if (tvPustuCount != null)
            tvPustuCount.setText(String.valueOf(pustuCount));
        if (tvKlinikCount != null)
            tvKlinikCount.setText(String.valueOf(klinikCount));
    }

    @Override
    public void onFaskesClick(FaskesInfo faskes) {
        showFaskesDetailDialog(faskes);
    }

    @Override
    public void onDirectionClick(FaskesInfo faskes) {
        // Zero coordinates are treated as unknown, the same rule used for distances, and get a
        // toast instead of the maps intent.
        double lat = faskes.getLatitudeDouble();
        double lng = faskes.getLongitudeDouble();

        if (lat != 0 && lng != 0) {
            // A maps URL with daddr set to the facility's coordinates; the view intent lets the
            // system pick an app to open it.
            String uri = "http://maps.google.com/maps?daddr=" + lat + "," + lng;
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
            startActivity(intent);
        } else {
            Toast.makeText(getContext(), getString(R.string.faskes_location_unavailable), Toast.LENGTH_SHORT).show();
        }
    }
    
    @Override
    public void onCallClick(FaskesInfo faskes) {
        if (faskes.getPhone() != null && !faskes.getPhone().isEmpty()) {
            // ACTION_DIAL only opens the dialer with the number filled in. It does not place the
            // call.
            Intent intent = new Intent(Intent.ACTION_DIAL);
            intent.setData(Uri.parse("tel:" + faskes.getPhone()));
            startActivity(intent);
        } else {
            Toast.makeText(getContext(), getString(R.string.faskes_phone_unavailable), Toast.LENGTH_SHORT).show();
        }
    }

    private void showFaskesDetailDialog(FaskesInfo faskes) {
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_faskes_detail, null);

        TextView tvName = dialogView.findViewById(R.id.tv_name);
        TextView tvType = dialogView.findViewById(R.id.tv_type);
        TextView tvAddress = dialogView.findViewById(R.id.tv_address);
        TextView tvPhone = dialogView.findViewById(R.id.tv_phone);
        TextView tvDistance = dialogView.findViewById(R.id.tv_distance);

        tvName.setText(faskes.getName() != null ? faskes.getName() : "-");
        tvType.setText(faskes.getTypeName());
        tvAddress.setText(faskes.getFullAddress());
        // The phone number is passed through StringUtils.maskPhone before display.
        tvPhone.setText(faskes.getPhone() != null ? StringUtils.maskPhone(faskes.getPhone()) : "-");
        
        // Distances are only set after a fix, so without one the dialog shows a hint to enable GPS
        // instead.
        tvDistance.setText(sortByDistance ? faskes.getFormattedDistance() : "Aktifkan GPS untuk melihat jarak");

        new MaterialAlertDialogBuilder(requireContext())
                .setView(dialogView)
                .setTitle("Detail Fasilitas Kesehatan")
                .setPositiveButton("Tutup", null)
                .setNeutralButton("Navigasi", (dialog, which) -> {
                    onDirectionClick(faskes);
                })
                .show();
    }

    /**
     * Shows only a toast from R.string.faskes_map_coming.
     */
    private void showMapView() {
        Toast.makeText(getContext(), getString(R.string.faskes_map_coming), Toast.LENGTH_SHORT).show();
    }

    /**
     * Showing the spinner hides the list, empty text and stats card, and disables pull-to-refresh
     * so a second load cannot start. Hiding it only re-enables refresh and leaves the other views
     * to the caller.
     */
    private void showLoading(boolean show) {
        progressBar.setVisibility(show ? View.VISIBLE : View.GONE);
        if (show) {
            rvFaskes.setVisibility(View.GONE);
            tvEmpty.setVisibility(View.GONE);
            cardStats.setVisibility(View.GONE);
            swipeRefreshLayout.setEnabled(false);
        } else {
            swipeRefreshLayout.setEnabled(true);
        }
    }

    /**
     * Hides the list and stats card and shows the message. This overrides whatever applyFilter
     * displayed.
     */
    private void showEmpty(String message) {
        rvFaskes.setVisibility(View.GONE);
        cardStats.setVisibility(View.GONE);
        tvEmpty.setVisibility(View.VISIBLE);
        tvEmpty.setText(message);
    }
}
