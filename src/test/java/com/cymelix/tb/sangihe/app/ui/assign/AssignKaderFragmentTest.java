/*
 * Exercises AssignKaderFragment as a petugas. Tapping a patient row opens a dialog: its neutral
 * button removes the current kader, and its list assigns one. Each change must reach both the
 * patient's kader_id and the assigned_kader_id of the treatment, and must show in the row's kader
 * text.
 */
package com.cymelix.tb.sangihe.app.ui.assign;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.cymelix.tb.sangihe.app.AppTest;
import com.cymelix.tb.sangihe.app.PatientFixture;
import com.cymelix.tb.sangihe.app.R;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import stub.server.Store;

@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AssignKaderFragmentTest extends AppTest {

    /** The row of that patient, once its kader reads as expected. */
    private View row(RecyclerView list, String name, String kader) {
        // A one-element array, because the lambda cannot assign a local variable.
        View[] found = new View[1];
        waitFor(() -> {
            // Measuring and laying out into a 1000×10000 box makes the RecyclerView create child
            // views; rows that are not laid out are not children and cannot be found.
            list.measure(0, 0);
            list.layout(0, 0, 1000, 10000);
            for (int i = 0; i < list.getChildCount(); i++) {
                View row = list.getChildAt(i);
                // Name and kader text must both match, so the row only counts once the rebinding
                // after the server reply shows the expected kader.
                if (name.equals(((TextView) row.findViewById(R.id.tv_name)).getText().toString())
                        && kader.equals(((TextView) row.findViewById(R.id.tv_kader)).getText().toString())) {
                    found[0] = row;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    private AlertDialog dialogAfterTapping(View row) {
        row.performClick();
        // The dialog may open only after a request returns, so the test waits until it is actually
        // showing.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void petugasRemovesThenAssignsKader() throws Exception {
        // The fixture creates the patient together with a treatment, both starting with a kader
        // assigned.
        PatientFixture f = new PatientFixture(server().store, "Sefanya Mandagi", 5);
        loginAs("7103010101850005");
        FragmentActivity a = host(new AssignKaderFragment());
        RecyclerView list = a.findViewById(R.id.rv_patients);

        // The neutral button removes the kader, and the row must then read "Belum ada kader".
        dialogAfterTapping(row(list, "Sefanya Mandagi", "Kader Ani")).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        View removed = row(list, "Sefanya Mandagi", "Belum ada kader");
        assertNull(Store.str(f.patient, "kader_id"));
        assertNull(Store.str(f.treatment, "assigned_kader_id"));

        AlertDialog pick = dialogAfterTapping(removed);
        // Only one kader is offered for this patient, so position 0 is that kader.
        assertEquals(1, pick.getListView().getCount());
        // A null view is enough here: the list only needs the clicked position.
        pick.getListView().performItemClick(null, 0, 0);
        row(list, "Sefanya Mandagi", "Kader Ani");
        // After the assignment, both records point at the same kader again.
        assertEquals("8", Store.str(f.patient, "kader_id"));
        assertEquals("8", Store.str(f.treatment, "assigned_kader_id"));
    }
}
