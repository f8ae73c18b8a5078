/*
 * Gson target for one educational video: a slug for navigation, title, description, and two
 * absolute links for the preview image and the file. All values are raw strings, null when their
 * key is absent, and the class offers only getters.
 */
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

    @SerializedName("title")
    private String title;

    /**
     * Plain text as sent; no length limit is applied here.
     */
    @SerializedName("description")
    private String description;

    /**
     * Absolute URL of the preview image, loaded by Glide as given.
     */
    @SerializedName("thumbnail_url")
    private String thumbnailUrl;

    /**
     * Absolute URL of the video file, played as given.
     */
    @SerializedName("video_url")
    private String videoUrl;

    public String getSlug() {
        return slug;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public String getVideoUrl() {
        return videoUrl;
    }
}
