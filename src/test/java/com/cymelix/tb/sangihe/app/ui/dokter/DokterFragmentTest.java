/*
 * Covers the doctor directory as a puskesmas doctor sees it, plus a case where a reply arrives
 * after the screen is left. The first test derives the expected counts from the store and
 * exercises the filter chips, a refresh under a filter and the per-row consult button. It then
 * follows the detail dialog into the consultation screen and its new-consultation dialog, and
 * checks the record stored on the server. The second test leaves the list before its response
 * arrives; it passes as long as the late reply does not throw.
 */
package com.cymelix.tb.sangihe.app.ui.dokter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.cymelix.tb.sangihe.app.AppTest;
import com.cymelix.tb.sangihe.app.R;
import com.cymelix.tb.sangihe.app.data.network.ApiClient;
import com.cymelix.tb.sangihe.app.models.Doctor;
import com.cymelix.tb.sangihe.app.ui.consultation.ConsultationFragment;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import okhttp3.OkHttpClient;
import stub.server.Store;

@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class DokterFragmentTest extends AppTest {

    /**
     * Assigned by the test after hosting the fragment; row() reads it and only searches children
     * that are already laid out.
     */
    private RecyclerView list;

    /**
     * Finds a laid-out row by its name text; rows that are not yet created cannot be found, hence
     * the explicit measure and layout before it is used.
     */
    private View row(String name) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (name.equals(((TextView) row.findViewById(R.id.tv_name)).getText().toString())) return row;
        }
        throw new AssertionError("no row " + name);
    }

    @Test
    public void doctorsAreCountedFilteredAndTheNextLevelIsConsultedWithTheChosenDoctor() throws Exception {
        loginAs("7103010101850006"); // dokter_puskesmas
        FragmentActivity a = host(new DokterFragment());
        list = a.findViewById(R.id.rv_dokter);

        // The specialist count is taken before the puskesmas doctors are appended to the same
        // list, so the chip checks can split the total into the two levels.
        List<JsonObject> doctors = server().store.where("users", "role", "dokter_spesialis");
        int specialists = doctors.size();
        doctors.addAll(server().store.where("users", "role", "dokter_puskesmas"));
        int consultations = 0;
        // The consultation total sums the consultations assigned to every listed doctor, across
        // both levels.
        for (JsonObject d : doctors) consultations += server().store.where("consultations", "doctor_id", Store.str(d, "id")).size();
        waitFor(() -> list.getAdapter().getItemCount() == doctors.size());
        assertEquals(doctors.size() + " Dokter Aktif", ((TextView) a.findViewById(R.id.tv_total_dokter)).getText().toString());
        assertEquals(String.valueOf(consultations), ((TextView) a.findViewById(R.id.tv_total_konsultasi)).getText().toString());

        // No listed doctor falls under this chip, so the list empties and the filter-specific
        // empty message is shown.
        a.findViewById(R.id.chip_umum).performClick();
        assertEquals(0, list.getAdapter().getItemCount());
        assertEquals("Tidak ada dokter dengan filter ini", ((TextView) a.findViewById(R.id.tv_empty)).getText().toString());
        // A refresh keeps the filter's message instead of an empty list.
        ((SwipeRefreshLayout.OnRefreshListener) field(a.findViewById(R.id.swipe_refresh_layout), "mListener")).onRefresh();
        waitFor(() -> a.findViewById(R.id.progress_bar).getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, a.findViewById(R.id.tv_empty).getVisibility());
        a.findViewById(R.id.chip_puskesmas).performClick();
        assertEquals(doctors.size() - specialists, list.getAdapter().getItemCount());
        a.findViewById(R.id.chip_spesialis).performClick();
        assertEquals(specialists, list.getAdapter().getItemCount());
        a.findViewById(R.id.chip_all).performClick();
        list.measure(0, 0);
        list.layout(0, 0, 720, 4000);

        // The own level gets no consult button; the level above does.
        assertEquals(View.GONE, row("dr. Maya Lintang").findViewById(R.id.btn_consultation).getVisibility());
        String grace = "dr. Grace Lumingkewas, Sp.P";
        assertEquals(View.VISIBLE, row(grace).findViewById(R.id.btn_consultation).getVisibility());

        row(grace).performClick();
        Dialog detail = ShadowDialog.getLatestDialog();
        assertEquals("Spesialis Paru", ((TextView) detail.findViewById(R.id.tv_specialization)).getText().toString());
        // The phone number is shown masked in the detail dialog.
        assertEquals("0812*****060", ((TextView) detail.findViewById(R.id.tv_phone)).getText().toString());
        // Consulting from the detail dialog closes it and opens the consultation screen, which
        // then shows its own dialog with the chosen doctor preselected.
        detail.findViewById(R.id.btn_consultation).performClick();
        assertFalse(detail.isShowing());
        a.getSupportFragmentManager().executePendingTransactions();
        assertTrue(shown(a) instanceof ConsultationFragment);

        Dialog dialog = ShadowDialog.getLatestDialog();
        Spinner spinner = dialog.findViewById(R.id.spinner_doctor);
        // The spinner gets its adapter only after the doctors have loaded, so the test waits for
        // it before reading the selection.
        waitFor(() -> spinner.getAdapter() != null);
        assertTrue(spinner.getAdapter().getCount() > 1);
        assertEquals(grace, ((Doctor) spinner.getSelectedItem()).getName());

        int before = server().store.all("consultations").size();
        ((EditText) dialog.findViewById(R.id.et_subject)).setText("Rujukan foto toraks");
        dialog.findViewById(R.id.btn_submit).performClick();
        waitFor(() -> server().store.all("consultations").size() == before + 1);
        List<JsonObject> all = server().store.all("consultations");
        JsonObject created = all.get(all.size() - 1);
        // The new record must name the chosen specialist as doctor and the logged-in doctor as
        // initiator, and it must start in the waiting state.
        assertEquals("60", Store.str(created, "doctor_id"));
        assertEquals("6", Store.str(created, "initiator_id"));
        assertEquals("waiting", Store.str(created, "status"));
    }

    @Test
    public void aReplyAfterLeavingTheListIsDropped() throws Exception {
        loginAs("7103010101850006");
        // Another screen opened before the list came: the view is gone, the fragment kept.
        FragmentActivity a = host(new DokterFragment());
        a.getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, new Fragment())
                .addToBackStack(null).commit();
        a.getSupportFragmentManager().executePendingTransactions();
        // Lets pending callbacks run once, so the reply reaches a fragment whose view is already
        // destroyed.
        waitFor(() -> true);
        // Closed before the request failed: holding the store keeps the reply back.
        synchronized (server().store) {
            // While the lock is held, the second fragment is removed and all in-flight calls are
            // cancelled, so their failure can only arrive after the fragment has gone.
            FragmentActivity b = host(new DokterFragment());
            b.getSupportFragmentManager().beginTransaction().remove(shown(b)).commitNow();
            ((OkHttpClient) ApiClient.getClient().callFactory()).dispatcher().cancelAll();
        }
        // After the lock is released, the cancelled call's failure is delivered, and the test only
        // requires that handling it does not throw.
        waitFor(() -> true);
    }
}
