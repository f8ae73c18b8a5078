/*
 * Checks the reports screen against figures computed directly from the store. `open` logs in,
 * hosts the fragment and waits until the progress bar is gone, meaning the request has answered. A
 * petugas NIK must see the totals for puskesmas 1. A kader NIK must see the refusal message with
 * the content hidden.
 */
package com.cymelix.tb.sangihe.app.ui.report;

import static org.junit.Assert.assertEquals;

import android.view.View;

import androidx.fragment.app.FragmentActivity;

import com.cymelix.tb.sangihe.app.AppTest;
import com.cymelix.tb.sangihe.app.R;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.annotation.Config;

import java.util.List;

import stub.server.Store;

@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ReportsFragmentTest extends AppTest {

    private View open(String nik) throws Exception {
        loginAs(nik);
        FragmentActivity a = host(new ReportsFragment());
        View root = a.findViewById(android.R.id.content);
        waitFor(() -> root.findViewById(R.id.progress_bar).getVisibility() == View.GONE);
        return root;
    }

    @Test
    public void petugasSeesFiguresOfThePuskesmas() throws Exception {
        // Expected figures are tallied over the patients of puskesmas 1: male patients by gender
        // L, their active treatments and their pending medication logs.
        List<JsonObject> patients = server().store.where("patients", "puskesmas_id", 1);
        int male = 0, active = 0, pending = 0;
        for (JsonObject p : patients) {
            if ("L".equals(Store.str(p, "gender"))) male++;
            for (JsonObject t : server().store.where("patient_treatments", "patient_id", Store.str(p, "id"))) {
                if ("active".equals(Store.str(t, "status"))) active++;
            }
            for (JsonObject l : server().store.where("medication_logs", "patient_id", Store.str(p, "id"))) {
                if ("pending".equals(Store.str(l, "status"))) pending++;
            }
        }
        View root = open("7103010101850005");
        assertEquals(View.VISIBLE, root.findViewById(R.id.layout_content).getVisibility());
        assertEquals(String.valueOf(patients.size()), text(root, R.id.tv_patients_total));
        assertEquals(String.valueOf(male), text(root, R.id.tv_patients_male));
        assertEquals(String.valueOf(active), text(root, R.id.tv_treatments_active));
        assertEquals(String.valueOf(pending), text(root, R.id.tv_logs_pending));
        // Kaders are filtered by the string form of puskesmas_id, so a numeric 1 in the row
        // matches "1".
        long kaders = server().store.where("users", "role", "kader").stream()
                .filter(k -> "1".equals(Store.str(k, "puskesmas_id"))).count();
        assertEquals(String.valueOf(kaders), text(root, R.id.tv_total_kaders));
    }

    @Test
    public void kaderIsRefused() throws Exception {
        View root = open("7103010101900008");
        assertEquals("Anda tidak memiliki akses ke laporan", text(root, R.id.tv_empty));
        // The refusal hides the content, so none of the figures are visible to the kader.
        assertEquals(View.GONE, root.findViewById(R.id.layout_content).getVisibility());
    }
}
