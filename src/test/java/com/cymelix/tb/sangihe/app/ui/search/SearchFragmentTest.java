/*
 * Tests search reached from the landing home. `openSearch` taps the articles see-all link and
 * waits for the search fragment, `search` fills the field and fires the search editor action, and
 * `matching` computes from the store which titles should come back. The first test compares the
 * result count with that prediction and taps every row to check the detail activity and its slug
 * extra. The second checks the empty state for a word with no match.
 */
package com.cymelix.tb.sangihe.app.ui.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cymelix.tb.sangihe.app.AppTest;
import com.cymelix.tb.sangihe.app.R;
import com.cymelix.tb.sangihe.app.ui.article.ArticleDetailActivity;
import com.cymelix.tb.sangihe.app.ui.landing.LandingActivity;
import com.cymelix.tb.sangihe.app.ui.landing.LandingHomeFragmentTest;
import com.cymelix.tb.sangihe.app.ui.video.VideoDetailActivity;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import stub.server.Store;

@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class SearchFragmentTest extends AppTest {

    private LandingActivity openSearch() {
        LandingActivity home = LandingHomeFragmentTest.openHome();
        home.findViewById(R.id.tv_lihat_semua_articles).performClick();
        waitFor(() -> shown(home) instanceof SearchFragment);
        return home;
    }

    private static void search(LandingActivity a, String query) {
        EditText field = a.findViewById(R.id.et_search);
        field.setText(query);
        // Firing IME_ACTION_SEARCH runs the field's editor action handling, as pressing search on
        // the keyboard would; setting the text alone is not relied on to start a search.
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    }

    /** Titles whose title or text (tags left out) holds the word, in any case. */
    private List<String> matching(String table, String body, String word) {
        List<String> titles = new ArrayList<>();
        for (JsonObject row : server().store.all(table)) {
            // Tags are replaced by spaces before the check, so markup neither joins words nor
            // hides them. For example, <p>Minum obat</p> becomes " Minum obat " and matches obat.
            String text = (Store.str(row, "title") + " " + Store.str(row, body).replaceAll("<[^>]*>", " ")).toLowerCase();
            if (text.contains(word)) titles.add(Store.str(row, "title"));
        }
        return titles;
    }

    @Test
    public void queryFindsArticlesAndVideosAndATapOpensTheirDetail() {
        LandingActivity a = openSearch();
        // The query is upper case while `matching` looks for lower-case obat, so the screen's
        // search must ignore case for the counts to agree.
        search(a, "OBAT");
        RecyclerView list = a.findViewById(R.id.rv_search_results);
        waitFor(() -> list.getAdapter().getItemCount() > 0);

        List<String> articles = matching("articles", "content", "obat");
        List<String> videos = matching("videos", "description", "obat");
        assertEquals(articles.size() + videos.size(), list.getAdapter().getItemCount());
        boolean openedArticle = false, openedVideo = false;
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            View row = LandingHomeFragmentTest.row(list, i);
            String title = ((TextView) row.findViewById(R.id.tv_title)).getText().toString();
            String type = ((TextView) row.findViewById(R.id.tv_type)).getText().toString();
            // The tv_type label decides which predicted list the title must be in.
            assertTrue(title, "Artikel".equals(type) ? articles.contains(title) : videos.contains(title));
            row.performClick();
            // Each click's started activity is read before the next row is tapped, so every intent
            // is checked against its own row.
            Intent intent = shadowOf(a).getNextStartedActivity();
            if ("Artikel".equals(type)) {
                assertEquals(ArticleDetailActivity.class.getName(), intent.getComponent().getClassName());
                // The slug extra must lead back to a store row whose title equals the tapped row's
                // title.
                assertEquals(title, Store.str(server().store.where("articles", "slug", intent.getStringExtra("article_slug")).get(0), "title"));
                openedArticle = true;
            } else {
                assertEquals(VideoDetailActivity.class.getName(), intent.getComponent().getClassName());
                assertEquals(title, Store.str(server().store.where("videos", "slug", intent.getStringExtra("video_slug")).get(0), "title"));
                openedVideo = true;
            }
        }
        // Both flags must be set, so the word has to match at least one article and at least one
        // video.
        assertTrue(openedArticle && openedVideo);
        assertEquals(View.GONE, a.findViewById(R.id.tv_empty).getVisibility());
    }

    @Test
    public void queryWithoutMatchShowsTheEmptyState() {
        LandingActivity a = openSearch();
        search(a, "xyzzy");
        TextView empty = a.findViewById(R.id.tv_empty);
        waitFor(() -> empty.getVisibility() == View.VISIBLE);
        // The empty message quotes the query as typed.
        assertEquals("Tidak ada hasil untuk \"xyzzy\"", empty.getText().toString());
        assertEquals(0, a.<RecyclerView>findViewById(R.id.rv_search_results).getAdapter().getItemCount());
    }
}
