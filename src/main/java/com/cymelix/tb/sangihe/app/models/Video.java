package com.cymelix.tb.sangihe.app.models;

import com.google.gson.annotations.SerializedName;

/**
 * Model untuk video edukasi
 */
public class Video {

    /**
     * Sent as the Intent extra video_slug from the home lists; GET edukasi/videos/{slug} takes it.
     */
    @SerializedName("slug")
    private String slug;

    public String getSlug() {
        return slug;
    }
}
