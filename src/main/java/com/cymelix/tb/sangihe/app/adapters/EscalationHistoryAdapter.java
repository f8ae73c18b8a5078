/*
 * Shows a list of escalation history entries, one row per entry, with doctor name, role, status,
 * date, an optional reason, a level number and an "original" badge. updateData copies the incoming
 * entries into a list the adapter owns. The click listener is passed to each holder when it is
 * created, and each holder reads the shared list at click time. Each row's status text color and
 * its background are chosen from the entry's raw status string.
 */
package com.cymelix.tb.sangihe.app.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.cymelix.tb.sangihe.app.R;
import com.cymelix.tb.sangihe.app.models.EscalationHistoryItem;

import java.util.ArrayList;
import java.util.List;

public class EscalationHistoryAdapter extends RecyclerView.Adapter<EscalationHistoryAdapter.ViewHolder> {

    /**
     * Owned by the adapter and never null. updateData clears and refills this list instead of
     * replacing it, so later changes to the caller's list do not reach the rows.
     */
    private List<EscalationHistoryItem> historyList = new ArrayList<>();
    private OnItemClickListener listener;

    public interface OnItemClickListener {
        void onItemClick(EscalationHistoryItem item);
    }

    /**
     * Holders receive the listener when onCreateViewHolder runs. Call this before the RecyclerView
     * creates its rows, because holders made earlier keep the listener they were built with.
     */
    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_escalation_history, parent, false);
        return new ViewHolder(view, listener);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        EscalationHistoryItem item = historyList.get(position);
        holder.bind(item, position);
    }

    @Override
    public int getItemCount() {
        return historyList.size();
    }

    /**
     * A null list leaves the adapter empty rather than failing. notifyDataSetChanged then rebinds
     * every visible row.
     */
    public void updateData(List<EscalationHistoryItem> newList) {
        historyList.clear();
        if (newList != null) {
            historyList.addAll(newList);
        }
        notifyDataSetChanged();
    }

    /**
     * Non-static, so the click handler can read the adapter's historyList directly.
     */
    class ViewHolder extends RecyclerView.ViewHolder {
        private TextView tvDoctorName;
        private TextView tvDoctorRole;
        private TextView tvStatus;
        private TextView tvDate;
        private TextView tvReason;
        private TextView tvLevel;
        private ImageView ivStatusIcon;
        private View viewOriginalBadge;

        public ViewHolder(@NonNull View itemView, OnItemClickListener listener) {
            super(itemView);
            tvDoctorName = itemView.findViewById(R.id.tv_doctor_name);
            tvDoctorRole = itemView.findViewById(R.id.tv_doctor_role);
            tvStatus = itemView.findViewById(R.id.tv_status);
            tvDate = itemView.findViewById(R.id.tv_date);
            tvReason = itemView.findViewById(R.id.tv_reason);
            tvLevel = itemView.findViewById(R.id.tv_level);
            ivStatusIcon = itemView.findViewById(R.id.iv_status_icon);
            viewOriginalBadge = itemView.findViewById(R.id.view_original_badge);

            // The entry is looked up by the current adapter position at click time. NO_POSITION is
            // skipped, which happens while the row is detached from an item.
            itemView.setOnClickListener(v -> {
                if (listener != null && getAdapterPosition() != RecyclerView.NO_POSITION) {
                    listener.onItemClick(historyList.get(getAdapterPosition()));
                }
            });
        }

        /**
         * Empty or null name, role and date are replaced by fixed fallback text, so no row is left
         * blank.
         */
        public void bind(EscalationHistoryItem item, int position) {
            String doctorName = item.getDoctorName();
            if (doctorName == null || doctorName.isEmpty()) {
                doctorName = "Tidak diketahui";
            }
            tvDoctorName.setText(doctorName);

            String doctorRole = item.getFormattedRole();
            if (doctorRole == null || doctorRole.isEmpty()) {
                doctorRole = "Unknown";
            }
            tvDoctorRole.setText(doctorRole);

            String status = item.getFormattedStatus();
            tvStatus.setText(status);
            setStatusColor(tvStatus, item.getStatus());

            String date = item.getFormattedDate();
            if (date == null || date.isEmpty()) {
                date = "Tanggal tidak tersedia";
            }
            tvDate.setText(date);

            // The level comes from the bind position, not from the entry: the first row shows
            // "Level 1", the third "Level 3". tvLevel is null-checked because findViewById returns
            // null when the layout has no such view.
            if (tvLevel != null) {
                tvLevel.setText("Level " + (position + 1));
            }

            // If resolving or setting the status icon throws, the consultation drawable is shown
            // instead.
            try {
                int iconRes = item.getStatusIcon();
                ivStatusIcon.setImageResource(iconRes);
            } catch (Exception e) {
                ivStatusIcon.setImageResource(R.drawable.ic_consultation);
            }

            String escalationReason = item.getEscalationReason();
            if (escalationReason != null && !escalationReason.isEmpty()) {
                tvReason.setVisibility(View.VISIBLE);
                tvReason.setText("📝 Alasan: " + escalationReason);
            } else {
                tvReason.setVisibility(View.GONE);
            }

            boolean isOriginal = item.isOriginal();
            // The badge is optional in the layout, and when present it is hidden for non-original
            // entries.
            if (viewOriginalBadge != null) {
                viewOriginalBadge.setVisibility(isOriginal ? View.VISIBLE : View.GONE);
            }

            String statusRaw = item.getStatus();
            // Unmatched statuses get a transparent background, which also clears a colored
            // background left by the row's previous item.
            if ("escalated".equals(statusRaw)) {
                itemView.setBackgroundResource(R.drawable.bg_escalated_item);
            } else if ("completed".equals(statusRaw)) {
                itemView.setBackgroundResource(R.drawable.bg_completed_item);
            } else if ("cancelled".equals(statusRaw)) {
                itemView.setBackgroundResource(R.drawable.bg_cancelled_item);
            } else {
                itemView.setBackgroundResource(android.R.color.transparent);
            }
        }

        /**
         * Each known raw status maps to a fixed opaque ARGB literal, and any other non-null status
         * gets the default one.
         */
        private void setStatusColor(TextView textView, String status) {
            if (status == null) return;
            switch (status) {
                case "waiting":
                    textView.setTextColor(0xFFFF9800);
                    break;
                case "in_progress":
                    textView.setTextColor(0xFF2196F3);
                    break;
                case "completed":
                    textView.setTextColor(0xFF4CAF50);
                    break;
                case "cancelled":
                    textView.setTextColor(0xFFF44336);
                    break;
                case "escalated":
                    textView.setTextColor(0xFFFF5722);
                    break;
                default:
                    textView.setTextColor(0xFF757575);
                    break;
            }
        }
    }
}
