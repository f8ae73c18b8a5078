/*
 * Shows patients in a RecyclerView and reports a tapped row's patient to an optional listener.
 * Rows are inflated in onCreateViewHolder and filled by the holder's bind, which takes values from
 * the patient, its user, its latest diagnosis and its latest status. Missing values show "-",
 * except the TB type, which shows "N/A". Raw codes for gender, TB type and status become readable
 * labels, and the status also picks a text colour. The list is held by reference and replaced
 * wholesale through updateData.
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
import com.cymelix.tb.sangihe.app.models.Patient;
import com.cymelix.tb.sangihe.app.utils.StringUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class PatientAdapter extends RecyclerView.Adapter<PatientAdapter.PatientViewHolder> {
    /**
     * May be null, which counts as zero rows; it is kept by reference, not copied.
     */
    private List<Patient> patientList;
    private Context context;
    /**
     * Optional; when it is null, row taps are ignored.
     */
    private OnItemClickListener listener;

    public interface OnItemClickListener {
        void onItemClick(Patient patient);
    }

    public PatientAdapter(List<Patient> patientList, OnItemClickListener listener) {
        this.patientList = patientList;
        this.listener = listener;
    }

    @NonNull
    @Override
    public PatientViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        context = parent.getContext();
        View view = LayoutInflater.from(context).inflate(R.layout.item_patient, parent, false);
        return new PatientViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull PatientViewHolder holder, int position) {
        Patient patient = patientList.get(position);
        holder.bind(patient);

        holder.itemView.setOnClickListener(v -> {
            if (listener != null) {
                // Reads the holder's current position at click time, so the reported patient
                // matches the row even after items move; NO_POSITION means the row is leaving and
                // the tap is dropped.
                int pos = holder.getAdapterPosition();
                if (pos != RecyclerView.NO_POSITION) {
                    listener.onItemClick(patientList.get(pos));
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return patientList != null ? patientList.size() : 0;
    }

    /**
     * Swaps in the new list and rebinds all rows; no per-item change animation runs.
     */
    public void updateData(List<Patient> newList) {
        this.patientList = newList;
        notifyDataSetChanged();
    }

    static class PatientViewHolder extends RecyclerView.ViewHolder {
        TextView tvName, tvPhone, tvTbType, tvStatus, tvDateOfBirth, tvGender;

        PatientViewHolder(@NonNull View itemView) {
            super(itemView);
            tvName = itemView.findViewById(R.id.tv_name);
            tvPhone = itemView.findViewById(R.id.tv_phone);
            tvTbType = itemView.findViewById(R.id.tv_tb_type);
            tvStatus = itemView.findViewById(R.id.tv_status);
            tvDateOfBirth = itemView.findViewById(R.id.tv_date_of_birth);
            tvGender = itemView.findViewById(R.id.tv_gender);
        }

        /**
         * With no user, both name and phone show "-". Otherwise the phone goes through
         * StringUtils.maskPhone before display.
         */
        void bind(Patient patient) {
            // Name
            tvName.setText(patient.getUser() != null ? patient.getUser().getName() : "-");

            // Phone (masked)
            tvPhone.setText(patient.getUser() != null ? StringUtils.maskPhone(patient.getUser().getPhone()) : "-");

            // Date of Birth
            if (patient.getDateOfBirth() != null && !patient.getDateOfBirth().isEmpty()) {
                // Converts "yyyy-MM-dd" to "dd/MM/yyyy". If parsing throws, the stored string is
                // shown unchanged instead.
                try {
                    SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
                    SimpleDateFormat outputFormat = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
                    Date date = inputFormat.parse(patient.getDateOfBirth());
                    tvDateOfBirth.setText(outputFormat.format(date));
                } catch (Exception e) {
                    tvDateOfBirth.setText(patient.getDateOfBirth());
                }
            } else {
                tvDateOfBirth.setText("-");
            }

            // Gender
            if (patient.getGender() != null) {
                // Only the exact code "L" shows as "Laki-laki". Any other non-null value,
                // including lowercase "l" or an empty string, shows as "Perempuan".
                tvGender.setText("L".equals(patient.getGender()) ? "Laki-laki" : "Perempuan");
            } else {
                tvGender.setText("-");
            }

            // TB Type from latest diagnosis
            if (patient.getLatestDiagnosis() != null && patient.getLatestDiagnosis().getTbType() != null) {
                String tbType = patient.getLatestDiagnosis().getTbType();
                tvTbType.setText(formatTbType(tbType));
            } else {
                tvTbType.setText("N/A");
            }

            // Status from latest status
            if (patient.getLatestStatus() != null && patient.getLatestStatus().getStatus() != null) {
                String status = patient.getLatestStatus().getStatus();
                tvStatus.setText(formatStatus(status));
                
                // Set color based on status
                int statusColor;
                // The colour switch shares its codes with formatStatus: dirawat is warning, sembuh
                // is success, and meninggal and putus_berobat are error. Codes such as pindah and
                // resisten, and unknown codes, fall back to gray.
                switch (status) {
                    case "dirawat":
                        statusColor = R.color.warning;
                        break;
                    case "sembuh":
                        statusColor = R.color.success;
                        break;
                    case "meninggal":
                    case "putus_berobat":
                        statusColor = R.color.error;
                        break;
                    default:
                        statusColor = R.color.gray;
                        break;
                }
                tvStatus.setTextColor(itemView.getContext().getColor(statusColor));
            } else {
                tvStatus.setText("-");
                // The colour is reset here as well because a recycled row could still carry the
                // colour of a previous patient's status.
                tvStatus.setTextColor(itemView.getContext().getColor(R.color.gray));
            }
        }

        /**
         * Matching is case-sensitive: "MDR" and "XDR" must be upper case and the other codes lower
         * case. So "mdr" is not matched and is shown as it is.
         */
        private String formatTbType(String tbType) {
            if (tbType == null) return "-";
            switch (tbType) {
                case "baru": return "TB Baru";
                case "kambuh": return "TB Kambuh";
                case "gagal": return "TB Gagal";
                case "drop_out": return "TB Drop Out";
                case "pindah": return "TB Pindah";
                case "MDR": return "MDR-TB";
                case "XDR": return "XDR-TB";
                default: return tbType;
            }
        }

        /**
         * Null shows "-". Known codes get capitalised labels. Unrecognised codes pass through
         * unchanged.
         */
        private String formatStatus(String status) {
            if (status == null) return "-";
            switch (status) {
                case "dirawat": return "Dirawat";
                case "sembuh": return "Sembuh";
                case "meninggal": return "Meninggal";
                case "putus_berobat": return "Putus Berobat";
                case "pindah": return "Pindah";
                case "resisten": return "Resisten";
                default: return status;
            }
        }
    }
}
