/*
 * Shows early-warning items in a RecyclerView, one row per item with title, message, a coloured
 * level badge and a deadline. The adapter keeps the list it is given. updateData replaces that
 * list and redraws every row, and a null list shows no rows.
 */
package com.cymelix.tb.sangihe.app.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.cymelix.tb.sangihe.app.R;
import com.cymelix.tb.sangihe.app.models.EarlyWarningResponse;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

public class EarlyWarningAdapter extends RecyclerView.Adapter<EarlyWarningAdapter.WarningViewHolder> {

    private List<EarlyWarningResponse.WarningItem> warningList;

    public EarlyWarningAdapter(List<EarlyWarningResponse.WarningItem> warningList) {
        this.warningList = warningList;
    }

    @NonNull
    @Override
    public WarningViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_early_warning, parent, false);
        return new WarningViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull WarningViewHolder holder, int position) {
        EarlyWarningResponse.WarningItem warning = warningList.get(position);
        holder.bind(warning);
    }

    @Override
    public int getItemCount() {
        return warningList != null ? warningList.size() : 0;
    }

    public void updateData(List<EarlyWarningResponse.WarningItem> newList) {
        this.warningList = newList;
        notifyDataSetChanged();
    }

    static class WarningViewHolder extends RecyclerView.ViewHolder {
        TextView tvTitle, tvMessage, tvLevel, tvDeadline;

        WarningViewHolder(View itemView) {
            super(itemView);
            tvTitle = itemView.findViewById(R.id.tv_title);
            tvMessage = itemView.findViewById(R.id.tv_message);
            tvLevel = itemView.findViewById(R.id.tv_level);
            tvDeadline = itemView.findViewById(R.id.tv_deadline);
        }

        void bind(EarlyWarningResponse.WarningItem warning) {
            tvTitle.setText(warning.getTitle());
            tvMessage.setText(warning.getMessage());

            String level = warning.getLevel();
            // Only "kader" and "puskesmas" are recognised. Any other level, null included, is
            // shown as Kabupaten with the error colour.
            if ("kader".equals(level)) {
                tvLevel.setText("Kader");
                tvLevel.setBackgroundColor(itemView.getContext().getColor(R.color.info));
            } else if ("puskesmas".equals(level)) {
                tvLevel.setText("Puskesmas");
                tvLevel.setBackgroundColor(itemView.getContext().getColor(R.color.warning));
            } else {
                tvLevel.setText("Kabupaten");
                tvLevel.setBackgroundColor(itemView.getContext().getColor(R.color.error));
            }

            if (warning.getDeadline() != null) {
                try {
                    // The deadline is parsed and then formatted with the same pattern, so a value
                    // that parses is shown in that layout. DateFormat.parse may stop before the
                    // end of the text, so trailing parts such as fractional seconds are dropped.
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                    java.util.Date date = sdf.parse(warning.getDeadline());
                    tvDeadline.setText("Deadline: " + sdf.format(date));
                } catch (Exception e) {
                    // Text that does not match the pattern is shown as received.
                    tvDeadline.setText("Deadline: " + warning.getDeadline());
                }
            } else {
                // Cleared explicitly so a recycled row does not keep the previous item's deadline.
                tvDeadline.setText("");
            }
        }
    }
}
