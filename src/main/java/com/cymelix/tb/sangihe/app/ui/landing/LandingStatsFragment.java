/*
 * Shows public TB statistics, fetched once from the API when the view is created. A shimmer
 * placeholder runs until the request ends, and on any outcome it is stopped and the scroll content
 * shown. The figures are filled in only when a successful reply carries a body. The five totals go
 * into text views, and the district list goes into a RecyclerView backed by the nested adapter, or
 * an empty-state label when there are no districts. Destroying the view cancels the request and
 * stops the shimmer.
 */
package com.cymelix.tb.sangihe.app.ui.landing;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.shimmer.ShimmerFrameLayout;
import com.cymelix.tb.sangihe.app.R;
import com.cymelix.tb.sangihe.app.data.network.ApiClient;
import com.cymelix.tb.sangihe.app.data.network.ApiService;
import com.cymelix.tb.sangihe.app.models.PublicStatsResponse;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class LandingStatsFragment extends Fragment {
    private static final String TAG = "LandingStatsFragment";
    
    private ShimmerFrameLayout shimmerLayout;
    private ScrollView contentLayout;
    private ApiService apiService;
    /**
     * Kept so onDestroyView can cancel a request still in flight.
     */
    private Call<PublicStatsResponse> statsCall;
    
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, 
                             @Nullable ViewGroup container, 
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_landing_stats, container, false);
    }
    
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        
        shimmerLayout = view.findViewById(R.id.shimmer_layout);
        contentLayout = view.findViewById(R.id.content_layout);
        
        apiService = ApiClient.getClient().create(ApiService.class);
        
        // Started before the request so the placeholder animates while the app waits.
        shimmerLayout.startShimmer();
        loadStats();
    }
    
    private void loadStats() {
        statsCall = apiService.getPublicStats();
        statsCall.enqueue(new Callback<PublicStatsResponse>() {
            @Override
            public void onResponse(Call<PublicStatsResponse> call, Response<PublicStatsResponse> response) {
                // Replies that arrive after the fragment is detached are ignored.
                if (!isAdded()) return;
                
                hideShimmer();
                
                // An unsuccessful status or an empty body leaves the content visible with the
                // layout's own text, since nothing is written into it.
                if (response.isSuccessful() && response.body() != null) {
                    displayStats(response.body());
                }
            }
            
            @Override
            public void onFailure(Call<PublicStatsResponse> call, Throwable t) {
                if (!isAdded()) return;
                
                hideShimmer();
                Log.e(TAG, "Failed to load stats: " + t.getMessage());
            }
        });
    }
    
    private void hideShimmer() {
        shimmerLayout.stopShimmer();
        shimmerLayout.setVisibility(View.GONE);
        contentLayout.setVisibility(View.VISIBLE);
    }
    
    /**
     * Looks the views up on each call instead of keeping fields, and returns early if the view is
     * already gone.
     */
    private void displayStats(PublicStatsResponse stats) {
        if (getView() == null) return;
        
        View view = getView();
        
        // Populate main stats
        TextView tvTotalPatients = view.findViewById(R.id.tv_total_patients);
        TextView tvActiveTreatments = view.findViewById(R.id.tv_active_treatments);
        TextView tvRecovered = view.findViewById(R.id.tv_recovered);
        TextView tvScreenings = view.findViewById(R.id.tv_screenings);
        TextView tvComplianceRate = view.findViewById(R.id.tv_compliance_rate);
        
        tvTotalPatients.setText(formatNumber(stats.getTotalPatients()));
        tvActiveTreatments.setText(formatNumber(stats.getActiveTreatments()));
        tvRecovered.setText(formatNumber(stats.getRecovered()));
        tvScreenings.setText(formatNumber(stats.getTotalScreenings()));
        // The rate is shown as returned with a percent sign appended, so a value of 87 shows as
        // 87%.
        tvComplianceRate.setText(stats.getComplianceRate() + "%");
        
        // Setup district performance list
        RecyclerView rvDistricts = view.findViewById(R.id.rv_district_performance);
        TextView tvEmpty = view.findViewById(R.id.tv_empty);
        
        List<PublicStatsResponse.DistrictData> districts = stats.getDistricts();
        // A null or empty list shows the empty label in place of the list.
        if (districts != null && !districts.isEmpty()) {
            DistrictAdapter adapter = new DistrictAdapter(districts);
            rvDistricts.setLayoutManager(new LinearLayoutManager(getContext()));
            rvDistricts.setAdapter(adapter);
            rvDistricts.setVisibility(View.VISIBLE);
            tvEmpty.setVisibility(View.GONE);
        } else {
            rvDistricts.setVisibility(View.GONE);
            tvEmpty.setVisibility(View.VISIBLE);
        }
    }
    
    /**
     * Plain decimal text with no digit grouping, so 12500 shows as 12500.
     */
    private String formatNumber(int number) {
        return String.valueOf(number);
    }
    
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (statsCall != null) {
            statsCall.cancel();
        }
        shimmerLayout.stopShimmer();
    }
    
    // Simple adapter for district list
    private static class DistrictAdapter extends RecyclerView.Adapter<DistrictAdapter.ViewHolder> {
        private final List<PublicStatsResponse.DistrictData> districts;
        
        /**
         * Keeps the list it is given; displayStats passes only non-null, non-empty lists, so
         * getItemCount is at least one.
         */
        DistrictAdapter(List<PublicStatsResponse.DistrictData> districts) {
            this.districts = districts;
        }
        
        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Uses the platform two-line list row, whose text1 and text2 ids ViewHolder looks up.
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(android.R.layout.simple_list_item_2, parent, false);
            return new ViewHolder(view);
        }
        
        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            PublicStatsResponse.DistrictData district = districts.get(position);
            holder.text1.setText(district.getName());
            // The second line shows the district's case count after a fixed label.
            holder.text2.setText("Kasus: " + district.getCaseCount());
        }
        
        @Override
        public int getItemCount() {
            return districts.size();
        }
        
        static class ViewHolder extends RecyclerView.ViewHolder {
            TextView text1;
            TextView text2;
            
            ViewHolder(View itemView) {
                super(itemView);
                text1 = itemView.findViewById(android.R.id.text1);
                text2 = itemView.findViewById(android.R.id.text2);
            }
        }
    }
}
