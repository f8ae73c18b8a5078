/*
 * Checks that each role's dashboard shows counts scoped to its own area. The expected figure is
 * computed from the stub store and compared with the bound text. Records are added first so the
 * kader, puskesmas and regency scopes give different numbers. The test then logs in as kader,
 * petugas, dokter, dinkes and bupati accounts in turn, hosting each role's fragment. A second test
 * uses a refused token to reach the error panel.
 */
package com.cymelix.tb.sangihe.app.ui.dashboard;

import static org.junit.Assert.assertEquals;

import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.cymelix.tb.sangihe.app.AppTest;
import com.cymelix.tb.sangihe.app.R;
import com.cymelix.tb.sangihe.app.utils.PreferencesManager;
import com.google.gson.JsonObject;

import org.junit.Test;

import java.util.List;
import java.util.stream.Collectors;

import stub.server.Store;

public class RoleDashboardsTest extends AppTest {

    /**
     * The progress bar going away marks the end of loading, whether it succeeded or failed, so
     * figures are read only after that.
     */
    private FragmentActivity show(Fragment fragment) {
        FragmentActivity a = host(fragment);
        waitFor(() -> a.findViewById(R.id.progress_bar).getVisibility() == View.GONE);
        return a;
    }

    /**
     * Counts the rows of a store table that match a predicate; each expected figure is derived
     * from the same data the stub server answers with.
     */
    private long count(String table, java.util.function.Predicate<JsonObject> filter) {
        return server().store.all(table).stream().filter(filter).count();
    }

    @Test
    public void eachRoleSeesTheFiguresOfItsArea() throws Exception {
        String today = Store.today();
        // A patient of the same puskesmas under another kader keeps the kader's and the
        // puskesmas' figures apart.
        JsonObject other = new JsonObject();
        other.addProperty("puskesmas_id", 1);
        other.addProperty("kader_id", 9);
        server().store.insert("patients", other);
        List<String> kaderPatients = server().store.where("patients", "kader_id", 8).stream()
                .map(p -> Store.str(p, "id")).collect(Collectors.toList());
        // A pending log recorded today for one of the kader's patients makes sure the today-log
        // count covers a current entry, whatever the seeded data holds.
        JsonObject log = new JsonObject();
        log.addProperty("patient_id", kaderPatients.get(0));
        log.addProperty("recorded_at", today + " 07:00:00");
        log.addProperty("status", "pending");
        server().store.insert("medication_logs", log);

        loginAs("7103010101900008");
        FragmentActivity kader = show(new KaderDashboardFragment());
        assertEquals(String.valueOf(kaderPatients.size()), text(kader, R.id.tv_total_patients));
        assertEquals(String.valueOf(count("medication_logs", l -> kaderPatients.contains(Store.str(l, "patient_id"))
                && Store.str(l, "recorded_at").startsWith(today))), text(kader, R.id.tv_today_logs));

        // Computed once, because the petugas and the dokter dashboards are both expected to show
        // this same puskesmas-wide patient count.
        long puskesmasPatients = count("patients", p -> "1".equals(Store.str(p, "puskesmas_id")));
        loginAs("7103010101850005");
        FragmentActivity petugas = show(new PetugasDashboardFragment());
        assertEquals(String.valueOf(puskesmasPatients), text(petugas, R.id.tv_total_patients));
        assertEquals(String.valueOf(count("users", u -> "kader".equals(Store.str(u, "role"))
                && "1".equals(Store.str(u, "puskesmas_id")))), text(petugas, R.id.tv_kaders_count));

        loginAs("7103010101850006");
        assertEquals(String.valueOf(puskesmasPatients), text(show(new DokterDashboardFragment()), R.id.tv_total_patients));

        // The death is dated today, so it passes the year-to-date filter, which compares only the
        // first four characters of the date, the year.
        JsonObject death = new JsonObject();
        death.addProperty("patient_id", 3);
        death.addProperty("status", "meninggal");
        death.addProperty("status_date", today);
        server().store.insert("patient_statuses", death);
        String deaths = String.valueOf(count("patient_statuses", s -> "meninggal".equals(Store.str(s, "status"))
                && Store.str(s, "status_date").startsWith(today.substring(0, 4))));
        String total = String.valueOf(server().store.all("patients").size());
        loginAs("7103010101800001");
        FragmentActivity dinkes = show(new DinkesDashboardFragment());
        assertEquals(total, text(dinkes, R.id.tv_total_patients));
        assertEquals(deaths, text(dinkes, R.id.tv_ytd_deaths));

        loginAs("7103010101700003");
        // All three executive dashboard variants must show the same regency-wide totals as the
        // dinkes dashboard.
        for (Fragment f : new Fragment[] {new BupatiDashboardFragment(), new ExecutiveDashboardFragment(), new RegencyDashboardFragment()}) {
            FragmentActivity bupati = show(f);
            assertEquals(total, text(bupati, R.id.tv_total_patients));
            assertEquals(deaths, text(bupati, R.id.tv_ytd_deaths));
        }
    }

    @Test
    public void refusedLoadShowsTheErrorInTheEmptyPanel() {
        // A token the stub server refuses makes the load fail, which exercises the error branch
        // instead of an empty result.
        new PreferencesManager(context()).saveToken("expired");
        FragmentActivity a = show(new PetugasDashboardFragment());
        assertEquals(View.VISIBLE, a.findViewById(R.id.layout_empty).getVisibility());
        assertEquals("Gagal memuat data dashboard", text(a, R.id.tv_empty));
    }
}
