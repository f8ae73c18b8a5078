/*
 * Groups the news, article and video lists of a public home payload as Gson maps them. There are
 * no setters, and each list is null rather than empty when its key is absent.
 */
package com.cymelix.tb.sangihe.app.models;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Model for Public Home Data
 */
public class PublicHomeData {

    @SerializedName("news")
    private List<News> news;

    @SerializedName("articles")
    private List<Article> articles;

    @SerializedName("videos")
    private List<Video> videos;

    public List<News> getNews() {
        return news;
    }

    public List<Article> getArticles() {
        return articles;
    }

    public List<Video> getVideos() {
        return videos;
    }
}
