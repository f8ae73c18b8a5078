/*
 * Follows a tap on the first video of the landing home into the video detail activity. The started
 * intent is captured, its slug is resolved to the store row, and the activity is built from that
 * same intent. The test waits for the title to be bound, then compares the title, description and
 * the player's media URI with the row. It also checks that the player was prepared and that the
 * video file exists in the store.
 */
package com.cymelix.tb.sangihe.app.ui.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.cymelix.tb.sangihe.app.AppTest;
import com.cymelix.tb.sangihe.app.R;
import com.cymelix.tb.sangihe.app.ui.landing.LandingActivity;
import com.cymelix.tb.sangihe.app.ui.landing.LandingHomeFragmentTest;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

import stub.server.Store;

@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class VideoDetailActivityTest extends AppTest {

    @Test
    public void tappedVideoShowsItsDataAndPreparesThePlayer() {
        LandingActivity home = LandingHomeFragmentTest.openHome();
        LandingHomeFragmentTest.row(home.findViewById(R.id.rv_videos), 0).performClick();
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(VideoDetailActivity.class.getName(), intent.getComponent().getClassName());
        // The first row with the intent's slug supplies the expected data.
        JsonObject stored = server().store.where("videos", "slug", intent.getStringExtra("video_slug")).get(0);

        // Building from the intent the home screen produced means the test covers the same extras
        // the app passes.
        VideoDetailActivity a = Robolectric.buildActivity(VideoDetailActivity.class, intent).setup().get();
        TextView title = a.findViewById(R.id.tv_title);
        waitFor(() -> title.length() > 0);

        assertEquals(Store.str(stored, "title"), title.getText().toString());
        assertEquals(Store.str(stored, "description"), ((TextView) a.findViewById(R.id.tv_description)).getText().toString());
        Player player = ((PlayerView) a.findViewById(R.id.player_view)).getPlayer();
        // The player's media URI must equal the server's storage URL for the row's video path.
        assertEquals(server().storageUrl(Store.str(stored, "video")),
                player.getCurrentMediaItem().localConfiguration.uri.toString());
        // Prepared: buffering or further on, or failed while loading (no decoders here).
        assertTrue(player.getPlaybackState() != Player.STATE_IDLE || player.getPlayerError() != null);
        assertNotNull(server().store.file(Store.str(stored, "video")));
    }
}
