/*
 * Lists all news from the API in a vertical RecyclerView and opens NewsDetailActivity with the
 * tapped item's slug. onViewCreated wires the adapter to the fragment's own list, then loadNews
 * fills that list from one Retrofit call. The callback shows either the list or an empty message.
 * Both callbacks check isAdded before touching views, and the call is cancelled in onDestroyView.
 */
package com.cymelix.tb.sangihe.app.ui.news;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cymelix.tb.sangihe.app.R;
import com.cymelix.tb.sangihe.app.adapters.NewsAdapter;
import com.cymelix.tb.sangihe.app.data.network.ApiClient;
import com.cymelix.tb.sangihe.app.data.network.ApiService;
import com.cymelix.tb.sangihe.app.models.News;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * All news as a list; a tap opens the news detail.
 */
public class NewsListFragment extends Fragment {

    private static final String TAG = "NewsListFragment";

    private RecyclerView rvNews;
    private ProgressBar progressBar;
    private TextView tvEmpty;

    private NewsAdapter newsAdapter;
    /**
     * Shared with the adapter: it is handed to the constructor and refilled in place on each
     * successful load. It outlives the view, so it still holds the old items when a new view is
     * created.
     */
    private List<News> newsList = new ArrayList<>();
    private Call<List<News>> newsCall;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_news_list, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        rvNews = view.findViewById(R.id.rv_news);
        progressBar = view.findViewById(R.id.progress_bar);
        tvEmpty = view.findViewById(R.id.tv_empty);

        newsAdapter = new NewsAdapter(newsList, news -> {
            Intent intent = new Intent(getContext(), NewsDetailActivity.class);
            // The detail screen closes itself if this slug is null.
            intent.putExtra(NewsDetailActivity.EXTRA_NEWS_SLUG, news.getSlug());
            startActivity(intent);
        });
        // Cards span the list's width.
        newsAdapter.is_full = true;
        newsAdapter.itemWidthPx = ViewGroup.LayoutParams.MATCH_PARENT;
        rvNews.setLayoutManager(new LinearLayoutManager(getContext()));
        rvNews.setAdapter(newsAdapter);

        loadNews();
    }

    private void loadNews() {
        progressBar.setVisibility(View.VISIBLE);
        ApiService apiService = ApiClient.getClient().create(ApiService.class);
        newsCall = apiService.getNews();
        newsCall.enqueue(new Callback<List<News>>() {
            @Override
            public void onResponse(Call<List<News>> call, Response<List<News>> response) {
                // A reply can arrive after the fragment has left its activity. Returning here
                // keeps it from updating a screen that is no longer shown.
                if (!isAdded()) return;
                progressBar.setVisibility(View.GONE);
                // An empty list is handled like an error or a missing body. All three hide the
                // list and show the empty text, so a failure and having no news look the same to
                // the user.
                if (response.isSuccessful() && response.body() != null && !response.body().isEmpty()) {
                    // Clearing before adding replaces the items rather than appending them. When
                    // the view is recreated and loadNews runs again on the same list, the items
                    // are not doubled.
                    newsList.clear();
                    newsList.addAll(response.body());
                    newsAdapter.updateData(newsList);
                    rvNews.setVisibility(View.VISIBLE);
                    tvEmpty.setVisibility(View.GONE);
                    Log.d(TAG, "Loaded " + newsList.size() + " news");
                } else {
                    Log.w(TAG, "News response: code=" + response.code());
                    rvNews.setVisibility(View.GONE);
                    tvEmpty.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onFailure(Call<List<News>> call, Throwable t) {
                if (!isAdded()) return;
                progressBar.setVisibility(View.GONE);
                Log.e(TAG, "Load news failed: " + t.getMessage(), t);
                rvNews.setVisibility(View.GONE);
                tvEmpty.setVisibility(View.VISIBLE);
            }
        });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The request is tied to the view's life. It is cancelled when the view is destroyed and
        // started again by onViewCreated if a new view is made.
        if (newsCall != null) newsCall.cancel();
    }
}
