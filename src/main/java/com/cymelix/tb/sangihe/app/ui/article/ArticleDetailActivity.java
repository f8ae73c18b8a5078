/*
 * Shows one article, picked by a slug passed in the launching intent, and closes at once with a
 * toast if no slug is given. After the views, toolbar and WebView are set up, the slug is fetched
 * asynchronously. A good reply fills the header texts, loads the featured image with Glide,
 * renders the body as a styled HTML page in the WebView and puts the title in the toolbar.
 * Swipe-to-refresh runs the same fetch again. The progress bar is shown when a request starts and
 * hidden either by the callback or by the WebView's page-finished event.
 */
package com.cymelix.tb.sangihe.app.ui.article;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bumptech.glide.Glide;
import com.cymelix.tb.sangihe.app.R;
import com.cymelix.tb.sangihe.app.data.network.ApiClient;
import com.cymelix.tb.sangihe.app.data.network.ApiService;
import com.cymelix.tb.sangihe.app.models.Article;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ArticleDetailActivity extends AppCompatActivity {

    /**
     * Key under which the caller puts the slug String, and the only input the screen reads from
     * its intent.
     */
    public static final String EXTRA_ARTICLE_SLUG = "article_slug";

    private ApiService apiService;

    private Toolbar toolbar;
    private ImageView ivFeaturedImage;
    private TextView tvTitle;
    private TextView tvCategory;
    private TextView tvAuthor;
    private TextView tvDate;
    private TextView tvViewCount;
    private WebView webViewContent;
    private ProgressBar progressBar;
    private SwipeRefreshLayout swipeRefreshLayout;

    private String articleSlug;
    /**
     * Holds the last article loaded successfully, and a failed refresh does not clear it.
     */
    private Article currentArticle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_article_detail);

        apiService = ApiClient.getClient().create(ApiService.class);

        // Get article slug from intent
        articleSlug = getIntent().getStringExtra(EXTRA_ARTICLE_SLUG);
        if (articleSlug == null) {
            Toast.makeText(this, getString(R.string.article_not_found), Toast.LENGTH_SHORT).show();
            // The return after finish keeps the view setup and the request from running for an
            // activity that is closing.
            finish();
            return;
        }

        // This order matters because the setup methods and the request all use the fields bound in
        // initViews.
        initViews();
        setupToolbar();
        setupWebView();
        loadArticleDetail();
    }

    private void initViews() {
        toolbar = findViewById(R.id.toolbar);
        ivFeaturedImage = findViewById(R.id.iv_featured_image);
        tvTitle = findViewById(R.id.tv_title);
        tvCategory = findViewById(R.id.tv_category);
        tvAuthor = findViewById(R.id.tv_author);
        tvDate = findViewById(R.id.tv_date);
        tvViewCount = findViewById(R.id.tv_view_count);
        webViewContent = findViewById(R.id.webview_content);
        progressBar = findViewById(R.id.progress_bar);
        swipeRefreshLayout = findViewById(R.id.swipe_refresh_layout);
    }

    private void setupToolbar() {
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            // The title stays hidden until an article arrives, and displayArticle switches it back
            // on.
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }
        toolbar.setNavigationOnClickListener(v -> onBackPressed());
    }

    private void setupWebView() {
        webViewContent.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // This is a second path that hides the progress bar, once the HTML content has
                // finished rendering.
                progressBar.setVisibility(View.GONE);
            }
        });

        // The article body is rendered with JavaScript enabled and with pinch zoom but no
        // on-screen zoom buttons.
        webViewContent.getSettings().setJavaScriptEnabled(true);
        webViewContent.getSettings().setBuiltInZoomControls(true);
        webViewContent.getSettings().setDisplayZoomControls(false);

        webViewContent.setBackgroundColor(ContextCompat.getColor(this, R.color.background));
    }

    private void loadArticleDetail() {
        // Only the progress bar changes here. WebView visibility is left alone until a reply comes
        // in.
        showLoading(true);

        Call<Article> call = apiService.getArticle(articleSlug);
        call.enqueue(new Callback<Article>() {
            @Override
            public void onResponse(Call<Article> call, Response<Article> response) {
                // A reply after the user left the screen is dropped, as the image loader cannot
                // start for a destroyed activity.
                if (isDestroyed()) return;
                showLoading(false);
                // Past that check, both callbacks clear the loading and refresh indicators before
                // anything else, so neither spinner is left running whatever the outcome.
                swipeRefreshLayout.setRefreshing(false);

                // A non-2xx status or an empty body reports a fixed message, and the previous
                // currentArticle is kept.
                if (response.isSuccessful() && response.body() != null) {
                    currentArticle = response.body();
                    displayArticle(currentArticle);
                } else {
                    showError("Gagal memuat artikel");
                }
            }

            @Override
            public void onFailure(Call<Article> call, Throwable t) {
                if (isDestroyed()) return;
                showLoading(false);
                swipeRefreshLayout.setRefreshing(false);
                // The failure message goes into the error_general format string, and a null
                // message is printed as "null" by String.format.
                showError(String.format(getString(R.string.error_general), t.getMessage()));
            }
        });

        // Each load sets the listener again, which replaces the earlier one, so every pull runs
        // this same method.
        swipeRefreshLayout.setOnRefreshListener(() -> loadArticleDetail());
    }

    private void displayArticle(Article article) {
        // Set title
        tvTitle.setText(article.getTitle());

        // Set category
        tvCategory.setText(formatCategory(article.getCategory()));

        // Set author
        if (article.getAuthor() != null) {
            // Only the author object is checked for null. The name inside it is used as is.
            tvAuthor.setText(article.getAuthor().getName());
        } else {
            tvAuthor.setText("Admin");
        }

        // Set date
        if (article.getPublishedAt() != null) {
            // A timestamp that matches the input pattern is shown as a two-digit day, the full
            // Indonesian month name and a four-digit year. Any parse failure shows the raw string
            // instead, and a null publishedAt leaves the date view untouched.
            try {
                SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                SimpleDateFormat outputFormat = new SimpleDateFormat("dd MMMM yyyy", new Locale("id"));
                Date date = inputFormat.parse(article.getPublishedAt());
                tvDate.setText(outputFormat.format(date));
            } catch (Exception e) {
                tvDate.setText(article.getPublishedAt());
            }
        }

        // Set view count
        tvViewCount.setText(article.getViewCount() + " kali dibaca");

        // Load featured image
        if (article.getFeaturedImage() != null && !article.getFeaturedImage().isEmpty()) {
            // Glide shows the no_image drawable both while the image loads and if it fails. A null
            // or empty URL hides the view instead.
            Glide.with(this)
                    .load(article.getFeaturedImage())
                    .placeholder(R.drawable.no_image)
                    .error(R.drawable.no_image)
                    .into(ivFeaturedImage);
        } else {
            ivFeaturedImage.setVisibility(View.GONE);
        }

        // Load content WebView
        String htmlContent = buildHtmlContent(article);
        // With a null base URL the document is loaded as inline UTF-8 HTML.
        webViewContent.loadDataWithBaseURL(null, htmlContent, "text/html", "UTF-8", null);

        // Update toolbar title
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(article.getTitle());
            getSupportActionBar().setDisplayShowTitleEnabled(true);
        }

    }

    private String buildHtmlContent(Article article) {
        String content = article.getContent();

        // Detect dark mode
        boolean isDarkMode = (getResources().getConfiguration().uiMode
                & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;

        // Warna berdasarkan mode
        String bgColor = isDarkMode ? "#1E1E1E" : "#f5f5f5";
        String textColor = isDarkMode ? "#E0E0E0" : "#333333";
        String headingColor = isDarkMode ? "#4CAF50" : "#1b7c2e";
        String borderColor = isDarkMode ? "#444" : "#ddd";
        String blockquoteColor = isDarkMode ? "#B0B0B0" : "#666";
        String tableHeaderColor = isDarkMode ? "#2E7D32" : "#1b7c2e";

        // The chosen colours are spliced into one inline stylesheet. Headings, the blockquote
        // border and table headers follow the heading and table-header colours.
        String css = "<style>"
                + "body {"
                + "  font-family: 'system-ui', 'Roboto', sans-serif;"
                + "  font-size: 16px;"
                + "  line-height: 1.6;"
                + "  color: " + textColor + ";"
                + "  padding: 16px;"
                + "  margin: 0;"
                + "  background-color: " + bgColor + ";"
                + "}"
                + "img {"
                + "  max-width: 100%;"
                + "  height: auto;"
                + "  border-radius: 8px;"
                + "  margin: 16px 0;"
                + "}"
                + "h1, h2, h3 {"
                + "  color: " + headingColor + ";"
                + "}"
                + "p {"
                + "  margin-bottom: 16px;"
                + "}"
                + "ul, ol {"
                + "  margin-bottom: 16px;"
                + "  padding-left: 24px;"
                + "}"
                + "li {"
                + "  margin-bottom: 8px;"
                + "}"
                + "blockquote {"
                + "  border-left: 4px solid " + headingColor + ";"
                + "  padding-left: 16px;"
                + "  margin: 16px 0;"
                + "  color: " + blockquoteColor + ";"
                + "  font-style: italic;"
                + "}"
                + "table {"
                + "  width: 100%;"
                + "  border-collapse: collapse;"
                + "  margin: 16px 0;"
                + "}"
                + "th, td {"
                + "  border: 1px solid " + borderColor + ";"
                + "  padding: 8px;"
                + "  text-align: left;"
                + "}"
                + "th {"
                + "  background-color: " + tableHeaderColor + ";"
                + "  color: white;"
                + "}"
                + "</style>";

        // The server content goes into the body unescaped, so its tags render as markup. A null
        // content becomes the text "null" through string concatenation.
        return "<!DOCTYPE html><html><head>" + css + "</head><body>" + content + "</body></html>";
    }

    /**
     * Maps the stored category keys to display labels, so "deteksi_dini" becomes "Deteksi Dini".
     * An unknown key is returned unchanged and null becomes "Informasi".
     */
    private String formatCategory(String category) {
        if (category == null) return "Informasi";

        switch (category) {
            case "pencegahan":
                return "Pencegahan";
            case "deteksi_dini":
                return "Deteksi Dini";
            case "pengobatan":
                return "Pengobatan";
            case "efek_samping":
                return "Efek Samping";
            case "nutrisi":
                return "Nutrisi";
            case "dukungan_mental":
                return "Dukungan Mental";
            case "mitos_fakta":
                return "Mitos & Fakta";
            case "testimoni":
                return "Testimoni";
            default:
                return category;
        }
    }

    private void showLoading(boolean show) {
        progressBar.setVisibility(show ? View.VISIBLE : View.GONE);
        // Hiding the spinner also brings back a WebView that an earlier showError hid, so a later
        // good reply is visible again.
        if (!show) {
            webViewContent.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Both callbacks call showLoading(false) before this method, so hiding the WebView here is the
     * last visibility change on an error.
     */
    private void showError(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
        webViewContent.setVisibility(View.GONE);
    }

    @Override
    public boolean onSupportNavigateUp() {
        // The toolbar's up arrow behaves just like the system back action.
        onBackPressed();
        return true;
    }
}
