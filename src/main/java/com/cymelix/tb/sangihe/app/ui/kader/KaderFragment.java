/*
 * Shows the kader list fetched from the server, with a card totalling active kader, patients and
 * verifications, a detail dialog per row and a dial shortcut. onViewCreated creates the API
 * service and preferences, binds views, wires the list and pull-to-refresh, then starts the first
 * load. Every later refresh also goes through loadKader. The kaderList field is handed to the
 * adapter once and read by updateStats, so each successful reply refills it in place. The list,
 * stats card, empty text and spinner are switched by showLoading, showEmpty and the success branch
 * of the reply.
 */
package com.cymelix.tb.sangihe.app.ui.kader;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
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
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.cymelix.tb.sangihe.app.R;
import com.cymelix.tb.sangihe.app.adapters.KaderAdapter;
import com.cymelix.tb.sangihe.app.data.network.ApiClient;
import com.cymelix.tb.sangihe.app.data.network.ApiService;
import com.cymelix.tb.sangihe.app.models.Kader;
import com.cymelix.tb.sangihe.app.utils.PreferencesManager;
import com.cymelix.tb.sangihe.app.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Serves as the adapter's click listener: a row tap opens the detail dialog and the call button
 * opens the dialer.
 */
public class KaderFragment extends Fragment implements KaderAdapter.OnKaderClickListener {

    private static final String TAG = "KaderFragment";

    private RecyclerView rvKader;
    private ProgressBar progressBar;
    private SwipeRefreshLayout swipeRefreshLayout;
    private TextView tvEmpty;
    private TextView tvTotalKader;
    private CardView cardStats;

    private ApiService apiService;
    private PreferencesManager prefManager;
    private KaderAdapter adapter;
    /**
     * Passed to the adapter in setupRecyclerView; loadKader clears and refills it rather than
     * assigning a new list, so the same reference stays shared.
     */
    private List<Kader> kaderList = new ArrayList<>();
    private String currentFilter = "all";

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_kader, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        apiService = ApiClient.getClient().create(ApiService.class);
        // requireContext is valid here because the fragment is attached while its view is being
        // created.
        prefManager = new PreferencesManager(requireContext());

        // Pads the root's top by the status bar inset and sets the bottom padding to 0, then
        // returns the insets consumed so they are not passed further down.
        view.setOnApplyWindowInsetsListener((v, insets) -> {
            v.setPadding(v.getPaddingLeft(), insets.getSystemWindowInsetTop(), v.getPaddingRight(), 0);
            return insets.consumeSystemWindowInsets();
        });

