/*
 * Gson target for one news item: slug, title, publish time, image link and HTML body. All are kept
 * as raw strings and each is null when its key is absent. The class has only getters, so an
 * instance never changes after parsing.
 */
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

    /**
     * Plain-text title; only content carries HTML.
     */
    @SerializedName("title")
    private String title;

    /**
     * Raw text as sent; the screens expect "yyyy-MM-dd HH:mm:ss".
     */
    @SerializedName("published_at")
    private String publishedAt;

    /**
     * Loaded by Glide as given, so it must be an absolute URL.
     */
    @SerializedName("featured_image")
    private String featuredImage;

    /**
     * HTML body.
     */
    @SerializedName("content")
    private String content;

    public String getSlug() {
        return slug;
    }

    public String getTitle() {
        return title;
    }

    public String getPublishedAt() {
        return publishedAt;
    }

    public String getFeaturedImage() {
        return featuredImage;
    }

    public String getContent() {
        return content;
    }
}
