/*
 * Decides the app's first screen. A stored login sends the user straight to the dashboard and
 * closes this activity. Otherwise a bottom navigation bar swaps one of four landing fragments into
 * a single container.
 */
package com.cymelix.tb.sangihe.app.ui.landing;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.cymelix.tb.sangihe.app.R;
import com.cymelix.tb.sangihe.app.ui.dashboard.DashboardActivity;
import com.cymelix.tb.sangihe.app.utils.PreferencesManager;
import com.google.android.material.bottomnavigation.BottomNavigationView;

/**
 * Public start screen: the landing tabs for users who are not logged in. A stored session goes
 * straight to DashboardActivity.
 */
public class LandingActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The check runs before setContentView, so a logged-in user never inflates the landing
        // layout. finish removes this screen, so Back from the dashboard does not return here.
        if (new PreferencesManager(this).isLoggedIn()) {
            startActivity(new Intent(this, DashboardActivity.class));
            finish();
            return;
        }
        setContentView(R.layout.activity_landing);

        BottomNavigationView bottomNav = findViewById(R.id.bottom_nav);
        bottomNav.setOnItemSelectedListener(item -> {
            Fragment fragment = getFragmentByItemId(item.getItemId());
            // Returning false for an unknown item leaves the bar's selection where it was.
            if (fragment == null) return false;
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fragment_container, fragment)
                    .commit();
            return true;
        });

        // On a first launch, selecting home fires the listener above, which puts the first
        // fragment in. After a recreation the fragment manager restores the shown fragment itself,
        // so selecting again would only replace it.
        if (savedInstanceState == null) {
            bottomNav.setSelectedItemId(R.id.nav_home);
        }
    }

    /**
     * Each call builds a new fragment, so switching tabs never reuses an earlier instance or its
     * state.
     */
    private Fragment getFragmentByItemId(int itemId) {
        if (itemId == R.id.nav_home) return new LandingHomeFragment();
        if (itemId == R.id.nav_skrining) return new LandingSkriningFragment();
        if (itemId == R.id.nav_stats) return new LandingStatsFragment();
        if (itemId == R.id.nav_auth) return new LandingAuthFragment();
        return null;
    }
}
