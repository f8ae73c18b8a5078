/*
 * Binds NotificationResponse.NotificationItem entries to item_notification rows, showing title,
 * message, category and creation time exactly as received. The read flag drives the title weight,
 * the unread dot and the mark-read link. Two click targets report through one listener: the whole
 * row passes the item, and the link passes only its id. The adapter never changes an item's read
 * state itself, so a row changes only after the caller passes fresh data to updateData.
 */
package com.cymelix.tb.sangihe.app.adapters;

import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.cymelix.tb.sangihe.app.R;
import com.cymelix.tb.sangihe.app.models.NotificationResponse;

import java.util.List;

/**
 * Lists notifications; an unread one shows a dot, a bold title and a "mark read" action.
 */
public class NotificationAdapter extends RecyclerView.Adapter<NotificationAdapter.ViewHolder> {

    private List<NotificationResponse.NotificationItem> notifications;
    /**
     * Called with no null check from both click targets, so it must be non-null.
     */
    private final OnNotificationClickListener listener;

    public interface OnNotificationClickListener {
        void onItemClick(NotificationResponse.NotificationItem item);
        /**
         * Receives only the id; the adapter keeps no reference that it could mark as read.
         */
        void onMarkReadClick(String id);
    }

    public NotificationAdapter(List<NotificationResponse.NotificationItem> notifications,
                               OnNotificationClickListener listener) {
        this.notifications = notifications;
        this.listener = listener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_notification, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        NotificationResponse.NotificationItem item = notifications.get(position);
        holder.tvTitle.setText(item.getTitle());
        holder.tvMessage.setText(item.getMessage());
        holder.tvCategory.setText(item.getCategory());
        holder.tvTime.setText(item.getCreatedAt());

        boolean unread = !item.isRead();
        // Both styles are set on every bind because a recycled row may still carry bold text from
        // an unread item it showed before.
        holder.tvTitle.setTypeface(null, unread ? Typeface.BOLD : Typeface.NORMAL);
        holder.viewUnread.setVisibility(unread ? View.VISIBLE : View.GONE);
        // GONE rather than INVISIBLE, so read rows leave no blank space where the dot and the link
        // would be.
        holder.tvMarkRead.setVisibility(unread ? View.VISIBLE : View.GONE);

        // Both handlers are set again on each bind so a recycled row reports its current item.
        holder.itemView.setOnClickListener(v -> listener.onItemClick(item));
        // The link has its own click listener, so a tap on it is handled by the link and does not
        // also fire the row's onItemClick.
        holder.tvMarkRead.setOnClickListener(v -> listener.onMarkReadClick(item.getId()));
    }

    @Override
    public int getItemCount() {
        return notifications != null ? notifications.size() : 0;
    }

    /**
     * Replaces the whole list and redraws every row; null empties the list.
     */
    public void updateData(List<NotificationResponse.NotificationItem> newList) {
        this.notifications = newList;
        notifyDataSetChanged();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView tvTitle, tvMessage, tvCategory, tvTime, tvMarkRead;
        View viewUnread;

        ViewHolder(@NonNull View itemView) {
            super(itemView);
            tvTitle = itemView.findViewById(R.id.tv_title);
            tvMessage = itemView.findViewById(R.id.tv_message);
            tvCategory = itemView.findViewById(R.id.tv_category);
            tvTime = itemView.findViewById(R.id.tv_time);
            tvMarkRead = itemView.findViewById(R.id.tv_mark_read);
            viewUnread = itemView.findViewById(R.id.view_unread);
        }
    }
}