        // Order matters: the views must be bound before the adapter and refresh listener are
        // attached, and loadKader immediately changes those views.
        initViews(view);
        setupRecyclerView();
        setupSwipeRefresh();
        loadKader();
    }

    private void initViews(View view) {
        rvKader = view.findViewById(R.id.rv_kader);
        progressBar = view.findViewById(R.id.progress_bar);
        swipeRefreshLayout = view.findViewById(R.id.swipe_refresh_layout);
        tvEmpty = view.findViewById(R.id.tv_empty);
        tvTotalKader = view.findViewById(R.id.tv_total_kader);
        cardStats = view.findViewById(R.id.card_stats);

        Toolbar toolbar = view.findViewById(R.id.toolbar);
        // The toolbar is optional in the layout; without it no back handler is set.
        if (toolbar != null) {
            toolbar.setNavigationOnClickListener(v -> {
                requireActivity().onBackPressed();
            });
        }
    }

    private void setupRecyclerView() {
        adapter = new KaderAdapter(kaderList, this);
        rvKader.setLayoutManager(new LinearLayoutManager(getContext()));
        rvKader.setAdapter(adapter);
    }

    private void setupSwipeRefresh() {
        swipeRefreshLayout.setColorSchemeColors(getResources().getColor(R.color.primary));
        // Each pull reruns the full load, replacing the whole list.
        swipeRefreshLayout.setOnRefreshListener(this::loadKader);
    }

    /**
     * Shows the spinner, then either stops early when no token is stored or fetches the whole list
     * asynchronously. Both reply paths clear the spinner and the pull indicator before updating
     * the views.
     */
    private void loadKader() {
        showLoading(true);

        String token = prefManager.getToken();
        // With no stored token no request is sent, so no callback will stop the refresh indicator
        // and it is cleared here by hand.
        if (token == null) {
            showLoading(false);
            swipeRefreshLayout.setRefreshing(false);
            showEmpty("Token tidak ditemukan. Silakan login kembali.");
            return;
        }

        Call<List<Kader>> call = apiService.getKaders();
        call.enqueue(new Callback<List<Kader>>() {
            @Override
            public void onResponse(Call<List<Kader>> call, Response<List<Kader>> response) {
                // The user may have left the screen before the reply; updateStats needs its view.
                if (!isAdded() || getView() == null) return;
                showLoading(false);
                swipeRefreshLayout.setRefreshing(false);

                // A 2xx reply with a body replaces the list. Any other code, or a null body, shows
                // the error text and leaves the earlier contents in kaderList.
                if (response.isSuccessful() && response.body() != null) {
                    kaderList.clear();
                    kaderList.addAll(response.body());
                    adapter.updateData(kaderList);
                    // Runs before the empty check, so the totals are reset to 0 even when the
                    // server returns an empty list.
                    updateStats();

                    if (kaderList.isEmpty()) {
                        showEmpty("Belum ada data kader");
                    } else {
                        // Undoes what showLoading hid; the stats card returns only when there is
                        // at least one kader.
                        tvEmpty.setVisibility(View.GONE);
                        rvKader.setVisibility(View.VISIBLE);
                        cardStats.setVisibility(View.VISIBLE);
                    }

                    Log.d(TAG, "Loaded " + kaderList.size() + " kader");
                } else {
                    showEmpty("Gagal memuat data kader");
                    Log.e(TAG, "Response error: " + response.code());
                }
            }

            @Override
            public void onFailure(Call<List<Kader>> call, Throwable t) {
                if (!isAdded() || getView() == null) return;
                showLoading(false);
                swipeRefreshLayout.setRefreshing(false);
                // error_general is used as a format string, with the throwable's message as its
                // argument.
                showEmpty(String.format(getString(R.string.error_general), t.getMessage()));
                Log.e(TAG, "Load kader failed", t);
            }
        });
    }

    /**
     * Counts only kader flagged active, but sums patient and verified counts over every kader,
     * active or not. Example: an inactive kader with 3 patients and 1 verified plus an active one
     * with 2 and 2 gives "1 Kader Aktif", 5 patients and 3 verifications.
     */
    private void updateStats() {
        int totalKader = 0;
        int totalPatients = 0;
        int totalVerifications = 0;

        for (Kader kader : kaderList) {
            if (kader.isActive()) totalKader++;
            totalPatients += kader.getPatientCount();
            totalVerifications += kader.getVerifiedCount();
        }

        tvTotalKader.setText(String.format("%d Kader Aktif", totalKader));

        // These two views are looked up on each call instead of being cached in initViews; if the
        // layout lacks them, those totals are not shown.
        TextView tvTotalPasien = getView().findViewById(R.id.tv_total_pasien);
        TextView tvTotalVerifikasi = getView().findViewById(R.id.tv_total_verifikasi);

        if (tvTotalPasien != null) {
            tvTotalPasien.setText(String.valueOf(totalPatients));
        }

        if (tvTotalVerifikasi != null) {
            tvTotalVerifikasi.setText(String.valueOf(totalVerifications));
        }
    }

    @Override
    public void onKaderClick(Kader kader) {
        // Show detail dialog
        showKaderDetailDialog(kader);
    }

    @Override
    public void onCallClick(Kader kader) {
        // Dialing needs a non-null, non-empty number; otherwise a short toast is shown instead.
        if (kader.getPhone() != null && !kader.getPhone().isEmpty()) {
            // ACTION_DIAL opens the dialer with the number filled in; the user still places the
            // call.
            Intent intent = new Intent(Intent.ACTION_DIAL);
            intent.setData(Uri.parse("tel:" + kader.getPhone()));
            startActivity(intent);
        } else {
            Toast.makeText(getContext(), getString(R.string.kader_no_phone), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Builds a one-off dialog from a freshly inflated layout; each optional text field falls back
     * to "-" when null.
     */
    private void showKaderDetailDialog(Kader kader) {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
        // Inflated with no parent because the dialog attaches the view itself through setView.
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_kader_detail, null);

        TextView tvName = dialogView.findViewById(R.id.tv_name);
        TextView tvPhone = dialogView.findViewById(R.id.tv_phone);
        TextView tvEmail = dialogView.findViewById(R.id.tv_email);
        TextView tvAddress = dialogView.findViewById(R.id.tv_address);
        TextView tvVillage = dialogView.findViewById(R.id.tv_village);
        TextView tvFaskes = dialogView.findViewById(R.id.tv_faskes);
        TextView tvPatientCount = dialogView.findViewById(R.id.tv_patient_count);
        TextView tvVerifiedCount = dialogView.findViewById(R.id.tv_verified_count);
        TextView tvStatus = dialogView.findViewById(R.id.tv_status);

        tvName.setText(kader.getName());
        // The dialog shows the number masked by StringUtils.maskPhone, while onCallClick dials the
        // raw number.
        tvPhone.setText(kader.getPhone() != null ? StringUtils.maskPhone(kader.getPhone()) : "-");
        tvEmail.setText(kader.getEmail() != null ? kader.getEmail() : "-");
        tvAddress.setText(kader.getAddress() != null ? kader.getAddress() : "-");
        // The village null check decides the whole line; when a village is present, the district
        // name follows after a comma.
        tvVillage.setText(kader.getVillageName() != null ?
                kader.getVillageName() + ", " + kader.getDistrictName() : "-");
        tvFaskes.setText(kader.getFaskesName() != null ? kader.getFaskesName() : "-");
        tvPatientCount.setText(String.valueOf(kader.getPatientCount()));
        tvVerifiedCount.setText(String.valueOf(kader.getVerifiedCount()));

        if (kader.isActive()) {
            tvStatus.setText("Aktif");
            tvStatus.setTextColor(getResources().getColor(R.color.success));
        } else {
            tvStatus.setText("Tidak Aktif");
            tvStatus.setTextColor(getResources().getColor(R.color.error));
        }

        builder.setView(dialogView)
                .setTitle("Detail Kader")
                .setPositiveButton("Tutup", null)
                .show();
    }

    /**
     * While loading, the list, empty text and stats card are hidden and pull-to-refresh is
     * disabled, so a second pull cannot start mid-load. Passing false re-enables refresh but
     * restores none of the hidden views; the callers do that.
     */
    private void showLoading(boolean show) {
        progressBar.setVisibility(show ? View.VISIBLE : View.GONE);
        if (show) {
            rvKader.setVisibility(View.GONE);
            tvEmpty.setVisibility(View.GONE);
            cardStats.setVisibility(View.GONE);
            swipeRefreshLayout.setEnabled(false);
        } else {
            swipeRefreshLayout.setEnabled(true);
        }
    }

    /**
     * Used alike for a missing token, an empty result, error codes and network failures; it leaves
     * the spinner and refresh state to the caller.
     */
    private void showEmpty(String message) {
        rvKader.setVisibility(View.GONE);
        cardStats.setVisibility(View.GONE);
        tvEmpty.setVisibility(View.VISIBLE);
        tvEmpty.setText(message);
    }
}
