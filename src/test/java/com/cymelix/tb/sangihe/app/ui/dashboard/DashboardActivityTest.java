/*
 * Checks the dashboard's bottom navigation for every role. After logging in as each account, it
 * builds the activity, expects five tabs (Home, three role-specific tabs, Profil) and selects each
 * tab to confirm which fragment gets resumed. A second test opens a consultation by intent, both
 * at launch and through newIntent on an already running activity, and expects the Konsultasi tab
 * to be the checked item.
 */
package com.cymelix.tb.sangihe.app.ui.dashboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.Menu;

import com.cymelix.tb.sangihe.app.AppTest;
import com.cymelix.tb.sangihe.app.R;
import com.cymelix.tb.sangihe.app.ui.assign.AssignKaderFragment;
import com.cymelix.tb.sangihe.app.ui.compare.RegencyComparisonFragment;
import com.cymelix.tb.sangihe.app.ui.consultation.ConsultationFragment;
import com.cymelix.tb.sangihe.app.ui.consultation.MyConsultationsFragment;
import com.cymelix.tb.sangihe.app.ui.consultation.PendingConsultationsFragment;
import com.cymelix.tb.sangihe.app.ui.edot.EdotFragment;
import com.cymelix.tb.sangihe.app.ui.history.HistoryFragment;
import com.cymelix.tb.sangihe.app.ui.home.HomeFragment;
import com.cymelix.tb.sangihe.app.ui.monitoring.PuskesmasMonitoringFragment;
import com.cymelix.tb.sangihe.app.ui.patient.PatientFragment;
import com.cymelix.tb.sangihe.app.ui.profile.ProfileFragment;
import com.cymelix.tb.sangihe.app.ui.report.ReportsFragment;
import com.cymelix.tb.sangihe.app.ui.verification.PendingVerificationFragment;
import com.cymelix.tb.sangihe.app.ui.verification.VerificationFragment;
import com.cymelix.tb.sangihe.app.utils.PreferencesManager;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class DashboardActivityTest extends AppTest {

    private static final String PASIEN = "7103010101950010";
    /**
     * Each role table is a flat list of title and fragment-class pairs: an even index holds a tab
     * title and the next odd index holds the fragment class that tab must show.
     */
    private static final Object[] PATIENT_TABS = {"e-DOT", EdotFragment.class, "Konsultasi", MyConsultationsFragment.class, "Riwayat", HistoryFragment.class};
    private static final Object[] DOKTER_TABS = {"Konsultasi", MyConsultationsFragment.class, "Antrian", PendingConsultationsFragment.class, "Data Pasien", PatientFragment.class};
    private static final Object[] DINKES_TABS = {"Dashboard", DinkesDashboardFragment.class, "Monitoring", PuskesmasMonitoringFragment.class, "Laporan", ReportsFragment.class};
    private static final Object[] BUPATI_TABS = {"Dashboard", BupatiDashboardFragment.class, "Perbandingan", RegencyComparisonFragment.class, "Laporan", ReportsFragment.class};

    /** Taps every tab in order: Home, the role's three, Profil. */
    private void assertTabs(Object[] roleTabs) {
        // A fresh activity is built for each call so the menu is inflated for whatever role the
        // preceding login saved.
        DashboardActivity a = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        Menu menu = ((BottomNavigationView) a.findViewById(R.id.bottom_nav)).getMenu();
        assertEquals(5, menu.size());
        // Tab pair i sits at indexes 2*i and 2*i+1. For example, i = 2 compares menu item 2's
        // title with roleTabs[2] and the shown fragment with roleTabs[3].
        Object[] tabs = {"Home", HomeFragment.class, roleTabs[0], roleTabs[1], roleTabs[2], roleTabs[3],
                roleTabs[4], roleTabs[5], "Profil", ProfileFragment.class};
        // Tabs are walked from Profil back to Home, so the first selection is not the Home item
        // the activity starts on and each selection switches to a different tab.
        for (int i = 4; i >= 0; i--) {
            assertEquals(tabs[2 * i], menu.getItem(i).getTitle().toString());
            ((BottomNavigationView) a.findViewById(R.id.bottom_nav)).setSelectedItemId(menu.getItem(i).getItemId());
            // The class is compared only once the container holds a fragment that has reached the
            // resumed state.
            waitFor(() -> shown(a) != null && shown(a).isResumed());
            assertEquals(tabs[2 * i + 1], shown(a).getClass());
        }
    }

    @Test
    public void eachRoleTabOpensItsScreenAndAnUnknownRoleGetsThePatients() throws Exception {
        // Each entry pairs a login NIK with the tab table that account's role should get; the
        // dokter, dinkes and bupati tables are each checked with two accounts.
        Object[][] roles = {
                {PASIEN, PATIENT_TABS},
                {"7103010101900008", new Object[]{"Pasien Binaan", PatientFragment.class, "Verifikasi", VerificationFragment.class, "Konsultasi", MyConsultationsFragment.class}},
                {"7103010101850005", new Object[]{"Verifikasi", PendingVerificationFragment.class, "Assign Kader", AssignKaderFragment.class, "Laporan", ReportsFragment.class}},
                {"7103010101850006", DOKTER_TABS}, {"7103010101750007", DOKTER_TABS},
                {"7103010101800001", DINKES_TABS}, {"7103010101800002", DINKES_TABS},
                {"7103010101700003", BUPATI_TABS}, {"7103010101700004", BUPATI_TABS}};
        for (Object[] role : roles) {
            loginAs((String) role[0]);
            assertTabs((Object[]) role[1]);
        }

        // Only the stored role is overwritten, with a value that has no tab set of its own, while
        // id, name and email are kept, so the dashboard must fall back to the patient tabs.
        loginAs(PASIEN);
        PreferencesManager prefs = new PreferencesManager(context());
        prefs.saveUser(prefs.getUserId(), prefs.getUserName(), prefs.getUserEmail(), "relawan");
        assertTabs(PATIENT_TABS);
    }

    /**
     * Shared by both intent paths: the shown consultation's id must come from the intent extra,
     * and the Konsultasi item must be the selected bottom tab.
     */
    private static void assertConsultationShown(DashboardActivity a) {
        waitFor(() -> shown(a) instanceof ConsultationFragment);
        assertEquals("1", shown(a).getArguments().getString("consultation_id"));
        BottomNavigationView nav = a.findViewById(R.id.bottom_nav);
        assertEquals("Konsultasi", nav.getMenu().findItem(nav.getSelectedItemId()).getTitle().toString());
    }

    private Intent consultationIntent() {
        return new Intent(context(), DashboardActivity.class).putExtra("consultation_id", "1");
    }

    @Test
    public void consultationFromAnIntentShowsWithItsTabChecked() throws Exception {
        loginAs(PASIEN);
        assertConsultationShown(Robolectric.buildActivity(DashboardActivity.class, consultationIntent()).setup().get());

        // For the second path, the activity first starts without the extra and shows Home, then
        // the same instance receives the consultation intent through newIntent.
        ActivityController<DashboardActivity> running = Robolectric.buildActivity(DashboardActivity.class).setup();
        assertTrue(shown(running.get()) instanceof HomeFragment);
        running.newIntent(consultationIntent());
        assertConsultationShown(running.get());
    }
}
