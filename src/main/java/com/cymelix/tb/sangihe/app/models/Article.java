/*
 * Gson model of an education article, used for list cards and the detail screen. Every field is
 * filled by parsing and only read after that, since the class has no setters.
 */
package com.cymelix.tb.sangihe.app.models;

import com.google.gson.annotations.SerializedName;

/**
 * Model untuk artikel edukasi
 */
public class Article {

    /**
     * Sent as the Intent extra article_slug; ArticleDetailActivity loads the article with GET
     * edukasi/articles/{slug}.
     */
    @SerializedName("slug")
    private String slug;

    @SerializedName("title")
    private String title;

    @SerializedName("category")
    private String category;

    /**
     * Nested object parsed with the User model; only its name is shown.
     */
    @SerializedName("author")
    private User author;

    /**
     * Raw text as sent; the detail screen expects "yyyy-MM-dd HH:mm:ss".
     */
    @SerializedName("published_at")
    private String publishedAt;

    /**
     * A missing key leaves the int default of 0, so zero cannot tell an unviewed article from an
     * absent count.
     */
    @SerializedName("view_count")
    private int viewCount;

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

    /**
     * May be null if the reply omits slug, in which case the detail request has no path value to
     * use.
     */
    public String getSlug() {
        return slug;
    }

    public String getTitle() {
        return title;
    }

    public String getCategory() {
        return category;
    }

    public User getAuthor() {
        return author;
    }

    public String getPublishedAt() {
        return publishedAt;
    }

    public int getViewCount() {
        return viewCount;
    }

    public String getFeaturedImage() {
        return featuredImage;
    }

    public String getContent() {
        return content;
    }
}
