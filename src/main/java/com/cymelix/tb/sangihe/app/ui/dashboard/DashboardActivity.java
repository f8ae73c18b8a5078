/*
 * Hosts the signed-in user's screens under a bottom navigation bar whose middle tabs depend on the
 * role stored in preferences. onCreate builds the menu for that role and reads any consultation id
 * from the launching intent. On a fresh start it then opens either that consultation or the home
 * screen, and only after that attaches the tab listener. Home and Profile taps load their screens
 * directly, and other tabs go through getFragmentByItemId, which maps the role plus a programmatic
 * item id to a new fragment. Every screen change is a replace into one container, and notification
 * intents that arrive later enter the same consultation path through onNewIntent.
 */
package com.cymelix.tb.sangihe.app.ui.dashboard;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.google.android.material.bottomnavigation.BottomNavigationView;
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
import com.cymelix.tb.sangihe.app.ui.notification.NotificationBadgeListener;
import com.cymelix.tb.sangihe.app.ui.patient.PatientFragment;
import com.cymelix.tb.sangihe.app.ui.profile.ProfileFragment;
import com.cymelix.tb.sangihe.app.ui.report.ReportsFragment;
import com.cymelix.tb.sangihe.app.ui.verification.PendingVerificationFragment;
import com.cymelix.tb.sangihe.app.ui.verification.VerificationFragment;
import com.cymelix.tb.sangihe.app.utils.PreferencesManager;

public class DashboardActivity extends AppCompatActivity implements NotificationBadgeListener {

    private BottomNavigationView bottomNav;
    private PreferencesManager prefManager;
    /**
     * Both setupMenuByRole and getFragmentByItemId switch on this string, so a role added to one
     * must be added to the other with the same item ids.
     */
    private String currentRole;
    /**
     * Set by handleNotificationIntent from the intent extra; onNewIntent resets it to null after
     * use, while onCreate leaves it set.
     */
    private String openConsultationId = null;
    private boolean autoOpenKeyboard = false;

    // Notification menu ID
    private static final int MENU_NOTIFICATION = 1001;

    // Menu IDs for different roles
    private static final int MENU_EDOT = 1002;
    /**
     * Each of these ids must differ from the others and from R.id.nav_home and R.id.nav_profile,
     * because onNavigationItemSelected checks those resource ids first.
     */
    private static final int MENU_HISTORY = 1004;
    private static final int MENU_MY_PATIENTS = 1005;
    private static final int MENU_VERIFICATION = 1006;
    private static final int MENU_ALL_PATIENTS = 1007;
    private static final int MENU_ASSIGN_KADER = 1008;
    private static final int MENU_REPORTS = 1009;
    private static final int MENU_MY_CONSULTATIONS = 1010;
    private static final int MENU_PENDING_CONSULTATIONS = 1011;
    private static final int MENU_PATIENT_DATA = 1012;
    private static final int MENU_DASHBOARD = 1013;
    private static final int MENU_MONITORING = 1014;
    private static final int MENU_COMPARISON = 1015;

    private static final String TAG = "DashboardActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dashboard);

        prefManager = new PreferencesManager(this);
        bottomNav = findViewById(R.id.bottom_nav);

        // Get user role from preferences
        currentRole = prefManager.getUserRole();
        Log.d(TAG, "Current user role: " + currentRole);

        // A switch on a null String throws NullPointerException, so both role switches depend on
        // this fallback; a missing role therefore gets the patient tabs.
        if (currentRole == null) {
            Log.e(TAG, "Role is NULL! Defaulting to pasien");
            currentRole = "pasien";
        }

        // Setup menu based on role
        setupMenuByRole();

        // Handle notification intent first
        handleNotificationIntent();

        // Load default fragment if not from notification
        if (savedInstanceState == null) {
            // Runs only on a fresh start; on recreation the FragmentManager restores the fragment
            // that was showing.
            if (openConsultationId != null) {
                // Open consultation fragment if came from notification
                openConsultationFragment(openConsultationId, autoOpenKeyboard);
            } else {
                // Load default home fragment
                loadFragment(new HomeFragment());
                // The listener is not attached until the end of onCreate, so this only checks the
                // Home tab and does not load a second HomeFragment.
                bottomNav.setSelectedItemId(R.id.nav_home);
            }
        }

