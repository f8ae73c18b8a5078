/*
 * Drives the public TB screening form on the skrining tab of LandingActivity. open switches the
 * bottom navigation and waits for the submit button. fill sets the name, a fixed phone number, the
 * age and the female option. Each test then picks symptoms, submits, and checks either the
 * on-screen score card or the field error. Where a submission should happen, it also waits for a
 * new record in the store's tb_screenings table, comparing against a count taken before the form
 * was filled.
 */
package com.cymelix.tb.sangihe.app.ui.landing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.cymelix.tb.sangihe.app.AppTest;
import com.cymelix.tb.sangihe.app.R;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

import java.util.List;

import stub.server.Store;

@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LandingSkriningFragmentTest extends AppTest {

    private LandingActivity open() {
        LandingActivity activity = Robolectric.buildActivity(LandingActivity.class).setup().get();
        activity.<com.google.android.material.bottomnavigation.BottomNavigationView>findViewById(R.id.bottom_nav)
                .setSelectedItemId(R.id.nav_skrining);
        // The tab's fragment is attached through the navigation listener, so its views may not
        // exist straight after setSelectedItemId.
        waitFor(() -> activity.findViewById(R.id.btn_submit) != null);
        return activity;
    }

    private static void fill(LandingActivity a, String name, String age) {
        ((EditText) a.findViewById(R.id.et_name)).setText(name);
        ((EditText) a.findViewById(R.id.et_phone)).setText("081299990000");
        ((EditText) a.findViewById(R.id.et_age)).setText(age);
        a.findViewById(R.id.rb_female).performClick();
    }

    @Test
    public void submitShowsScoreAndStoresRecord() {
        LandingActivity a = open();
        // Counted before submitting so a later wait can detect exactly one new record, whatever
        // the fixture already holds.
        int before = server().store.all("tb_screenings").size();
        fill(a, "Ruth Makagansa", "34");
        a.findViewById(R.id.rb_cough_3weeks).performClick();
        a.findViewById(R.id.ll_fever).performClick();
        a.findViewById(R.id.ll_night_sweat).performClick();
        a.findViewById(R.id.ll_weight_loss).performClick();
        a.findViewById(R.id.btn_submit).performClick();

        // The score card is checked right after the click without waiting, so the score and risk
        // level are computed on the device before any upload. In this run, cough for three weeks
        // plus fever, night sweat and weight loss totals 10, which reads as SEDANG.
        assertEquals(View.VISIBLE, a.findViewById(R.id.card_result).getVisibility());
        assertEquals("SEDANG", ((TextView) a.findViewById(R.id.tv_result_risk_level)).getText().toString());
        assertEquals("Skor: 10", ((TextView) a.findViewById(R.id.tv_result_score)).getText().toString());
        // The upload runs asynchronously, so the stored record is read only after the count has
        // risen by one, and it is taken as the last record in the table.
        waitFor(() -> server().store.all("tb_screenings").size() == before + 1);
        List<JsonObject> all = server().store.all("tb_screenings");
        JsonObject stored = all.get(all.size() - 1);
        assertEquals("Ruth Makagansa", Store.str(stored, "patient_name"));
        assertEquals("10", Store.str(stored, "risk_score"));
        assertEquals("SEDANG", Store.str(stored, "risk_level"));
        // The stored record carries this fixed NIK and no user_id, because the form collects
        // neither.
        assertEquals("0000000000000000", Store.str(stored, "patient_nik"));
        assertNull(Store.str(stored, "user_id"));
    }

    @Test
    public void scoreBandsFollowTheScore() {
        LandingActivity a = open();
        fill(a, "Nelly", "50");
        // The trailing numbers are the running score. Here a score of 15 reads as TINGGI and a
        // score of 5 reads as RENDAH.
        a.findViewById(R.id.rb_cough_more).performClick();        // 5
        a.findViewById(R.id.ll_close_contact).performClick();     // 10
        a.findViewById(R.id.btn_submit).performClick();
        TextView level = a.findViewById(R.id.tv_result_risk_level);
        assertEquals("TINGGI", level.getText().toString());
        assertEquals("Skor: 15", ((TextView) a.findViewById(R.id.tv_result_score)).getText().toString());

        // The symptom rows toggle, so a second click removes the close-contact points. The same
        // TextView is re-read after the second submit, which shows the result card is updated in
        // place.
        a.findViewById(R.id.ll_close_contact).performClick();     // off again: 5
        a.findViewById(R.id.btn_submit).performClick();
        assertEquals("RENDAH", level.getText().toString());
        assertEquals("Skor: 5", ((TextView) a.findViewById(R.id.tv_result_score)).getText().toString());
    }

    @Test
    public void emptyNameIsRefusedAndNothingSent() {
        LandingActivity a = open();
        int before = server().store.all("tb_screenings").size();
        // A name of only spaces counts as empty, so the name check trims before testing.
        fill(a, "  ", "40");
        a.findViewById(R.id.rb_cough_none).performClick();
        a.findViewById(R.id.btn_submit).performClick();

        assertEquals("Nama harus diisi", ((EditText) a.findViewById(R.id.et_name)).getError().toString());
        assertEquals(View.GONE, a.findViewById(R.id.card_result).getVisibility());
        // Runs pending work once so that any wrongly started upload would land before the count is
        // compared.
        waitFor(() -> true);
        assertEquals(before, server().store.all("tb_screenings").size());
    }

    @Test
    public void ageThatIsNoWholeNumberGetsTheRangeMessageAndCanBeCorrected() {
        LandingActivity a = open();
        int before = server().store.all("tb_screenings").size();
        // Set past the field's digit filter, as autofill does.
        fill(a, "Nelly", "4,5");
        a.findViewById(R.id.rb_cough_none).performClick();
        a.findViewById(R.id.btn_submit).performClick();
        EditText age = a.findViewById(R.id.et_age);
        assertEquals("Usia tidak valid (0-120)", age.getError().toString());
        assertEquals(View.GONE, a.findViewById(R.id.card_result).getVisibility());

        age.setText("45");
        a.findViewById(R.id.btn_submit).performClick();
        waitFor(() -> server().store.all("tb_screenings").size() == before + 1);
        assertEquals(View.VISIBLE, a.findViewById(R.id.card_result).getVisibility());
    }
}
