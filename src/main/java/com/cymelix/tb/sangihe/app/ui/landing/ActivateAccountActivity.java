/*
 * Sets a password on the account named by the nik and role extras. onCreate reads the extras and
 * shows the name. activate checks the two password fields locally, then posts a map with nik,
 * role, password and password_confirmation. On success it shows the server's message and moves on
 * to LoginActivity; showLoading disables the button while the request runs.
 */
package com.cymelix.tb.sangihe.app.ui.landing;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.cymelix.tb.sangihe.app.R;
import com.cymelix.tb.sangihe.app.data.network.ApiClient;
import com.cymelix.tb.sangihe.app.data.network.ApiService;
import com.cymelix.tb.sangihe.app.models.ActivateAccountResponse;
import com.cymelix.tb.sangihe.app.ui.auth.LoginActivity;

import java.util.HashMap;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Register, step 2: the account found by VerifyNikActivity (extras nik, role, name) gets its
 * password, then the user goes on to login.
 */
public class ActivateAccountActivity extends AppCompatActivity {

    private static final String TAG = "ActivateAccountActivity";

    private EditText etPassword, etPasswordConfirmation;
    private Button btnActivate;
    private ProgressBar progressBar;
    private ApiService apiService;
    /**
     * Read once from the launching intent and sent unchanged; a missing extra leaves the value
     * null, and null goes into the body.
     */
    private String nik, role;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_activate_account);

        apiService = ApiClient.getClient().create(ApiService.class);

        nik = getIntent().getStringExtra("nik");
        role = getIntent().getStringExtra("role");

        TextView tvName = findViewById(R.id.tv_name);
        // The name is only displayed, never sent.
        tvName.setText(getIntent().getStringExtra("name"));
        etPassword = findViewById(R.id.et_password);
        etPasswordConfirmation = findViewById(R.id.et_password_confirmation);
        btnActivate = findViewById(R.id.btn_activate);
        progressBar = findViewById(R.id.progress_bar);

        btnActivate.setOnClickListener(v -> activate());
    }

    private void activate() {
        // Neither field is trimmed, so the match check compares them exactly as typed.
        String password = etPassword.getText().toString();
        String confirmation = etPasswordConfirmation.getText().toString();

        // Only emptiness and equality are checked here; no length or strength rule is applied on
        // the device.
        if (password.isEmpty()) {
            etPassword.setError("Password harus diisi");
            return;
        }
        if (!password.equals(confirmation)) {
            etPasswordConfirmation.setError("Konfirmasi password tidak sama");
            return;
        }

        showLoading(true);
        // The map keys are the request's field names. The confirmation is sent as well, even
        // though it has already been matched locally.
        Map<String, String> body = new HashMap<>();
        body.put("nik", nik);
        body.put("role", role);
        body.put("password", password);
        body.put("password_confirmation", confirmation);

        apiService.activateAccount(body).enqueue(new Callback<ActivateAccountResponse>() {
            @Override
            public void onResponse(Call<ActivateAccountResponse> call, Response<ActivateAccountResponse> response) {
                showLoading(false);
                if (response.isSuccessful() && response.body() != null) {
                    // On success the toast shows the message from the response body.
                    Toast.makeText(ActivateAccountActivity.this,
                            response.body().getMessage(),
                            Toast.LENGTH_LONG).show();
                    Log.d(TAG, "Account activated: " + nik);
                    // finish() removes this screen, so Back from the login screen does not come
                    // back to it.
                    startActivity(new Intent(ActivateAccountActivity.this, LoginActivity.class));
                    finish();
                } else {
                    // Any non-2xx response, or an empty body, ends here; ApiClient.errorMessage
                    // builds the text, with "Aktivasi gagal" as its second argument.
                    Toast.makeText(ActivateAccountActivity.this, ApiClient.errorMessage(response, "Aktivasi gagal"), Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onFailure(Call<ActivateAccountResponse> call, Throwable t) {
                // Reached when no HTTP response arrived; the button is enabled again so the user
                // can retry.
                showLoading(false);
                Toast.makeText(ActivateAccountActivity.this,
                        "Koneksi gagal: " + t.getMessage(),
                        Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void showLoading(boolean show) {
        progressBar.setVisibility(show ? View.VISIBLE : View.GONE);
        btnActivate.setEnabled(!show);
    }
}
