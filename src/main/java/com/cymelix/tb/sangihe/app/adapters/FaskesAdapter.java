/*
 * Shows health facility records as cards with name, type, address, distance and a masked phone
 * number. It reports three separate user actions, a card click, a direction button and a call
 * button, through one listener interface. Each bind attaches fresh click handlers that capture
 * that row's FaskesInfo, and the type chip's background color is chosen from the facility's raw
 * type.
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
import com.cymelix.tb.sangihe.app.models.FaskesInfo;
import com.cymelix.tb.sangihe.app.utils.StringUtils;

import java.util.List;

public class FaskesAdapter extends RecyclerView.Adapter<FaskesAdapter.FaskesViewHolder> {

    /**
     * Kept by reference as given, and may be null, in which case no rows are shown.
     */
    private List<FaskesInfo> faskesList;
    private OnFaskesClickListener listener;

    public interface OnFaskesClickListener {
        void onFaskesClick(FaskesInfo faskes);
        void onDirectionClick(FaskesInfo faskes);
        void onCallClick(FaskesInfo faskes);
    }

    public FaskesAdapter(List<FaskesInfo> faskesList, OnFaskesClickListener listener) {
        this.faskesList = faskesList;
        this.listener = listener;
    }

    @Override
    public FaskesViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_faskes, parent, false);
        return new FaskesViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull FaskesViewHolder holder, int position) {
        FaskesInfo faskes = faskesList.get(position);
        holder.bind(faskes);

        // These handlers capture the facility object bound at this moment. Setting them on every
        // bind replaces the handlers left by a recycled row's previous item.
        holder.cardView.setOnClickListener(v -> {
            if (listener != null) {
                listener.onFaskesClick(faskes);
            }
        });

        holder.btnDirection.setOnClickListener(v -> {
            if (listener != null) {
                listener.onDirectionClick(faskes);
            }
        });

        holder.btnCall.setOnClickListener(v -> {
            if (listener != null) {
                listener.onCallClick(faskes);
            }
        });
    }

    @Override
    public int getItemCount() {
        // Guards against a null list, so the RecyclerView sees zero items instead of failing.
        return faskesList != null ? faskesList.size() : 0;
    }

    public void updateData(List<FaskesInfo> newList) {
        this.faskesList = newList;
        notifyDataSetChanged();
    }

    static class FaskesViewHolder extends RecyclerView.ViewHolder {
        CardView cardView;
        TextView tvName, tvType, tvAddress, tvDistance, tvPhone;
        ImageView btnDirection, btnCall;

        FaskesViewHolder(@NonNull View itemView) {
            super(itemView);
            cardView = itemView.findViewById(R.id.card_faskes);
            tvName = itemView.findViewById(R.id.tv_name);
            tvType = itemView.findViewById(R.id.tv_type);
            tvAddress = itemView.findViewById(R.id.tv_address);
            tvDistance = itemView.findViewById(R.id.tv_distance);
            tvPhone = itemView.findViewById(R.id.tv_phone);
            btnDirection = itemView.findViewById(R.id.btn_direction);
            btnCall = itemView.findViewById(R.id.btn_call);
        }

        void bind(FaskesInfo faskes) {
            tvName.setText(faskes.getName());
            tvType.setText(faskes.getTypeName());
            tvAddress.setText(faskes.getFullAddress());
            tvDistance.setText(faskes.getFormattedDistance());
            // Only a non-null phone is passed to StringUtils.maskPhone. A missing phone shows "-".
            tvPhone.setText(faskes.getPhone() != null ? StringUtils.maskPhone(faskes.getPhone()) : "-");

            int chipColor;
            // getType() must not return null, because a switch on a null String throws. Both
            // hospital types share one color, and any unlisted type gets the clinic color.
            switch (faskes.getType()) {
                case "puskesmas":
                    chipColor = R.color.primary;
                    break;
                case "rumah_sakit_kabupaten":
                case "rumah_sakit_provinsi":
                    chipColor = R.color.hospital;
                    break;
                default:
                    chipColor = R.color.clinic;
                    break;
            }
            // Sets the color on every bind, so a recycled chip never keeps the previous facility's
            // color.
            tvType.setBackgroundColor(itemView.getContext().getColor(chipColor));
        }
    }
}
