/*
 * Signs a user in. onCreate wires the form, and login checks the two fields and posts a
 * LoginRequest through the Retrofit ApiService. The callback then either stores the token, the
 * user fields and an optional patient id in PreferencesManager and replaces the task with the
 * dashboard, or shows the server's error text. showLoading wraps the request, so the button stays
 * disabled while a call is in flight.
 */
package com.cymelix.tb.sangihe.app.ui.auth;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.cymelix.tb.sangihe.app.R;
import com.cymelix.tb.sangihe.app.data.network.ApiClient;
import com.cymelix.tb.sangihe.app.data.network.ApiService;
import com.cymelix.tb.sangihe.app.models.LoginRequest;
import com.cymelix.tb.sangihe.app.models.LoginResponse;
import com.cymelix.tb.sangihe.app.models.User;
import com.cymelix.tb.sangihe.app.ui.dashboard.DashboardActivity;
import com.cymelix.tb.sangihe.app.utils.PreferencesManager;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Login with NIK or email and password; the session is stored and the dashboard opened.
 */
public class LoginActivity extends AppCompatActivity {

    /**
     * Tag for the logcat line written after a successful login, which records the user's role.
     */
    private static final String TAG = "LoginActivity";

    private EditText etLogin, etPassword;
    private Button btnLogin;
    private ProgressBar progressBar;
    private ApiService apiService;
    private PreferencesManager prefManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        // One typed service per activity instance; every request on this screen goes through it.
        apiService = ApiClient.getClient().create(ApiService.class);
        prefManager = new PreferencesManager(this);

        etLogin = findViewById(R.id.et_login);
        etPassword = findViewById(R.id.et_password);
        btnLogin = findViewById(R.id.btn_login);
        progressBar = findViewById(R.id.progress_bar);

        btnLogin.setOnClickListener(v -> login());
    }

    private void login() {
        // The NIK or email is trimmed so stray spaces don't fail the empty check or the lookup;
        // the password is sent exactly as typed.
        String login = etLogin.getText().toString().trim();
        String password = etPassword.getText().toString();

        // The checks run in order and stop at the first empty field, so only one field error
        // appears at a time.
        if (login.isEmpty()) {
            etLogin.setError("NIK atau email harus diisi");
            return;
        }
        if (password.isEmpty()) {
            etPassword.setError("Password harus diisi");
            return;
        }

        // The button is disabled before the call is enqueued, so a second tap cannot send a
        // duplicate login.
        showLoading(true);
        apiService.login(new LoginRequest(login, password)).enqueue(new Callback<LoginResponse>() {
            @Override
            public void onResponse(Call<LoginResponse> call, Response<LoginResponse> response) {
                // Loading is cleared first on every response, whether it succeeded or not.
                showLoading(false);
                if (response.isSuccessful() && response.body() != null) {
                    LoginResponse result = response.body();
                    User user = result.getUser();
                    Log.d(TAG, "Login as " + user.getRole());
                    // The token and user fields are saved before the dashboard starts, so it can
                    // read the session from PreferencesManager.
                    prefManager.saveToken(result.getToken());
                    prefManager.saveUser(user.getId(), user.getName(), user.getEmail(), user.getRole());
                    // Only users that carry a patient record get a patient id saved; for others
                    // this call is skipped.
                    if (user.getPatient() != null) {
                        prefManager.savePatientId(user.getPatient().getId());
                    }

                    Intent intent = new Intent(LoginActivity.this, DashboardActivity.class);
                    // NEW_TASK with CLEAR_TASK drops the login screen and anything under it from
                    // the back stack, so Back on the dashboard does not return here.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                    finish();
                } else {
                    // Any non-2xx response, or a 2xx with an empty body, ends here;
                    // ApiClient.errorMessage builds the text, with "Login gagal" as its second
                    // argument.
                    Toast.makeText(LoginActivity.this, ApiClient.errorMessage(response, "Login gagal"), Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onFailure(Call<LoginResponse> call, Throwable t) {
                // Reached when no HTTP response arrived at all; the throwable's message is
                // appended to the toast.
                showLoading(false);
                Toast.makeText(LoginActivity.this,
                        "Koneksi gagal: " + t.getMessage(),
                        Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * The spinner and the button are toggled together, so the button is usable exactly when no
     * request is running.
     */
    private void showLoading(boolean show) {
        progressBar.setVisibility(show ? View.VISIBLE : View.GONE);
        btnLogin.setEnabled(!show);
    }
}
