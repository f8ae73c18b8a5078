/*
 * Shows the signed-in user's medication log history as a list, newest first, and opens a detail
 * screen for entries that have a video. Once the view exists, the fragment wires the toolbar and
 * the list adapter and then calls loadHistory, which fetches the logs asynchronously. The response
 * callback turns each log into an adapter item, sorts the items and either shows the list or the
 * empty text. The pending call is kept in a field so that onDestroyView can cancel it. Both
 * callbacks return early when the fragment is no longer added.
 */
package com.cymelix.tb.sangihe.app.ui.edot;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cymelix.tb.sangihe.app.R;
import com.cymelix.tb.sangihe.app.adapters.EdotHistoryAdapter;
import com.cymelix.tb.sangihe.app.data.network.ApiClient;
import com.cymelix.tb.sangihe.app.data.network.ApiService;
import com.cymelix.tb.sangihe.app.models.MedicationLog;
import com.cymelix.tb.sangihe.app.ui.medication.MedicationLogDetailActivity;
import com.cymelix.tb.sangihe.app.utils.PreferencesManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class EdotHistoryFragment extends Fragment {

    private static final String TAG = "EdotHistoryFragment";

    private RecyclerView rvHistory;
    private TextView tvEmpty;
    private FrameLayout loadingOverlay;

    private ApiService apiService;
    private PreferencesManager prefManager;
    private EdotHistoryAdapter adapter;
    /**
     * Holds the in-flight request so it can be cancelled when the view is destroyed.
     */
    private Call<List<MedicationLog>> historyCall;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_edot_history, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        prefManager = new PreferencesManager(requireContext());
        apiService = ApiClient.getClient().create(ApiService.class);

        Toolbar toolbar = view.findViewById(R.id.toolbar);
        toolbar.setNavigationOnClickListener(v -> requireActivity().onBackPressed());

        rvHistory = view.findViewById(R.id.rv_history);
        tvEmpty = view.findViewById(R.id.tv_empty);
        loadingOverlay = view.findViewById(R.id.loading_overlay);

        rvHistory.setLayoutManager(new LinearLayoutManager(requireContext()));
        // The adapter starts empty and is filled later by loadHistory. A tapped item opens the
        // detail screen only when it has a non-empty video URL; otherwise a toast says there is no
        // video.
        adapter = new EdotHistoryAdapter(new ArrayList<>(), item -> {
            if (item.getVideoUrl() != null && !item.getVideoUrl().isEmpty()) {
                Intent intent = new Intent(requireContext(), MedicationLogDetailActivity.class);
                // Only the log id is passed, so the detail screen has just this id to work from.
                intent.putExtra("log_id", item.getId());
                startActivity(intent);
            } else {
                Toast.makeText(requireContext(), "Tidak ada video untuk log ini", Toast.LENGTH_SHORT).show();
            }
        });
        rvHistory.setAdapter(adapter);

        loadHistory();
    }

    /**
     * Fetches the logs, maps them to adapter items, sorts them by date descending and toggles the
     * list against the empty view.
     */
    private void loadHistory() {
        String token = prefManager.getToken();
        // Only checks that a token is stored; the token value is not passed to getMedicationLogs.
        // With no token the empty text is shown and no request is made.
        if (token == null) {
            tvEmpty.setVisibility(View.VISIBLE);
            return;
        }

        loadingOverlay.setVisibility(View.VISIBLE);

        historyCall = apiService.getMedicationLogs();
        historyCall.enqueue(new Callback<List<MedicationLog>>() {
            @Override
            public void onResponse(Call<List<MedicationLog>> call, Response<List<MedicationLog>> response) {
                // The reply can arrive after the user has left, when requireContext and the views
                // are no longer usable.
                if (!isAdded()) return;
                loadingOverlay.setVisibility(View.GONE);

                List<EdotHistoryAdapter.Item> items = new ArrayList<>();
                // An unsuccessful response or a null body leaves items empty, so the user sees the
                // empty text rather than an error.
                if (response.isSuccessful() && response.body() != null) {
                    for (MedicationLog log : response.body()) {
                        // Prefers the recorded time and falls back to the creation time when it is
                        // absent.
                        String date = log.getRecordedAt() != null ? log.getRecordedAt() : log.getCreatedAt();

                        // A missing upload method is shown as "real_time".
                        items.add(new EdotHistoryAdapter.Item(
                                log.getId(),
                                date,
                                log.getStatusPengawas(),
                                log.getUploadMethod() != null ? log.getUploadMethod() : "real_time",
                                log.getVerificationNote(),
                                log.getVideoUrl()
                        ));
                    }
                }

                // Sorts by comparing the raw date strings, so the result follows character order,
                // not parsed time. A null date becomes "" and lands after every non-empty date in
                // this descending order.
                Collections.sort(items, (a, b) -> {
                    String dateA = a.getDate() != null ? a.getDate() : "";
                    String dateB = b.getDate() != null ? b.getDate() : "";
                    return dateB.compareTo(dateA);
                });

                adapter.updateData(items);

                if (items.isEmpty()) {
                    rvHistory.setVisibility(View.GONE);
                    tvEmpty.setVisibility(View.VISIBLE);
                } else {
                    rvHistory.setVisibility(View.VISIBLE);
                    tvEmpty.setVisibility(View.GONE);
                }
            }

            @Override
            public void onFailure(Call<List<MedicationLog>> call, Throwable t) {
                if (!isAdded()) return;
                loadingOverlay.setVisibility(View.GONE);
                // A failure shows the same empty text as an empty result; the cause goes only to
                // the log.
                Log.e(TAG, "Failed to load history: " + t.getMessage());
                rvHistory.setVisibility(View.GONE);
                tvEmpty.setVisibility(View.VISIBLE);
            }
        });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cancelling makes Retrofit report onFailure, which the isAdded check then ignores.
        if (historyCall != null) {
            historyCall.cancel();
        }
    }
}
