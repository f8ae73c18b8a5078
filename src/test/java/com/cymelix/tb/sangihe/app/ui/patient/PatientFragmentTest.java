/*
 * Checks the patient list for two NIKs. `open` logs in, hosts the fragment, waits until the
 * adapter holds the count the store predicts, then forces a measure and layout so rows exist as
 * child views. The first NIK should see only patients whose kader_id is 8, and the second should
 * see every patient.
 */
package com.cymelix.tb.sangihe.app.ui.patient;

import static org.junit.Assert.assertEquals;

import android.view.View;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.cymelix.tb.sangihe.app.AppTest;
import com.cymelix.tb.sangihe.app.R;

import org.junit.Test;
import org.robolectric.annotation.Config;

@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class PatientFragmentTest extends AppTest {

    private RecyclerView open(String nik, int expected) throws Exception {
        loginAs(nik);
        FragmentActivity a = host(new PatientFragment());
        RecyclerView list = a.findViewById(R.id.rv_patients);
        waitFor(() -> list.getAdapter().getItemCount() == expected);
        // Without a measure and a tall layout the RecyclerView has no children, so getChildAt
        // would return null. The 10000 px height leaves room for all rows.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 10000);
        return list;
    }

    @Test
    public void kaderSeesOwnPatientsAndDoctorAll() throws Exception {
        RecyclerView mine = open("7103010101900008", server().store.where("patients", "kader_id", 8).size());
        View siti = mine.getChildAt(0);
        assertEquals("Siti Mandak", text(siti, R.id.tv_name));
        assertEquals("0812*****010", text(siti, R.id.tv_phone));
        assertEquals("12/04/1995", text(siti, R.id.tv_date_of_birth));
        assertEquals("Perempuan", text(siti, R.id.tv_gender));
        assertEquals("TB Baru", text(siti, R.id.tv_tb_type));
        assertEquals("Dirawat", text(siti, R.id.tv_status));

        // Logging in again replaces the session, so the second hosted fragment loads the wider
        // list.
        RecyclerView all = open("7103010101850006", server().store.all("patients").size());
        assertEquals("Maria Takasihaeng", text(all.getChildAt(2), R.id.tv_name));
        assertEquals("Putus Berobat", text(all.getChildAt(2), R.id.tv_status));
    }
}
