/*
 * Gson target for one search hit that can be either an article or a video. The type field tells
 * which, and the caller uses it to choose the text field and the detail screen. The two image
 * fields arrive unresolved, leaving the caller to prefer thumbnail_url and to build a full URL
 * when featured_image is only a path.
 */
package com.cymelix.tb.sangihe.app.models;

import com.google.gson.annotations.SerializedName;

/**
 * One hit of GET edukasi/search: an article or a video.
 */
public class SearchResult {

    /**
     * article or video.
     */
    @SerializedName("type")
    private String type;

    /**
     * Opens the article (article_slug) or video (video_slug) detail screen.
     */
    @SerializedName("slug")
    private String slug;

    @SerializedName("title")
    private String title;

    /**
     * Shown for articles.
     */
    @SerializedName("excerpt")
    private String excerpt;

    /**
     * Shown for videos.
     */
    @SerializedName("description")
    private String description;

    /**
     * Category text as sent, for either kind of hit.
     */
    @SerializedName("category")
    private String category;

    /**
     * Expected as "yyyy-MM-dd HH:mm:ss"; other text is shown as sent.
     */
    @SerializedName("created_at")
    private String createdAt;

    /**
     * Absolute URL; preferred over featured_image.
     */
    @SerializedName("thumbnail_url")
    private String thumbnailUrl;

    /**
     * Either an absolute URL or a path below the storage folder.
     */
    @SerializedName("featured_image")
    private String featuredImage;

    public String getType() {
        return type;
    }

    public String getSlug() {
        return slug;
    }

    public String getTitle() {
        return title;
    }

    public String getExcerpt() {
        return excerpt;
    }

    public String getDescription() {
        return description;
    }

    public String getCategory() {
        return category;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    /**
     * Named with an underscore, unlike the other getters; callers must use this exact name.
     */
    public String getFeatured_image() {
        return featuredImage;
    }
}
