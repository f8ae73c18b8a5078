/*
 * Binds Video objects to item_video rows. Each bind sets the title, starts a Glide thumbnail load
 * and installs a tap handler that passes the bound video to the listener. The list is kept by
 * reference, not copied, and updateData swaps it whole and redraws every row.
 */
package com.cymelix.tb.sangihe.app.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.cymelix.tb.sangihe.app.R;
import com.cymelix.tb.sangihe.app.models.Video;

import java.util.List;

/**
 * Video cards of the home lists: thumbnail and title; a tap hands the video to the listener.
 */
public class VideoAdapter extends RecyclerView.Adapter<VideoAdapter.VideoViewHolder> {
    /**
     * Held by reference and may be null; getItemCount then reports zero rows, so onBindViewHolder
     * never reads from a null list.
     */
    private List<Video> videoList;
    private OnItemClickListener listener;

    public interface OnItemClickListener {
        void onItemClick(Video video);
    }

    public VideoAdapter(List<Video> videoList, OnItemClickListener listener) {
        this.videoList = videoList;
        this.listener = listener;
    }

    @NonNull
    @Override
    public VideoViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_video, parent, false);
        return new VideoViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull VideoViewHolder holder, int position) {
        Video video = videoList.get(position);
        holder.tvTitle.setText(video.getTitle());
        // Recycled rows reuse the ImageView, so every bind starts a fresh load; no_image covers
        // loading, a failed load and a null thumbnail URL.
        Glide.with(holder.itemView.getContext())
                .load(video.getThumbnailUrl())
                .placeholder(R.drawable.no_image)
                .error(R.drawable.no_image)
                .into(holder.ivThumbnail);
        // Set again on every bind so a recycled row reports the video now bound to it; with a null
        // listener a tap does nothing.
        holder.itemView.setOnClickListener(v -> {
            if (listener != null) listener.onItemClick(video);
        });
    }

    @Override
    public int getItemCount() {
        return videoList != null ? videoList.size() : 0;
    }

    /**
     * Replaces the whole list and redraws every row; null empties the list.
     */
    public void updateData(List<Video> newList) {
        this.videoList = newList;
        notifyDataSetChanged();
    }

    static class VideoViewHolder extends RecyclerView.ViewHolder {
        ImageView ivThumbnail;
        TextView tvTitle;

        VideoViewHolder(@NonNull View itemView) {
            super(itemView);
            ivThumbnail = itemView.findViewById(R.id.iv_thumbnail);
            tvTitle = itemView.findViewById(R.id.tv_title);
        }
    }
}
