package com.cymelix.tb.sangihe.app.ui.video;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.cymelix.tb.sangihe.app.R;
import com.cymelix.tb.sangihe.app.data.network.ApiClient;
import com.cymelix.tb.sangihe.app.data.network.ApiService;
import com.cymelix.tb.sangihe.app.models.Video;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.ui.PlayerView;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * One education video: loads it by slug and plays its file with ExoPlayer.
 */
public class VideoDetailActivity extends AppCompatActivity {

    private static final String TAG = "VideoDetailActivity";

    /**
     * Callers must put the video slug under this key; without it the activity closes at once.
     */
    public static final String EXTRA_VIDEO_SLUG = "video_slug";

    private PlayerView playerView;
    private TextView tvTitle;
    private TextView tvDescription;
    private ProgressBar progressBar;

    private ExoPlayer player;
    private Call<Video> videoCall;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_detail);

        String videoSlug = getIntent().getStringExtra(EXTRA_VIDEO_SLUG);
        if (videoSlug == null) {
            Toast.makeText(this, getString(R.string.video_not_found), Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }
        toolbar.setNavigationOnClickListener(v -> onBackPressed());

        playerView = findViewById(R.id.player_view);
        tvTitle = findViewById(R.id.tv_title);
        tvDescription = findViewById(R.id.tv_description);
        progressBar = findViewById(R.id.progress_bar);

        player = new ExoPlayer.Builder(this).build();
        playerView.setPlayer(player);

        loadVideo(videoSlug);
    }

    private void loadVideo(String slug) {
        progressBar.setVisibility(View.VISIBLE);
        ApiService apiService = ApiClient.getClient().create(ApiService.class);
        videoCall = apiService.getVideo(slug);
        videoCall.enqueue(new Callback<Video>() {
            @Override
            public void onResponse(Call<Video> call, Response<Video> response) {
                progressBar.setVisibility(View.GONE);
                if (response.isSuccessful() && response.body() != null) {
                    displayVideo(response.body());
                } else {
                    Log.w(TAG, "Video response: code=" + response.code());
                    Toast.makeText(VideoDetailActivity.this, "Gagal memuat video", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<Video> call, Throwable t) {
                if (call.isCanceled()) return;
                progressBar.setVisibility(View.GONE);
                Log.e(TAG, "Load video failed: " + t.getMessage(), t);
                Toast.makeText(VideoDetailActivity.this,
                        String.format(getString(R.string.error_general), t.getMessage()), Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void displayVideo(Video video) {
        tvTitle.setText(video.getTitle());
        tvDescription.setText(video.getDescription());
        if (video.getVideoUrl() != null && !video.getVideoUrl().isEmpty()) {
            player.setMediaItem(MediaItem.fromUri(video.getVideoUrl()));
            player.prepare();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (player != null) player.pause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (videoCall != null) videoCall.cancel();
        if (player != null) player.release();
    }
}
