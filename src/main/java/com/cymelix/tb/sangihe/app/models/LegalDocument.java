/*
 * Gson target for one legal document: identity, title, type key and label, number, year, size and
 * download count. getFormattedFileSize turns the raw byte count into display text, stepping up
 * through B, KB and MB in binary steps of 1024.
 */
package com.cymelix.tb.sangihe.app.models;

import com.google.gson.annotations.SerializedName;

import java.util.Locale;

/**
 * Model untuk dokumen hukum (peraturan, SK, dan sejenisnya)
 */
public class LegalDocument {

    /**
     * A String, used as the path of the download and increment-download calls.
     */
    @SerializedName("id")
    private String id;

    @SerializedName("title")
    private String title;

    /**
     * Type key; it goes into the saved file name, so it must not be null.
     */
    @SerializedName("type")
    private String type;

    /**
     * Display label of type.
     */
    @SerializedName("type_name")
    private String typeName;

    @SerializedName("document_number")
    private String documentNumber;

    /**
     * A String, because the screens put it straight into a TextView or fall back to "-".
     */
    @SerializedName("year")
    private String year;

    /**
     * Size in bytes.
     */
    @SerializedName("file_size")
    private long fileSize;

    /**
     * Reads 0 when the key is missing; there is no setter, so the value stays as sent.
     */
    @SerializedName("download_count")
    private int downloadCount;

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getType() {
        return type;
    }

    public String getTypeName() {
        return typeName;
    }

    public String getDocumentNumber() {
        return documentNumber;
    }

    public String getYear() {
        return year;
    }

    public int getDownloadCount() {
        return downloadCount;
    }

    /**
     * file_size as "512 B", "12.5 KB" or "1.2 MB" (decimal separator of the default locale).
     */
    public String getFormattedFileSize() {
        // Sizes below 1024 print as whole bytes with no decimals: 1023 gives "1023 B", while 1024
        // moves on to the KB branch as "1.0 KB".
        if (fileSize < 1024) {
            return fileSize + " B";
        }
        if (fileSize < 1024 * 1024) {
            return String.format(Locale.getDefault(), "%.1f KB", fileSize / 1024.0);
        }
        // For example, 2,621,440 bytes / 1,048,576 = 2.5, giving "2.5 MB"; there is no larger
        // unit, so 2 GB prints as "2048.0 MB".
        return String.format(Locale.getDefault(), "%.1f MB", fileSize / (1024.0 * 1024.0));
    }
}
