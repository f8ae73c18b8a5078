/*
 * Fills in the screening form as a logged-in user and checks that submitting adds one
 * tb_screenings row linked to that user, with the expected risk score and gender.
 */
package com.cymelix.tb.sangihe.app.ui.skrining;

import static org.junit.Assert.assertEquals;

import android.widget.EditText;

import androidx.fragment.app.FragmentActivity;

import com.cymelix.tb.sangihe.app.AppTest;
import com.cymelix.tb.sangihe.app.R;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.annotation.Config;

import java.util.List;

import stub.server.Store;

@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class SkriningFragmentTest extends AppTest {

    @Test
    public void loggedInScreeningIsStoredUnderTheUser() throws Exception {
        JsonObject user = loginAs("7103010101950011");
        FragmentActivity a = host(new SkriningFragment());
        // The count is taken before submitting so the wait detects exactly one new row, which is
        // then read as the last row in the table.
        int before = server().store.all("tb_screenings").size();

        ((EditText) a.findViewById(R.id.et_name)).setText("Yohanes Pade");
        ((EditText) a.findViewById(R.id.et_age)).setText("38");
        a.findViewById(R.id.rb_male).performClick();
        a.findViewById(R.id.rb_cough_2weeks).performClick();
        a.findViewById(R.id.ll_smoker).performClick();
        a.findViewById(R.id.btn_submit).performClick();

        waitFor(() -> server().store.all("tb_screenings").size() == before + 1);
        List<JsonObject> all = server().store.all("tb_screenings");
        JsonObject stored = all.get(all.size() - 1);
        assertEquals(Store.str(user, "id"), Store.str(stored, "user_id"));
        // A score of 4 is the expected result of the three answers chosen: male, a two-week cough
        // and smoking.
        assertEquals("4", Store.str(stored, "risk_score"));
        assertEquals("L", Store.str(stored, "gender"));
    }
}
