/*
 * A Robolectric test for HistoryFragment and TreatmentDetailActivity. A patient has an active
 * treatment with four logs, and a completed earlier treatment is added straight into the store.
 * The test checks the summary, both treatment rows and the row click. It then builds the detail
 * activity from the launched intent and reads the data in its bar chart and line chart.
 */
package com.cymelix.tb.sangihe.app.ui.history;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.cymelix.tb.sangihe.app.AppTest;
import com.cymelix.tb.sangihe.app.PatientFixture;
import com.cymelix.tb.sangihe.app.R;
import com.cymelix.tb.sangihe.app.ui.treatment.TreatmentDetailActivity;
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.LineDataSet;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

import stub.server.Store;

@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class HistoryFragmentTest extends AppTest {

    @Test
    public void treatmentPhasesOpenTheDetailWithItsCharts() throws Exception {
        PatientFixture f = new PatientFixture(server().store, "Yosua Tatawi", 16, "3:valid", "2:valid", "1:pending", "0:pending");
        // This earlier treatment is inserted without a kader, so its row must read "Belum
        // ditugaskan". Its status is "completed", so it must read "Selesai".
        JsonObject earlier = new JsonObject();
        earlier.add("patient_id", f.patient.get("id"));
        earlier.addProperty("regimen_id", 1);
        earlier.addProperty("phase", "intensif");
        earlier.addProperty("status", "completed");
        earlier.addProperty("start_date", LocalDate.now().minusDays(200).toString());
        earlier.addProperty("end_date", LocalDate.now().minusDays(17).toString());
        server().store.insert("patient_treatments", earlier);
        loginAs(f.nik);

        FragmentActivity a = host(new HistoryFragment());
        RecyclerView list = a.findViewById(R.id.rv_treatment_history);
        // The test waits for both rows and for the content, because the list and the summary can
        // arrive at different times.
        waitFor(() -> list.getChildCount() == 2 && a.findViewById(R.id.content_layout).getVisibility() == View.VISIBLE);
        // 2 valid logs over 17 days of treatment; today's video waits for the kader.
        assertEquals("11%", text(a.getWindow().getDecorView(), R.id.tv_compliance_rate));
        assertEquals("⏳ Menunggu Verifikasi", text(a.getWindow().getDecorView(), R.id.tv_today_verified));
        assertEquals("2 pengobatan", text(a.getWindow().getDecorView(), R.id.tv_total_treatments));
        // The active treatment is the first row and the completed one comes after it.
        View active = list.getChildAt(0);
        assertEquals("INTENSIF", text(active, R.id.tv_phase));
        assertEquals("Aktif", text(active, R.id.tv_status));
        assertEquals("2RHZE/4RH", text(active, R.id.tv_regimen));
        assertEquals("Kader Ani", text(active, R.id.tv_kader));
        assertEquals("Selesai", text(list.getChildAt(1), R.id.tv_status));
        assertEquals("Belum ditugaskan", text(list.getChildAt(1), R.id.tv_kader));

        active.performClick();
        Intent intent = shadowOf(a).getNextStartedActivity();
        assertEquals(Store.str(f.treatment, "id"), intent.getStringExtra("treatment_id"));
        // The detail screen is built from the intent the row click started, so it gets the same
        // treatment_id extra.
        TreatmentDetailActivity detail = Robolectric.buildActivity(TreatmentDetailActivity.class, intent).setup().get();
        BarChart bars = detail.findViewById(R.id.bar_chart);
        LineChart line = detail.findViewById(R.id.line_chart);
        waitFor(() -> detail.findViewById(R.id.layout_content).getVisibility() == View.VISIBLE
                && bars.getData() != null && line.getData() != null);
        View root = detail.getWindow().getDecorView();
        assertEquals("Aktif", text(root, R.id.tv_status));
        assertEquals("Kader Ani", text(root, R.id.tv_kader));

        // The last 7 days: taken on the last four, missed on the three before.
        BarDataSet taken = bars.getData().getDataSetByIndex(0);
        BarDataSet missed = bars.getData().getDataSetByIndex(1);
        assertEquals("Minum Obat", taken.getLabel());
        for (int i = 0; i < 7; i++) {
            // The logs are 3, 2, 1 and 0 days old, which are indexes 3 to 6, where index 0 is six
            // days ago. The pending logs count as taken here too, so the taken bar counts any log,
            // not only valid ones.
            assertEquals(i >= 3 ? 1f : 0f, taken.getEntryForIndex(i).getY(), 0f);
            assertEquals(i < 3 ? 1f : 0f, missed.getEntryForIndex(i).getY(), 0f);
        }
        // x value 0 is formatted as the date six days ago in "dd/MM" form.
        assertEquals(LocalDate.now().minusDays(6).format(DateTimeFormatter.ofPattern("dd/MM")),
                bars.getXAxis().getValueFormatter().getFormattedValue(0f));
        // Weeks since the start: valid days 0 of 7, 1 of 7, 1 of 3.
        LineDataSet weekly = line.getData().getDataSetByIndex(0);
        assertEquals(3, weekly.getEntryCount());
        // 1 of 7 days is 14.3% and 1 of 3 days is 33.3%; the first week, at 0 of 7, is 0%.
        assertEquals(14.3f, weekly.getEntryForIndex(1).getY(), 0.01f);
        assertEquals(33.3f, weekly.getEntryForIndex(2).getY(), 0.01f);
        // Week labels start at 1, so index 2 reads "Minggu 3".
        assertEquals("Minggu 3", line.getXAxis().getValueFormatter().getFormattedValue(2f));
    }
}
