/*
 * Tests MedicationLogDetailActivity, which loads one medication log by the id passed as the
 * "log_id" extra. open keeps the ActivityController so a test can drive the lifecycle later, and
 * waits for layout_content to become visible. The tests cover three things. They check the shown
 * fields and the prepared video for the patient's own login. They check that the single player
 * instance moves into a full-screen dialog and back. They check that a verifier whose verification
 * fails still sees the detail.
 */
package com.cymelix.tb.sangihe.app.ui.medication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.cymelix.tb.sangihe.app.AppTest;
import com.cymelix.tb.sangihe.app.PatientFixture;
import com.cymelix.tb.sangihe.app.R;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stub.server.Store;

@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MedicationLogDetailActivityTest extends AppTest {

    /**
     * Held across the test so the video test can pause, stop, start and resume the same activity.
     */
    private ActivityController<MedicationLogDetailActivity> controller;

    private MedicationLogDetailActivity open(JsonObject log) {
        Intent intent = new Intent(context(), MedicationLogDetailActivity.class).putExtra("log_id", Store.str(log, "id"));
        controller = Robolectric.buildActivity(MedicationLogDetailActivity.class, intent).setup();
        MedicationLogDetailActivity a = controller.get();
        // The log is fetched asynchronously and the content layout stays hidden until it arrives.
        waitFor(() -> a.findViewById(R.id.layout_content).getVisibility() == View.VISIBLE);
        return a;
    }

    @Test
    public void showsLogWithVerifierAndPreparesVideo() throws Exception {
        PatientFixture f = new PatientFixture(server().store, "Markus Sasamu", 5);
        JsonObject log = f.log(server().store, 2, "invalid");
        loginAs(f.nik);
        MedicationLogDetailActivity a = open(log);

        assertEquals("Markus Sasamu", text(a, R.id.tv_patient_name));
        assertEquals("Santiago, Tahuna", text(a, R.id.tv_location));
        assertEquals("Real Time", text(a, R.id.tv_upload_method));
        assertEquals("Invalid", text(a, R.id.tv_status));
        assertEquals(ContextCompat.getColor(a, R.color.error), ((TextView) a.findViewById(R.id.tv_status)).getCurrentTextColor());
        assertEquals("Kader Ani", text(a, R.id.tv_verified_by));
        assertEquals("Obat tidak terlihat", text(a, R.id.tv_verification_note));
        // Logged in as the log's own patient, the verify button is hidden.
        assertEquals(View.GONE, a.findViewById(R.id.btn_verify).getVisibility());
        Player player = ((PlayerView) a.findViewById(R.id.player_view)).getPlayer();
        // The video URL must be the stub server's storage URL for the sample file, and a state
        // other than IDLE shows the player was prepared on load.
        assertEquals(server().storageUrl("videos/log-sample.mp4"), player.getCurrentMediaItem().localConfiguration.uri.toString());
        assertEquals(false, player.getPlaybackState() == Player.STATE_IDLE);

        // Playback pauses while the screen is away and goes on when it comes back.
        player.play();
        // Pausing and stopping must clear playWhenReady, and starting and resuming must set it
        // again, since play() was requested before leaving.
        controller.pause().stop();
        assertFalse(player.getPlayWhenReady());
        controller.start().resume();
        assertTrue(player.getPlayWhenReady());
    }

    @Test
    public void leavingFullScreenHandsThePlayerBack() throws Exception {
        PatientFixture f = new PatientFixture(server().store, "Ribka Tamaka", 5);
        JsonObject log = f.log(server().store, 1, "valid");
        loginAs(f.nik);
        MedicationLogDetailActivity a = open(log);
        PlayerView inline = a.findViewById(R.id.player_view);
        Player player = inline.getPlayer();

        a.findViewById(R.id.btn_fullscreen).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        PlayerView full = (PlayerView) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
        // One Player is moved between views rather than copied, so the dialog's view holds the
        // same instance and the inline view is left with none.
        assertSame(player, full.getPlayer());
        assertNull(inline.getPlayer());

        dialog.cancel();
        // Dialog dismissal listeners are delivered as posted messages, so the main looper is idled
        // before the player is expected back inline.
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(player, inline.getPlayer());
        assertNull(full.getPlayer());
    }

    @Test
    public void failedVerificationKeepsTheDetailShown() throws Exception {
        PatientFixture f = new PatientFixture(server().store, "Hana Bawoleh", 5);
        JsonObject log = f.log(server().store, 1, "pending");
        loginAs("7103010101900008");
        MedicationLogDetailActivity a = open(log);
        // This login sees the verify button for a pending log.
        assertEquals(View.VISIBLE, a.findViewById(R.id.btn_verify).getVisibility());

        // Deleting the log after it has loaded makes the later verification request fail on the
        // server while the screen still shows the data.
        server().store.delete("medication_logs", log);
        a.findViewById(R.id.btn_verify).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_valid).performClick();
        waitFor(() -> "Verifikasi gagal".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.VISIBLE, a.findViewById(R.id.layout_content).getVisibility());
        assertEquals("Hana Bawoleh", text(a, R.id.tv_patient_name));
    }
}
