/*
 * Tests the petugas verification list. Two fixture patients are created and one is moved to
 * puskesmas 2, so the list must show exactly the pending logs whose patients belong to puskesmas
 * 1, in store order. Helpers from VerificationFragmentTest read the shown names, open a row's
 * dialog and check the full-screen player hand-off before the log is marked valid.
 */
package com.cymelix.tb.sangihe.app.ui.verification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.view.View;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.cymelix.tb.sangihe.app.AppTest;
import com.cymelix.tb.sangihe.app.PatientFixture;
import com.cymelix.tb.sangihe.app.R;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.annotation.Config;

import java.util.List;

import stub.server.Store;

@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class PendingVerificationFragmentTest extends AppTest {

    @Test
    public void petugasVerifiesPendingLogsOfThePuskesmas() throws Exception {
        PatientFixture f = new PatientFixture(server().store, "Nelly Sahambangun", 5);
        JsonObject log = f.log(server().store, 1, "pending");
        PatientFixture elsewhere = new PatientFixture(server().store, "Oktavianus Bawiling", 5, "1:pending");
        // Moving this patient to puskesmas 2 puts it outside the petugas filter, so its name must
        // not appear.
        elsewhere.patient.addProperty("puskesmas_id", 2);
        loginAs("7103010101850005");
        FragmentActivity a = host(new PendingVerificationFragment());
        RecyclerView list = a.findViewById(R.id.rv_pending);
        List<String> expected = VerificationFragmentTest.pendingNames(server().store, p -> "1".equals(Store.str(p, "puskesmas_id")));
        waitFor(() -> list.getAdapter().getItemCount() == expected.size());
        assertEquals(expected, VerificationFragmentTest.shownNames(list));
        assertFalse(expected.contains("Oktavianus Bawiling"));

        View dialog = VerificationFragmentTest.openVerifyDialog(list, "Nelly Sahambangun");
        VerificationFragmentTest.assertFullScreenRoundTrip(dialog);
        dialog.findViewById(R.id.btn_valid).performClick();
        // Marking the log valid removes one entry from the list, so the count drops by one once
        // the store row shows valid.
        waitFor(() -> "valid".equals(Store.str(log, "status")) && list.getAdapter().getItemCount() == expected.size() - 1);
        assertEquals("5", Store.str(log, "verified_by"));
        assertFalse(VerificationFragmentTest.shownNames(list).contains("Nelly Sahambangun"));
    }
}
