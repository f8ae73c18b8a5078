/*
 * Follows the path from the home tab's news link to the full news list and on to one article. It
 * reuses LandingHomeFragmentTest to open the home tab and to read and lay out rows. The full list
 * must hold every news record newest first, with no limit of five. Tapping the second row must
 * start NewsDetailActivity with that record's slug. The detail screen is then built from that same
 * intent and compared field by field with the stored record.
 */
package com.cymelix.tb.sangihe.app.ui.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cymelix.tb.sangihe.app.AppTest;
import com.cymelix.tb.sangihe.app.R;
import com.cymelix.tb.sangihe.app.ui.landing.LandingActivity;
import com.cymelix.tb.sangihe.app.ui.landing.LandingHomeFragmentTest;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import stub.server.Store;

@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class NewsListFragmentTest extends AppTest {

    @Test
    public void allNewsListedAndATapShowsTheDetail() {
        LandingActivity home = LandingHomeFragmentTest.openHome();
        home.findViewById(R.id.tv_lihat_semua_news).performClick();
        waitFor(() -> shown(home) instanceof NewsListFragment);
        // Looked up after the list fragment is shown and its rows have arrived, which is when its
        // news list can be read.
        RecyclerView list = home.findViewById(R.id.rv_news);
        waitFor(() -> list.getAdapter().getItemCount() > 0);
        List<JsonObject> news = server().store.all("news").stream()
                .sorted(Comparator.comparing((JsonObject r) -> Store.str(r, "published_at")).reversed())
                .collect(Collectors.toList());
        assertEquals(news.stream().map(r -> Store.str(r, "title")).collect(Collectors.toList()),
                LandingHomeFragmentTest.shownTitles(list));

        // Row 1 is the second newest record, which is why news.get(1) supplies the expected slug
        // and fields.
        LandingHomeFragmentTest.row(list, 1).performClick();
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(NewsDetailActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(Store.str(news.get(1), "slug"), intent.getStringExtra("news_slug"));

        NewsDetailActivity a = Robolectric.buildActivity(NewsDetailActivity.class, intent).setup().get();
        TextView title = a.findViewById(R.id.tv_title);
        waitFor(() -> title.length() > 0);
        assertEquals(Store.str(news.get(1), "title"), title.getText().toString());
        // The date must show as two digits, a word of letters and a four-digit year, separated by
        // spaces.
        assertTrue(((TextView) a.findViewById(R.id.tv_date)).getText().toString().matches("\\d\\d \\p{L}+ \\d{4}"));
        // The stored content may contain HTML, and the screen shows only its text, so tags are
        // stripped before comparing, as in "<p>Isi</p>" to "Isi".
        String content = Store.str(news.get(1), "content").replaceAll("<[^>]*>", "");
        assertEquals(content, ((TextView) a.findViewById(R.id.tv_content)).getText().toString().trim());
        assertEquals(View.VISIBLE, a.findViewById(R.id.iv_image).getVisibility());
    }
}
