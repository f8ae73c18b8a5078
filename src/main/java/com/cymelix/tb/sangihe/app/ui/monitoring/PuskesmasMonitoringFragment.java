/*
 * Shows a ranking of puskesmas with rank, name, patient count and success rate, fetched from
 * getPuskesmasRanking, with pull-to-refresh. onViewCreated wires the views and the nested adapter,
 * then calls loadRanking; each swipe calls it again. rankingList is shared by reference with
 * PuskesmasAdapter, so loadRanking refills it and notifies the adapter. showLoading and showEmpty
 * switch between the progress bar, the swipe container, the list and the empty view. apiCall holds
 * the latest request so that onDestroyView can cancel it.
 */
package com.cymelix.tb.sangihe.app.ui.monitoring;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.cymelix.tb.sangihe.app.R;
import com.cymelix.tb.sangihe.app.data.network.ApiClient;
import com.cymelix.tb.sangihe.app.data.network.ApiService;
import com.cymelix.tb.sangihe.app.models.PuskesmasRanking;
import com.cymelix.tb.sangihe.app.utils.PreferencesManager;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Puskesmas Success Rate Ranking
 */
public class PuskesmasMonitoringFragment extends Fragment {
    private ApiService apiService;
    private PreferencesManager prefManager;
    /**
     * Each loadRanking overwrites it with the newest request, and onDestroyView cancels whichever
     * request it holds.
     */
    private Call<List<PuskesmasRanking>> apiCall;
    
    private SwipeRefreshLayout swipeRefreshLayout;
    private ProgressBar progressBar;
    private RecyclerView rvPuskesmasRanking;
    private LinearLayout layoutEmpty;
    private TextView tvEmpty;
    
    /**
     * Created in setupRecyclerView and stored by the adapter as the same reference, so it must be
     * changed in place, never reassigned.
     */
    private List<PuskesmasRanking> rankingList;
    private PuskesmasAdapter adapter;
    
