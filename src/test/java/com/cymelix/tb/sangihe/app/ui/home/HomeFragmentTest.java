/*
 * A Robolectric test for the home screen inside DashboardActivity, logged in as a kader created
 * for the test. It checks that the header shows the latest profile and the photo load, and that
 * the notification badge shows 4 and clears when tapped. It then checks that every menu tile, "see
 * all" link and chatbot button opens its fragment, and that the first row of each content list
 * starts its detail activity with a slug that exists in the store. homeView waits for home to be
 * fully loaded before every lookup, and the test presses back after each navigation to return to
 * it.
 */
package com.cymelix.tb.sangihe.app.ui.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cymelix.tb.sangihe.app.AppTest;
import com.cymelix.tb.sangihe.app.R;
import com.cymelix.tb.sangihe.app.ui.article.ArticleDetailActivity;
import com.cymelix.tb.sangihe.app.ui.chatbot.ChatbotFragment;
import com.cymelix.tb.sangihe.app.ui.dashboard.DashboardActivity;
import com.cymelix.tb.sangihe.app.ui.dashboard.KaderDashboardFragment;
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
import com.google.android.material.badge.BadgeDrawable;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

import java.util.function.Function;

import stub.server.Store;

@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class HomeFragmentTest extends AppTest {

    /**
     * This is the dashboard under test; homeView reads the current fragment from it.
     */
    private DashboardActivity a;

    /**
     * homeView waits until HomeFragment is current, its content is shown, the menu grid has its
     * seven tiles and the news list has at least one child. Only then does it run find on the home
     * root. The home view is looked up again each time, because it may be rebuilt after a back
     * press.
     */
    private View homeView(Function<View, View> find) {
        waitFor(() -> shown(a) instanceof HomeFragment && shown(a).getView() != null
                && shown(a).getView().findViewById(R.id.content_layout).isShown()
                && ((RecyclerView) a.findViewById(R.id.rv_menu_grid)).getChildCount() == 7
                && ((RecyclerView) a.findViewById(R.id.rv_news)).getChildCount() > 0);
        return find.apply(shown(a).getView());
    }

    @Test
    public void headerBadgeTilesChatbotAndContentOpenTheirScreens() throws Exception {
        JsonObject user = new JsonObject();
        // The NIK ends with the current user count padded to four digits, so with 42 users it ends
        // in "0042" and does not collide with the existing users.
        String nik = String.format("710301019904%04d", server().store.all("users").size());
        user.addProperty("name", "Kader Beranda");
        user.addProperty("email", nik + "@beranda.test");
        user.addProperty("nik", nik);
        user.addProperty("password", "password123");
        user.addProperty("role", "kader");
        user.addProperty("activated", true);
        server().store.insert("users", user);
        loginAs(nik);
        // Shown only if the header reads the profile, not the stored session.
        user.addProperty("name", "Kader Beranda Baru");
        user.addProperty("profile_photo", "profile_photos/beranda.png");
        PreferencesManager prefs = new PreferencesManager(context());
        // The unread count is set before the activity is built, so the badge starts at 4.
        prefs.setUnreadNotificationCount(4);

        a = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        View home = homeView(v -> v);
        waitFor(() -> "Kader Beranda Baru".equals(((TextView) home.findViewById(R.id.tv_user_name)).getText().toString()));
        assertEquals(nik + "@beranda.test", ((TextView) home.findViewById(R.id.tv_user_email)).getText().toString());
        // Glide stores its pending request as a view tag, and the request's "model" field, read by
        // reflection, must be the storage URL of the new photo.
        Object photoRequest = home.findViewById(R.id.iv_profile).getTag(com.bumptech.glide.R.id.glide_custom_view_target_tag);
        assertEquals(server().storageUrl("profile_photos/beranda.png"), field(photoRequest, "model"));

        BadgeDrawable badge = (BadgeDrawable) field(shown(a), "notifBadge");
        assertTrue(badge.isVisible());
        assertEquals(4, badge.getNumber());
        // The tap must reset the stored count to 0 and hide the badge, as well as open the
        // notifications.
        home.findViewById(R.id.notification_container).performClick();
        assertEquals(0, prefs.getUnreadNotificationCount());
        assertFalse(badge.isVisible());
        waitFor(() -> shown(a) instanceof NotificationFragment);
        a.onBackPressed();

        // The classes are listed in tile order, so tile i must open targets[i].
        Object[] targets = {KaderDashboardFragment.class, KaderFragment.class, DokterFragment.class,
                LegalDocumentsFragment.class, SkriningFragment.class, FaskesFragment.class, FaqFragment.class};
        for (int i = 0; i < targets.length; i++) {
            // The loop index is copied because a lambda may capture only an effectively final
            // variable.
            int tile = i;
            homeView(v -> ((RecyclerView) v.findViewById(R.id.rv_menu_grid)).getChildAt(tile)).performClick();
            waitFor(() -> targets[tile].equals(shown(a).getClass()));
            a.onBackPressed();
        }
        // Each pair maps a view id to the fragment class its click must show; the "see all" links
        // for both videos and articles go to SearchFragment.
        Object[][] links = {{R.id.btn_chatbot, ChatbotFragment.class}, {R.id.tv_lihat_semua_news, NewsListFragment.class},
                {R.id.tv_lihat_semua_videos, SearchFragment.class}, {R.id.tv_lihat_semua_articles, SearchFragment.class}};
        for (Object[] link : links) {
            homeView(v -> v.findViewById((Integer) link[0])).performClick();
            waitFor(() -> link[1].equals(shown(a).getClass()));
            a.onBackPressed();
        }

        // Each entry gives the list, the detail activity its first row starts, the extra holding
        // the slug, and the store table that must contain that slug.
        Object[][] lists = {{R.id.rv_articles, ArticleDetailActivity.class, "article_slug", "articles"},
                {R.id.rv_videos, VideoDetailActivity.class, "video_slug", "videos"},
                {R.id.rv_news, NewsDetailActivity.class, "news_slug", "news"}};
        for (Object[] list : lists) {
            homeView(v -> ((RecyclerView) v.findViewById((Integer) list[0])).getChildAt(0)).performClick();
            Intent detail = shadowOf(a).getNextStartedActivity();
            assertEquals(((Class<?>) list[1]).getName(), detail.getComponent().getClassName());
            String slug = detail.getStringExtra((String) list[2]);
            assertTrue(server().store.all((String) list[3]).stream().anyMatch(row -> slug.equals(Store.str(row, "slug"))));
        }
    }
}
