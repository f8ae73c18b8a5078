/*
 * Shows legal documents as cards with type, title, number, year, file size and download count.
 * Card clicks and download-button clicks go to one listener through separate callbacks. Handlers
 * are attached on each bind and capture that row's LegalDocument, and updateData replaces the
 * whole list and redraws it.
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
import com.cymelix.tb.sangihe.app.models.LegalDocument;

import java.util.List;

public class LegalDocumentAdapter extends RecyclerView.Adapter<LegalDocumentAdapter.ViewHolder> {

    /**
     * The list is kept as given and may be null. getItemCount returns zero in that case.
     */
    private List<LegalDocument> documents;
    private OnDocumentClickListener listener;

    public interface OnDocumentClickListener {
        void onDocumentClick(LegalDocument document);
        void onDownloadClick(LegalDocument document);
    }

    public LegalDocumentAdapter(List<LegalDocument> documents, OnDocumentClickListener listener) {
        this.documents = documents;
        this.listener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_legal_document, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        LegalDocument document = documents.get(position);
        holder.bind(document);

        // The lambdas capture the document from this bind, and they are set again each time a
        // holder is reused for another item.
        holder.cardView.setOnClickListener(v -> {
            if (listener != null) {
                listener.onDocumentClick(document);
            }
        });

        holder.btnDownload.setOnClickListener(v -> {
            if (listener != null) {
                listener.onDownloadClick(document);
            }
        });
    }

    @Override
    public int getItemCount() {
        return documents != null ? documents.size() : 0;
    }

    public void updateData(List<LegalDocument> newList) {
        this.documents = newList;
        notifyDataSetChanged();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        CardView cardView;
        TextView tvType, tvTitle, tvDocumentNumber, tvYear, tvFileSize, tvDownloadCount;
        ImageView btnDownload;

        ViewHolder(@NonNull View itemView) {
            super(itemView);
            cardView = itemView.findViewById(R.id.card_document);
            tvType = itemView.findViewById(R.id.tv_type);
            tvTitle = itemView.findViewById(R.id.tv_title);
            tvDocumentNumber = itemView.findViewById(R.id.tv_document_number);
            tvYear = itemView.findViewById(R.id.tv_year);
            tvFileSize = itemView.findViewById(R.id.tv_file_size);
            tvDownloadCount = itemView.findViewById(R.id.tv_download_count);
            btnDownload = itemView.findViewById(R.id.btn_download);
        }

        void bind(LegalDocument document) {
            tvType.setText(document.getTypeName());
            tvTitle.setText(document.getTitle());
            // A non-null number is prefixed with "No. ". A null number or year shows "-" instead.
            tvDocumentNumber.setText(document.getDocumentNumber() != null ? "No. " + document.getDocumentNumber() : "-");
            tvYear.setText(document.getYear() != null ? document.getYear() : "-");
            tvFileSize.setText(document.getFormattedFileSize());
            // The count is concatenated with a fixed English suffix, so a count of 3 shows "3
            // downloads".
            tvDownloadCount.setText(document.getDownloadCount() + " downloads");
        }
    }
}
