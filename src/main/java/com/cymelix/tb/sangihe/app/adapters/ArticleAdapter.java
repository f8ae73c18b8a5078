/*
 * Binds a list of Article objects to rows inflated from item_article. Each bind sets the title,
 * starts a Glide image load and installs a tap handler that passes the bound article to the
 * caller's listener. The list is kept by reference, not copied, and updateData swaps it whole and
 * redraws every row with no diffing.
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
import com.cymelix.tb.sangihe.app.models.Article;

import java.util.List;

/**
 * Article cards of the home lists: image and title; a tap hands the article to the listener.
 */
public class ArticleAdapter extends RecyclerView.Adapter<ArticleAdapter.ArticleViewHolder> {
    /**
     * Held by reference and may be null; getItemCount then reports zero rows, so onBindViewHolder
     * is never reached with a null list.
     */
    private List<Article> articleList;
    private OnItemClickListener listener;

    public interface OnItemClickListener {
        void onItemClick(Article article);
    }

    public ArticleAdapter(List<Article> articleList, OnItemClickListener listener) {
        this.articleList = articleList;
        this.listener = listener;
    }

    @NonNull
    @Override
    public ArticleViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_article, parent, false);
        return new ArticleViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ArticleViewHolder holder, int position) {
        Article article = articleList.get(position);
        holder.tvTitle.setText(article.getTitle());
        // Rows are recycled, so every bind starts a fresh load into the same ImageView; no_image
        // shows while loading and also when the load fails or the URL is null.
        Glide.with(holder.itemView.getContext())
                .load(article.getFeaturedImage())
                .placeholder(R.drawable.no_image)
                .error(R.drawable.no_image)
                .into(holder.ivImage);
        // The handler is set again on each bind so that a recycled row reports the article now
        // bound to it, not an earlier one; with a null listener a tap does nothing.
        holder.itemView.setOnClickListener(v -> {
            if (listener != null) listener.onItemClick(article);
        });
    }

    @Override
    public int getItemCount() {
        return articleList != null ? articleList.size() : 0;
    }

    /**
     * Replaces the whole list and redraws all rows; passing null empties the list.
     */
    public void updateData(List<Article> newList) {
        this.articleList = newList;
        notifyDataSetChanged();
    }

    static class ArticleViewHolder extends RecyclerView.ViewHolder {
        ImageView ivImage;
        TextView tvTitle;

        ArticleViewHolder(@NonNull View itemView) {
            super(itemView);
            ivImage = itemView.findViewById(R.id.iv_image);
            tvTitle = itemView.findViewById(R.id.tv_title);
        }
    }
}
