/*
 * Home screen that shows stored user details at once, then refreshes them from the profile
 * endpoint, and fills three horizontal lists (articles, videos, news) of at most five items each
 * from the API. A grid of seven shortcuts leads to other screens, and the first shortcut's
 * dashboard depends on the stored user role. A shimmer placeholder covers the content until all
 * three list requests have finished or a five-second timeout fires, whichever comes first. Header
 * and list taps replace the activity's fragment_container with a back-stack entry or start a
 * detail activity keyed by slug. onDestroyView detaches the badge, drops the pending timeout and
 * cancels all four requests.
 */
package com.cymelix.tb.sangihe.app.ui.home;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.facebook.shimmer.ShimmerFrameLayout;
import com.google.android.material.badge.BadgeDrawable;
import com.google.android.material.badge.BadgeUtils;
import com.cymelix.tb.sangihe.app.R;
import com.cymelix.tb.sangihe.app.adapters.ArticleAdapter;
import com.cymelix.tb.sangihe.app.adapters.HomeMenuAdapter;
import com.cymelix.tb.sangihe.app.adapters.NewsAdapter;
import com.cymelix.tb.sangihe.app.adapters.VideoAdapter;
import com.cymelix.tb.sangihe.app.data.network.ApiClient;
import com.cymelix.tb.sangihe.app.data.network.ApiService;
import com.cymelix.tb.sangihe.app.data.network.ServerConfig;
import com.cymelix.tb.sangihe.app.models.Article;
import com.cymelix.tb.sangihe.app.models.HomeMenuItem;
import com.cymelix.tb.sangihe.app.models.News;
import com.cymelix.tb.sangihe.app.models.User;
import com.cymelix.tb.sangihe.app.models.Video;
import com.cymelix.tb.sangihe.app.ui.article.ArticleDetailActivity;
import com.cymelix.tb.sangihe.app.ui.chatbot.ChatbotFragment;
import com.cymelix.tb.sangihe.app.ui.dashboard.BupatiDashboardFragment;
import com.cymelix.tb.sangihe.app.ui.dashboard.DinkesDashboardFragment;
import com.cymelix.tb.sangihe.app.ui.dashboard.DokterDashboardFragment;
import com.cymelix.tb.sangihe.app.ui.dashboard.KaderDashboardFragment;
import com.cymelix.tb.sangihe.app.ui.dashboard.PatientDashboardFragment;
import com.cymelix.tb.sangihe.app.ui.dashboard.PetugasDashboardFragment;
import com.cymelix.tb.sangihe.app.ui.documents.LegalDocumentsFragment;
import com.cymelix.tb.sangihe.app.ui.dokter.DokterFragment;
import com.cymelix.tb.sangihe.app.ui.faq.FaqFragment;
import com.cymelix.tb.sangihe.app.ui.faskes.FaskesFragment;
import com.cymelix.tb.sangihe.app.ui.kader.KaderFragment;
import com.cymelix.tb.sangihe.app.ui.news.NewsDetailActivity;
import com.cymelix.tb.sangihe.app.ui.news.NewsListFragment;
import com.cymelix.tb.sangihe.app.ui.notification.NotificationFragment;
import com.cymelix.tb.sangihe.app.ui.search.SearchFragment;
import com.cymelix.tb.sangihe.app.ui.skrining.SkriningFragment;
import com.cymelix.tb.sangihe.app.ui.video.VideoDetailActivity;
import com.cymelix.tb.sangihe.app.utils.PreferencesManager;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class HomeFragment extends Fragment {

    private static final String TAG = "HomeFragment";
    /**
     * Upper bound on how long the placeholder stays up: after 5000 ms the content is shown even if
     * a request is still pending, for example on a stalled connection.
     */
    private static final long SHIMMER_TIMEOUT_MS = 5000;

    private RecyclerView rvArticles, rvVideos, rvNews, rvMenuGrid;
    private TextView tvEmptyArticles, tvEmptyVideos, tvEmptyNews;
    private CircleImageView ivProfile;
    private TextView tvUserName, tvUserEmail;

    private View btnChatbot;
    private View notificationContainer;
    private BadgeDrawable notifBadge;

    private TextView tvLihatSemuaNews, tvLihatSemuaVideos, tvLihatSemuaArticles;

    private ShimmerFrameLayout shimmerLayout;
    private View contentLayout;

    private ArticleAdapter articleAdapter;
    private VideoAdapter videoAdapter;
    private NewsAdapter newsAdapter;

    private ApiService apiService;
    private PreferencesManager prefManager;

    /**
     * These lists are handed to the adapters at construction and later cleared and refilled in
     * place, so the adapters and the fragment work on the same list objects.
     */
    private List<Article> articleList = new ArrayList<>();
    private List<Video> videoList = new ArrayList<>();
    private List<News> newsList = new ArrayList<>();

    /**
     * Kept only so onDestroyView can cancel any request still in flight when the view goes away.
     */
    private Call<User> profileCall;
    private Call<List<News>> newsCall;
    private Call<List<Article>> articlesCall;
    private Call<List<Video>> videosCall;

    /**
     * Bound to the main looper so the delayed dismissShimmer runs on the UI thread, where it may
     * touch views.
     */
    private final Handler shimmerTimeoutHandler = new Handler(Looper.getMainLooper());
    /**
     * Number of list requests (articles, videos, news) not yet answered; only the three list
     * callbacks decrement it, and the profile request does not count.
     */
    private int pendingApiCalls = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_home, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The API service and preferences must exist before the setup steps below, because
        // setupMenuGrid and setupHeader read preferences straight away.
        apiService = ApiClient.getClient().create(ApiService.class);
        prefManager = new PreferencesManager(requireContext());

        // initViews has to run first, since every later setup step dereferences the view fields it
        // assigns.
        initViews(view);
        setupHeader();
        setupRecyclerViews();
        setupMenuGrid();
        // Stored name and email are shown right away; fetchUserProfile may overwrite them once the
        // server answers.
        loadUserInfo();
        fetchUserProfile();

        // Start shimmer and set timeout fallback
        shimmerLayout.startShimmer();
        // Fallback path: if a response never arrives, this delayed call still reveals the content
        // after the timeout.
        shimmerTimeoutHandler.postDelayed(this::dismissShimmer, SHIMMER_TIMEOUT_MS);

        // Load data from API
        pendingApiCalls = 3; // articles, videos, news
        // The counter is set to 3 before these requests start, and each one's callback decrements
        // it exactly once, whether it succeeds or fails.
        loadArticlesFromApi();
        loadVideosFromApi();
        loadNewsFromApi();
    }

    /**
     * Can run up to twice, once from the timeout and once from the last completed request. The
     * visibility check makes the second run a no-op, and isAdded stops a late timeout from
     * touching a detached fragment.
     */
    private void dismissShimmer() {
        if (isAdded() && shimmerLayout != null && shimmerLayout.getVisibility() == View.VISIBLE) {
            shimmerLayout.stopShimmer();
            shimmerLayout.setVisibility(View.GONE);
            contentLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Each list callback calls this before its own isAdded check, so the count still reaches zero
     * when the fragment is gone. Worked example: 3 becomes 2, then 1, then 0 on the third
     * completion, which hides the shimmer. The <= test also covers any extra decrement past zero.
     */
    private synchronized void onApiCallCompleted() {
        pendingApiCalls--;
        if (pendingApiCalls <= 0) {
            dismissShimmer();
        }
    }

    private void initViews(View view) {
        rvArticles = view.findViewById(R.id.rv_articles);
        rvVideos = view.findViewById(R.id.rv_videos);
        rvNews = view.findViewById(R.id.rv_news);
        rvMenuGrid = view.findViewById(R.id.rv_menu_grid);
        shimmerLayout = view.findViewById(R.id.shimmer_layout);
        contentLayout = view.findViewById(R.id.content_layout);
        tvEmptyArticles = view.findViewById(R.id.tv_empty_articles);
        tvEmptyVideos = view.findViewById(R.id.tv_empty_videos);
        tvEmptyNews = view.findViewById(R.id.tv_empty_news);
        ivProfile = view.findViewById(R.id.iv_profile);
        tvUserName = view.findViewById(R.id.tv_user_name);
        tvUserEmail = view.findViewById(R.id.tv_user_email);


        btnChatbot = view.findViewById(R.id.btn_chatbot);
        notificationContainer = view.findViewById(R.id.notification_container);

        tvLihatSemuaNews = view.findViewById(R.id.tv_lihat_semua_news);
        tvLihatSemuaVideos = view.findViewById(R.id.tv_lihat_semua_videos);
        tvLihatSemuaArticles = view.findViewById(R.id.tv_lihat_semua_articles);

        // The news link opens the full news list, while both the video and the article links go to
        // the general search screen.
        tvLihatSemuaNews.setOnClickListener(v -> openNewsListFragment());
        tvLihatSemuaVideos.setOnClickListener(v -> openSearchFragment());
        tvLihatSemuaArticles.setOnClickListener(v -> openSearchFragment());
    }

    /**
     * Builds seven fixed shortcuts. Only the first one's target depends on the stored role; the
     * rest are the same for everyone. In a 3-column grid the seven items fill rows of three, three
     * and one.
     */
    private void setupMenuGrid() {
        List<HomeMenuItem> menuItems = new ArrayList<>();
        String role = prefManager.getUserRole();
        Class<? extends Fragment> dashboardClass = getDashboardForRole(role);
        menuItems.add(new HomeMenuItem("Dashboard", "Dashboard", R.drawable.ic_dashboard, dashboardClass));
        menuItems.add(new HomeMenuItem("Kader", "Pengawas PMO", R.drawable.ic_patients, KaderFragment.class));

        menuItems.add(new HomeMenuItem("Dokter", "Konsultasi Online", R.drawable.ic_doctor, DokterFragment.class));
        menuItems.add(new HomeMenuItem("Dokumen", "Dokumen Hukum", R.drawable.ic_document, LegalDocumentsFragment.class));
        menuItems.add(new HomeMenuItem("Skrining", "Cek Risiko TB", R.drawable.ic_skrining, SkriningFragment.class));
        menuItems.add(new HomeMenuItem("Faskes", "Fasilitas Kesehatan", R.drawable.ic_hospital, FaskesFragment.class));
        menuItems.add(new HomeMenuItem("FAQ", "Tanya Jawab", R.drawable.ic_faq, FaqFragment.class));

        HomeMenuAdapter adapter = new HomeMenuAdapter(menuItems, requireActivity());
        rvMenuGrid.setLayoutManager(new GridLayoutManager(getContext(), 3));
        rvMenuGrid.setAdapter(adapter);
    }

    /**
     * Maps the stored role string to a dashboard. Both null and unrecognised roles fall back to
     * the patient dashboard, and several roles share one screen. For example, "sekda" and "bupati"
     * both give BupatiDashboardFragment, while "kader" gives KaderDashboardFragment.
     */
    private Class<? extends Fragment> getDashboardForRole(String role) {
        if (role == null) return PatientDashboardFragment.class;

        switch (role) {
            case "pasien": return PatientDashboardFragment.class;
            case "kader": return KaderDashboardFragment.class;
            case "petugas_puskesmas": return PetugasDashboardFragment.class;
            case "dokter_puskesmas": case "dokter_spesialis": return DokterDashboardFragment.class;
            case "admin_dinkes": case "kepala_dinkes": return DinkesDashboardFragment.class;
            case "sekda": case "bupati": return BupatiDashboardFragment.class;
            default: return PatientDashboardFragment.class;
        }
    }

    /**
     * Tapping notifications first zeroes the stored unread count and hides the badge, then
     * navigates, so the badge is already cleared when this screen is shown again. The badge is
     * attached to notificationContainer and must be detached in onDestroyView.
     */
    private void setupHeader() {
        btnChatbot.setOnClickListener(v -> openChatbotFragment());
        notificationContainer.setOnClickListener(v -> {
            prefManager.setUnreadNotificationCount(0);
            updateNotificationBadge(0);
            openNotificationFragment();
        });

        notifBadge = BadgeDrawable.create(requireContext());
        notifBadge.setBadgeGravity(BadgeDrawable.TOP_END);
        notifBadge.setHorizontalOffset(8);
        BadgeUtils.attachBadgeDrawable(notifBadge, notificationContainer);

        // Initial badge state comes from the stored unread count.
        updateNotificationBadge(prefManager.getUnreadNotificationCount());
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-reads the stored count on every resume, so the badge shows whatever value is stored
        // at that moment.
        updateNotificationBadge(prefManager.getUnreadNotificationCount());
    }

    /**
     * Returns early while no badge exists, which covers calls before setupHeader and after
     * onDestroyView has cleared it. A count above zero shows that number; zero or a negative count
     * hides the badge.
     */
    private void updateNotificationBadge(int count) {
        if (notifBadge == null) return;

        if (count > 0) {
            notifBadge.setVisible(true);
            notifBadge.setNumber(count);
        } else {
            notifBadge.setVisible(false);
        }
    }

    /**
     * Uses replace with a back-stack entry, so Back returns here. The home view is then rebuilt,
     * and onViewCreated runs again, restarting the shimmer and all requests.
     */
    private void openChatbotFragment() {
        ChatbotFragment chatbotFragment = new ChatbotFragment();
        requireActivity().getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_container, chatbotFragment)
                .addToBackStack(null)
                .commit();
    }

    /**
     * Shared by the video and article links. Its back-stack entry is named "search", whereas the
     * chatbot and notification entries are unnamed.
     */
    private void openSearchFragment() {
        SearchFragment fragment = new SearchFragment();
        requireActivity().getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_container, fragment)
                .addToBackStack("search")
                .commit();
    }

    private void openNewsListFragment() {
        requireActivity().getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_container, new NewsListFragment())
                .addToBackStack("NewsList")
                .commit();
    }

    private void openNotificationFragment() {
        NotificationFragment notificationFragment = new NotificationFragment();
        requireActivity().getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_container, notificationFragment)
                .addToBackStack(null)
                .commit();
    }

    /**
     * Each adapter's click handler starts a detail activity and passes only the item's slug, under
     * a key specific to its type: "article_slug", "video_slug" or "news_slug". All three lists
     * scroll horizontally.
     */
    private void setupRecyclerViews() {
        articleAdapter = new ArticleAdapter(articleList, article -> {
            android.content.Intent intent = new android.content.Intent(getContext(), ArticleDetailActivity.class);
            intent.putExtra("article_slug", article.getSlug());
            startActivity(intent);
        });
        rvArticles.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        rvArticles.setAdapter(articleAdapter);

        videoAdapter = new VideoAdapter(videoList, video -> {
            android.content.Intent intent = new android.content.Intent(getContext(), VideoDetailActivity.class);
            intent.putExtra("video_slug", video.getSlug());
            startActivity(intent);
        });
        rvVideos.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        rvVideos.setAdapter(videoAdapter);

        newsAdapter = new NewsAdapter(newsList, news -> {
            android.content.Intent intent = new android.content.Intent(getContext(), NewsDetailActivity.class);
            intent.putExtra("news_slug", news.getSlug());
            startActivity(intent);
        });
        rvNews.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        rvNews.setAdapter(newsAdapter);
    }

    /**
     * A null stored value leaves that field's text as the layout sets it.
     */
    private void loadUserInfo() {
        String userName = prefManager.getUserName();
        String userEmail = prefManager.getUserEmail();

        if (userName != null) {
            tvUserName.setText(userName);
        }

        if (userEmail != null) {
            tvUserEmail.setText(userEmail);
        }
    }

    /**
     * Skipped when no token is stored, and the cached header values stay as they are. On success
     * it writes id, name, email and role back to preferences, plus the patient id when a patient
     * record is present. The menu grid was already built from the earlier stored role, so a
     * changed role only affects the dashboard shortcut the next time setupMenuGrid runs.
     */
    private void fetchUserProfile() {
        String token = prefManager.getToken();
        if (token == null) return;

        profileCall = apiService.getProfile();
        profileCall.enqueue(new Callback<User>() {
            @Override
            public void onResponse(Call<User> call, Response<User> response) {
                // The response can arrive after the fragment is detached; returning here keeps it
                // from touching views or requireContext.
                if (!isAdded()) return;
                if (response.isSuccessful() && response.body() != null) {
                    User user = response.body();

                    // Keep stored user data updated
                    prefManager.saveUser(user.getId(), user.getName(), user.getEmail(), user.getRole());
                    if (user.getPatient() != null) {
                        prefManager.savePatientId(user.getPatient().getId());
                    }

                    // Update UI
                    tvUserName.setText(user.getName());
                    String email = user.getEmail();
                    // A null or empty email from the server leaves the previously shown email in
                    // place.
                    if (email != null && !email.isEmpty()) {
                        tvUserEmail.setText(email);
                    }

                    // Load profile photo via Glide
                    String photo = user.getProfilePhoto();
                    if (photo != null && !photo.isEmpty()) {
                        // The full image URL is ServerConfig.STORAGE_URL followed directly by the
                        // returned path, so a path "a.jpg" loads STORAGE_URL + "a.jpg". The
                        // no_image drawable stands in while the image loads and if it fails.
                        Glide.with(requireContext())
                                .load(ServerConfig.STORAGE_URL + photo)
                                .placeholder(R.drawable.no_image)
                                .error(R.drawable.no_image)
                                .circleCrop()
                                .into(ivProfile);
                    }
                }
            }

            @Override
            public void onFailure(Call<User> call, Throwable t) {
                // On failure nothing changes, and the stored name and email stay on screen.
                if (!isAdded()) return;
                // Silent fail, stored user data stays shown
            }
        });
    }

    /**
     * An empty list is treated the same as an HTTP error: the list is hidden and the empty message
     * is shown.
     */
    private void loadNewsFromApi() {
        newsCall = apiService.getNews();
        newsCall.enqueue(new Callback<List<News>>() {
            @Override
            public void onResponse(Call<List<News>> call, Response<List<News>> response) {
                // Decremented before the isAdded check, so the shimmer count still drops even when
                // the fragment is gone.
                onApiCallCompleted();
                if (!isAdded()) return;

                if (response.isSuccessful() && response.body() != null && !response.body().isEmpty()) {
                    List<News> allNews = response.body();
                    newsList.clear();
                    // Keeps at most the first five items. For example, 12 returned items give
                    // positions 0 to 4, and 3 returned items give all 3.
                    newsList.addAll(allNews.subList(0, Math.min(5, allNews.size())));
                    newsAdapter.updateData(newsList);
                    rvNews.setVisibility(View.VISIBLE);
                    tvEmptyNews.setVisibility(View.GONE);
                    Log.d(TAG, "Loaded " + newsList.size() + " news");
                } else {
                    try {
                        // Reading the error body can throw, so the exception is swallowed and
                        // logging alone never affects the fallback to the empty state.
                        if (response.errorBody() != null) {
                            Log.e(TAG, "News API error: " + response.errorBody().string());
                        }
                    } catch (Exception ignored) {}
                    Log.w(TAG, "News response not successful: code=" + response.code());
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

    /**
     * Unlike the news and video loaders, this one logs the status code and any error body before
     * branching, on every response.
     */
    private void loadArticlesFromApi() {
        articlesCall = apiService.getArticles();
        articlesCall.enqueue(new Callback<List<Article>>() {
            @Override
            public void onResponse(Call<List<Article>> call, Response<List<Article>> response) {
                onApiCallCompleted();
                if (!isAdded()) return;

                Log.d(TAG, "Articles API response: code=" + response.code());
                try {
                    if (response.errorBody() != null) {
                        Log.e(TAG, "Articles API error body: " + response.errorBody().string());
                    }
                } catch (Exception ignored) {}

                // Keeps at most five articles; a null, empty or unsuccessful body goes to
                // showEmptyArticles.
                if (response.isSuccessful() && response.body() != null && !response.body().isEmpty()) {
                    List<Article> articles = response.body();
                    Log.d(TAG, "Loaded " + articles.size() + " articles");
                    articleList.clear();
                    articleList.addAll(articles.subList(0, Math.min(5, articles.size())));
                    articleAdapter.updateData(articleList);
                    rvArticles.setVisibility(View.VISIBLE);
                    tvEmptyArticles.setVisibility(View.GONE);
                } else {
                    Log.w(TAG, "Articles response not successful: code=" + response.code());
                    showEmptyArticles();
                }
            }

            @Override
            public void onFailure(Call<List<Article>> call, Throwable t) {
                // Failure paths decrement the counter too, so a network error still counts toward
                // hiding the shimmer.
                onApiCallCompleted();
                if (!isAdded()) return;
                Log.e(TAG, "Load articles failed: " + t.getMessage(), t);
                showEmptyArticles();
            }
        });
    }

    /**
     * Same flow as the news loader: the first five items on success, and the empty message for an
     * empty or failed response.
     */
    private void loadVideosFromApi() {
        videosCall = apiService.getVideos();
        videosCall.enqueue(new Callback<List<Video>>() {
            @Override
            public void onResponse(Call<List<Video>> call, Response<List<Video>> response) {
                onApiCallCompleted();
                if (!isAdded()) return;

                if (response.isSuccessful() && response.body() != null && !response.body().isEmpty()) {
                    List<Video> allVideos = response.body();
                    videoList.clear();
                    // At most five videos are copied in. For example, 2 returned videos give 2,
                    // and 20 give 5.
                    videoList.addAll(allVideos.subList(0, Math.min(5, allVideos.size())));
                    videoAdapter.updateData(videoList);
                    rvVideos.setVisibility(View.VISIBLE);
                    tvEmptyVideos.setVisibility(View.GONE);
                    Log.d(TAG, "Loaded " + videoList.size() + " videos");
                } else {
                    try {
                        if (response.errorBody() != null) {
                            Log.e(TAG, "Videos API error: " + response.errorBody().string());
                        }
                    } catch (Exception ignored) {}
                    Log.w(TAG, "Videos response not successful: code=" + response.code());
                    showEmptyVideos();
                }
            }

            @Override
            public void onFailure(Call<List<Video>> call, Throwable t) {
                onApiCallCompleted();
                if (!isAdded()) return;
                Log.e(TAG, "Load videos failed: " + t.getMessage(), t);
                showEmptyVideos();
            }
        });
    }

    /**
     * Shared by the error path and the failure path; the news loader sets the same two
     * visibilities inline.
     */
    private void showEmptyArticles() {
        rvArticles.setVisibility(View.GONE);
        tvEmptyArticles.setVisibility(View.VISIBLE);
    }

    private void showEmptyVideos() {
        rvVideos.setVisibility(View.GONE);
        tvEmptyVideos.setVisibility(View.VISIBLE);
    }

    /**
     * Teardown for the view. Detaching the badge and nulling it makes later
     * updateNotificationBadge calls no-ops. Removing handler callbacks stops a pending timeout
     * from firing. Each request is cancelled only if it was started, which matters for profileCall
     * because it is never created when no token is stored.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (notifBadge != null) {
            BadgeUtils.detachBadgeDrawable(notifBadge, notificationContainer);
            notifBadge = null;
        }
        shimmerTimeoutHandler.removeCallbacksAndMessages(null);
        if (profileCall != null) profileCall.cancel();
        if (newsCall != null) newsCall.cancel();
        if (articlesCall != null) articlesCall.cancel();
        if (videosCall != null) videosCall.cancel();
        if (shimmerLayout != null) shimmerLayout.stopShimmer();
    }
}
