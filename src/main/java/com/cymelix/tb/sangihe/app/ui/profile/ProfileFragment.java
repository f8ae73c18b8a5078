/*
 * Runs the profile tab. It loads the signed-in user from the API, saves edits to name, phone and
 * address, changes the password, replaces the photo, opens the About screen and logs out. The
 * photo picker is registered in onCreate, while the API service, preferences and views are set up
 * in onViewCreated, so every action depends on the view existing. Each request shows the shared
 * spinner, and its callbacks return early when the fragment is no longer added. Successful user
 * replies all go through displayUser, and logout always ends in endSession.
 */
package com.cymelix.tb.sangihe.app.ui.profile;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.cymelix.tb.sangihe.app.R;
import com.cymelix.tb.sangihe.app.data.network.ApiClient;
import com.cymelix.tb.sangihe.app.data.network.ApiService;
import com.cymelix.tb.sangihe.app.data.network.ServerConfig;
import com.cymelix.tb.sangihe.app.models.PasswordRequest;
import com.cymelix.tb.sangihe.app.models.User;
import com.cymelix.tb.sangihe.app.ui.appprofile.AppProfileFragment;
import com.cymelix.tb.sangihe.app.ui.landing.LandingActivity;
import com.cymelix.tb.sangihe.app.utils.FileUtils;
import com.cymelix.tb.sangihe.app.utils.PreferencesManager;

import java.io.File;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Profile tab of every role: the user's data and photo, password change, About app and logout.
 */
public class ProfileFragment extends Fragment {

    private static final String TAG = "ProfileFragment";

    private ApiService apiService;
    private PreferencesManager prefManager;

    private ImageView ivProfile;
    private TextView tvName, tvEmail;
    private EditText etName, etPhone, etAddress;
    private EditText etCurrentPassword, etNewPassword, etConfirmPassword;
    private ProgressBar progressBar;

    /**
     * Registered in onCreate, as the Activity Result API requires registration while the fragment
     * initializes rather than on demand.
     */
    private ActivityResultLauncher<String> photoPicker;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        photoPicker = registerForActivityResult(new ActivityResultContracts.GetContent(), uri -> {
            // A null uri means the user left the picker without choosing, so nothing is uploaded.
            if (uri != null) uploadPhoto(uri);
        });
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_profile, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        apiService = ApiClient.getClient().create(ApiService.class);
        prefManager = new PreferencesManager(requireContext());

        ivProfile = view.findViewById(R.id.iv_profile);
        tvName = view.findViewById(R.id.tv_name);
        tvEmail = view.findViewById(R.id.tv_email);
        etName = view.findViewById(R.id.et_name);
        etPhone = view.findViewById(R.id.et_phone);
        etAddress = view.findViewById(R.id.et_address);
        etCurrentPassword = view.findViewById(R.id.et_current_password);
        etNewPassword = view.findViewById(R.id.et_new_password);
        etConfirmPassword = view.findViewById(R.id.et_confirm_password);
        progressBar = view.findViewById(R.id.progress_bar);

        // The image MIME filter makes the picker offer only images.
        view.findViewById(R.id.btn_change_photo).setOnClickListener(v -> photoPicker.launch("image/*"));
        view.findViewById(R.id.btn_save).setOnClickListener(v -> saveProfile());
        view.findViewById(R.id.btn_change_password).setOnClickListener(v -> changePassword());
        // AppProfileFragment replaces the host activity's fragment_container and goes on the back
        // stack, so Back brings this tab back.
        view.findViewById(R.id.tv_app_profile).setOnClickListener(v ->
                requireActivity().getSupportFragmentManager().beginTransaction()
                        .replace(R.id.fragment_container, new AppProfileFragment())
                        .addToBackStack(null)
                        .commit());
        view.findViewById(R.id.btn_logout).setOnClickListener(v -> logout());

