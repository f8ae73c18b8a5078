/*
 * Binds News objects to item_news rows, with an optional fixed card width for horizontal lists.
 * The width is applied once per created view, while each bind fills the title, a reformatted date
 * and a Glide image, and wires the tap to the listener. The date is parsed from the server
 * timestamp and rewritten with Indonesian month names, falling back to the raw text when parsing
 * fails.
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
import com.cymelix.tb.sangihe.app.models.News;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * News cards: image, title and date; a tap hands the news item to the listener.
 */
public class NewsAdapter extends RecyclerView.Adapter<NewsAdapter.NewsViewHolder> {
    /**
     * Held by reference and may be null; a null list reports zero rows.
     */
    private List<News> newsList;
    private OnItemClickListener listener;

    /**
     * When true, each card is itemWidthPx wide instead of the layout's own width. Set both
     * before setAdapter.
     */
    public boolean is_full = false;
    public int itemWidthPx;

    public interface OnItemClickListener {
        void onItemClick(News news);
    }

    public NewsAdapter(List<News> newsList, OnItemClickListener listener) {
        this.newsList = newsList;
        this.listener = listener;
    }

    @NonNull
    @Override
    public NewsViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_news, parent, false);
        // The width is fixed when a view is created, not at bind time, so changing is_full or
        // itemWidthPx later affects only views created after the change.
        if (is_full) {
            // Reads the params that inflate() set from the parent, then overrides only their width
            // and leaves the height from the layout.
            ViewGroup.LayoutParams params = view.getLayoutParams();
            params.width = itemWidthPx;
            view.setLayoutParams(params);
        }
        return new NewsViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull NewsViewHolder holder, int position) {
        News news = newsList.get(position);
        holder.tvTitle.setText(news.getTitle());
        try {
            // The input must match yyyy-MM-dd HH:mm:ss from its start; the output is a two-digit
            // day, the abbreviated month in the id locale and a four-digit year.
            SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            SimpleDateFormat outputFormat = new SimpleDateFormat("dd MMM yyyy", new Locale("id"));
            Date date = inputFormat.parse(news.getPublishedAt());
            holder.tvDate.setText(outputFormat.format(date));
        } catch (Exception e) {
            // Any failure, including a null publishedAt or a different timestamp format, shows the
            // published text exactly as received.
            holder.tvDate.setText(news.getPublishedAt());
        }
        // no_image shows while loading and also when the load fails or the URL is null.
        Glide.with(holder.itemView.getContext())
                .load(news.getFeaturedImage())
                .placeholder(R.drawable.no_image)
                .error(R.drawable.no_image)
                .into(holder.ivImage);
        // Set again on every bind so a recycled card reports the news item now bound to it; with a
        // null listener a tap does nothing.
        holder.itemView.setOnClickListener(v -> {
            if (listener != null) listener.onItemClick(news);
        });
    }

    @Override
    public int getItemCount() {
        return newsList != null ? newsList.size() : 0;
    }

    /**
     * Replaces the whole list and redraws every row; null empties the list.
     */
    public void updateData(List<News> newList) {
        this.newsList = newList;
        notifyDataSetChanged();
    }

    static class NewsViewHolder extends RecyclerView.ViewHolder {
        ImageView ivImage;
        TextView tvTitle, tvDate;

        NewsViewHolder(@NonNull View itemView) {
            super(itemView);
            ivImage = itemView.findViewById(R.id.iv_image);
            tvTitle = itemView.findViewById(R.id.tv_title);
            tvDate = itemView.findViewById(R.id.tv_date);
        }
    }
}
