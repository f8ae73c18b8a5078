/*
 * Drives the patient detail screen through Robolectric against the stub server's store. `open`
 * starts the activity with a patient_id extra and returns only once the content is visible and a
 * name is bound, so each test asserts on loaded data. One test reads a seeded record as a kader
 * and checks that the edit button is hidden. The other logs in with another NIK, edits through the
 * dialog, and checks both the store rows and the refreshed screen.
 */
package com.cymelix.tb.sangihe.app.ui.patient;

import static org.junit.Assert.assertEquals;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.cymelix.tb.sangihe.app.AppTest;
import com.cymelix.tb.sangihe.app.PatientFixture;
import com.cymelix.tb.sangihe.app.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import stub.server.Store;

@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class PatientDetailActivityTest extends AppTest {

    private PatientDetailActivity open(String patientId) {
        Intent intent = new Intent(context(), PatientDetailActivity.class).putExtra("patient_id", patientId);
        PatientDetailActivity a = Robolectric.buildActivity(PatientDetailActivity.class, intent).setup().get();
        // Both conditions are needed because the layout can become visible before the name text is
        // set, and checking too early would read empty text.
        waitFor(() -> a.findViewById(R.id.layout_content).getVisibility() == View.VISIBLE
                && !text(a, R.id.tv_name).isEmpty());
        return a;
    }

    @Test
    public void showsTheFullRecord() throws Exception {
        loginAs("7103010101900008");
        PatientDetailActivity a = open("2");
        assertEquals("Yohanes Pade", text(a, R.id.tv_name));
        assertEquals("Apengsembeka", text(a, R.id.tv_village));
        assertEquals("0813*****002", text(a, R.id.tv_contact_phone));
        assertEquals("Kambuh", text(a, R.id.tv_tb_type));
        assertEquals("Ya", text(a, R.id.tv_diabetes_status));
        assertEquals("Diabetes melitus tipe 2", text(a, R.id.tv_comorbidities));
        assertEquals("Dirawat", text(a, R.id.tv_status));
        // A kader may read but not edit.
        assertEquals(View.GONE, a.findViewById(R.id.btn_edit).getVisibility());
    }

    @Test
    public void doctorEditsNameAddressAndContact() throws Exception {
        // The fixture puts a fresh patient in the store, so the edits never touch the seeded
        // record that the other test reads.
        PatientFixture f = new PatientFixture(server().store, "Rein Pontoh", 5);
        loginAs("7103010101850006");
        PatientDetailActivity a = open(Store.str(f.patient, "id"));
        a.findViewById(R.id.btn_edit).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.et_name)).setText("Reinhard Pontoh");
        ((EditText) dialog.findViewById(R.id.et_address)).setText("Jl. Bebali 7");
        ((EditText) dialog.findViewById(R.id.et_contact_person)).setText("Meiske Pontoh");
        ((EditText) dialog.findViewById(R.id.et_contact_phone)).setText("081355550001");
        // Name and address are expected on the user row and the contact fields on the patient row,
        // so one dialog save must write to two tables.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        waitFor(() -> text(a, R.id.tv_name).equals("Reinhard Pontoh"));
        assertEquals("Reinhard Pontoh", Store.str(f.user, "name"));
        assertEquals("Jl. Bebali 7", Store.str(f.user, "address"));
        assertEquals("Meiske Pontoh", Store.str(f.patient, "contact_person_name"));
        assertEquals("081355550001", Store.str(f.patient, "contact_person_phone"));
        // The phone is shown masked: of 081355550001 the first four and last three digits stay and
        // the five in between become asterisks, giving 0813*****001.
        assertEquals("0813*****001", text(a, R.id.tv_contact_phone));
    }
}
