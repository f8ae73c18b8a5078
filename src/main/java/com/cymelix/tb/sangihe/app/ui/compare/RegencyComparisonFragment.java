/*
 * Fetches the puskesmas rankings from the API and shows them in a RecyclerView, with a shimmer
 * placeholder while the request runs. onViewCreated sets up the views, the refresh gesture and the
 * adapter before the first load, because loadRanking and its callback use all of them. The
 * fragment and RankingAdapter share one list object: the callback refills that list in place and
 * then notifies the adapter. showLoading switches between the shimmer and the content, and turns
 * pull-to-refresh off while a request is pending. onDestroyView cancels the latest call.
 */
package com.cymelix.tb.sangihe.app.ui.compare;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.facebook.shimmer.ShimmerFrameLayout;
import com.cymelix.tb.sangihe.app.R;
import com.cymelix.tb.sangihe.app.data.network.ApiClient;
import com.cymelix.tb.sangihe.app.data.network.ApiService;
import com.cymelix.tb.sangihe.app.models.PuskesmasRanking;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * RegencyComparisonFragment - Menampilkan perbandingan semua Puskesmas
 */
public class RegencyComparisonFragment extends Fragment {

    private RecyclerView rvRanking;
    private ShimmerFrameLayout shimmerLayout;
    private LinearLayout contentLayout;
    private SwipeRefreshLayout swipeRefreshLayout;
    private LinearLayout layoutEmpty;
    private TextView tvEmpty;

    private ApiService apiService;
    /**
     * Holds only the most recent request. Each load overwrites it, so onDestroyView cancels just
     * that one.
     */
    private Call<List<PuskesmasRanking>> apiCall;
    /**
     * The adapter receives this same object, so the list must be cleared and refilled rather than
     * reassigned, or the adapter would keep drawing the old list.
     */
    private List<PuskesmasRanking> rankingList = new ArrayList<>();
    private RankingAdapter adapter;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_regency_comparison, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        apiService = ApiClient.getClient().create(ApiService.class);

        initViews(view);
        setupSwipeRefresh();
        setupRecyclerView();
        loadRanking();
    }

    private void initViews(View view) {
        rvRanking = view.findViewById(R.id.rv_ranking);
        shimmerLayout = view.findViewById(R.id.shimmer_layout);
        contentLayout = view.findViewById(R.id.content_layout);
        swipeRefreshLayout = view.findViewById(R.id.swipe_refresh_layout);
        layoutEmpty = view.findViewById(R.id.layout_empty);
        tvEmpty = view.findViewById(R.id.tv_empty);

        // PASTIKAN shimmer terlihat di awal
        shimmerLayout.setVisibility(View.VISIBLE);
        contentLayout.setVisibility(View.GONE);
        // Pull-to-refresh stays off until the first response or failure, when showLoading(false)
        // turns it back on.
        swipeRefreshLayout.setEnabled(false);
    }

    private void setupSwipeRefresh() {
        swipeRefreshLayout.setColorSchemeResources(R.color.primary);
        // A pull starts a new request, and both callbacks stop the spinner with
        // setRefreshing(false).
        swipeRefreshLayout.setOnRefreshListener(() -> loadRanking());
    }

    private void setupRecyclerView() {
        adapter = new RankingAdapter(rankingList);
        rvRanking.setLayoutManager(new LinearLayoutManager(getContext()));
        rvRanking.setAdapter(adapter);
    }

    private void loadRanking() {
        // Hides the content and blocks further pulls until this request finishes, whether it
        // succeeds or fails.
        showLoading(true);

        apiCall = apiService.getPuskesmasRanking();
        apiCall.enqueue(new Callback<List<PuskesmasRanking>>() {
            @Override
            public void onResponse(@NonNull Call<List<PuskesmasRanking>> call, @NonNull Response<List<PuskesmasRanking>> response) {
                // The callback can arrive after the fragment has left its activity. Returning
                // early avoids touching views or getContext in that state.
                if (!isAdded()) return;

                showLoading(false);
                swipeRefreshLayout.setRefreshing(false);

                // An empty body is treated the same as a failed HTTP status: both end in the
                // empty-state message instead of a blank list.
                if (response.isSuccessful() && response.body() != null && !response.body().isEmpty()) {
                    rankingList.clear();
                    rankingList.addAll(response.body());
                    adapter.notifyDataSetChanged();
                    rvRanking.setVisibility(View.VISIBLE);
                    layoutEmpty.setVisibility(View.GONE);
                } else {
                    rvRanking.setVisibility(View.GONE);
                    layoutEmpty.setVisibility(View.VISIBLE);
                    // Only this branch sets the fixed message. The failure path puts the error
                    // text into the same view instead.
                    tvEmpty.setText("Belum ada data perbandingan puskesmas");
                }
            }

            @Override
            public void onFailure(@NonNull Call<List<PuskesmasRanking>> call, @NonNull Throwable t) {
                if (!isAdded()) return;

                showLoading(false);
                swipeRefreshLayout.setRefreshing(false);

                // Network or conversion errors end here, and the throwable's message appears in
                // both a toast and the empty-state text.
                showError("Gagal memuat data: " + t.getMessage());
            }
        });
    }

    /**
     * Both callbacks call this with false before touching the list or the empty state, so the
     * content area is visible whenever results or errors are shown.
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

    private void showError(String message) {
        Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
        // Hides the list so that rows from an earlier successful load are not shown next to the
        // error.
        rvRanking.setVisibility(View.GONE);
        layoutEmpty.setVisibility(View.VISIBLE);
        tvEmpty.setText(message);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (apiCall != null) {
            apiCall.cancel();
        }
        if (shimmerLayout != null) {
            // Stops the shimmer animation if the view is torn down while a load is still showing
            // it.
            shimmerLayout.stopShimmer();
        }
    }

    /**
     * Because the class is static, it holds no reference to the fragment and reads rows straight
     * from the list it was given.
     */
    private static class RankingAdapter extends RecyclerView.Adapter<RankingAdapter.ViewHolder> {
        private final List<PuskesmasRanking> list;

        RankingAdapter(List<PuskesmasRanking> list) {
            this.list = list;
        }

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_puskesmas_ranking, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            PuskesmasRanking item = list.get(position);
            // For example, rank 3 shows as "#3".
            holder.tvRank.setText("#" + item.getRank());
            holder.tvName.setText(item.getPuskesmasName());
            holder.tvPatients.setText(item.getTotalPatients() + " pasien");
            // Shows one decimal and a literal percent sign, so 87.46 becomes "87.5%".
            // String.format uses the default locale, so the decimal separator follows that locale.
            holder.tvSuccessRate.setText(String.format("%.1f%%", item.getSuccessRate()));
        }

        @Override
        public int getItemCount() {
            // Returns 0 for a null list rather than throwing.
            return list != null ? list.size() : 0;
        }

        /**
         * Looks up the four text views once per inflated row, so binding does not repeat
         * findViewById.
         */
        static class ViewHolder extends RecyclerView.ViewHolder {
            TextView tvRank;
            TextView tvName;
            TextView tvPatients;
            TextView tvSuccessRate;

            ViewHolder(@NonNull View itemView) {
                super(itemView);
                tvRank = itemView.findViewById(R.id.tv_rank);
                tvName = itemView.findViewById(R.id.tv_puskesmas_name);
                tvPatients = itemView.findViewById(R.id.tv_total_patients);
                tvSuccessRate = itemView.findViewById(R.id.tv_success_rate);
            }
        }
    }
}
