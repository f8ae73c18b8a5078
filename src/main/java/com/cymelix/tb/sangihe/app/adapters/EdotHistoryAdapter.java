/*
 * Binds a list of Item records to rows inflated from item_edot_history and shows each record's
 * date, status, upload method and optional note. The date is turned into a relative label: today,
 * yesterday, a weekday name for the last several days, or an Indonesian day-month-year form. A
 * click reads the row's current adapter position when it happens and passes that Item to the
 * listener. updateData swaps the whole list and redraws every row.
 */
package com.cymelix.tb.sangihe.app.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.cymelix.tb.sangihe.app.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class EdotHistoryAdapter extends RecyclerView.Adapter<EdotHistoryAdapter.ViewHolder> {

    /**
     * The list passed to the constructor or updateData is kept as given, not copied, and may be
     * null; getItemCount then reports zero rows.
     */
    private List<Item> items;
    private OnItemClickListener listener;

    public interface OnItemClickListener {
        void onItemClick(Item item);
    }

    /**
     * Immutable value holder: all six fields are final and set once by the constructor. videoUrl
     * and id are not read anywhere in this adapter.
     */
    public static class Item {
        private final String id;
        private final String date;
        private final String status;
        private final String uploadMethod;
        private final String note;
        private final String videoUrl;

        public Item(String id, String date, String status, String uploadMethod, String note, String videoUrl) {
            this.id = id;
            this.date = date;
            this.status = status;
            this.uploadMethod = uploadMethod;
            this.note = note;
            this.videoUrl = videoUrl;
        }

        // Getters
        public String getId() { return id; }
        public String getDate() { return date; }
        public String getStatus() { return status; }
        public String getUploadMethod() { return uploadMethod; }
        public String getNote() { return note; }
        public String getVideoUrl() { return videoUrl; }
    }

    public EdotHistoryAdapter(List<Item> items, OnItemClickListener listener) {
        this.items = items;
        this.listener = listener;
    }

    /**
     * Replaces the list reference and calls notifyDataSetChanged, so every visible row is rebound
     * from the new list. No per-item change events are sent.
     */
    public void updateData(List<Item> newItems) {
        this.items = newItems;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_edot_history, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        Item item = items.get(position);
        holder.bind(item);

        // The position is read again at click time instead of using the bind-time position,
        // because rows can move between bind and click. NO_POSITION means the holder is no longer
        // tied to an item, so the click is dropped.
        holder.itemView.setOnClickListener(v -> {
            if (listener != null) {
                int pos = holder.getAdapterPosition();
                if (pos != RecyclerView.NO_POSITION) {
                    listener.onItemClick(items.get(pos));
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return items != null ? items.size() : 0;
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView tvDate, tvStatus, tvMethod, tvNote;

        ViewHolder(@NonNull View itemView) {
            super(itemView);
            tvDate = itemView.findViewById(R.id.tv_log_date);
            tvStatus = itemView.findViewById(R.id.tv_log_status);
            tvMethod = itemView.findViewById(R.id.tv_log_method);
            tvNote = itemView.findViewById(R.id.tv_log_note);
        }

        /**
         * Sets every view on each call, so a recycled holder keeps nothing from the item it showed
         * before.
         */
        void bind(Item item) {
            // Format tanggal
            tvDate.setText(formatDate(item.getDate()));

            // Set status dengan warna
            if ("local_pending".equals(item.getStatus())) {
                // Both "local_pending" and "pending" use the warning color but get different
                // labels. A status outside the four known values is shown as it is, in the
                // secondary text color.
                tvStatus.setText("Tertunda");
                tvStatus.setTextColor(ContextCompat.getColor(itemView.getContext(), R.color.warning));
            } else if ("pending".equals(item.getStatus())) {
                tvStatus.setText("Menunggu");
                tvStatus.setTextColor(ContextCompat.getColor(itemView.getContext(), R.color.warning));
            } else if ("valid".equals(item.getStatus())) {
                tvStatus.setText("Terverifikasi");
                tvStatus.setTextColor(ContextCompat.getColor(itemView.getContext(), R.color.success));
            } else if ("invalid".equals(item.getStatus())) {
                tvStatus.setText("Tidak Valid");
                tvStatus.setTextColor(ContextCompat.getColor(itemView.getContext(), R.color.error));
            } else {
                tvStatus.setText(item.getStatus());
                tvStatus.setTextColor(ContextCompat.getColor(itemView.getContext(), R.color.text_secondary));
            }

            // Set metode upload
            String method = item.getUploadMethod();
            // Only the exact value "delayed" shows "Tertunda". Null or any other value shows
            // "Real-time".
            if ("delayed".equals(method)) {
                tvMethod.setText("Tertunda");
            } else {
                tvMethod.setText("Real-time");
            }

            // Tampilkan atau sembunyikan catatan
            if (item.getNote() != null && !item.getNote().isEmpty()) {
                tvNote.setVisibility(View.VISIBLE);
                tvNote.setText(item.getNote());
            } else {
                // The note view must be hidden again in this branch, or a recycled row would still
                // show the note of its previous item.
                tvNote.setVisibility(View.GONE);
            }
        }

        /**
         * Null or empty input gives "-". If parsing throws, the raw string is returned unchanged.
         */
        private String formatDate(String dateStr) {
            if (dateStr == null || dateStr.isEmpty()) return "-";
            try {
                // "T" becomes a space and everything from the first "." is dropped, so fractional
                // seconds and anything after them are cut. parse(String) reads only the leading
                // "yyyy-MM-dd HH:mm:ss" part and ignores text after it. A trailing "Z" is read as
                // UTC; any other time is taken in the device's default time zone.
                String normalizedDate = dateStr.replace("T", " ");
                if (normalizedDate.contains(".")) {
                    normalizedDate = normalizedDate.substring(0, normalizedDate.indexOf("."));
                }

                SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                // The check uses the original string, because the trailing "Z" of a string with
                // fractional seconds has already been cut from normalizedDate.
                if (dateStr.endsWith("Z")) {
                    inputFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                }
                Date date = inputFormat.parse(normalizedDate);
                if (date == null) return dateStr;

                // Both calendars use the device's default time zone, so "today" and "yesterday"
                // are decided by local calendar days even when the input was parsed as UTC.
                Calendar now = Calendar.getInstance();
                Calendar dateCal = Calendar.getInstance();
                dateCal.setTime(date);

                SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());

                // Cek apakah hari ini
                if (now.get(Calendar.YEAR) == dateCal.get(Calendar.YEAR) &&
                        now.get(Calendar.DAY_OF_YEAR) == dateCal.get(Calendar.DAY_OF_YEAR)) {
                    // A timestamp from earlier the same local day gives "Hari ini, " plus the
                    // 24-hour time, for example "Hari ini, 08:15".
                    return "Hari ini, " + timeFormat.format(date);
                }

                // Cek apakah kemarin
                Calendar yesterday = (Calendar) now.clone();
                // Moving the clone back one day also handles year boundaries, so the YEAR and
                // DAY_OF_YEAR pair still matches the previous calendar day.
                yesterday.add(Calendar.DAY_OF_YEAR, -1);
                if (yesterday.get(Calendar.YEAR) == dateCal.get(Calendar.YEAR) &&
                        yesterday.get(Calendar.DAY_OF_YEAR) == dateCal.get(Calendar.DAY_OF_YEAR)) {
                    return "Kemarin, " + timeFormat.format(date);
                }

                // Cek apakah dalam 7 hari terakhir
                Calendar weekAgo = (Calendar) now.clone();
                // weekAgo keeps the current clock time, and after() is strict. So an entry exactly
                // six calendar days back shows a weekday only if its time of day is later than
                // now. Otherwise it falls through to the full date.
                weekAgo.add(Calendar.DAY_OF_YEAR, -6);
                if (dateCal.after(weekAgo)) {
                    String[] days = {"Minggu", "Senin", "Selasa", "Rabu", "Kamis", "Jumat", "Sabtu"};
                    // Calendar.DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so
                    // subtracting 1 indexes this array, which starts at "Minggu".
                    String dayName = days[dateCal.get(Calendar.DAY_OF_WEEK) - 1];
                    return dayName + ", " + timeFormat.format(date);
                }

                // Default format
                SimpleDateFormat outputFormat = new SimpleDateFormat("d MMM yyyy", Locale.forLanguageTag("id-ID"));
                // Older entries use the Indonesian locale for month names, in the form day,
                // abbreviated month, four-digit year.
                return outputFormat.format(date);
            } catch (Exception e) {
                return dateStr;
            }
        }
    }
}
