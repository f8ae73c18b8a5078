/*
 * Shows the app's information and developer contacts, filled from the server or from fixed
 * fallback text. When the view is created, the fragment builds the API service and the preferences
 * helper, binds the TextViews and then starts one asynchronous profile request, but only if a
 * token is stored. The Retrofit callback writes into the bound views: server values, with a
 * fallback for each field, on success, or the fixed defaults on any error. The pending call is
 * kept in a field so that onDestroyView can cancel it.
 */
package com.cymelix.tb.sangihe.app.ui.appprofile;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.cymelix.tb.sangihe.app.R;
import com.cymelix.tb.sangihe.app.data.network.ApiClient;
import com.cymelix.tb.sangihe.app.data.network.ApiService;
import com.cymelix.tb.sangihe.app.models.AppProfile;
import com.cymelix.tb.sangihe.app.utils.PreferencesManager;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class AppProfileFragment extends Fragment {

    private ApiService apiService;
    private PreferencesManager prefManager;

    private TextView tvAppName, tvAppVersion, tvAppDescription;
    private TextView tvDeveloperName, tvDeveloperEmail, tvDeveloperPhone, tvDeveloperContact;
    private TextView tvWebsiteUrl;

    /**
     * Set only when a request was actually started, so it stays null when no token is stored.
     */
    private Call<AppProfile> apiCall;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_app_profile, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Both helpers must exist before loadAppProfile runs below, because it reads the token and
        // issues the call.
        apiService = ApiClient.getClient().create(ApiService.class);
        prefManager = new PreferencesManager(requireContext());

        // The views have to be bound before the request starts, because both callbacks write
        // straight into these TextViews.
        initViews(view);
        loadAppProfile();

        // The layout may have no toolbar, so back navigation is wired only when one is found.
        Toolbar toolbar = view.findViewById(R.id.toolbar);
        if (toolbar != null) {
            toolbar.setNavigationOnClickListener(v -> requireActivity().onBackPressed());
        }
    }

    private void initViews(View view) {
        tvAppName = view.findViewById(R.id.tv_app_name);
        tvAppVersion = view.findViewById(R.id.tv_app_version);
        tvAppDescription = view.findViewById(R.id.tv_app_description);

        tvDeveloperName = view.findViewById(R.id.tv_developer_name);
        tvDeveloperEmail = view.findViewById(R.id.tv_developer_email);
        tvDeveloperPhone = view.findViewById(R.id.tv_developer_phone);
        tvDeveloperContact = view.findViewById(R.id.tv_developer_contact);

        tvWebsiteUrl = view.findViewById(R.id.tv_website_url);
    }

    private void loadAppProfile() {
        String token = prefManager.getToken();
        // With no stored token, no request is made and no defaults are applied, so the views keep
        // whatever text the layout gives them.
        if (token == null) {
            return;
        }

        apiCall = apiService.getAppProfile();
        apiCall.enqueue(new Callback<AppProfile>() {
            @Override
            public void onResponse(Call<AppProfile> call, Response<AppProfile> response) {
                // The reply can arrive after the fragment has left its activity, and getString or
                // requireContext would throw in that state.
                if (!isAdded() || getContext() == null) return;

                // A non-2xx status and a 2xx reply with an empty body both fall through to the
                // defaults, and neither one shows a toast.
                if (response.isSuccessful() && response.body() != null) {
                    displayAppProfile(response.body());
                } else {
                    displayDefaultInfo();
                }
            }

            @Override
            public void onFailure(Call<AppProfile> call, Throwable t) {
                if (!isAdded() || getContext() == null) return;

                // A network failure is the only path that shows a toast, and it shows one after
                // the defaults are in place.
                displayDefaultInfo();
                Toast.makeText(requireContext(), getString(R.string.error_load_app_info),
                        Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Each null field is handled on its own: the name, version and description fall back to
     * built-in text and the rest fall back to "-". For example, a version of "2.1" shows "Versi
     * 2.1", while a null version shows "Versi 1.0.0". An empty string is not null, so it shows
     * blank.
     */
    private void displayAppProfile(AppProfile profile) {
        tvAppName.setText(profile.getAppName() != null ? profile.getAppName() : "CYMELIX TB");
        tvAppVersion.setText("Versi " + (profile.getAppVersion() != null ? profile.getAppVersion() : "1.0.0"));
        tvAppDescription.setText(profile.getAppDescription() != null ? profile.getAppDescription() :
                "Sistem Akselerasi Nusantara Tangguh Eliminasi Tuberkulosis");

        tvDeveloperName.setText(profile.getDeveloperName() != null ? profile.getDeveloperName() : "-");
        tvDeveloperEmail.setText(profile.getDeveloperEmail() != null ? profile.getDeveloperEmail() : "-");
        tvDeveloperPhone.setText(profile.getDeveloperPhone() != null ? profile.getDeveloperPhone() : "-");
        tvDeveloperContact.setText(profile.getDeveloperContact() != null ? profile.getDeveloperContact() : "-");

        tvWebsiteUrl.setText(profile.getWebsiteUrl() != null ? profile.getWebsiteUrl() : "-");
    }

    /**
     * Overwrites every field. The description here has a second paragraph that the per-field
     * fallback in displayAppProfile lacks.
     */
    private void displayDefaultInfo() {
        tvAppName.setText("CYMELIX TB");
        tvAppVersion.setText("Versi 1.0.0");
        tvAppDescription.setText("Sistem Akselerasi Nusantara Tangguh Eliminasi Tuberkulosis\n\n" +
                "Aplikasi untuk mendukung program eliminasi TB di Indonesia dengan fitur e-DOT, telemedicine, edukasi, dan monitoring.");

        tvDeveloperName.setText("Instansi Contoh");
        tvDeveloperEmail.setText("kontak@instansi.example");
        tvDeveloperPhone.setText("(000) 000000");
        tvDeveloperContact.setText("-");
        tvWebsiteUrl.setText("https://instansi.example");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops the request tied to this view hierarchy once the views it would fill are gone.
        if (apiCall != null) {
            apiCall.cancel();
        }
    }
}
