/*
 * Checks the landing home tab: openHome builds LandingActivity and waits until its content layout
 * is visible, and newestTitles computes from the stub server's store what each list should hold.
 * shownTitles and row read back what the RecyclerViews actually render. The test compares the
 * three lists against the store, checks the news card width on the fixed 360dp xhdpi screen, then
 * follows each "lihat semua" link and pops back between them. openHome, row and shownTitles are
 * public static because the news and start tests reuse them.
 */
package com.cymelix.tb.sangihe.app.ui.landing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cymelix.tb.sangihe.app.AppTest;
import com.cymelix.tb.sangihe.app.R;
import com.cymelix.tb.sangihe.app.ui.news.NewsListFragment;
import com.cymelix.tb.sangihe.app.ui.search.SearchFragment;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import stub.server.Store;

@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LandingHomeFragmentTest extends AppTest {

    /** LandingActivity on its default tab, once the three lists have arrived. */
    public static LandingActivity openHome() {
        // setup() drives the activity through create, start and resume, but the lists arrive
        // asynchronously, so the visible content layout is the sign that loading has finished.
        LandingActivity a = Robolectric.buildActivity(LandingActivity.class).setup().get();
        waitFor(() -> a.findViewById(R.id.content_layout) != null
                && a.findViewById(R.id.content_layout).getVisibility() == View.VISIBLE);
        return a;
    }

    /** Lays the list out and returns its row at that position. */
    public static View row(RecyclerView list, int position) {
        // A RecyclerView outside a window has no size and creates no rows, so an exact 1000x3000
        // px measure and layout forces rows into existence. findViewHolderForAdapterPosition
        // returns null for a row that did not fit, which would fail here.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 3000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Titles of the table's records, newest first, at most five. */
    private List<String> newestTitles(String table) {
        // Sorts on the published_at string, so newest-first only holds while those strings sort
        // lexically in time order. The limit of five matches the home tab's short lists.
        return server().store.all(table).stream()
                .sorted(Comparator.comparing((JsonObject r) -> Store.str(r, "published_at")).reversed())
                .limit(5).map(r -> Store.str(r, "title")).collect(Collectors.toList());
    }

    /** Binds each row of the list's adapter and reads its title. */
    @SuppressWarnings("unchecked")
    public static List<String> shownTitles(RecyclerView list) {
        // Binds throwaway view holders instead of reading laid-out children, so every item is read
        // whatever the list's size. Each row layout must contain tv_title or the cast fails.
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = list.getAdapter();
        List<String> titles = new java.util.ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(i));
            adapter.bindViewHolder(holder, i);
            titles.add(((TextView) holder.itemView.findViewById(R.id.tv_title)).getText().toString());
        }
        return titles;
    }

    @Test
    public void homeTabListsNewestFirstAndSeeAllOpensListAndSearch() {
        LandingActivity a = openHome();
        assertEquals(R.id.nav_home, a.<com.google.android.material.bottomnavigation.BottomNavigationView>findViewById(R.id.bottom_nav).getSelectedItemId());
        assertEquals(newestTitles("articles"), shownTitles(a.findViewById(R.id.rv_articles)));
        assertEquals(newestTitles("videos"), shownTitles(a.findViewById(R.id.rv_videos)));
        assertEquals(newestTitles("news"), shownTitles(a.findViewById(R.id.rv_news)));
        assertEquals(View.GONE, a.findViewById(R.id.tv_empty_news).getVisibility());
        // News cards are 75% of the screen width (360dp at xhdpi = 720 px).
        assertEquals(540, row(a.findViewById(R.id.rv_news), 0).getLayoutParams().width);

        a.findViewById(R.id.tv_lihat_semua_news).performClick();
        waitFor(() -> shown(a) instanceof NewsListFragment);
        // The news list was pushed on the back stack, so popping it immediately restores the home
        // fragment.
        a.getSupportFragmentManager().popBackStackImmediate();
        assertTrue(shown(a) instanceof LandingHomeFragment);

        a.findViewById(R.id.tv_lihat_semua_videos).performClick();
        waitFor(() -> shown(a) instanceof SearchFragment);
        a.getSupportFragmentManager().popBackStackImmediate();
        // After returning from the search screen, the test waits until the home content is visible
        // again before clicking the next link in it.
        waitFor(() -> a.findViewById(R.id.content_layout).getVisibility() == View.VISIBLE);
        a.findViewById(R.id.tv_lihat_semua_articles).performClick();
        waitFor(() -> shown(a) instanceof SearchFragment);
    }
}
