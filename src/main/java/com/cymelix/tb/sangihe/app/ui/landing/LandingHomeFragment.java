/*
 * Sends three independent requests at once and shows up to five items from each in horizontal
 * lists, keeping a shimmer placeholder until all three have answered. loadData sets
 * pendingApiCalls to 3, and every success or failure callback decrements it through
 * onApiCallCompleted. When the count reaches zero, the shimmer is swapped for the scroll content.
 * The three Call handles are kept so onDestroyView can cancel whatever is still in flight. Items
 * open their detail activity with the item's slug, and the "see all" links replace the container
 * with search or the full news list, with a back stack entry.
 */
package com.cymelix.tb.sangihe.app.ui.landing;

import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.shimmer.ShimmerFrameLayout;
import com.cymelix.tb.sangihe.app.R;
import com.cymelix.tb.sangihe.app.adapters.ArticleAdapter;
import com.cymelix.tb.sangihe.app.adapters.NewsAdapter;
import com.cymelix.tb.sangihe.app.adapters.VideoAdapter;
import com.cymelix.tb.sangihe.app.data.network.ApiClient;
import com.cymelix.tb.sangihe.app.data.network.ApiService;
import com.cymelix.tb.sangihe.app.models.Article;
import com.cymelix.tb.sangihe.app.models.News;
import com.cymelix.tb.sangihe.app.models.Video;
import com.cymelix.tb.sangihe.app.ui.article.ArticleDetailActivity;
import com.cymelix.tb.sangihe.app.ui.news.NewsDetailActivity;
import com.cymelix.tb.sangihe.app.ui.news.NewsListFragment;
import com.cymelix.tb.sangihe.app.ui.search.SearchFragment;
import com.cymelix.tb.sangihe.app.ui.video.VideoDetailActivity;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Landing home screen showing the latest articles, videos and news.
 */
public class LandingHomeFragment extends Fragment {

    private static final String TAG = "LandingHomeFragment";

    private RecyclerView rvArticles, rvVideos, rvNews;
    private TextView tvEmptyNews;
    private ShimmerFrameLayout shimmerLayout;
    private ScrollView contentLayout;

    private ArticleAdapter articleAdapter;
    private VideoAdapter videoAdapter;
    private NewsAdapter newsAdapter;

    private ApiService apiService;
    private List<Article> articleList = new ArrayList<>();
    private List<Video> videoList = new ArrayList<>();
    private List<News> newsList = new ArrayList<>();

    // Counts down the three requests; the shimmer stops once it reaches 0.
    private int pendingApiCalls = 0;

    // Retrofit Call handles (for cancellation in onDestroyView)
    private Call<List<News>> newsCall;
    private Call<List<Article>> articlesCall;
    private Call<List<Video>> videosCall;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_landing_home, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        apiService = ApiClient.getClient().create(ApiService.class);

        // Views and adapters must exist before loadData, because the callbacks write into the
        // adapters and toggle these views.
        initViews(view);
        setupRecyclerViews();