        // Attached last so that the setup above cannot trigger a fragment load through it.
        bottomNav.setOnItemSelectedListener(this::onNavigationItemSelected);
    }

    private void setupMenuByRole() {
        Log.d(TAG, "Setting up menu for role: " + currentRole);

        // Clear existing menu items
        bottomNav.getMenu().clear();

        // Base menu items
        bottomNav.inflateMenu(R.menu.bottom_nav_base);

        // Each case adds three tabs with order values 2, 3 and 4. An id added here that has no
        // match in the same role's case of getFragmentByItemId makes a tap return false, and the
        // current screen stays.
        switch (currentRole) {
            case "pasien":
                Log.d(TAG, "Patient menu: Home | e-DOT | Konsultasi | Riwayat | Profile");
                bottomNav.getMenu().add(0, MENU_EDOT, 2, "e-DOT")
                        .setIcon(R.drawable.ic_video);
                bottomNav.getMenu().add(0, MENU_MY_CONSULTATIONS, 3, "Konsultasi")
                        .setIcon(R.drawable.ic_chat);
                bottomNav.getMenu().add(0, MENU_HISTORY, 4, "Riwayat")
                        .setIcon(R.drawable.ic_history);
                break;

            case "kader":
                Log.d(TAG, "Kader menu: Home | Pasien Binaan | Verifikasi | Konsultasi | Profile");
                bottomNav.getMenu().add(0, MENU_MY_PATIENTS, 2, "Pasien Binaan")
                        .setIcon(R.drawable.ic_patients);
                bottomNav.getMenu().add(0, MENU_VERIFICATION, 3, "Verifikasi")
                        .setIcon(R.drawable.ic_verify);
                bottomNav.getMenu().add(0, MENU_MY_CONSULTATIONS, 4, "Konsultasi")
                        .setIcon(R.drawable.ic_chat);
                break;

            case "petugas_puskesmas":
                Log.d(TAG, "Petugas menu: Home | Verifikasi | Assign Kader | Laporan | Profile");
                bottomNav.getMenu().add(0, MENU_VERIFICATION, 2, "Verifikasi")
                        .setIcon(R.drawable.ic_verify);
                bottomNav.getMenu().add(0, MENU_ASSIGN_KADER, 3, "Assign Kader")
                        .setIcon(R.drawable.ic_assign);
                bottomNav.getMenu().add(0, MENU_REPORTS, 4, "Laporan")
                        .setIcon(R.drawable.ic_reports);
                break;

            // Both doctor roles share one tab set here and one mapping in getFragmentByItemId.
            case "dokter_puskesmas":
            case "dokter_spesialis":
                Log.d(TAG, "Dokter menu: Home | Konsultasi Saya | Antrian | Data Pasien | Profile");
                bottomNav.getMenu().add(0, MENU_MY_CONSULTATIONS, 2, "Konsultasi")
                        .setIcon(R.drawable.ic_chat);
                bottomNav.getMenu().add(0, MENU_PENDING_CONSULTATIONS, 3, "Antrian")
                        .setIcon(R.drawable.ic_pending);
                bottomNav.getMenu().add(0, MENU_PATIENT_DATA, 4, "Data Pasien")
                        .setIcon(R.drawable.ic_patients);
                break;

            case "admin_dinkes":
            case "kepala_dinkes":
                Log.d(TAG, "Dinkes menu: Home | Dashboard | Monitoring | Laporan | Profile");
                bottomNav.getMenu().add(0, MENU_DASHBOARD, 2, "Dashboard")
                        .setIcon(R.drawable.ic_dashboard);
                bottomNav.getMenu().add(0, MENU_MONITORING, 3, "Monitoring")
                        .setIcon(R.drawable.ic_hospital);
                bottomNav.getMenu().add(0, MENU_REPORTS, 4, "Laporan")
                        .setIcon(R.drawable.ic_reports);
                break;

            case "bupati":
            case "sekda":
                Log.d(TAG, "Bupati menu: Home | Dashboard | Perbandingan | Laporan | Profile");
                bottomNav.getMenu().add(0, MENU_DASHBOARD, 2, "Dashboard")
                        .setIcon(R.drawable.ic_dashboard);
                bottomNav.getMenu().add(0, MENU_COMPARISON, 3, "Perbandingan")
                        .setIcon(R.drawable.ic_compare);
                bottomNav.getMenu().add(0, MENU_REPORTS, 4, "Laporan")
                        .setIcon(R.drawable.ic_reports);
                break;

            // Any unrecognised role string gets the same three tabs as pasien, which matches the
            // default branch in getFragmentByItemId.
            default:
                Log.d(TAG, "Default patient menu");
                bottomNav.getMenu().add(0, MENU_EDOT, 2, "e-DOT")
                        .setIcon(R.drawable.ic_video);
                bottomNav.getMenu().add(0, MENU_MY_CONSULTATIONS, 3, "Konsultasi")
                        .setIcon(R.drawable.ic_chat);
                bottomNav.getMenu().add(0, MENU_HISTORY, 4, "Riwayat")
                        .setIcon(R.drawable.ic_history);
                break;
        }
    }

    /**
     * Returning true lets the bar show the tapped item as selected; returning false leaves the
     * previous selection and screen in place.
     */
    private boolean onNavigationItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Check for Home and Profile
        if (id == R.id.nav_home) {
            // A new fragment instance is created on each selection, so no screen state carries
            // over between tabs.
            loadFragment(new HomeFragment());
            return true;
        } else if (id == R.id.nav_profile) {
            loadFragment(new ProfileFragment());
            return true;
        }

        // Handle role-specific menu items
        Fragment fragment = getFragmentByItemId(id);
        if (fragment != null) {
            loadFragment(fragment);
            return true;
        }

        return false;
    }

    private Fragment getFragmentByItemId(int itemId) {
        // The same item id can mean different screens per role: MENU_VERIFICATION opens
        // VerificationFragment for kader but PendingVerificationFragment for petugas_puskesmas.
        // Ids not listed for the role fall through to null.
        switch (currentRole) {
            case "pasien":
            default: // an unrecognised role has the patient's tabs, so it gets their screens
                if (itemId == MENU_EDOT) return new EdotFragment();
                if (itemId == MENU_MY_CONSULTATIONS) return new MyConsultationsFragment();
                if (itemId == MENU_HISTORY) return new HistoryFragment();
                break;

            case "kader":
                if (itemId == MENU_MY_PATIENTS) return new PatientFragment();
                if (itemId == MENU_VERIFICATION) return new VerificationFragment();
                if (itemId == MENU_MY_CONSULTATIONS) return new MyConsultationsFragment();
                break;

            case "petugas_puskesmas":
                if (itemId == MENU_VERIFICATION) return new PendingVerificationFragment();
                if (itemId == MENU_ASSIGN_KADER) return new AssignKaderFragment();
                if (itemId == MENU_REPORTS) return new ReportsFragment();
                break;

            case "dokter_puskesmas":
            case "dokter_spesialis":
                if (itemId == MENU_MY_CONSULTATIONS) return new MyConsultationsFragment();
                if (itemId == MENU_PENDING_CONSULTATIONS) return new PendingConsultationsFragment();
                if (itemId == MENU_PATIENT_DATA) return new PatientFragment();
                break;

            case "admin_dinkes":
            case "kepala_dinkes":
                if (itemId == MENU_DASHBOARD) return new DinkesDashboardFragment();
                if (itemId == MENU_MONITORING) return new PuskesmasMonitoringFragment();
                if (itemId == MENU_REPORTS) return new ReportsFragment();
                break;

            case "bupati":
            case "sekda":
                if (itemId == MENU_DASHBOARD) return new BupatiDashboardFragment();
                if (itemId == MENU_COMPARISON) return new RegencyComparisonFragment();
                if (itemId == MENU_REPORTS) return new ReportsFragment();
                break;
        }

        return null;
    }

    private void loadFragment(Fragment fragment) {
        Log.d(TAG, "Loading fragment: " + fragment.getClass().getSimpleName());
        // replace without addToBackStack, so Back leaves the activity rather than returning to the
        // previous tab; commit schedules the change instead of running it at once.
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.fragment_container, fragment)
                .commit();
    }

    private void handleNotificationIntent() {
        Intent intent = getIntent();
        if (intent != null) {
            // getStringExtra returns null when the extra is absent, which sends onCreate down the
            // normal home path.
            openConsultationId = intent.getStringExtra("consultation_id");
            autoOpenKeyboard = intent.getBooleanExtra("auto_open_keyboard", false);

            if (openConsultationId != null) {
                Log.d(TAG, "Opening consultation from notification: " + openConsultationId);
                // Clear the extras
                intent.removeExtra("consultation_id");
                intent.removeExtra("auto_open_keyboard");
            }
        }
    }

    /**
     * Public so that other code holding this activity can open a consultation. The id and keyboard
     * flag are passed as fragment arguments under the same key names as the intent extras.
     */
    public void openConsultationFragment(String consultationId, boolean openKeyboard) {
        Log.d(TAG, "Opening consultation fragment: " + consultationId);

        // Create new fragment with consultation data
        ConsultationFragment fragment = new ConsultationFragment();
        Bundle args = new Bundle();
        args.putString("consultation_id", consultationId);
        args.putBoolean("auto_open_keyboard", openKeyboard);
        fragment.setArguments(args);

        // Load the consultation fragment
        loadFragment(fragment);

        // Check the role's consultation tab without calling the tab listener, which would replace
        // the consultation. Roles without that tab keep the bar as it is.
        MenuItem consultationItem = bottomNav.getMenu().findItem(MENU_MY_CONSULTATIONS);
        // For petugas_puskesmas, the dinkes roles and bupati or sekda, findItem returns null here.
        if (consultationItem != null) consultationItem.setChecked(true);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent comes first because handleNotificationIntent reads getIntent and must see the
        // new extras, not the original launch intent.
        setIntent(intent);

        // Handle new notification intent
        handleNotificationIntent();
        if (openConsultationId != null) {
            openConsultationFragment(openConsultationId, autoOpenKeyboard);
            // Cleared after use so that this notification's values do not carry over into later
            // handling.
            openConsultationId = null;
            autoOpenKeyboard = false;
        }
    }

    @Override
    public void onNotificationBadgeChanged(int count) {
        // Only stores the count through PreferencesManager; the navigation bar is not changed
        // here.
        prefManager.setUnreadNotificationCount(count);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
