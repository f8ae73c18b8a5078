/*
 * Lists doctors in a RecyclerView using one card layout. Each card's consultation and call buttons
 * are shown or hidden according to the role set through setUserRole. Taps on the card and on both
 * buttons go to the single listener given to the constructor. The role starts as null, which hides
 * both buttons. A later setUserRole triggers no refresh, so it only reaches rows bound afterwards,
 * for example after updateData.
 */
package com.cymelix.tb.sangihe.app.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.cymelix.tb.sangihe.app.R;
import com.cymelix.tb.sangihe.app.models.Doctor;

import java.util.HashMap;
import java.util.List;

public class DoctorAdapter extends RecyclerView.Adapter<DoctorAdapter.DokterViewHolder> {

    private List<Doctor> dokterList;
    private OnDokterClickListener listener;
    private String userRole;

    /**
     * Ranks roles from 0 to 4. canConsult looks up both the user's role and the doctor's
     * specialization string here, so a specialization that is not one of these keys never allows a
     * consultation.
     */
    private static final HashMap<String, Integer> ROLE_LEVEL = new HashMap<>();
    static {
        ROLE_LEVEL.put("pasien", 0);
        ROLE_LEVEL.put("kader", 1);
        ROLE_LEVEL.put("petugas_puskesmas", 2);
        ROLE_LEVEL.put("dokter_puskesmas", 3);
        ROLE_LEVEL.put("dokter_spesialis", 4);
    }

    public interface OnDokterClickListener {
        void onDokterClick(Doctor dokter);
        void onConsultationClick(Doctor dokter);
        void onCallClick(Doctor dokter);
    }

    public DoctorAdapter(List<Doctor> dokterList, OnDokterClickListener listener) {
        this.dokterList = dokterList;
        this.listener = listener;
        this.userRole = null;
    }

    public void setUserRole(String role) {
        this.userRole = role;
    }

    /**
     * Allows a consultation only with a doctor exactly one rank above the user. A kader (1) may
     * consult a petugas_puskesmas (2) but not a dokter_puskesmas (3), and a dokter_spesialis (4)
     * has no one above. Unknown or null roles give false.
     */
    private boolean canConsult(Doctor doctor) {
        if (userRole == null) return false;

        Integer userLevel = ROLE_LEVEL.get(userRole);
        String doctorRole = doctor.getSpecialization();
        Integer doctorLevel = ROLE_LEVEL.get(doctorRole);

        return userLevel != null && doctorLevel != null && doctorLevel == userLevel + 1;
    }

    /**
     * Depends on the user's role alone, so the call button shows on every card or on none.
     */
    private boolean canCall() {
        return "dokter_puskesmas".equals(userRole) || "dokter_spesialis".equals(userRole);
    }

    @NonNull
    @Override
    public DokterViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_dokter, parent, false);
        return new DokterViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull DokterViewHolder holder, int position) {
        Doctor dokter = dokterList.get(position);
        holder.bind(dokter);

        // Listeners are set on every bind because holders are reused; each lambda captures the
        // doctor at this position.
        holder.cardView.setOnClickListener(v -> {
            if (listener != null) {
                listener.onDokterClick(dokter);
            }
        });

        // Logic Konsultasi
        boolean canConsultFlag = canConsult(dokter);
        // Visibility is set both ways, since a recycled card may carry the previous doctor's
        // state.
        holder.btnConsultation.setVisibility(canConsultFlag ? View.VISIBLE : View.GONE);
        holder.btnConsultation.setOnClickListener(v -> {
            if (listener != null) {
                listener.onConsultationClick(dokter);
            }
        });

        // Logic Telepon
        boolean canCallFlag = canCall();
        holder.btnCall.setVisibility(canCallFlag ? View.VISIBLE : View.GONE);
        holder.btnCall.setOnClickListener(v -> {
            if (listener != null) {
                listener.onCallClick(dokter);
            }
        });
    }

    @Override
    public int getItemCount() {
        return dokterList != null ? dokterList.size() : 0;
    }

    public void updateData(List<Doctor> newList) {
        this.dokterList = newList;
        notifyDataSetChanged();
    }

    static class DokterViewHolder extends RecyclerView.ViewHolder {
        TextView tvName, tvSpecialization, tvExperience, tvRating, tvConsultationCount;
        CardView cardView;
        ImageView btnConsultation, btnCall;

        DokterViewHolder(View itemView) {
            super(itemView);
            cardView = itemView.findViewById(R.id.card_dokter);
            tvName = itemView.findViewById(R.id.tv_name);
            tvSpecialization = itemView.findViewById(R.id.tv_specialization);
            tvExperience = itemView.findViewById(R.id.tv_experience);
            tvRating = itemView.findViewById(R.id.tv_rating);
            tvConsultationCount = itemView.findViewById(R.id.tv_consultation_count);
            btnConsultation = itemView.findViewById(R.id.btn_consultation);
            btnCall = itemView.findViewById(R.id.btn_call);
        }

        void bind(Doctor dokter) {
            String name = dokter.getName();
            tvName.setText(name != null ? name : "Dokter");

            String specialization = dokter.getSpecialization_name();
            // An empty or null display name falls back to the raw specialization code. If that is
            // null too, the card shows "Umum".
            if (specialization == null || specialization.isEmpty()) {
                specialization = dokter.getSpecialization();
            }
            tvSpecialization.setText(specialization != null ? specialization : "Umum");

            int experience = dokter.getExperienceYears();
            // Zero or negative years show the not-available text.
            if (experience > 0) {
                tvExperience.setText(experience + " tahun");
            } else {
                tvExperience.setText("Pengalaman tidak tersedia");
            }

            double rating = dokter.getRating();
            // String.format uses the default locale, so a rating of 4.5 shows as "4.5 ★" or "4,5
            // ★" depending on the device.
            tvRating.setText(String.format("%.1f ★", rating));
            int count = dokter.getConsultationCount();
            tvConsultationCount.setText(count + " konsultasi");
        }
    }
}
