/*
 * Tests NotificationFragment against a small Host activity that plays the dashboard's part: it
 * provides fragment_container and records every badge count the fragment reports. open logs in,
 * inserts one fresh unread notification for that user, attaches the fragment, and waits for the
 * first badge report. unread counts that user's unread records straight from the store. The tests
 * then compare the screen and the badge history against that count after marking one notification
 * read, marking all read, and opening one.
 */
package com.cymelix.tb.sangihe.app.ui.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentActivity;

import com.cymelix.tb.sangihe.app.AppTest;
import com.cymelix.tb.sangihe.app.R;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import stub.server.Store;

@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class NotificationFragmentTest extends AppTest {

    /** Stands in for DashboardActivity: holds fragment_container and records the badge counts. */
    public static class Host extends FragmentActivity implements NotificationBadgeListener {
        /**
         * Every count is appended in the order it was reported, so the last entry is the current
         * badge.
         */
        final List<Integer> badges = new ArrayList<>();

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            FrameLayout container = new FrameLayout(this);
            // Uses the real fragment_container id so the fragment's own navigation to its detail
            // fragment can target this container.
            container.setId(R.id.fragment_container);
            setContentView(container);
        }

        @Override
        public void onNotificationBadgeChanged(int count) {
            badges.add(count);
        }
    }

    private String userId;

    private Host open(String nik) throws Exception {
        // The id of the logged-in user is kept so the inserted notification and the unread count
        // refer to the same user.
        userId = Store.str(loginAs(nik), "id");
        JsonObject fresh = new JsonObject();
        fresh.addProperty("user_id", userId);
        fresh.addProperty("title", "Pesan baru");
        fresh.addProperty("message", "Isi lengkap pesan baru");
        fresh.addProperty("category", "system");
        fresh.addProperty("is_read", false);
        fresh.addProperty("created_at", Store.now());
        server().store.insert("notifications", fresh);
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        host.getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, new NotificationFragment()).commitNow();
        // The first badge report shows the list has loaded, so the rows can be read as soon as
        // open returns.
        waitFor(() -> !host.badges.isEmpty());
        return host;
    }

    private long unread() {
        return server().store.where("notifications", "user_id", userId).stream().filter(n -> !Store.bool(n, "is_read")).count();
    }

    @Test
    public void listShowsOwnNotificationsWithUnreadMarkersAndMarksOneRead() throws Exception {
        Host host = open("7103010101950010");
        List<View> rows = rows(host.findViewById(R.id.rv_notifications));
        assertEquals(server().store.where("notifications", "user_id", userId).size(), rows.size());
        // The last reported badge must equal the store's unread count for the user.
        assertEquals(Integer.valueOf((int) unread()), host.badges.get(host.badges.size() - 1));
        View fresh = rows.stream().filter(r -> "Pesan baru".equals(((TextView) r.findViewById(R.id.tv_title)).getText().toString()))
                .findFirst().get();
        assertEquals(View.VISIBLE, fresh.findViewById(R.id.view_unread).getVisibility());

        long before = unread();
        fresh.findViewById(R.id.tv_mark_read).performClick();
        // Marking one read must lower both the stored unread count and the latest badge by one.
        // The list is then checked to show one fewer unread marker.
        waitFor(() -> unread() == before - 1 && host.badges.get(host.badges.size() - 1) == before - 1);
        assertEquals(before - 1, rows(host.findViewById(R.id.rv_notifications)).stream().filter(r -> r.findViewById(R.id.view_unread).getVisibility() == View.VISIBLE).count());
    }

    @Test
    public void markAllReadClearsTheBadge() throws Exception {
        Host host = open("7103010101900008");
        Toolbar toolbar = host.findViewById(R.id.toolbar);
        // Invokes the menu item by id rather than clicking a view, because the action lives in the
        // toolbar's menu.
        toolbar.getMenu().performIdentifierAction(R.id.action_mark_all_read, 0);
        // The badge history only needs to contain 0 at some point. All rows must lose their unread
        // marker once every record is read.
        waitFor(() -> unread() == 0 && host.badges.contains(0)
                && rows(host.findViewById(R.id.rv_notifications)).stream().allMatch(r -> r.findViewById(R.id.view_unread).getVisibility() == View.GONE));
    }

    @Test
    public void openingOneShowsItInFullAndMarksItRead() throws Exception {
        Host host = open("7103010101850005");
        long before = unread();
        rows(host.findViewById(R.id.rv_notifications)).get(0).performClick();
        // Tapping the first row opens the detail fragment in place. Reading the message text also
        // shows that the freshly inserted notification is the first row.
        waitFor(() -> shown(host) instanceof NotificationDetailFragment);
        assertEquals("Isi lengkap pesan baru", ((TextView) host.findViewById(R.id.tv_message)).getText().toString());
        waitFor(() -> unread() == before - 1);
        // The detail was added to the back stack, so the back button returns to the list.
        assertTrue(host.getSupportFragmentManager().getBackStackEntryCount() > 0);
    }
}