        loadProfile();
    }

    private void loadProfile() {
        progressBar.setVisibility(View.VISIBLE);
        // None of these calls is stored or cancelled. The isAdded checks keep a late reply from
        // calling requireContext, which throws on a detached fragment.
        apiService.getProfile().enqueue(new Callback<User>() {
            @Override
            public void onResponse(Call<User> call, Response<User> response) {
                if (!isAdded()) return;
                progressBar.setVisibility(View.GONE);
                if (response.isSuccessful() && response.body() != null) {
                    displayUser(response.body());
                } else {
                    Toast.makeText(requireContext(), "Gagal memuat profil", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<User> call, Throwable t) {
                if (!isAdded()) return;
                progressBar.setVisibility(View.GONE);
                Toast.makeText(requireContext(), "Koneksi gagal: " + t.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void displayUser(User user) {
        tvName.setText(user.getName());
        tvEmail.setText(user.getEmail());
        etName.setText(user.getName());
        etPhone.setText(user.getPhone());
        etAddress.setText(user.getAddress());

        String photo = user.getProfilePhoto();
        // A null or empty photo path leaves the current image as it is. A non-empty path is
        // appended to ServerConfig.STORAGE_URL and drawn cropped to a circle.
        if (photo != null && !photo.isEmpty()) {
            Glide.with(requireContext())
                    .load(ServerConfig.STORAGE_URL + photo)
                    .placeholder(R.drawable.no_image)
                    .error(R.drawable.no_image)
                    .circleCrop()
                    .into(ivProfile);
        }
    }

    private void saveProfile() {
        String name = etName.getText().toString().trim();
        // Only the name is required, and it is checked after trimming, so a name of only spaces is
        // rejected. Empty phone and address are sent as empty strings.
        if (name.isEmpty()) {
            etName.setError("Nama harus diisi");
            return;
        }

        // The fresh User carries only the three edited fields; the others are not set here.
        User user = new User();
        user.setName(name);
        user.setPhone(etPhone.getText().toString().trim());
        user.setAddress(etAddress.getText().toString().trim());

        progressBar.setVisibility(View.VISIBLE);
        apiService.updateProfile(user).enqueue(new Callback<User>() {
            @Override
            public void onResponse(Call<User> call, Response<User> response) {
                if (!isAdded()) return;
                progressBar.setVisibility(View.GONE);
                if (response.isSuccessful() && response.body() != null) {
                    User updated = response.body();
                    // The locally stored session data is refreshed from the server's reply, so the
                    // saved name, email and role match the edited profile.
                    prefManager.saveUser(updated.getId(), updated.getName(), updated.getEmail(), updated.getRole());
                    displayUser(updated);
                    Toast.makeText(requireContext(), "Profil berhasil diperbarui", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(requireContext(), ApiClient.errorMessage(response, "Gagal memperbarui profil"), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<User> call, Throwable t) {
                if (!isAdded()) return;
                progressBar.setVisibility(View.GONE);
                Toast.makeText(requireContext(), "Koneksi gagal: " + t.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void changePassword() {
        // Passwords are not trimmed, so leading or trailing spaces count as part of them. The
        // checks stop at the first failure, so only one field shows an error at a time.
        String current = etCurrentPassword.getText().toString();
        String newPassword = etNewPassword.getText().toString();

        if (current.isEmpty()) {
            etCurrentPassword.setError("Password lama harus diisi");
            return;
        }
        if (newPassword.isEmpty()) {
            etNewPassword.setError("Password baru harus diisi");
            return;
        }
        if (!newPassword.equals(etConfirmPassword.getText().toString())) {
            etConfirmPassword.setError("Konfirmasi password tidak sama");
            return;
        }

        progressBar.setVisibility(View.VISIBLE);
        apiService.changePassword(new PasswordRequest(current, newPassword)).enqueue(new Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
                if (!isAdded()) return;
                progressBar.setVisibility(View.GONE);
                // The reply has no body, so only the status code decides the outcome. On success
                // the three fields are cleared so the passwords do not stay on screen.
                if (response.isSuccessful()) {
                    etCurrentPassword.setText("");
                    etNewPassword.setText("");
                    etConfirmPassword.setText("");
                    Toast.makeText(requireContext(), "Password berhasil diubah", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(requireContext(), ApiClient.errorMessage(response, "Gagal mengubah password"), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {
                if (!isAdded()) return;
                progressBar.setVisibility(View.GONE);
                Toast.makeText(requireContext(), "Koneksi gagal: " + t.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void uploadPhoto(Uri uri) {
        // The picked content is first copied to a File because the request body is built from a
        // file. A null result is reported as an unreadable photo, and nothing is sent.
        File file = FileUtils.copyUriToFile(requireContext(), uri);
        if (file == null) {
            Toast.makeText(requireContext(), "Foto tidak dapat dibaca", Toast.LENGTH_SHORT).show();
            return;
        }
        String type = requireContext().getContentResolver().getType(uri);
        // The content resolver's MIME type is used when known; otherwise image/jpeg is assumed.
        // The form field is always named photo and the file name is always profile.jpg, whatever
        // the real type.
        RequestBody body = RequestBody.create(file, MediaType.parse(type != null ? type : "image/jpeg"));
        MultipartBody.Part part = MultipartBody.Part.createFormData("photo", "profile.jpg", body);

        progressBar.setVisibility(View.VISIBLE);
        apiService.uploadProfilePhoto(part).enqueue(new Callback<User>() {
            @Override
            public void onResponse(Call<User> call, Response<User> response) {
                if (!isAdded()) return;
                progressBar.setVisibility(View.GONE);
                if (response.isSuccessful() && response.body() != null) {
                    // The reply is a full User, so the new photo path goes straight through
                    // displayUser, along with the other fields.
                    displayUser(response.body());
                    Toast.makeText(requireContext(), "Foto profil diperbarui", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(requireContext(), ApiClient.errorMessage(response, "Gagal mengunggah foto"), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<User> call, Throwable t) {
                if (!isAdded()) return;
                progressBar.setVisibility(View.GONE);
                Toast.makeText(requireContext(), "Koneksi gagal: " + t.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void logout() {
        // The stored session is cleared only after the request has gone out with its token.
        apiService.logout().enqueue(new Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
                // Success and failure both end the session, so a server error or a lost connection
                // never leaves the user logged in on the device.
                endSession();
            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {
                endSession();
            }
        });
    }

    private void endSession() {
        Log.d(TAG, "Logout");
        // Preferences are cleared before the isAdded check, so the local session ends even if the
        // fragment is gone when the reply arrives.
        prefManager.clear();
        if (!isAdded()) return;
        Intent intent = new Intent(requireContext(), LandingActivity.class);
        // NEW_TASK together with CLEAR_TASK empties the task, so Back cannot return to the
        // logged-out user's screens. LandingActivity then finds no session and shows the public
        // tabs.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        requireActivity().finish();
    }
}
