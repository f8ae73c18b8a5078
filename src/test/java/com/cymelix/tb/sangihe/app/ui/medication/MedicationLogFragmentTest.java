/*
 * Checks MedicationLogFragment when a verification fails. It seeds a pending log and logs in as a
 * user who may verify it, then hosts the fragment and waits for the patient's row. The log is
 * deleted from the store before the Valid choice is sent, so the request fails. The fragment
 * should show the failure toast and keep the list visible. The row lookup and dialog opening are
 * borrowed from VerificationFragmentTest.
 */
package com.cymelix.tb.sangihe.app.ui.medication;

import static org.junit.Assert.assertEquals;

import android.view.View;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.cymelix.tb.sangihe.app.AppTest;
import com.cymelix.tb.sangihe.app.PatientFixture;
import com.cymelix.tb.sangihe.app.R;
import com.cymelix.tb.sangihe.app.ui.verification.VerificationFragmentTest;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MedicationLogFragmentTest extends AppTest {

    @Test
    public void failedVerificationKeepsTheListShown() throws Exception {
        PatientFixture f = new PatientFixture(server().store, "Vera Makapedua", 5);
        JsonObject log = f.log(server().store, 1, "pending");
        loginAs("7103010101900008");
        FragmentActivity a = host(new MedicationLogFragment());
        RecyclerView list = a.findViewById(R.id.rv_logs);
        // The list must be visible and must contain the seeded patient before the dialog can be
        // opened from that row.
        waitFor(() -> list.getVisibility() == View.VISIBLE && VerificationFragmentTest.shownNames(list).contains("Vera Makapedua"));

        server().store.delete("medication_logs", log);
        VerificationFragmentTest.openVerifyDialog(list, "Vera Makapedua").findViewById(R.id.btn_valid).performClick();
        waitFor(() -> "Verifikasi gagal".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.VISIBLE, list.getVisibility());
    }
}
