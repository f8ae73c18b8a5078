/*
 * Binds HomeMenuItem tiles (icon, title, subtitle) to item_home_menu rows and turns a tap into a
 * fragment transaction. The tile's fragment class is created by reflection and swapped in through
 * the activity's fragment manager, and the back stack keeps the screen that was showing before.
 * The item list is fixed at construction and there is no method to replace it.
 */
package com.cymelix.tb.sangihe.app.adapters;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.cymelix.tb.sangihe.app.R;
import com.cymelix.tb.sangihe.app.models.HomeMenuItem;

import java.util.List;

/**
 * The Home grid: each tile opens its fragment class in the activity's fragment_container.
 */
public class HomeMenuAdapter extends RecyclerView.Adapter<HomeMenuAdapter.ViewHolder> {

    private static final String TAG = "HomeMenuAdapter";

    private final List<HomeMenuItem> items;
    /**
     * Source of the fragment manager used on every tap; the activity's layout must contain a view
     * with id fragment_container.
     */
    private final FragmentActivity activity;

    public HomeMenuAdapter(List<HomeMenuItem> items, FragmentActivity activity) {
        this.items = items;
        this.activity = activity;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_home_menu, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        HomeMenuItem item = items.get(position);
        holder.ivIcon.setImageResource(item.getIconResId());
        holder.tvTitle.setText(item.getTitle());
        holder.tvSubtitle.setText(item.getSubtitle());
        // The handler captures the item of this bind; rebinding a recycled row replaces it with
        // the current item.
        holder.itemView.setOnClickListener(v -> openFragment(item));
    }

    private void openFragment(HomeMenuItem item) {
        try {
            // Reflection needs a public no-argument constructor on the fragment class; without
            // one, the catch below only logs and the tap does nothing.
            Fragment fragment = item.getFragmentClass().newInstance();
            // replace() removes whatever the container held, and addToBackStack(null) lets Back
            // restore it.
            activity.getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fragment_container, fragment)
                    .addToBackStack(null)
                    .commit();
        } catch (IllegalAccessException | InstantiationException e) {
            // A failed instantiation is only logged; the user sees no reaction to the tap.
            Log.e(TAG, "Cannot open " + item.getTitle(), e);
        }
    }

    @Override
    public int getItemCount() {
        // items has no null guard, so it must be non-null from construction.
        return items.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView ivIcon;
        TextView tvTitle, tvSubtitle;

        ViewHolder(View itemView) {
            super(itemView);
            ivIcon = itemView.findViewById(R.id.iv_icon);
            tvTitle = itemView.findViewById(R.id.tv_title);
            tvSubtitle = itemView.findViewById(R.id.tv_subtitle);
        }
    }
}
