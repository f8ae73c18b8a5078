/*
 * Hosts the patient dashboard for fixture patients built in the stub store, then checks the
 * derived treatment figures and the early-warning list. open() logs in with the fixture's NIK and
 * waits until the patient name is bound, so the load has finished before any other view is read.
 */
package com.cymelix.tb.sangihe.app.ui.dashboard;

import static org.junit.Assert.assertEquals;

import android.view.View;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.cymelix.tb.sangihe.app.AppTest;
import com.cymelix.tb.sangihe.app.PatientFixture;
import com.cymelix.tb.sangihe.app.R;
import com.cymelix.tb.sangihe.app.adapters.EarlyWarningAdapter;
import com.cymelix.tb.sangihe.app.models.EarlyWarningResponse;
import com.google.gson.Gson;

import org.junit.Test;
import org.robolectric.annotation.Config;

import java.util.Collections;

import stub.server.Store;

@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class PatientDashboardFragmentTest extends AppTest {

    private FragmentActivity open(PatientFixture f) throws Exception {
        loginAs(f.nik);
        FragmentActivity a = host(new PatientDashboardFragment());
        waitFor(() -> text(a.findViewById(android.R.id.content), R.id.tv_patient_name).equals(Store.str(f.user, "name")));
        return a;
    }

    @Test
    public void showsTreatmentComplianceAndWarningsOfMissedDays() throws Exception {
        // The expected figures fit valid logs counted over the days including today. Here 4 valid
        // days out of 10 gives 40.0%, and the second test's 1 valid out of 3 gives 33.3%.
        FragmentActivity a = open(new PatientFixture(server().store, "Frans Makasenda", 9, "9:valid", "8:valid", "7:valid", "3:valid"));
        View root = a.findViewById(android.R.id.content);
        assertEquals("intensif", text(root, R.id.tv_treatment_phase));
        assertEquals("50 hari", text(root, R.id.tv_remaining_days));
        assertEquals("40.0%", text(root, R.id.tv_compliance_rate));
        // Missed: 6, 5, 4, 2 and 1 days ago; the last two in a row.
        RecyclerView warnings = a.findViewById(R.id.rv_early_warnings);
        // Two rows are expected: first the run of consecutive missed days at kader level, then the
        // total missed days at puskesmas level with a deadline at the end of today.
        waitFor(() -> warnings.getChildCount() == 2);
        assertEquals("2 hari berturut-turut tanpa video minum obat", text(warnings.getChildAt(0), R.id.tv_message));
        assertEquals("Kader", text(warnings.getChildAt(0), R.id.tv_level));
        assertEquals("5 hari terlewat sejak pengobatan dimulai", text(warnings.getChildAt(1), R.id.tv_message));
        assertEquals("Puskesmas", text(warnings.getChildAt(1), R.id.tv_level));
        assertEquals("Deadline: " + Store.today() + " 23:59:59", text(warnings.getChildAt(1), R.id.tv_deadline));

        // A warning without a deadline, bound to a row that showed one, shows none.
        ((EarlyWarningAdapter) warnings.getAdapter()).updateData(Collections.singletonList(new Gson().fromJson(
                "{\"title\":\"Obat belum diminum\",\"level\":\"kader\"}", EarlyWarningResponse.WarningItem.class)));
        assertEquals("", text(rows(warnings).get(0), R.id.tv_deadline));
    }

    @Test
    public void noMissedDayMeansNoWarnings() throws Exception {
        // The only day without a valid log holds a pending one, so no day counts as missed, no
        // warning is produced, and the list is expected to be hidden.
        FragmentActivity a = open(new PatientFixture(server().store, "Lidia Kakondo", 2, "2:valid", "1:pending"));
        assertEquals("33.3%", text(a.findViewById(android.R.id.content), R.id.tv_compliance_stats));
        RecyclerView warnings = a.findViewById(R.id.rv_early_warnings);
        waitFor(() -> warnings.getVisibility() == View.GONE);
    }
}
