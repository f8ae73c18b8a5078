/*
 * Checks that the stats tab shows totals the way the server counts them. It first adds a patient
 * in village 3 so that village has at least one case, then takes every expected figure from the
 * stub store before the activity loads. After switching to the stats tab and waiting for its
 * content, it compares the four counters and the case count in the second district row.
 */
package com.cymelix.tb.sangihe.app.ui.landing;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cymelix.tb.sangihe.app.AppTest;
import com.cymelix.tb.sangihe.app.R;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LandingStatsFragmentTest extends AppTest {

    @Test
    public void statsTabShowsTotalsCountedByTheServer() {
        JsonObject patient = new JsonObject();
        patient.addProperty("village_id", 3);
        server().store.insert("patients", patient);
        // The expectations are read after the insert, so they include the added patient, and they
        // must match whatever the fixture already seeded.
        int patients = server().store.all("patients").size();
        int screenings = server().store.all("tb_screenings").size();
        long inTamako = server().store.all("patients").stream()
                .filter(p -> "3".equals(stub.server.Store.str(p, "village_id"))).count();
        long active = server().store.where("patient_treatments", "status", "active").size();
        long recovered = server().store.where("patient_treatments", "status", "completed").size();

        LandingActivity a = Robolectric.buildActivity(LandingActivity.class).setup().get();
        a.<com.google.android.material.bottomnavigation.BottomNavigationView>findViewById(R.id.bottom_nav)
                .setSelectedItemId(R.id.nav_stats);
        waitFor(() -> shown(a) instanceof LandingStatsFragment);
        // The fragment being shown does not mean its data has arrived, so the test waits
        // separately for the content layout.
        waitFor(() -> a.findViewById(R.id.content_layout) != null
                && a.findViewById(R.id.content_layout).getVisibility() == View.VISIBLE);

        assertEquals(String.valueOf(patients), ((TextView) a.findViewById(R.id.tv_total_patients)).getText().toString());
        assertEquals(String.valueOf(screenings), ((TextView) a.findViewById(R.id.tv_screenings)).getText().toString());
        assertEquals(String.valueOf(active), ((TextView) a.findViewById(R.id.tv_active_treatments)).getText().toString());
        assertEquals(String.valueOf(recovered), ((TextView) a.findViewById(R.id.tv_recovered)).getText().toString());
        RecyclerView districts = a.findViewById(R.id.rv_district_performance);
        // The district list is expected to hold exactly three rows, and the second row (index 1)
        // is the one checked against the village 3 count.
        assertEquals(3, districts.getAdapter().getItemCount());
        // measure(0, 0) passes UNSPECIFIED specs, and the layout call gives the list room to
        // create the first rows as children.
        districts.measure(0, 0);
        districts.layout(0, 0, 1000, 1000);
        TextView tamako = districts.getChildAt(1).findViewById(android.R.id.text2);
        assertEquals("Kasus: " + inTamako, tamako.getText().toString());
    }
}
