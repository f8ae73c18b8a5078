/*
 * Holds the kader verification test plus helpers that the petugas test also uses. `pendingNames`
 * predicts the list from the store and `shownNames` reads what the RecyclerView shows after a
 * forced layout. `openVerifyDialog` taps the verify control of a named row and returns the
 * dialog's root view, and `assertFullScreenRoundTrip` checks that the player moves to a
 * full-screen dialog and back. The test marks one log valid and another invalid with the default
 * reason.
 */
package com.cymelix.tb.sangihe.app.ui.verification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.cymelix.tb.sangihe.app.AppTest;
import com.cymelix.tb.sangihe.app.PatientFixture;
import com.cymelix.tb.sangihe.app.R;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import stub.server.Store;

@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class VerificationFragmentTest extends AppTest {

    /** The pending logs the screen should list, as their patients' names, in store order. */
    public static List<String> pendingNames(Store store, Predicate<JsonObject> patientFilter) {
        List<String> names = new ArrayList<>();
        // One name is added per pending log, not per patient, so a patient with two pending logs
        // appears twice.
        for (JsonObject log : store.where("medication_logs", "status", "pending")) {
            // The patient and user lookups assume every pending log has a patient and every
            // patient has a user row.
            JsonObject patient = store.get("patients", Store.str(log, "patient_id"));
            if (patientFilter.test(patient)) {
                names.add(Store.str(store.get("users", Store.str(patient, "user_id")), "name"));
            }
        }
        return names;
    }

    public static List<String> shownNames(RecyclerView list) {
        List<String> names = new ArrayList<>();
        // Measuring and laying out in a tall area makes the RecyclerView create a child per item.
        // Only laid-out children are counted, so a list taller than 10000 px would be cut short.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 10000);
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.tv_patient_name)).getText().toString());
        }
        return names;
    }

    /** Opens the verify dialog of the row showing that patient. */
    public static View openVerifyDialog(RecyclerView list, String patientName) {
        list.measure(0, 0);
        list.layout(0, 0, 1000, 10000);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // The first row whose name matches wins, so when a name appears twice the earlier
            // entry in list order is chosen.
            if (patientName.equals(((TextView) row.findViewById(R.id.tv_patient_name)).getText().toString())) {
                row.findViewById(R.id.tv_verify_button).performClick();
                // Returning the root of btn_valid gives the dialog's whole view tree for later
                // lookups.
                return ((AlertDialog) ShadowDialog.getLatestDialog()).findViewById(R.id.btn_valid).getRootView();
            }
        }
        throw new AssertionError("no row for " + patientName);
    }

    /** Full screen takes the dialog's player; closing it hands the player back to the inline view. */
    static void assertFullScreenRoundTrip(View verifyDialog) {
        PlayerView inline = verifyDialog.findViewById(R.id.player_view);
        Player player = inline.getPlayer();
        assertNotNull(player);
        verifyDialog.findViewById(R.id.btn_fullscreen).performClick();
        Dialog full = ShadowDialog.getLatestDialog();
        // The PlayerView is expected as the first child of the full-screen dialog's content.
        PlayerView fullView = (PlayerView) ((ViewGroup) full.findViewById(android.R.id.content)).getChildAt(0);
        assertSame(player, fullView.getPlayer());
        full.cancel();
        // Cancelling only queues the dismiss handling; idling the main looper runs it before the
        // player is checked again.
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(player, inline.getPlayer());
        // The full-screen view must let go of the player, so the player ends up attached to the
        // inline view only.
        assertNull(fullView.getPlayer());
    }

    @Test
    public void kaderVerifiesPendingLogsOfOwnPatients() throws Exception {
        PatientFixture f = new PatientFixture(server().store, "Elsa Mangindaan", 5);
        JsonObject first = f.log(server().store, 2, "pending");
        JsonObject second = f.log(server().store, 1, "pending");
        PatientFixture other = new PatientFixture(server().store, "Tomas Lumoindong", 5, "1:pending");
        // Clearing kader_id takes this patient out of the kader's filter.
        other.patient.add("kader_id", null);
        loginAs("7103010101900008");
        FragmentActivity a = host(new VerificationFragment());
        RecyclerView list = a.findViewById(R.id.rv_pending);
        // Elsa has two pending logs, so her name is expected twice.
        List<String> expected = pendingNames(server().store, p -> "8".equals(Store.str(p, "kader_id")));
        waitFor(() -> list.getAdapter().getItemCount() == expected.size());
        assertEquals(expected, shownNames(list));
        assertFalse(shownNames(list).contains("Tomas Lumoindong"));

        // This opens the first Elsa row, which in store order belongs to the first log.
        View dialog = openVerifyDialog(list, "Elsa Mangindaan");
        assertFullScreenRoundTrip(dialog);
        dialog.findViewById(R.id.btn_valid).performClick();
        // After one log is valid Elsa still has one row left, so the count drops by exactly one.
        waitFor(() -> "valid".equals(Store.str(first, "status")) && list.getAdapter().getItemCount() == expected.size() - 1);
        assertEquals("8", Store.str(first, "verified_by"));
        // Only the first ten characters of verified_at, its date part, are compared with the
        // store's today.
        assertEquals(Store.today(), Store.str(first, "verified_at").substring(0, 10));
        assertNull(Store.str(first, "verification_note"));

        // Invalid asks a reason; an empty one is sent as the default.
        openVerifyDialog(list, "Elsa Mangindaan").findViewById(R.id.btn_invalid).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> "invalid".equals(Store.str(second, "status")));
        assertEquals("Video tidak valid", Store.str(second, "verification_note"));
        // With both of Elsa's logs handled, no row for her remains.
        waitFor(() -> !shownNames(list).contains("Elsa Mangindaan"));
    }
}
