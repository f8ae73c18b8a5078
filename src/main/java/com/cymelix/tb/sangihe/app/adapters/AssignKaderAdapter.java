/*
 * Binds Patient objects to item_assign_kader rows, showing each patient's user name next to the
 * name of the kader assigned to them. A tap on a row hands that patient to the listener given at
 * construction. updateData replaces the list reference and redraws every row.
 */
package com.cymelix.tb.sangihe.app.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.cymelix.tb.sangihe.app.R;
import com.cymelix.tb.sangihe.app.models.Patient;

import java.util.List;

/**
 * Shows each patient with the kader assigned to them.
 */
public class AssignKaderAdapter extends RecyclerView.Adapter<AssignKaderAdapter.ViewHolder> {

    private List<Patient> patientList;
    private final OnPatientClickListener listener;

    public interface OnPatientClickListener {
        void onPatientClick(Patient patient);
    }

    public AssignKaderAdapter(List<Patient> patientList, OnPatientClickListener listener) {
        this.patientList = patientList;
        this.listener = listener;
    }

    public void updateData(List<Patient> newList) {
        this.patientList = newList;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_assign_kader, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        Patient patient = patientList.get(position);
        // A patient with no nested user shows "-" rather than failing on the missing object.
        holder.tvName.setText(patient.getUser() != null ? patient.getUser().getName() : "-");
        // When no kader object came back for the patient, the fixed text "Belum ada kader" is
        // shown instead of a name.
        holder.tvKader.setText(patient.getKader() != null ? patient.getKader().getName() : "Belum ada kader");
        // The listener is called with no null check, so a non-null listener must be passed to the
        // constructor.
        holder.itemView.setOnClickListener(v -> listener.onPatientClick(patient));
    }

    @Override
    public int getItemCount() {
        // A null list shows no rows, so onBindViewHolder never reads from it.
        return patientList != null ? patientList.size() : 0;
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView tvName, tvKader;

        ViewHolder(@NonNull View itemView) {
            super(itemView);
            tvName = itemView.findViewById(R.id.tv_name);
            tvKader = itemView.findViewById(R.id.tv_kader);
        }
    }
}
