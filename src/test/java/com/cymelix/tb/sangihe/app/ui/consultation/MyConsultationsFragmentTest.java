/*
 * Drives the patient's consultation list against the stub server. It logs in, works out from the
 * store which consultations the list should hold, and hosts the fragment until the adapter count
 * matches. It then lays the list out so that rows exist, checks the first row's text, and taps
 * that row to confirm it opens the consultation screen with the row's id.
 */
package com.cymelix.tb.sangihe.app.ui.consultation;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.cymelix.tb.sangihe.app.AppTest;
import com.cymelix.tb.sangihe.app.R;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import stub.server.Store;

@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MyConsultationsFragmentTest extends AppTest {

    @Test
    public void patientSeesOnlyOwnConsultationsAndOpensOne() throws Exception {
        loginAs("7103010101950011"); // user 11, patient 2
        // The expected set mirrors the list's filter: a consultation counts if it belongs to
        // patient 2 or was initiated by user 11, so one this user started for someone else is
        // still included.
        List<JsonObject> own = new ArrayList<>();
        for (JsonObject c : server().store.all("consultations")) {
            if ("2".equals(Store.str(c, "patient_id")) || "11".equals(Store.str(c, "initiator_id"))) own.add(c);
        }
        // The list's first row is expected to be the last matching record in store order, so the
        // list must show the newest consultation on top.
        JsonObject newest = own.get(own.size() - 1);
        JsonObject doctor = server().store.get("users", Store.str(newest, "doctor_id"));

        FragmentActivity a = host(new MyConsultationsFragment());
        RecyclerView list = a.findViewById(R.id.rv_consultations);
        waitFor(() -> list.getAdapter().getItemCount() == own.size());
        assertEquals(View.VISIBLE, a.findViewById(R.id.fab_new_consultation).getVisibility());

        // RecyclerView creates no child views until it is measured and laid out, so getChildAt(0)
        // would return null without these two calls.
        list.measure(0, 0);
        list.layout(0, 0, 720, 4000);
        View first = list.getChildAt(0);
        assertEquals(Store.str(newest, "subject"), ((TextView) first.findViewById(R.id.tv_subject)).getText().toString());
        assertEquals("Dokter: " + Store.str(doctor, "name"), ((TextView) first.findViewById(R.id.tv_other_party)).getText().toString());
        first.performClick();
        // The click commits the fragment replacement asynchronously, and running pending
        // transactions lets shown() see ConsultationFragment before the assertions.
        a.getSupportFragmentManager().executePendingTransactions();
        Fragment shown = shown(a);
        assertEquals(ConsultationFragment.class, shown.getClass());
        assertEquals(Store.str(newest, "id"), shown.getArguments().getString("consultation_id"));
    }
}
