/*
 * Robolectric tests for FaskesFragment, the health-facility list. The device is placed at a fixed
 * fix, and the facilities are expected to be sorted by their distance from it. The tests also
 * cover a screen removed while its reply is held back, and the combination of type chip and search
 * with pull-to-refresh. locate logs in, grants fine location and simulates the fix. open calls
 * locate, hosts the fragment and waits for the stats card, so the list is loaded before any
 * assertion runs.
 */
package com.cymelix.tb.sangihe.app.ui.faskes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.cymelix.tb.sangihe.app.AppTest;
import com.cymelix.tb.sangihe.app.R;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLocationManager;

import java.util.Comparator;
import java.util.List;

import stub.server.Store;

@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class FaskesFragmentTest extends AppTest {

    /**
     * These coordinates serve two purposes: they are the simulated device position, and they are
     * the origin for computing the expected order of facilities.
     */
    private static final double LAT = 3.5990, LNG = 125.4958;

    private FragmentActivity open() throws Exception {
        locate();
        FragmentActivity a = host(new FaskesFragment());
        // The stats card becoming visible is the sign that the facility data has arrived.
        waitFor(() -> a.findViewById(R.id.card_stats).getVisibility() == View.VISIBLE);
        return a;
    }

    /** Logs in and gives the device a location fix. */
    private void locate() throws Exception {
        loginAs("7103010101950010");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ShadowLocationManager locations = shadowOf((LocationManager) context().getSystemService(Context.LOCATION_SERVICE));
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(LAT);
        fix.setLongitude(LNG);
        fix.setTime(System.currentTimeMillis());
        locations.simulateLocation(fix);
    }

    /**
     * Location.distanceBetween writes the distance in metres into result[0]. That value is the
     * sort key that gives the expected nearest-first order.
     */
    private static double distance(JsonObject facility) {
        float[] result = new float[1];
        Location.distanceBetween(LAT, LNG, Store.num(facility, "latitude"), Store.num(facility, "longitude"), result);
        return result[0];
    }

    @Test
    public void listShowsDistancesNearestFirst() throws Exception {
        FragmentActivity a = open();
        List<JsonObject> facilities = server().store.all("health_facilities");
        // After sorting, row i must name the i-th nearest facility and show a distance other than
        // "-".
        facilities.sort(Comparator.comparingDouble(FaskesFragmentTest::distance));
        List<View> rows = rows(a.findViewById(R.id.rv_faskes));
        assertEquals(facilities.size(), rows.size());
        for (int i = 0; i < rows.size(); i++) {
            assertEquals(Store.str(facilities.get(i), "name"), text(rows.get(i), R.id.tv_name));
            assertNotEquals("-", text(rows.get(i), R.id.tv_distance));
        }
    }

    @Test
    public void leavingBeforeTheReplyCrashesNothing() throws Exception {
        locate();
        // Holding the store keeps the stand-in from answering until the screen is gone.
        synchronized (server().store) {
            FragmentActivity a = host(new FaskesFragment());
            // commitNow swaps in an empty fragment straight away, while the store is still locked.
            a.getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, new Fragment()).commitNow();
        }
        // The lock is now released, so any held-back reply can reach the removed fragment. The
        // test passes if nothing throws.
        waitFor(() -> true);
    }

    @Test
    public void typeChipAndSearchFilterAndANoMatchKeepsItsMessageAfterRefresh() throws Exception {
        FragmentActivity a = open();
        a.findViewById(R.id.chip_hospital).performClick();
        List<View> rows = rows(a.findViewById(R.id.rv_faskes));
        // With the hospital chip on, the row count must equal the number of facilities whose type
        // starts with "rumah_sakit", and each row's type label must read as "Rumah Sakit".
        assertEquals(server().store.all("health_facilities").stream()
                .filter(f -> Store.str(f, "type").startsWith("rumah_sakit")).count(), rows.size());
        for (View row : rows) assertTrue(text(row, R.id.tv_type).startsWith("Rumah Sakit"));

        EditText search = a.findViewById(R.id.et_search);
        // "apotek" is searched inside the hospital filter, so nothing matches, and the empty
        // message quotes the query.
        search.setText("apotek");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertEquals("Tidak ditemukan hasil untuk \"apotek\"", text(a.getWindow().getDecorView(), R.id.tv_empty));

        // Pull to refresh: the reload must not bring back an empty list without the message.
        ((SwipeRefreshLayout.OnRefreshListener) field(a.findViewById(R.id.swipe_refresh_layout), "mListener")).onRefresh();
        // The progress bar going back to GONE marks the end of the reload. After that the empty
        // message must still be visible and unchanged.
        waitFor(() -> a.findViewById(R.id.progress_bar).getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, a.findViewById(R.id.tv_empty).getVisibility());
        assertEquals("Tidak ditemukan hasil untuk \"apotek\"", text(a.getWindow().getDecorView(), R.id.tv_empty));
    }
}
