/*
 * Checks ArticleDetailActivity against the test server. Opened with the intent that the landing
 * home list really starts, it loads an article by its slug, fills title, category, author, date,
 * view count and web content, and raises the stored read count by one. It must also stay quiet
 * when destroyed before the reply arrives, and show a toast and hide the content when the slug is
 * unknown.
 */
package com.cymelix.tb.sangihe.app.ui.article;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import com.cymelix.tb.sangihe.app.AppTest;
import com.cymelix.tb.sangihe.app.R;
import com.cymelix.tb.sangihe.app.ui.landing.LandingActivity;
import com.cymelix.tb.sangihe.app.ui.landing.LandingHomeFragmentTest;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import stub.server.Store;

@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ArticleDetailActivityTest extends AppTest {

    @Test
    public void tappedArticleShowsItsDataAndCountsTheRead() {
        LandingActivity home = LandingHomeFragmentTest.openHome();
        // Tapping the first article row on the real home screen means the slug extra's key is
        // tested end to end, not assumed.
        LandingHomeFragmentTest.row(home.findViewById(R.id.rv_articles), 0).performClick();
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(ArticleDetailActivity.class.getName(), intent.getComponent().getClassName());
        JsonObject stored = server().store.where("articles", "slug", intent.getStringExtra("article_slug")).get(0);
        // Read before the screen opens; if view_count was 12 here, the screen must show "13 kali
        // dibaca" and the store must then hold 13.
        long views = (long) Store.num(stored, "view_count");

        ArticleDetailActivity a = Robolectric.buildActivity(ArticleDetailActivity.class, intent).setup().get();
        // A non-empty title marks the reply as bound; every later assertion relies on that.
        waitFor(() -> text(a, R.id.tv_title).length() > 0);

        assertEquals(Store.str(stored, "title"), text(a, R.id.tv_title));
        assertEquals(Store.str(stored, "title"), a.getSupportActionBar().getTitle().toString());
        assertEquals("Nutrisi", text(a, R.id.tv_category));
        // The author shown is the name on the users row that author_id points to, not a field of
        // the article itself.
        assertEquals(Store.str(server().store.get("users", Store.str(stored, "author_id")), "name"), text(a, R.id.tv_author));
        // Two-digit day, a month name in letters, then a four-digit year.
        assertTrue(text(a, R.id.tv_date).matches("\\d\\d \\p{L}+ \\d{4}"));
        assertEquals((views + 1) + " kali dibaca", text(a, R.id.tv_view_count));
        assertEquals(views + 1, (long) Store.num(stored, "view_count"));
        assertEquals(View.VISIBLE, a.findViewById(R.id.iv_featured_image).getVisibility());
        WebView web = a.findViewById(R.id.webview_content);
        // The content is loaded with loadDataWithBaseURL inside surrounding markup, so the test
        // only checks that it is contained.
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains(Store.str(stored, "content")));
    }

    @Test
    public void leavingBeforeTheReplyCrashesNothing() {
        // The article has a featured image, whose loader must not start on a destroyed activity.
        String slug = Store.str(server().store.all("articles").get(0), "slug");
        Intent intent = new Intent(context(), ArticleDetailActivity.class).putExtra("article_slug", slug);
        // Holding the store keeps the stand-in from answering until the screen is gone.
        synchronized (server().store) {
            Robolectric.buildActivity(ArticleDetailActivity.class, intent).setup().pause().stop().destroy();
        }
        // Lets the delayed reply run against the destroyed activity.
        waitFor(() -> true);
        // No toast means the late reply neither reported an error nor reached the screen.
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void unknownSlugShowsTheLoadError() {
        // No stored article has this slug, so the server answers with a failure.
        Intent intent = new Intent(context(), ArticleDetailActivity.class).putExtra("article_slug", "tidak-ada");
        ArticleDetailActivity a = Robolectric.buildActivity(ArticleDetailActivity.class, intent).setup().get();
        waitFor(() -> "Gagal memuat artikel".equals(ShadowToast.getTextOfLatestToast()));
        // On failure the web content is hidden rather than left empty.
        assertEquals(View.GONE, a.findViewById(R.id.webview_content).getVisibility());
    }
}