    public PuskesmasMonitoringFragment() {
        // Required empty public constructor
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_puskesmas_monitoring, container, false);
    }
    
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        
        apiService = ApiClient.getClient().create(ApiService.class);
        prefManager = new PreferencesManager(requireContext());
        
        // initViews must run before both setups, and setupRecyclerView before loadRanking, whose
        // callback refills rankingList and notifies the adapter.
        initViews(view);
        setupSwipeRefresh();
        setupRecyclerView();
        loadRanking();
    }
    
    private void initViews(View view) {
        swipeRefreshLayout = view.findViewById(R.id.swipe_refresh_layout);
        progressBar = view.findViewById(R.id.progress_bar);
        rvPuskesmasRanking = view.findViewById(R.id.rv_puskesmas_ranking);
        layoutEmpty = view.findViewById(R.id.layout_empty);
        tvEmpty = view.findViewById(R.id.tv_empty);
        
        // Set initial visibility explicitly
        progressBar.setVisibility(View.GONE);
        swipeRefreshLayout.setVisibility(View.VISIBLE);
        layoutEmpty.setVisibility(View.GONE);
    }
    
    private void setupSwipeRefresh() {
        swipeRefreshLayout.setColorSchemeResources(R.color.primary);
        // Each pull reruns loadRanking; both of its callbacks stop the spinner.
        swipeRefreshLayout.setOnRefreshListener(this::loadRanking);
    }
    
    private void setupRecyclerView() {
        rankingList = new ArrayList<>();
        adapter = new PuskesmasAdapter(rankingList);
        
        rvPuskesmasRanking.setLayoutManager(new LinearLayoutManager(getContext()));
        rvPuskesmasRanking.setAdapter(adapter);
    }
    
    /**
     * A successful non-null body, even an empty one, replaces rankingList's contents, and then
     * either the list or the empty message is shown. An error status shows a load-failure message.
     * A network failure shows the exception text.
     */
    private void loadRanking() {
        showLoading(true);
        
        apiCall = apiService.getPuskesmasRanking();
        apiCall.enqueue(new Callback<List<PuskesmasRanking>>() {
            @Override
            public void onResponse(Call<List<PuskesmasRanking>> call, Response<List<PuskesmasRanking>> response) {
                // The callback can arrive after the fragment is detached, when its views are no
                // longer usable.
                if (!isAdded()) return;
                
                showLoading(false);
                swipeRefreshLayout.setRefreshing(false);
                
                if (response.isSuccessful() && response.body() != null) {
                    rankingList.clear();
                    rankingList.addAll(response.body());
                    // The whole list was replaced, so every row is redrawn.
                    adapter.notifyDataSetChanged();
                    
                    if (rankingList.isEmpty()) {
                        showEmpty("Belum ada data puskesmas");
                    } else {
                        layoutEmpty.setVisibility(View.GONE);
                        rvPuskesmasRanking.setVisibility(View.VISIBLE);
                    }
                } else {
                    showEmpty("Gagal memuat data");
                }
            }
            
            @Override
            public void onFailure(Call<List<PuskesmasRanking>> call, Throwable t) {
                if (!isAdded()) return;
                
                showLoading(false);
                swipeRefreshLayout.setRefreshing(false);
                // A null exception message yields the text Error: null through string
                // concatenation.
                showEmpty("Error: " + t.getMessage());
            }
        });
    }
    
    /**
     * While loading, the whole swipe container is hidden along with the list and the empty view,
     * leaving only the progress bar. Hiding the loader shows only the container again; the caller
     * must then show either the list or the empty view.
     */
    private void showLoading(boolean show) {
        progressBar.setVisibility(show ? View.VISIBLE : View.GONE);
        if (show) {
            swipeRefreshLayout.setVisibility(View.GONE);
            rvPuskesmasRanking.setVisibility(View.GONE);
            layoutEmpty.setVisibility(View.GONE);
        } else {
            // When hiding loading, show the swipe refresh container
            swipeRefreshLayout.setVisibility(View.VISIBLE);
        }
    }
    
    /**
     * Changes only the list and the empty view, so callers run showLoading(false) first to clear
     * the progress bar and show the container.
     */
    private void showEmpty(String message) {
        rvPuskesmasRanking.setVisibility(View.GONE);
        layoutEmpty.setVisibility(View.VISIBLE);
        tvEmpty.setText(message);
    }
    
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cancels only the request held in apiCall. Its callback still checks isAdded before
        // touching any views.
        if (apiCall != null) {
            apiCall.cancel();
        }
    }
    
    /**
     * Adapter for puskesmas ranking list
     */
    private static class PuskesmasAdapter extends RecyclerView.Adapter<PuskesmasAdapter.ViewHolder> {
        /**
         * This is the fragment's own list, not a copy, so the fragment's clear and addAll calls
         * change what the adapter shows.
         */
        private final List<PuskesmasRanking> data;
        
        PuskesmasAdapter(List<PuskesmasRanking> data) {
            this.data = data;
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
            PuskesmasRanking item = data.get(position);
            int rank = item.getRank();
            // A null name is shown as a dash.
            String name = item.getPuskesmasName() != null ? item.getPuskesmasName() : "-";
            String totalPatients = String.valueOf(item.getTotalPatients());
            // Formats to one decimal place in the default locale before the percent sign is added.
            // For example, 87.46 becomes 87.5 and then 87.5%; in a locale with a comma separator
            // it becomes 87,5%.
            String successRate = String.format("%.1f", item.getSuccessRate());
            
            holder.tvRank.setText(String.valueOf(rank));
            holder.tvPuskesmasName.setText(name);
            holder.tvTotalPatients.setText(totalPatients + " pasien");
            holder.tvSuccessRate.setText(String.format(java.util.Locale.getDefault(), "%s%%", successRate));
            
            // Color coding based on rank
            if (rank == 1) {
                holder.tvRank.setBackgroundResource(R.drawable.circle_primary);
                holder.tvRank.setTextColor(holder.itemView.getContext().getColor(android.R.color.white));
            } else if (rank == 2) {
                holder.tvRank.setBackgroundResource(R.drawable.circle_success);
                holder.tvRank.setTextColor(holder.itemView.getContext().getColor(android.R.color.white));
            } else if (rank == 3) {
                holder.tvRank.setBackgroundResource(R.drawable.circle_warning);
                holder.tvRank.setTextColor(holder.itemView.getContext().getColor(android.R.color.white));
            } else {
                holder.tvRank.setBackgroundResource(R.drawable.circle_gray);
                holder.tvRank.setTextColor(holder.itemView.getContext().getColor(R.color.text_primary));
            }
        }
        
        @Override
        public int getItemCount() {
            // Reads the shared list directly, so the row count changes as soon as the fragment
            // refills it; notifyDataSetChanged tells the view to re-read it.
            return data.size();
        }
        
        /**
         * Looks up the four text views once per inflated row so that each bind reuses them.
         */
        static class ViewHolder extends RecyclerView.ViewHolder {
            TextView tvRank;
            TextView tvPuskesmasName;
            TextView tvTotalPatients;
            TextView tvSuccessRate;
            
            ViewHolder(View itemView) {
                super(itemView);
                tvRank = itemView.findViewById(R.id.tv_rank);
                tvPuskesmasName = itemView.findViewById(R.id.tv_puskesmas_name);
                tvTotalPatients = itemView.findViewById(R.id.tv_total_patients);
                tvSuccessRate = itemView.findViewById(R.id.tv_success_rate);
            }
        }
    }
}
