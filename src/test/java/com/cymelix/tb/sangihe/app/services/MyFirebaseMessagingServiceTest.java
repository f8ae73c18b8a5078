/*
 * Drives MyFirebaseMessagingService directly: each test either calls onNewToken or builds a
 * RemoteMessage from key/value pairs and calls onMessageReceived. It then checks where the effect
 * lands, which is the user row in the test server's store, the open DashboardActivity, or the
 * notifications recorded by the shadowed NotificationManager. Notifications are read back through
 * the shadow, and their content PendingIntents are unwrapped to the saved Intent so their extras
 * can be compared. Effects that need a server reply are awaited with waitFor, so assertions only
 * run once the background work has landed. Logging in with loginAs is what turns a new token into
 * a stored fcm_token.
 */
package com.cymelix.tb.sangihe.app.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cymelix.tb.sangihe.app.AppTest;
import com.cymelix.tb.sangihe.app.R;
import com.cymelix.tb.sangihe.app.ui.consultation.ConsultationFragment;
import com.cymelix.tb.sangihe.app.ui.dashboard.DashboardActivity;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.List;

import stub.server.Store;

/**
 * Firebase's delivery is the host's part: the tests hand the service a RemoteMessage or a new
 * token, as Firebase would.
 */
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MyFirebaseMessagingServiceTest extends AppTest {

    /**
     * NIK of the patient account that the consultation tests log in with.
     */
    private static final String PASIEN = "7103010101950010";

    /**
     * Robolectric runs the service's onCreate here, and JUnit builds a new test-class instance for
     * every test, so each test gets its own service.
     */
    private final MyFirebaseMessagingService service = Robolectric.setupService(MyFirebaseMessagingService.class);

    /**
     * Arguments must come in key, value order: message("type", "reminder", "treatment_id", "1")
     * gives a data map with type=reminder and treatment_id=1.
     */
    private static RemoteMessage message(String... data) {
        Bundle bundle = new Bundle();
        for (int i = 0; i < data.length; i += 2) bundle.putString(data[i], data[i + 1]);
        return new RemoteMessage(bundle);
    }

    /**
     * Everything currently posted, as the shadow records it; a notification re-posted under the
     * same id shows up once, holding only its latest content.
     */
    private List<Notification> notifications() {
        return shadowOf((NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    /**
     * The Intent saved inside the notification's PendingIntent, which carries the extras the app
     * opens with.
     */
    private static Intent contentIntent(Notification n) {
        return shadowOf(n.contentIntent).getSavedIntent();
    }

    @Test
    public void newTokenReachesTheServerOnlyWhileLoggedIn() throws Exception {
        // Sent before any login, so no user should end up holding this token.
        service.onNewToken("token-logged-out");
        // An always-true condition only gives queued work a turn before the store is checked for
        // the absent token.
        waitFor(() -> true);
        assertTrue(server().store.where("users", "fcm_token", "token-logged-out").isEmpty());

        JsonObject user = loginAs(PASIEN);
        // nanoTime keeps the token unique, so a match on the user row can only come from this
        // call.
        String token = "token-" + System.nanoTime();
        service.onNewToken(token);
        waitFor(() -> token.equals(Store.str(server().store.get("users", Store.str(user, "id")), "fcm_token")));
    }

    /**
     * One open consultation receives doctor_joined, new_message and consultation_status in that
     * order, and each must visibly change the dashboard before the next is sent; all three then
     * share one notification slot.
     */
    @Test
    public void consultationMessagesNotifyAndUpdateTheOpenConsultation() throws Exception {
        loginAs(PASIEN);
        JsonObject c = consultation(1, 10, 6, "waiting");
        String id = Store.str(c, "id");
        DashboardActivity a = Robolectric.buildActivity(DashboardActivity.class,
                new Intent(context(), DashboardActivity.class).putExtra("consultation_id", id)).setup().get();
        // The empty layout is visible once the waiting consultation has loaded, so the first push
        // arrives at a settled screen.
        waitFor(() -> a.findViewById(R.id.layout_empty) != null && a.findViewById(R.id.layout_empty).getVisibility() == View.VISIBLE);

        service.onMessageReceived(message("type", "doctor_joined", "consultation_id", id, "doctor_name", "dr. Maya Lintang"));
        waitFor(() -> a.findViewById(R.id.input_layout).getVisibility() == View.VISIBLE);
        // The channel exists before the first consultation notification (Android 8+ drops it otherwise).
        NotificationChannel channel = ((NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotificationChannel("cymelix_tb_channel");
        assertNotNull(channel);
        // The channel's light colour is the app's primary colour, resolved through the context the
        // same way the service would have to.
        assertEquals(context().getColor(R.color.primary), channel.getLightColor());

        // The message goes into the store first, so the reload that new_message triggers finds
        // exactly one chat row.
        message(c, 6, "Sudah minum obat pagi ini?");
        service.onMessageReceived(message("type", "new_message", "consultation_id", id, "body", "Sudah minum obat pagi ini?"));
        waitFor(() -> ((RecyclerView) a.findViewById(R.id.rv_chat)).getAdapter().getItemCount() == 1);

        // The stored status is changed as well, so a reload after the push cannot bring back the
        // waiting state.
        c.addProperty("status", "completed");
        service.onMessageReceived(message("type", "consultation_status", "consultation_id", id, "status", "completed"));
        waitFor(() -> !a.findViewById(R.id.et_message).isEnabled());
        assertEquals("✓ Selesai", ((TextView) a.findViewById(R.id.tv_consultation_status)).getText().toString());

        // doctor_joined, new_message and the completion each posted a notification for this consultation.
        List<Notification> posted = notifications();
        assertEquals(1, posted.size()); // one id per consultation: each replaced the previous one
        // The surviving notification is the last one posted, the completion, so its title is the
        // completion title.
        assertEquals("Konsultasi Selesai", shadowOf(posted.get(0)).getContentTitle().toString());
        // The tap target still carries this consultation's id, so the screen can reopen it.
        assertEquals(id, contentIntent(posted.get(0)).getStringExtra("consultation_id"));
    }

    @Test
    public void reminderAndOtherMessagesCarryTheirData() throws Exception {
        service.onMessageReceived(message("type", "reminder", "title", "Minum obat", "body", "Jangan lupa minum obat pagi", "treatment_id", "1"));
        Notification reminder = notifications().get(0);
        assertEquals("Minum obat", shadowOf(reminder).getContentTitle().toString());
        assertEquals("1", contentIntent(reminder).getStringExtra("treatment_id"));
        // Sending the reminder's intent before the next message shows the second notification is
        // posted alongside it, not in its place.
        reminder.contentIntent.send(); // the user opens it

        service.onMessageReceived(message("type", "pengumuman", "title", "Info", "body", "Puskesmas tutup besok", "link", "news/1"));
        List<Notification> posted = notifications();
        assertEquals(2, posted.size());
        // The order of getAllNotifications is not relied on; whichever entry is not the reminder
        // object is the announcement.
        Notification other = posted.get(posted.get(0) == reminder ? 1 : 0);
        assertEquals("Puskesmas tutup besok", shadowOf(other).getContentText().toString());
        assertEquals("news/1", contentIntent(other).getStringExtra("link"));
        // Types other than reminder and the consultation types still open the dashboard, with the
        // link passed along as an extra.
        assertEquals(DashboardActivity.class.getName(), contentIntent(other).getComponent().getClassName());
    }

    /**
     * Two consultations give two notifications, each with its own consultation_id. Opening the
     * first builds the dashboard straight onto that consultation's fragment, and a new intent for
     * the second swaps the fragment inside the same activity.
     */
    @Test
    public void aConsultationNotificationOpensItsConsultation() throws Exception {
        loginAs(PASIEN);
        String first = Store.str(consultation(1, 10, 6, "in_progress"), "id");
        String second = Store.str(consultation(1, 10, 6, "in_progress"), "id");
        service.onMessageReceived(message("type", "new_message", "consultation_id", first));
        service.onMessageReceived(message("type", "new_message", "consultation_id", second));
        // The intents are matched by their extra, because the order of the notification list is
        // not fixed.
        Intent openFirst = null, openSecond = null;
        for (Notification n : notifications()) {
            Intent intent = contentIntent(n);
            if (first.equals(intent.getStringExtra("consultation_id"))) openFirst = intent;
            if (second.equals(intent.getStringExtra("consultation_id"))) openSecond = intent;
        }

        ActivityController<DashboardActivity> controller = Robolectric.buildActivity(DashboardActivity.class, openFirst).setup();
        DashboardActivity a = controller.get();
        assertTrue(shown(a) instanceof ConsultationFragment);
        assertEquals(first, shown(a).getArguments().getString("consultation_id"));
        assertTrue(a.<com.google.android.material.bottomnavigation.BottomNavigationView>findViewById(R.id.bottom_nav)
                .getMenu().findItem(1010).isChecked());

        // newIntent delivers the second intent to the running activity, which must switch
        // consultations without finishing.
        controller.newIntent(openSecond);
        waitFor(() -> shown(a) instanceof ConsultationFragment
                && second.equals(shown(a).getArguments().getString("consultation_id")));
        assertFalse(a.isFinishing());
    }

    @Test
    public void twoNotificationsOpenTheirOwnData() throws Exception {
        service.onMessageReceived(message("type", "reminder", "body", "Jangan lupa minum obat pagi", "treatment_id", "1"));
        Thread.sleep(2); // each notification takes its id from the clock
        service.onMessageReceived(message("type", "pengumuman", "body", "Puskesmas tutup besok", "link", "news/1"));
        List<Notification> posted = notifications();
        assertEquals(2, posted.size());
        for (Notification n : posted) {
            boolean reminder = "Jangan lupa minum obat pagi".equals(shadowOf(n).getContentText().toString());
            // Each intent holds only its own extra; the other key stays null, so no data leaks
            // between the two.
            assertEquals(reminder ? "1" : null, contentIntent(n).getStringExtra("treatment_id"));
            assertEquals(reminder ? null : "news/1", contentIntent(n).getStringExtra("link"));
        }
        posted.get(0).contentIntent.send(); // opening one leaves the other to open
        // The second PendingIntent is still live after the first was sent.
        assertFalse(shadowOf(posted.get(1).contentIntent).isCanceled());
    }
}
