/*
 * Lists Kader records as cards showing name, village, patient count and active status, and
 * forwards card clicks and call-button clicks to one listener. Click handlers are attached on each
 * bind and capture the Kader for that row. updateData swaps the list reference and redraws all
 * rows.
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
import com.cymelix.tb.sangihe.app.models.Kader;

import java.util.List;

public class KaderAdapter extends RecyclerView.Adapter<KaderAdapter.KaderViewHolder> {

    /**
     * Held by reference, not copied. A null list shows no rows.
     */
    private List<Kader> kaderList;
    private OnKaderClickListener listener;

    public interface OnKaderClickListener {
        void onKaderClick(Kader kader);
        void onCallClick(Kader kader);
    }

    public KaderAdapter(List<Kader> kaderList, OnKaderClickListener listener) {
        this.kaderList = kaderList;
        this.listener = listener;
    }

    @Override
    public KaderViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_kader, parent, false);
        return new KaderViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull KaderViewHolder holder, int position) {
        Kader kader = kaderList.get(position);
        holder.bind(kader);

        // The handler captures the Kader bound here and is replaced on every bind, so a recycled
        // card always reports its current item.
        holder.cardView.setOnClickListener(v -> {
            if (listener != null) {
                listener.onKaderClick(kader);
            }
        });

        holder.btnCall.setOnClickListener(v -> {
            if (listener != null) {
                listener.onCallClick(kader);
            }
        });
    }

    @Override
    public int getItemCount() {
        return kaderList != null ? kaderList.size() : 0;
    }

    public void updateData(List<Kader> newList) {
        this.kaderList = newList;
        notifyDataSetChanged();
    }

    static class KaderViewHolder extends RecyclerView.ViewHolder {
        CardView cardView;
        TextView tvName, tvVillage, tvPatientCount, tvStatus;
        ImageView btnCall;

        KaderViewHolder(@NonNull View itemView) {
            super(itemView);
            cardView = itemView.findViewById(R.id.card_kader);
            tvName = itemView.findViewById(R.id.tv_name);
            tvVillage = itemView.findViewById(R.id.tv_village);
            tvPatientCount = itemView.findViewById(R.id.tv_patient_count);
            tvStatus = itemView.findViewById(R.id.tv_status);
            btnCall = itemView.findViewById(R.id.btn_call);
        }

        void bind(Kader kader) {
            tvName.setText(kader.getName());
            // A null village name shows "-". The count is appended to text, so 12 patients
            // displays as "12 pasien".
            tvVillage.setText(kader.getVillageName() != null ? kader.getVillageName() : "-");
            tvPatientCount.setText(kader.getPatientCount() + " pasien");

            // Both branches set the label and the color, so a recycled row never keeps the
            // previous kader's status.
            if (kader.isActive()) {
                tvStatus.setText("Aktif");
                tvStatus.setTextColor(itemView.getContext().getColor(R.color.success));
            } else {
                tvStatus.setText("Tidak Aktif");
                tvStatus.setTextColor(itemView.getContext().getColor(R.color.error));
            }
        }
    }
}