        // Start loading animation. We'll stop it when all data is in.
        shimmerLayout.startShimmer();
        loadData();
    }

    private void initViews(View view) {
        rvArticles = view.findViewById(R.id.rv_articles);
        rvVideos = view.findViewById(R.id.rv_videos);
        rvNews = view.findViewById(R.id.rv_news);
        tvEmptyNews = view.findViewById(R.id.tv_empty_news);

        shimmerLayout = view.findViewById(R.id.shimmer_layout);
        contentLayout = view.findViewById(R.id.content_layout);

        TextView tvLihatSemuaArticles = view.findViewById(R.id.tv_lihat_semua_articles);
        TextView tvLihatSemuaVideos = view.findViewById(R.id.tv_lihat_semua_videos);
        TextView tvLihatSemuaNews = view.findViewById(R.id.tv_lihat_semua_news);

        // Articles and videos share one destination, the search screen; news has its own list
        // screen.
        tvLihatSemuaArticles.setOnClickListener(v -> openSearch());
        tvLihatSemuaVideos.setOnClickListener(v -> openSearch());
        tvLihatSemuaNews.setOnClickListener(v -> openAllNews());
    }

    /**
     * addToBackStack lets Back return to this home screen; replacing it destroys this view, so
     * onDestroyView cancels any pending requests.
     */
    private void openSearch() {
        requireActivity().getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_container, new SearchFragment())
                .addToBackStack("search")
                .commit();
    }

    private void openAllNews() {
        // Navigate to the full news list screen.
        requireActivity().getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_container, new NewsListFragment())
                .addToBackStack("news_list")
                .commit();
    }

    private void setupRecyclerViews() {
        // Articles: Put the data in and open the Detail view on click.
        articleAdapter = new ArticleAdapter(articleList, article -> {
            Intent intent = new Intent(getContext(), ArticleDetailActivity.class);
            // The detail screen receives only the slug under this extra key, so the key must match
            // what ArticleDetailActivity reads.
            intent.putExtra("article_slug", article.getSlug());
            startActivity(intent);
        });
        rvArticles.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.HORIZONTAL, false));
        rvArticles.setAdapter(articleAdapter);

        // Videos: Same as above, but opens the video detail view.
        videoAdapter = new VideoAdapter(videoList, video -> {
            Intent intent = new Intent(getContext(), VideoDetailActivity.class);
            intent.putExtra("video_slug", video.getSlug());
            startActivity(intent);
        });
        rvVideos.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.HORIZONTAL, false));
        rvVideos.setAdapter(videoAdapter);

        // News cards take 75% of the screen width, in pixels.
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        int screenWidth = displayMetrics.widthPixels;
        // Example: on a 1080-pixel-wide screen each news card is (int) (1080 * 0.75) = 810 px; the
        // cast drops any fraction.
        int newsItemWidth = (int) (screenWidth * 0.75);

        // News: full-width mode with a fixed item width
        newsAdapter = new NewsAdapter(newsList, news -> {
            Intent intent = new Intent(getContext(), NewsDetailActivity.class);
            intent.putExtra("news_slug", news.getSlug());
            startActivity(intent);
        });
        // Both fields are set before setAdapter, ahead of any item binding.
        newsAdapter.is_full = true;
        newsAdapter.itemWidthPx = newsItemWidth;

        rvNews.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.HORIZONTAL, false));
        rvNews.setAdapter(newsAdapter);
    }

    private void loadData() {
        // Reset to 3 before any request starts, matching the three loaders below; adding or
        // removing a loader means changing this count.
        pendingApiCalls = 3;
        loadArticles();
        loadVideos();
        loadNews();
    }

    /**
     * synchronized guards the decrement, and runOnUiThread runs the swap on the main thread. Only
     * the callback that brings the count to exactly 0 reveals the content, and nothing is shown if
     * the fragment is no longer added.
     */
    private synchronized void onApiCallCompleted() {
        pendingApiCalls--;
        if (pendingApiCalls == 0 && isAdded()) {
            requireActivity().runOnUiThread(() -> {
                shimmerLayout.stopShimmer();
                shimmerLayout.setVisibility(View.GONE);
                contentLayout.setVisibility(View.VISIBLE);
            });
        }
    }

    private void loadArticles() {
        articlesCall = apiService.getArticles();
        articlesCall.enqueue(new Callback<List<Article>>() {
            @Override
            public void onResponse(Call<List<Article>> call, Response<List<Article>> response) {
                // Counted before the isAdded check, so the counter still moves toward zero for a
                // reply that arrives after detaching.
                onApiCallCompleted();
                if (!isAdded()) return;
                // An empty list is handled like an error and only logged, leaving the previous
                // items and the adapter untouched.
                if (response.isSuccessful() && response.body() != null && !response.body().isEmpty()) {
                    List<Article> articles = response.body();
                    articleList.clear();
                    // Keeps at most the first five: a reply of 8 gives subList(0, 5), and a reply
                    // of 3 gives subList(0, 3).
                    articleList.addAll(articles.subList(0, Math.min(5, articles.size())));
                    articleAdapter.updateData(articleList);
                    Log.d(TAG, "Loaded " + articleList.size() + " articles");
                } else {
                    Log.w(TAG, "Articles response: code=" + response.code());
                }
            }

            @Override
            public void onFailure(Call<List<Article>> call, Throwable t) {
                onApiCallCompleted();
                if (!isAdded()) return;
                Log.e(TAG, "Load articles failed: " + t.getMessage(), t);
            }
        });
    }

    private void loadVideos() {
        videosCall = apiService.getVideos();
        videosCall.enqueue(new Callback<List<Video>>() {
            @Override
            public void onResponse(Call<List<Video>> call, Response<List<Video>> response) {
                onApiCallCompleted();
                if (!isAdded()) return;
                // Same rules as articles: empty or failed replies are only logged, and at most
                // five videos are kept.
                if (response.isSuccessful() && response.body() != null && !response.body().isEmpty()) {
                    List<Video> videos = response.body();
                    videoList.clear();
                    videoList.addAll(videos.subList(0, Math.min(5, videos.size())));
                    videoAdapter.updateData(videoList);
                    Log.d(TAG, "Loaded " + videoList.size() + " videos");
                } else {
                    Log.w(TAG, "Videos response: code=" + response.code());
                }
            }

            @Override
            public void onFailure(Call<List<Video>> call, Throwable t) {
                onApiCallCompleted();
                if (!isAdded()) return;
                Log.e(TAG, "Load videos failed: " + t.getMessage(), t);
            }
        });
    }

    private void loadNews() {
        newsCall = apiService.getNews();
        newsCall.enqueue(new Callback<List<News>>() {
            @Override
            public void onResponse(Call<List<News>> call, Response<List<News>> response) {
                onApiCallCompleted();
                if (!isAdded()) return;
                // Unlike articles and videos, news switches between its list and tvEmptyNews, so
                // an empty or unsuccessful reply shows the empty text.
                if (response.isSuccessful() && response.body() != null && !response.body().isEmpty()) {
                    List<News> allNews = response.body();
                    newsList.clear();
                    newsList.addAll(allNews.subList(0, Math.min(5, allNews.size())));
                    newsAdapter.updateData(newsList);
                    rvNews.setVisibility(View.VISIBLE);
                    tvEmptyNews.setVisibility(View.GONE);
                    Log.d(TAG, "Loaded " + newsList.size() + " news");
                } else {
                    Log.w(TAG, "News response: code=" + response.code());
                    rvNews.setVisibility(View.GONE);
                    tvEmptyNews.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onFailure(Call<List<News>> call, Throwable t) {
                onApiCallCompleted();
                if (!isAdded()) return;
                Log.e(TAG, "Load news failed: " + t.getMessage(), t);
                rvNews.setVisibility(View.GONE);
                tvEmptyNews.setVisibility(View.VISIBLE);
            }
        });
    }

    @Override
    public void onDestroyView() {
        // A cancelled Retrofit call still reports through onFailure, which runs onApiCallCompleted
        // like any other failure.
        super.onDestroyView();
        // Cancel all in-flight API calls
        if (newsCall != null) newsCall.cancel();
        if (articlesCall != null) articlesCall.cancel();
        if (videosCall != null) videosCall.cancel();
        // Stops the animation on this view's shimmer in case a request was still pending when the
        // view went away.
        shimmerLayout.stopShimmer();
    }
}
