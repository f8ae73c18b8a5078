/*
 * Shows one news article, fetched from the API by the slug passed in the starting intent. onCreate
 * checks the slug, sets up the toolbar and views, then calls loadNews. loadNews enqueues one
 * Retrofit call whose callback hides the spinner and hands the body to displayNews. The call is
 * kept in a field so onDestroy can cancel it, and a cancelled call's failure callback returns
 * without touching the views.
 */
package com.cymelix.tb.sangihe.app.ui.news;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.text.HtmlCompat;

import com.bumptech.glide.Glide;
import com.cymelix.tb.sangihe.app.R;
import com.cymelix.tb.sangihe.app.data.network.ApiClient;
import com.cymelix.tb.sangihe.app.data.network.ApiService;
import com.cymelix.tb.sangihe.app.models.News;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * One news item: title, date, image and content, loaded by slug.
 */
public class NewsDetailActivity extends AppCompatActivity {

    private static final String TAG = "NewsDetailActivity";

    /**
     * Callers must put the news slug under this key; without it the activity closes at once.
     */
    public static final String EXTRA_NEWS_SLUG = "news_slug";

    private ImageView ivImage;
    private TextView tvTitle;
    private TextView tvDate;
    private TextView tvContent;
    private ProgressBar progressBar;

    /**
     * Held only so onDestroy can cancel the request if it is still in flight.
     */
    private Call<News> newsCall;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_news_detail);

        String newsSlug = getIntent().getStringExtra(EXTRA_NEWS_SLUG);
        // A missing slug shows a toast and closes the screen. The return keeps the rest of setup
        // and the request from running.
        if (newsSlug == null) {
            Toast.makeText(this, getString(R.string.news_not_found), Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }
        // The toolbar's up arrow behaves like the system Back.
        toolbar.setNavigationOnClickListener(v -> onBackPressed());

        ivImage = findViewById(R.id.iv_image);
        tvTitle = findViewById(R.id.tv_title);
        tvDate = findViewById(R.id.tv_date);
        tvContent = findViewById(R.id.tv_content);
        progressBar = findViewById(R.id.progress_bar);

        loadNews(newsSlug);
    }

    private void loadNews(String slug) {
        progressBar.setVisibility(View.VISIBLE);
        ApiService apiService = ApiClient.getClient().create(ApiService.class);
        newsCall = apiService.getNewsDetail(slug);
        newsCall.enqueue(new Callback<News>() {
            @Override
            public void onResponse(Call<News> call, Response<News> response) {
                progressBar.setVisibility(View.GONE);
                // A success code with an empty body is treated like an error. Only a toast
                // appears, and the views stay as inflated, with the spinner gone.
                if (response.isSuccessful() && response.body() != null) {
                    displayNews(response.body());
                } else {
                    Log.w(TAG, "News response: code=" + response.code());
                    Toast.makeText(NewsDetailActivity.this, "Gagal memuat berita", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<News> call, Throwable t) {
                // onDestroy cancels the call, and the cancellation arrives here. Returning at once
                // avoids a toast and view updates for a screen that is closing.
                if (call.isCanceled()) return;
                progressBar.setVisibility(View.GONE);
                Log.e(TAG, "Load news failed: " + t.getMessage(), t);
                Toast.makeText(NewsDetailActivity.this,
                        String.format(getString(R.string.error_general), t.getMessage()), Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void displayNews(News news) {
        tvTitle.setText(news.getTitle());
        try {
            // The server timestamp is read as year-month-day hour:minute:second and rewritten as
            // day, full Indonesian month name and year. Any parse failure, including a null
            // timestamp, falls to the catch, which shows the raw string.
            SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            SimpleDateFormat outputFormat = new SimpleDateFormat("dd MMMM yyyy", new Locale("id"));
            Date date = inputFormat.parse(news.getPublishedAt());
            tvDate.setText(outputFormat.format(date));
        } catch (Exception e) {
            tvDate.setText(news.getPublishedAt());
        }
        // With no image URL, the ImageView is removed from the layout instead of showing the
        // placeholder. With a URL, Glide shows no_image while loading and if loading fails.
        if (news.getFeaturedImage() != null && !news.getFeaturedImage().isEmpty()) {
            Glide.with(this)
                    .load(news.getFeaturedImage())
                    .placeholder(R.drawable.no_image)
                    .error(R.drawable.no_image)
                    .into(ivImage);
        } else {
            ivImage.setVisibility(View.GONE);
        }
        // Content is HTML rendered into spans. Null content becomes empty text rather than
        // failing.
        tvContent.setText(HtmlCompat.fromHtml(news.getContent() != null ? news.getContent() : "",
                HtmlCompat.FROM_HTML_MODE_COMPACT));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the request so its callback does not update a destroyed activity.
        if (newsCall != null) newsCall.cancel();
    }
}
