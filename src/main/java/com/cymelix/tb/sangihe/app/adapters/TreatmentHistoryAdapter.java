/*
 * Shows a patient's treatment records in a RecyclerView, one row per treatment. Tapping a row
 * opens TreatmentDetailActivity and passes that treatment's id. No click listener is taken from
 * the caller; the holder's bind formats the phase, start-to-end date range, a status badge, the
 * regimen name and the assigned kader. The list is held by reference and replaced through
 * updateData.
 */
package com.cymelix.tb.sangihe.app.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.cymelix.tb.sangihe.app.R;
import com.cymelix.tb.sangihe.app.models.PatientTreatment;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class TreatmentHistoryAdapter extends RecyclerView.Adapter<TreatmentHistoryAdapter.TreatmentViewHolder> {
    /**
     * May be null, which shows no rows; not copied.
     */
    private List<PatientTreatment> treatmentList;

    public TreatmentHistoryAdapter(List<PatientTreatment> treatmentList) {
        this.treatmentList = treatmentList;
    }

    @NonNull
    @Override
    public TreatmentViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_treatment_history, parent, false);
        return new TreatmentViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull TreatmentViewHolder holder, int position) {
        PatientTreatment treatment = treatmentList.get(position);
        holder.bind(treatment);

        // The id comes from the treatment captured when this row was bound. Each rebind, including
        // those triggered by updateData, installs a new handler. The detail screen receives the id
        // under the extra key "treatment_id", started from the row view's context.
        holder.itemView.setOnClickListener(v -> {
            android.content.Intent intent = new android.content.Intent(holder.itemView.getContext(), 
                    com.cymelix.tb.sangihe.app.ui.treatment.TreatmentDetailActivity.class);
            intent.putExtra("treatment_id", treatment.getId());
            holder.itemView.getContext().startActivity(intent);
        });
    }

    @Override
    public int getItemCount() {
        return treatmentList != null ? treatmentList.size() : 0;
    }

    /**
     * Replaces the list reference and rebinds every row.
     */
    public void updateData(List<PatientTreatment> newList) {
        this.treatmentList = newList;
        notifyDataSetChanged();
    }

    static class TreatmentViewHolder extends RecyclerView.ViewHolder {
        TextView tvPhase, tvDateRange, tvStatus, tvRegimen, tvKader;

        TreatmentViewHolder(@NonNull View itemView) {
            super(itemView);
            tvPhase = itemView.findViewById(R.id.tv_phase);
            tvDateRange = itemView.findViewById(R.id.tv_date_range);
            tvStatus = itemView.findViewById(R.id.tv_status);
            tvRegimen = itemView.findViewById(R.id.tv_regimen);
            tvKader = itemView.findViewById(R.id.tv_kader);
        }

        void bind(PatientTreatment treatment) {
            // Phase
            if (treatment.getPhase() != null) {
                // The phase is shown in upper case using the device locale.
                tvPhase.setText(treatment.getPhase().toUpperCase());
            } else {
                tvPhase.setText("-");
            }

            // Date range
            String startDate = formatDate(treatment.getStartDate());
            String endDate = treatment.getEndDate() != null ? 
                    formatDate(treatment.getEndDate()) : "Sekarang";
            tvDateRange.setText(startDate + " - " + endDate);

            // Status
            if (treatment.getStatus() != null) {
                // The three known statuses get a label and a badge background. Any other value is
                // shown as raw text on a grey badge.
                switch (treatment.getStatus()) {
                    case "active":
                        tvStatus.setText("Aktif");
                        tvStatus.setBackgroundResource(R.drawable.badge_active);
                        break;
                    case "completed":
                        tvStatus.setText("Selesai");
                        tvStatus.setBackgroundResource(R.drawable.badge_completed);
                        break;
                    case "discontinued":
                        tvStatus.setText("Terhenti");
                        tvStatus.setBackgroundResource(R.drawable.badge_discontinued);
                        break;
                    default:
                        tvStatus.setText(treatment.getStatus());
                        // Unknown statuses get a flat grey colour in place of a badge drawable.
                        tvStatus.setBackgroundColor(itemView.getContext().getColor(R.color.gray));
                        break;
                }
            } else {
                // Text and background are both cleared so a recycled row does not keep the
                // previous treatment's badge.
                tvStatus.setText("");
                tvStatus.setBackground(null);
            }

            // Regimen
            if (treatment.getRegimen() != null && treatment.getRegimen().getName() != null) {
                tvRegimen.setText(treatment.getRegimen().getName());
            } else {
                tvRegimen.setText("-");
            }

            // Assigned Kader
            if (treatment.getAssignedKader() != null && treatment.getAssignedKader().getName() != null) {
                tvKader.setText(treatment.getAssignedKader().getName());
            } else {
                // A missing kader, or one without a name, is shown as "Belum ditugaskan".
                tvKader.setText("Belum ditugaskan");
            }
        }

        /**
         * Parses "yyyy-MM-dd" and prints "dd/MM/yyyy"; null gives "-". An empty or unparseable
         * string is returned unchanged. Because DateFormat.parse may stop early, a value that
         * carries a time after the date still parses, and the time is dropped.
         */
        private String formatDate(String dateStr) {
            if (dateStr == null) return "-";
            try {
                SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
                Date date = inputFormat.parse(dateStr);
                SimpleDateFormat outputFormat = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
                return outputFormat.format(date);
            } catch (Exception e) {
                return dateStr;
            }
        }
    }
}
