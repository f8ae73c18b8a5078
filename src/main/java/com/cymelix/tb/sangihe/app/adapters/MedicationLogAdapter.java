/*
 * Shows medication log entries in a RecyclerView, one row per entry, and passes taps on a row or
 * on its verify button to a caller-supplied listener. onCreateViewHolder inflates a row, and the
 * holder looks up its text views once; onBindViewHolder fills them through the holder's bind and
 * attaches both click handlers. The adapter keeps the caller's list by reference, and updateData
 * swaps it and redraws every row. bind turns raw server values into display text: it reformats
 * timestamps, shows "-" for missing values, maps status codes to labels and colours, and offers
 * the verify button only for pending entries.
 */
package com.cymelix.tb.sangihe.app.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.cymelix.tb.sangihe.app.R;
import com.cymelix.tb.sangihe.app.models.MedicationLog;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class MedicationLogAdapter extends RecyclerView.Adapter<MedicationLogAdapter.LogViewHolder> {
    /**
     * May be null, which getItemCount treats as zero rows; the list is held by reference, so
     * changes made through the caller's list appear only after a notify call such as updateData.
     */
    private List<MedicationLog> logList;
    /**
     * Taken from the parent in onCreateViewHolder, so it stays null until the first row is
     * created.
     */
    private Context context;
    /**
     * May be null, in which case both click handlers do nothing.
     */
    private OnItemClickListener listener;

    /**
     * Two callbacks: onItemClick fires for a tap anywhere on the row, and onVerifyClick fires for
     * the verify button only.
     */
    public interface OnItemClickListener {
        void onItemClick(MedicationLog medicationLog);
        void onVerifyClick(MedicationLog medicationLog);
    }

    public MedicationLogAdapter(List<MedicationLog> logList, OnItemClickListener listener) {
        this.logList = logList;
        this.listener = listener;
    }

    @NonNull
    @Override
    public LogViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        context = parent.getContext();
        View view = LayoutInflater.from(context).inflate(R.layout.item_medication_log, parent, false);
        return new LogViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull LogViewHolder holder, int position) {
        MedicationLog log = logList.get(position);
        holder.bind(log);

        // The position is looked up when the click happens rather than captured at bind time, so a
        // row that has moved reports its current entry; NO_POSITION, for example while a row is
        // being removed, makes the click a no-op.
        holder.itemView.setOnClickListener(v -> {
            if (listener != null) {
                int pos = holder.getAdapterPosition();
                if (pos != RecyclerView.NO_POSITION) {
                    listener.onItemClick(logList.get(pos));
                }
            }
        });

        // The button has its own listener, so a tap on it is handled here and reaches
        // onVerifyClick, not onItemClick.
        holder.tvVerifyButton.setOnClickListener(v -> {
            if (listener != null) {
                int pos = holder.getAdapterPosition();
                if (pos != RecyclerView.NO_POSITION) {
                    listener.onVerifyClick(logList.get(pos));
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return logList != null ? logList.size() : 0;
    }

    /**
     * Replaces the list reference without diffing, so every visible row is rebound.
     */
    public void updateData(List<MedicationLog> newList) {
        this.logList = newList;
        notifyDataSetChanged();
    }

    static class LogViewHolder extends RecyclerView.ViewHolder {
        TextView tvPatientName, tvRecordedAt, tvLocation, tvStatus, tvVerifiedBy, tvVerifyButton;

        LogViewHolder(@NonNull View itemView) {
            super(itemView);
            tvPatientName = itemView.findViewById(R.id.tv_patient_name);
            tvRecordedAt = itemView.findViewById(R.id.tv_recorded_at);
            tvLocation = itemView.findViewById(R.id.tv_location);
            tvStatus = itemView.findViewById(R.id.tv_status);
            tvVerifiedBy = itemView.findViewById(R.id.tv_verified_by);
            tvVerifyButton = itemView.findViewById(R.id.tv_verify_button);
        }

        /**
         * Each branch below sets every view it touches, because holders are recycled and a view
         * left alone would keep the previous entry's text, colour or visibility.
         */
        void bind(MedicationLog log) {
            // Patient name
            if (log.getPatient() != null && log.getPatient().getUser() != null) {
                tvPatientName.setText(log.getPatient().getUser().getName());
            } else {
                tvPatientName.setText("-");
            }

            // Recorded at
            tvRecordedAt.setText(formatDateTime(log.getRecordedAt()));

            // Location
            if (log.getLocationName() != null && !log.getLocationName().isEmpty()) {
                tvLocation.setText(log.getLocationName());
            } else {
                // Show coordinates if no location name
                String coords = String.format(Locale.getDefault(), 
                    "%.4f, %.4f", log.getLatitude(), log.getLongitude());
                tvLocation.setText(coords);
            }

            // Status
            String status = log.getStatusPengawas();
            tvStatus.setText(formatStatus(status));

            // Set status color and verify button visibility
            int statusColor;
            // Valid maps to the success colour and pending to the warning colour; any other value,
            // including "invalid" and null, gets the error colour and a hidden verify button.
            if ("valid".equals(status)) {
                statusColor = R.color.success;
                tvVerifyButton.setVisibility(View.GONE);
            } else if ("pending".equals(status)) {
                statusColor = R.color.warning;
                // Only show verify button if not yet verified
                tvVerifyButton.setVisibility(View.VISIBLE);
                tvVerifyButton.setText("Verifikasi");
            } else {
                statusColor = R.color.error;
                tvVerifyButton.setVisibility(View.GONE);
            }
            tvStatus.setTextColor(itemView.getContext().getColor(statusColor));

            // Verified by
            if (log.getVerifikator() != null && log.getVerifikator().getName() != null) {
                tvVerifiedBy.setText(log.getVerifikator().getName());
            } else {
                tvVerifiedBy.setText("-");
            }
        }

        /**
         * Turns "yyyy-MM-dd HH:mm:ss" into day-first "dd/MM/yyyy HH:mm" and drops the seconds;
         * null or empty gives "-". Text that fails to parse is returned unchanged, for example a
         * value with a 'T' between date and time. DateFormat.parse may stop before the end of the
         * string, so extra trailing text after the seconds is ignored.
         */
        private String formatDateTime(String dateStr) {
            if (dateStr == null || dateStr.isEmpty()) return "-";
            try {
                SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                SimpleDateFormat outputFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault());
                Date date = inputFormat.parse(dateStr);
                return outputFormat.format(date);
            } catch (Exception e) {
                return dateStr;
            }
        }

        /**
         * Known codes become labels, null becomes "-", and any other code is shown as it is.
         */
        private String formatStatus(String status) {
            if (status == null) return "-";
            switch (status) {
                case "pending": return "Pending Verifikasi";
                case "valid": return "Valid";
                case "invalid": return "Invalid";
                default: return status;
            }
        }
    }
}
