/*
 * Lists search results that mix articles and videos, and passes a tapped result to an optional
 * listener. For each row, bind uses the result type to choose the label text, the accent colour of
 * the label and side indicator, and whether the excerpt line shows the article excerpt or the
 * video description. Category codes become readable names. Dates are reformatted with Indonesian
 * month names. The thumbnail comes from Glide, which first tries the result's thumbnail URL and
 * then its featured image path, turning a relative path into a full address under
 * ServerConfig.STORAGE_URL. Optional lines are hidden with GONE when empty, so they take no space
 * in the row.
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
import com.cymelix.tb.sangihe.app.data.network.ServerConfig;
import com.cymelix.tb.sangihe.app.models.SearchResult;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class SearchResultAdapter extends RecyclerView.Adapter<SearchResultAdapter.SearchViewHolder> {
    /**
     * Kept by reference and may be null, which shows an empty list.
     */
    private List<SearchResult> resultList;
    private OnItemClickListener listener;

    public interface OnItemClickListener {
        void onItemClick(SearchResult result);
    }

    public SearchResultAdapter(List<SearchResult> resultList, OnItemClickListener listener) {
        this.resultList = resultList;
        this.listener = listener;
    }

    @NonNull
    @Override
    public SearchViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The inflater comes from the parent's context; the adapter keeps no context of its own.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_search_result, parent, false);
        return new SearchViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull SearchViewHolder holder, int position) {
        SearchResult result = resultList.get(position);
        holder.bind(result);

        holder.itemView.setOnClickListener(v -> {
            if (listener != null) {
                // The position is looked up when the tap happens instead of being captured at bind
                // time, so reordering cannot send the wrong result; NO_POSITION ignores the tap.
                int pos = holder.getAdapterPosition();
                if (pos != RecyclerView.NO_POSITION) {
                    listener.onItemClick(resultList.get(pos));
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return resultList != null ? resultList.size() : 0;
    }

    /**
     * Replaces the list reference and rebinds everything through notifyDataSetChanged.
     */
    public void updateData(List<SearchResult> newList) {
        this.resultList = newList;
        notifyDataSetChanged();
    }

    static class SearchViewHolder extends RecyclerView.ViewHolder {
        ImageView ivThumbnail;
        TextView tvType, tvTitle, tvExcerpt, tvCategory, tvDate;
        /**
         * A plain view whose background colour marks the result type.
         */
        View viewTypeIndicator;

        SearchViewHolder(@NonNull View itemView) {
            super(itemView);
            ivThumbnail = itemView.findViewById(R.id.iv_thumbnail);
            tvType = itemView.findViewById(R.id.tv_type);
            tvTitle = itemView.findViewById(R.id.tv_title);
            tvExcerpt = itemView.findViewById(R.id.tv_excerpt);
            tvCategory = itemView.findViewById(R.id.tv_category);
            tvDate = itemView.findViewById(R.id.tv_date);
            viewTypeIndicator = itemView.findViewById(R.id.view_type_indicator);
        }

        /**
         * Only "article" and "video" are handled. Any other type, or null, leaves tvType, the
         * indicator and tvExcerpt as this method found them.
         */
        void bind(SearchResult result) {
            // Set type
            if ("article".equals(result.getType())) {
                tvType.setText("Artikel");
                tvType.setTextColor(itemView.getContext().getColor(R.color.primary));
                viewTypeIndicator.setBackgroundColor(itemView.getContext().getColor(R.color.primary));
                
                // Set excerpt for article
                if (result.getExcerpt() != null && !result.getExcerpt().isEmpty()) {
                    tvExcerpt.setText(result.getExcerpt());
                    tvExcerpt.setVisibility(View.VISIBLE);
                } else {
                    tvExcerpt.setVisibility(View.GONE);
                }
            } else if ("video".equals(result.getType())) {
                tvType.setText("Video");
                tvType.setTextColor(itemView.getContext().getColor(R.color.secondary));
                viewTypeIndicator.setBackgroundColor(itemView.getContext().getColor(R.color.secondary));
                
                // Set description for video (use description field)
                if (result.getDescription() != null && !result.getDescription().isEmpty()) {
                    tvExcerpt.setText(result.getDescription());
                    tvExcerpt.setVisibility(View.VISIBLE);
                } else {
                    tvExcerpt.setVisibility(View.GONE);
                }
            }

            // Set title
            tvTitle.setText(result.getTitle());

            // Set category
            if (result.getCategory() != null && !result.getCategory().isEmpty()) {
                tvCategory.setText(formatCategory(result.getCategory()));
                tvCategory.setVisibility(View.VISIBLE);
            } else {
                tvCategory.setVisibility(View.GONE);
            }

            // Set date
            if (result.getCreatedAt() != null) {
                tvDate.setVisibility(View.VISIBLE);
                try {
                    SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                    SimpleDateFormat outputFormat = new SimpleDateFormat("dd MMM yyyy", new Locale("id"));
                    Date date = inputFormat.parse(result.getCreatedAt());
                    tvDate.setText(outputFormat.format(date));
                } catch (Exception e) {
                    tvDate.setText(result.getCreatedAt());
                }
            } else {
                tvDate.setVisibility(View.GONE);
            }

            // Load thumbnail
            if (result.getThumbnailUrl() != null && !result.getThumbnailUrl().isEmpty()) {
                Glide.with(itemView.getContext())
                    .load(result.getThumbnailUrl())
                    .placeholder(R.drawable.no_image)
                    .error(R.drawable.no_image)
                    .into(ivThumbnail);
            } else if (result.getFeatured_image() != null && !result.getFeatured_image().isEmpty()) {
                // For articles, use featured_image
                String imageUrl;
                // Any value starting with "http", https included, is used as an absolute URL.
                // Otherwise one leading "storage/" or "/storage/" is removed before appending to
                // STORAGE_URL. So "/storage/a/b.jpg" becomes STORAGE_URL + "a/b.jpg", while
                // "a/b.jpg" is appended unchanged.
                if (result.getFeatured_image().startsWith("http")) {
                    imageUrl = result.getFeatured_image();
                } else {
                    imageUrl = ServerConfig.STORAGE_URL + result.getFeatured_image().replaceFirst("^/?storage/", "");
                }
                Glide.with(itemView.getContext())
                    .load(imageUrl)
                    .placeholder(R.drawable.no_image)
                    .error(R.drawable.no_image)
                    .into(ivThumbnail);
            } else {
                // Default placeholder for article/video
                Glide.with(itemView.getContext()).clear(ivThumbnail);
                if ("article".equals(result.getType())) {
                    ivThumbnail.setImageResource(R.drawable.no_image);
                } else {
                    ivThumbnail.setImageResource(R.drawable.no_image);
                }
            }
        }

        /**
         * Null maps to an empty string here, although bind only calls this with a non-empty
         * category. Unknown codes are shown as they are.
         */
        private String formatCategory(String category) {
            if (category == null) return "";
            switch (category) {
                case "pencegahan": return "Pencegahan";
                case "deteksi_dini": return "Deteksi Dini";
                case "pengobatan": return "Pengobatan";
                case "efek_samping": return "Efek Samping";
                case "nutrisi": return "Nutrisi";
                case "dukungan_mental": return "Dukungan Mental";
                case "mitos_fakta": return "Mitos & Fakta";
                case "testimoni": return "Testimoni";
                case "cara_minum_obat": return "Cara Minum Obat";
                case "edukasi_kader": return "Edukasi Kader";
                default: return category;
            }
        }
    }
}
