package com.cymelix.tb.sangihe.app.models;

import com.google.gson.annotations.SerializedName;

/**
 * Model untuk berita
 */
public class News {

    /**
     * Sent as the Intent extra news_slug from the home lists; GET news/{slug} takes it.
     */
    @SerializedName("slug")
    private String slug;

    public String getSlug() {
        return slug;
    }
}
