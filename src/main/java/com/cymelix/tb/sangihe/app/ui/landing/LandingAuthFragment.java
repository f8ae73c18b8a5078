/*
 * Entry screen for signed-out users with four routes. Login opens LoginActivity and register opens
 * the NIK verification activity. The screening button and the skip link instead swap the landing
 * activity's fragment container and move the bottom navigation to the matching tab. Those two
 * in-place routes cast the host to LandingActivity and expect it to contain fragment_container and
 * bottom_nav.
 */
package com.cymelix.tb.sangihe.app.ui.landing;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.cymelix.tb.sangihe.app.R;
import com.cymelix.tb.sangihe.app.ui.auth.LoginActivity;

public class LandingAuthFragment extends Fragment {

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_landing_auth, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Button btnLogin = view.findViewById(R.id.btn_login);
        Button btnRegister = view.findViewById(R.id.btn_register);
        Button btnSkrining = view.findViewById(R.id.btn_skrining);
        TextView tvSkip = view.findViewById(R.id.tv_skip);

        btnLogin.setOnClickListener(v -> {
             Intent intent = new Intent(getActivity(), LoginActivity.class);
             startActivity(intent);
        });

        btnRegister.setOnClickListener(v -> {
             Intent intent = new Intent(getActivity(), VerifyNikActivity.class);
             startActivity(intent);
        });

        btnSkrining.setOnClickListener(v -> {
             // getActivity() is null once the fragment is detached, so the switch is skipped then.
             // The replace is committed without a back stack entry, so Back does not bring this
             // screen back.
             if (getActivity() != null) {
                 LandingActivity activity = (LandingActivity) getActivity();
                 activity.getSupportFragmentManager().beginTransaction()
                     .replace(R.id.fragment_container, new LandingSkriningFragment())
                     .commit();
                 BottomNavigationView nav = activity.findViewById(R.id.bottom_nav);
                 // Keeps the bottom bar's selected tab in step with the fragment just shown.
                 nav.setSelectedItemId(R.id.nav_skrining);
             }
        });

        tvSkip.setOnClickListener(v -> {
             if (getActivity() != null) {
                 LandingActivity activity = (LandingActivity) getActivity();
                 activity.getSupportFragmentManager().beginTransaction()
                     .replace(R.id.fragment_container, new LandingHomeFragment())
                     .commit();
                 BottomNavigationView nav = activity.findViewById(R.id.bottom_nav);
                 nav.setSelectedItemId(R.id.nav_home);
             }
        });
    }
}
