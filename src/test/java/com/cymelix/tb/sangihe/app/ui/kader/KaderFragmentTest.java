/*
 * Robolectric tests for KaderFragment, the list of kaders. The first test recomputes the summary
 * counts from the store and checks them against the stats card. It also lays out the whole list,
 * checks the inactive kader's row, and opens the first kader's dialog to check the masked phone
 * number and the other details. The second test removes the screen while the store is locked and
 * passes if nothing throws.
 */
package com.cymelix.tb.sangihe.app.ui.kader;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.cymelix.tb.sangihe.app.AppTest;
import com.cymelix.tb.sangihe.app.R;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import stub.server.Store;

@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class KaderFragmentTest extends AppTest {

    @Test
    public void countsRowsAndDetailWithMaskedPhone() throws Exception {
        loginAs("7103010101850005");
        FragmentActivity a = host(new KaderFragment());
        View root = a.findViewById(android.R.id.content);
        waitFor(() -> root.findViewById(R.id.card_stats).getVisibility() == View.VISIBLE);
        // The expected patient total adds up the patients of kader_id 8 and kader_id 9. The
        // verification total adds up the logs whose verified_by is either of those ids.
        int aniPatients = server().store.where("patients", "kader_id", 8).size();
        int budiPatients = server().store.where("patients", "kader_id", 9).size();
        int verified = server().store.where("medication_logs", "verified_by", 8).size()
                + server().store.where("medication_logs", "verified_by", 9).size();
        List<JsonObject> kaders = server().store.where("users", "role", "kader");
        // Only kaders whose puskesmas_id is "1" are kept. The remaining list gives both the
        // expected row count and the number of active kaders.
        kaders.removeIf(k -> !"1".equals(Store.str(k, "puskesmas_id")));
        long active = kaders.stream().filter(k -> Store.bool(k, "activated")).count();
        assertEquals(active + " Kader Aktif", text(root, R.id.tv_total_kader));
        assertEquals(String.valueOf(aniPatients + budiPatients), text(root, R.id.tv_total_pasien));
        assertEquals(String.valueOf(verified), text(root, R.id.tv_total_verifikasi));

        RecyclerView list = a.findViewById(R.id.rv_kader);
        // A tall layout pass makes the RecyclerView create a child for every kader. Without it,
        // getChildCount would count only the rows that fit on screen.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 10000);
        assertEquals(kaders.size(), list.getChildCount());
        View budi = list.getChildAt(1);
        assertEquals("Tidak Aktif", text(budi, R.id.tv_status));
        assertEquals(budiPatients + " pasien", text(budi, R.id.tv_patient_count));

        list.getChildAt(0).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Kader Ani", ((TextView) dialog.findViewById(R.id.tv_name)).getText().toString());
        // The phone is shown with its first four and last three digits and five asterisks between
        // them.
        assertEquals("0812*****008", ((TextView) dialog.findViewById(R.id.tv_phone)).getText().toString());
        assertEquals("Santiago, Tahuna", ((TextView) dialog.findViewById(R.id.tv_village)).getText().toString());
        assertEquals("Puskesmas Tahuna", ((TextView) dialog.findViewById(R.id.tv_faskes)).getText().toString());
    }

    @Test
    public void leavingBeforeTheReplyCrashesNothing() throws Exception {
        loginAs("7103010101850005");
        // Holding the store keeps the stand-in from answering until the screen is gone.
        synchronized (server().store) {
            FragmentActivity a = host(new KaderFragment());
            // commitNow removes the kader screen before the lock is released, so any reply comes
            // in after the fragment is gone.
            a.getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, new Fragment()).commitNow();
        }
        waitFor(() -> true);
    }
}
