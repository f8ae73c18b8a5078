/*
 * Checks two screens that rank puskesmas by success rate: the monitoring screen and the regency
 * comparison screen, each under its own login. assertRankingBestFirst hosts the fragment and waits
 * for rows. It then lays the list out on a tall fixed area and walks the laid-out children. Rates
 * must not increase, each rank label must end with its 1-based position, and the set of names
 * shown must equal every puskesmas in the store.
 */
package com.cymelix.tb.sangihe.app.ui.monitoring;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.cymelix.tb.sangihe.app.AppTest;
import com.cymelix.tb.sangihe.app.R;
import com.cymelix.tb.sangihe.app.ui.compare.RegencyComparisonFragment;

import org.junit.Test;
import org.robolectric.annotation.Config;

import java.util.HashSet;
import java.util.Set;

import stub.server.Store;

@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class PuskesmasRankingTest extends AppTest {

    /** Shows the screen and checks that it lists every puskesmas, best success rate first. */
    private void assertRankingBestFirst(Fragment fragment, int listId) {
        FragmentActivity a = host(fragment);
        RecyclerView list = a.findViewById(listId);
        waitFor(() -> list.getAdapter().getItemCount() > 0);
        // Only laid-out rows become children, so 3000 px must be tall enough for every puskesmas
        // row or the name comparison below fails.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 3000);

        Set<String> names = new HashSet<>();
        // Starting from Double.MAX_VALUE lets the first row pass, and equal rates may follow each
        // other.
        double previous = Double.MAX_VALUE;
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            names.add(((TextView) row.findViewById(R.id.tv_puskesmas_name)).getText().toString());
            // Strips the percent sign and turns a decimal comma into a point, so "87,5%" parses as
            // 87.5.
            double rate = Double.parseDouble(((TextView) row.findViewById(R.id.tv_success_rate)).getText()
                    .toString().replace("%", "").replace(',', '.'));
            assertTrue("ordered best first", rate <= previous);
            // Checks only the end of the rank text, so row 0 must end in "1" and row 9 in "10"
            // whatever prefix the label uses.
            assertTrue(((TextView) row.findViewById(R.id.tv_rank)).getText().toString().endsWith(String.valueOf(i + 1)));
            previous = rate;
        }
        Set<String> expected = new HashSet<>();
        server().store.all("puskesmas").forEach(p -> expected.add(Store.str(p, "name")));
        // Compared as sets, so this checks that each puskesmas appears, not how often.
        assertEquals(expected, names);
    }

    @Test
    public void dinkesMonitoringAndBupatiComparisonRankPuskesmasBestFirst() throws Exception {
        loginAs("7103010101800002");
        assertRankingBestFirst(new PuskesmasMonitoringFragment(), R.id.rv_puskesmas_ranking);
        // The second login replaces the first before the comparison screen is hosted in a new
        // activity.
        loginAs("7103010101700004");
        assertRankingBestFirst(new RegencyComparisonFragment(), R.id.rv_ranking);
    }
}
