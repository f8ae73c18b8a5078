/*
 * Tests ConsultationFragment and PendingConsultationsFragment, hosted in a FragmentActivity and
 * run against the test server's store. The scenarios are starting, accepting, rejecting, chatting,
 * attachments, completion, escalation with its history chain, local broadcasts, time zone display,
 * and leaving while requests are pending. Each test logs in, creates records through the
 * consultation and message helpers, hosts a fragment, and waits for the store or the views to
 * reach the expected state, because requests are answered asynchronously. The field a holds the
 * current host, which open, laidOut and chatRows all read.
 */
package com.cymelix.tb.sangihe.app.ui.consultation;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cymelix.tb.sangihe.app.AppTest;
import com.cymelix.tb.sangihe.app.R;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.time.Duration;
import java.util.List;
import java.util.TimeZone;

import stub.server.Store;

@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ConsultationFragmentTest extends AppTest {

    /**
     * Replaced by each open or host call; the helpers below always read the latest host.
     */
    private FragmentActivity a;

    /**
     * Passes the id under the consultation_id argument, the same key the notification path uses to
     * open a consultation.
     */
    private void open(JsonObject consultation) {
        ConsultationFragment fragment = new ConsultationFragment();
        Bundle args = new Bundle();
        args.putString("consultation_id", Store.str(consultation, "id"));
        fragment.setArguments(args);
        a = host(fragment);
    }

    private List<JsonObject> messagesOf(JsonObject consultation) {
        return server().store.where("consultation_messages", "consultation_id", Store.str(consultation, "id"));
    }

    /**
     * Measuring and laying out into a 720×4000 box creates child row views, so getChildAt returns
     * bound rows.
     */
    private RecyclerView laidOut(int listId) {
        RecyclerView list = a.findViewById(listId);
        list.measure(0, 0);
        list.layout(0, 0, 720, 4000);
        return list;
    }

    /**
     * Counts adapter items, not views, so it works without a layout pass.
     */
    private int chatRows() {
        return ((RecyclerView) a.findViewById(R.id.rv_chat)).getAdapter().getItemCount();
    }

    @Test
    public void patientStartsAConsultationOnlyWithASubject() throws Exception {
        loginAs("7103010101950011"); // patient id 2
        for (JsonObject c : server().store.where("consultations", "patient_id", 2)) {
            if ("waiting".equals(Store.str(c, "status")) || "in_progress".equals(Store.str(c, "status"))) c.addProperty("status", "completed");
        }
        a = host(new ConsultationFragment());
        waitFor(() -> ShadowDialog.getLatestDialog() != null
                && ((Spinner) ShadowDialog.getLatestDialog().findViewById(R.id.spinner_doctor)).getAdapter() != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        int before = server().store.all("consultations").size();

        // With an empty subject only a toast appears: the dialog stays open and no record is
        // added.
        dialog.findViewById(R.id.btn_submit).performClick();
        assertEquals(a.getString(R.string.consultation_subject_required), ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());

        ((EditText) dialog.findViewById(R.id.et_subject)).setText("Gatal setelah minum obat");
        dialog.findViewById(R.id.btn_submit).performClick();
        waitFor(() -> server().store.all("consultations").size() == before + 1);
        List<JsonObject> all = server().store.all("consultations");
        // New records are appended, so the last one is the consultation just created.
        JsonObject created = all.get(all.size() - 1);
        assertEquals("2", Store.str(created, "patient_id"));
        assertEquals("8", Store.str(created, "doctor_id")); // the kader one level above
        assertEquals("waiting", Store.str(created, "status"));
        // After creation the fragment shows the waiting empty state.
        waitFor(() -> "Menunggu".equals(text(a.getWindow().getDecorView(), R.id.tv_empty_title)));
    }

    @Test
    public void doctorAcceptsFromTheQueueAndTheChatOpens() throws Exception {
        loginAs("7103010101850006");
        JsonObject c = consultation(1, 10, 6, "waiting");
        consultation(1, 6, 7, "waiting"); // opened by this doctor: not in the queue
        // The expected queue size: waiting consultations whose doctor_id is 6.
        long queued = server().store.where("consultations", "doctor_id", 6).stream()
                .filter(x -> "waiting".equals(Store.str(x, "status"))).count();
        a = host(new PendingConsultationsFragment());
        RecyclerView queue = a.findViewById(R.id.rv_consultations);
        waitFor(() -> queue.getAdapter().getItemCount() == queued);
        // Tapping the first row; its subject and other-party text are then read from the same
        // child.
        laidOut(R.id.rv_consultations).getChildAt(0).performClick();
        assertEquals(Store.str(c, "subject"), text(queue.getChildAt(0), R.id.tv_subject));
        assertEquals("Pasien: Siti Mandak", text(queue.getChildAt(0), R.id.tv_other_party));

        // Accepting goes through an appcompat AlertDialog; the positive button accepts.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof androidx.appcompat.app.AlertDialog);
        androidx.appcompat.app.AlertDialog accept = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        accept.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> "in_progress".equals(Store.str(c, "status")));
        // Acceptance opens the chat in place, with input shown and enabled.
        waitFor(() -> a.findViewById(R.id.input_layout).getVisibility() == View.VISIBLE);
        assertTrue(a.findViewById(R.id.et_message).isEnabled());
    }

    @Test
    public void rejectingStoresCancelledBeforeLeaving() throws Exception {
        loginAs("7103010101850006");
        JsonObject c = consultation(2, 11, 6, "waiting");
        a = host(new PendingConsultationsFragment());
        RecyclerView queue = a.findViewById(R.id.rv_consultations);
        waitFor(() -> queue.getAdapter().getItemCount() > 0);
        laidOut(R.id.rv_consultations).getChildAt(0).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof androidx.appcompat.app.AlertDialog);
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitFor(() -> shown(a) instanceof PendingConsultationsFragment);
        assertEquals("cancelled", Store.str(c, "status"));
        // Left only once the reply came: the screen was still there to confirm it.
        assertEquals(a.getString(R.string.consultation_cancelled), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void chatShowsBothSidesAndSendingReloads() throws Exception {
        loginAs("7103010101950010");
        JsonObject c = consultation(1, 10, 8, "in_progress");
        // A message already stored from the other side, so the chat opens with one row.
        message(c, 8, "Sudah minum obat hari ini?");
        open(c);
        waitFor(() -> chatRows() == 1);

        EditText field = a.findViewById(R.id.et_message);
        field.setText("Sudah, tadi pagi");
        a.findViewById(R.id.btn_send).performClick();
        // The field is cleared at once on send, before the reply arrives.
        assertEquals("", field.getText().toString());
        waitFor(() -> chatRows() == 2);
        RecyclerView chat = laidOut(R.id.rv_chat);
        assertEquals("Kader Ani", text(chat.getChildAt(0), R.id.tv_sender));
        // The reload after sending shows the user's own message labelled "Anda" below the other
        // side's.
        assertEquals("Anda", text(chat.getChildAt(1), R.id.tv_sender));
        assertEquals("Sudah, tadi pagi", text(chat.getChildAt(1), R.id.tv_message));
        // The stored message belongs to the logged-in user, not the consultation's other party.
        assertEquals("10", Store.str(messagesOf(c).get(1), "user_id"));
    }

    /**
     * Taps attach, picks an item from the option list (tests use 1 for an image and 2 for a file),
     * registers the bytes under a content URI, then completes the picker the fragment started by
     * returning that URI with RESULT_OK. The picker must already have been started when
     * getNextStartedActivityForResult runs.
     */
    private void attach(int option, String name, byte[] bytes) {
        a.findViewById(R.id.btn_attach).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(option);
        Uri uri = Uri.parse("content://com.cymelix.tb.sangihe.test/files/" + name);
        shadowOf(a.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(bytes));
        ShadowActivity.IntentForResult picker = shadowOf(a).getNextStartedActivityForResult();
        shadowOf(a).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(uri));
    }

    @Test
    public void pickedImageAndPdfAreUploadedAndShown() throws Exception {
        loginAs("7103010101950010");
        JsonObject c = consultation(1, 10, 8, "in_progress");
        open(c);
        // Attach is only usable once the chat has loaded and the input is shown.
        waitFor(() -> a.findViewById(R.id.btn_attach).isEnabled() && a.findViewById(R.id.input_layout).isShown());

        byte[] photo = {(byte) 0xFF, (byte) 0xD8, 1, 2, 3};
        attach(1, "dahak.jpg", photo);
        waitFor(() -> chatRows() == 1);
        JsonObject stored = messagesOf(c).get(0);
        assertEquals("image", Store.str(stored, "message_type"));
        // The uploaded bytes are compared byte for byte with what the picker supplied.
        assertArrayEquals(photo, server().store.file(Store.str(stored, "attachment_path")));
        assertTrue(laidOut(R.id.rv_chat).getChildAt(0).findViewById(R.id.iv_attachment) != null);

        attach(2, "hasil-lab.pdf", "%PDF-1.4".getBytes());
        waitFor(() -> chatRows() == 2);
        assertEquals("file", Store.str(messagesOf(c).get(1), "message_type"));
        // A file message shows the picked display name taken from the URI.
        assertEquals("hasil-lab.pdf", text(laidOut(R.id.rv_chat).getChildAt(1), R.id.tv_file_name));
    }

    @Test
    public void doctorCompletesAndInputCloses() throws Exception {
        loginAs("7103010101850006");
        JsonObject c = consultation(1, 10, 6, "in_progress");
        open(c);
        waitFor(() -> a.findViewById(R.id.fab_complete).getVisibility() == View.VISIBLE);
        a.findViewById(R.id.fab_complete).performClick();
        // Item 0 is the choice that stores completed.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);

        waitFor(() -> "completed".equals(Store.str(c, "status")));
        waitFor(() -> !a.findViewById(R.id.et_message).isEnabled());
        assertFalse(a.findViewById(R.id.btn_send).isEnabled());
        assertEquals("✓ Selesai", text(a.getWindow().getDecorView(), R.id.tv_consultation_status));
    }

    @Test
    public void assignedDoctorEscalatesToTheNextLevelAndSeesTheChain() throws Exception {
        loginAs("7103010101850006");
        JsonObject c = consultation(1, 10, 6, "in_progress");
        open(c);
        waitFor(() -> a.findViewById(R.id.fab_complete).getVisibility() == View.VISIBLE);
        Toolbar toolbar = a.findViewById(R.id.toolbar_chat);
        // performIdentifierAction runs the toolbar's menu handler just as a tap would.
        toolbar.getMenu().performIdentifierAction(R.id.action_escalate, 0);
        // The dialog is only ready once its reason field exists and the doctor spinner has been
        // filled from the server.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.et_reason) != null
                && ((Spinner) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.spinner_doctor)).getAdapter() != null);
        AlertDialog refer = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Dokter Spesialis", text(refer.getWindow().getDecorView(), R.id.tv_next_role));
        int before = server().store.all("consultations").size();

        ((EditText) refer.findViewById(R.id.et_reason)).setText("Berat");
        refer.findViewById(R.id.btn_submit).performClick();
        assertEquals(a.getString(R.string.consultation_escalation_min_chars), ShadowToast.getTextOfLatestToast());
        assertEquals(before, server().store.all("consultations").size());

        ((EditText) refer.findViewById(R.id.et_reason)).setText("Perlu evaluasi foto toraks oleh spesialis");
        refer.findViewById(R.id.btn_submit).performClick();
        waitFor(() -> "escalated".equals(Store.str(c, "status")));
        // The new consultation points back through parent_consultation_id.
        JsonObject next = server().store.where("consultations", "parent_consultation_id", Store.str(c, "id")).get(0);
        assertEquals("7", Store.str(next, "doctor_id"));
        assertEquals("waiting", Store.str(next, "status"));

        toolbar.getMenu().performIdentifierAction(R.id.action_history, 0);
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.rv_history) != null);
        RecyclerView history = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.rv_history);
        // Laid out by hand so the history rows exist as children.
        history.measure(0, 0);
        history.layout(0, 0, 720, 2000);
        assertEquals(2, history.getAdapter().getItemCount());
        assertEquals("dr. Maya Lintang", text(history.getChildAt(0), R.id.tv_doctor_name));
        // The first entry is the original consultation and carries the original badge; the second
        // shows the escalation reason with its prefix.
        assertEquals(View.VISIBLE, history.getChildAt(0).findViewById(R.id.view_original_badge).getVisibility());
        assertEquals("dr. Hendrik Sp.P", text(history.getChildAt(1), R.id.tv_doctor_name));
        assertEquals("📝 Alasan: Perlu evaluasi foto toraks oleh spesialis", text(history.getChildAt(1), R.id.tv_reason));
    }

    @Test
    public void theTopOfTheChainCannotEscalate() throws Exception {
        loginAs("7103010101750007"); // dokter_spesialis
        JsonObject c = consultation(1, 10, 7, "in_progress");
        open(c);
        waitFor(() -> a.findViewById(R.id.fab_complete).getVisibility() == View.VISIBLE);
        ((Toolbar) a.findViewById(R.id.toolbar_chat)).getMenu().performIdentifierAction(R.id.action_escalate, 0);
        assertEquals(a.getString(R.string.consultation_max_level), ShadowToast.getTextOfLatestToast());
        assertEquals("in_progress", Store.str(c, "status"));
    }

    @Test
    public void broadcastsUpdateTheOpenConsultation() throws Exception {
        loginAs("7103010101950010");
        JsonObject c = consultation(1, 10, 6, "waiting");
        String id = Store.str(c, "id");
        open(c);
        waitFor(() -> a.findViewById(R.id.layout_empty).getVisibility() == View.VISIBLE);
        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(a);

        // An id that matches no open consultation, so the input must stay hidden.
        broadcasts.sendBroadcast(new Intent("DOCTOR_JOINED").putExtra("consultation_id", "999999"));
        waitFor(() -> true);
        assertEquals(View.GONE, a.findViewById(R.id.input_layout).getVisibility());
        broadcasts.sendBroadcast(new Intent("DOCTOR_JOINED").putExtra("consultation_id", id).putExtra("doctor_name", "dr. Maya Lintang"));
        waitFor(() -> true);
        assertEquals(View.VISIBLE, a.findViewById(R.id.input_layout).getVisibility());
        assertTrue(a.findViewById(R.id.et_message).isEnabled());

        // The message is stored first, so the reload the broadcast triggers finds it.
        message(c, 6, "Selamat pagi, ada keluhan apa?");
        broadcasts.sendBroadcast(new Intent("NEW_MESSAGE_RECEIVED").putExtra("consultation_id", id));
        waitFor(() -> chatRows() == 1);

        broadcasts.sendBroadcast(new Intent("CONSULTATION_STATUS_CHANGED").putExtra("consultation_id", id).putExtra("status", "completed"));
        waitFor(() -> true);
        assertFalse(a.findViewById(R.id.et_message).isEnabled());
        assertEquals("✓ Selesai", text(a.getWindow().getDecorView(), R.id.tv_consultation_status));
    }

    /**
     * A file named .mp4 arrives, then one named .pdf. After the second reload the row that showed
     * the video is bound to the document, which must get the document icon instead of keeping the
     * video's.
     */
    @Test
    public void aDocumentShownInTheRowOfAVideoGetsTheDocumentIcon() throws Exception {
        loginAs("7103010101950010");
        JsonObject c = consultation(1, 10, 8, "in_progress");
        open(c);
        for (String name : new String[] {"kontrol.mp4", "hasil-lab.pdf"}) {
            message(c, 8, name);
            JsonObject m = messagesOf(c).get(messagesOf(c).size() - 1);
            // Both messages are turned into file messages with a path carrying their extension.
            m.addProperty("message_type", "file");
            m.addProperty("attachment_path", "consultations/" + name);
            LocalBroadcastManager.getInstance(a).sendBroadcast(new Intent("NEW_MESSAGE_RECEIVED").putExtra("consultation_id", Store.str(c, "id")));
            // Waits until the adapter holds every stored message.
            waitFor(() -> chatRows() == messagesOf(c).size());
            laidOut(R.id.rv_chat); // the second reload binds the document to the video's row
        }
        ImageView icon = laidOut(R.id.rv_chat).getChildAt(1).findViewById(R.id.iv_file_icon);
        assertEquals(R.drawable.ic_document, shadowOf(icon.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void timesMarkedUtcShowInTheDeviceZone() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Makassar")); // UTC+8
        try {
            loginAs("7103010101850006");
            JsonObject c = consultation(1, 10, 6, "in_progress");
            c.addProperty("created_at", "2024-12-11T02:30:45.000000Z");
            message(c, 10, "Batuk sudah berkurang");
            messagesOf(c).get(0).addProperty("created_at", "2024-12-11T02:30:45.000000Z");
            open(c);
            waitFor(() -> chatRows() == 1);
            // 02:30 UTC plus eight hours gives 10:30.
            assertEquals("10:30", text(laidOut(R.id.rv_chat).getChildAt(0), R.id.tv_time));

            ((Toolbar) a.findViewById(R.id.toolbar_chat)).getMenu().performIdentifierAction(R.id.action_history, 0);
            waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                    && ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.rv_history) != null);
            RecyclerView history = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.rv_history);
            assertEquals("11 Dec 2024, 10:30", text(rows(history).get(0), R.id.tv_date));
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void leavingWhileTheKeyboardOrAnEscalationIsPendingDropsThem() throws Exception {
        loginAs("7103010101850006");
        JsonObject c = consultation(1, 10, 6, "in_progress");
        ConsultationFragment fromNotification = new ConsultationFragment();
        Bundle args = new Bundle();
        args.putString("consultation_id", Store.str(c, "id"));
        args.putBoolean("auto_open_keyboard", true);
        fromNotification.setArguments(args);
        // auto_open_keyboard set the way a notification-opened consultation would ask for it.
        a = host(fromNotification);
        // Closed before the keyboard opens, then right after the escalation check, the history or
        // the escalation is asked for.
        a.getSupportFragmentManager().beginTransaction().remove(fromNotification).commitNow();
        // Idling a second lets any delayed keyboard task run after the fragment is already gone.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        for (int step = 0; step < 3; step++) {
            open(c);
            waitFor(() -> a.findViewById(R.id.fab_complete).getVisibility() == View.VISIBLE);
            Toolbar toolbar = a.findViewById(R.id.toolbar_chat);
            // Steps 0 and 2 ask to escalate and step 1 asks for the history; only step 2 goes on
            // to submit a reason.
            toolbar.getMenu().performIdentifierAction(step == 1 ? R.id.action_history : R.id.action_escalate, 0);
            if (step == 2) {
                waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                        && ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.et_reason) != null);
                AlertDialog refer = ShadowAlertDialog.getLatestAlertDialog();
                ((EditText) refer.findViewById(R.id.et_reason)).setText("Perlu evaluasi foto toraks oleh spesialis");
                refer.findViewById(R.id.btn_submit).performClick();
            }
            // The fragment is removed at once, before the request just made can be answered.
            a.getSupportFragmentManager().beginTransaction().remove(shown(a)).commitNow();
            // Lets the pending reply arrive after removal, where it must find nothing to touch.
            waitFor(() -> true);
        }
    }
}
