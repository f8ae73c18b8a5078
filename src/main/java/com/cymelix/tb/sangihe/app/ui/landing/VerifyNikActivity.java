/*
 * Lets the user pick a role and enter an identity number, sends both to the check endpoint, and
 * acts on the reply. A found record that is not yet activated opens ActivateAccountActivity with
 * the number, role and returned name. Every other outcome ends in a toast. onCreate wires the
 * toolbar, the two-entry role spinner and the button. The spinner listener keeps selectedRole
 * current, verifyNik reads it into the request body, and showLoading locks all inputs while the
 * call is in flight.
 */
package com.cymelix.tb.sangihe.app.ui.landing;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.cymelix.tb.sangihe.app.R;
import com.cymelix.tb.sangihe.app.data.network.ApiClient;
import com.cymelix.tb.sangihe.app.data.network.ApiService;
import com.cymelix.tb.sangihe.app.models.CheckNikResponse;

import java.util.HashMap;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class VerifyNikActivity extends AppCompatActivity {

    private Spinner spinnerRole;
    private EditText etNik;
    private Button btnVerify;
    private ProgressBar progressBar;
    private ApiService apiService;
    /**
     * Lowercase role value sent in the request and passed to the activation screen; it stays null
     * until the spinner listener first runs.
     */
    private String selectedRole;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_verify_nik);

        // Initialize API Service
        apiService = ApiClient.getClient().create(ApiService.class);

        // Setup Toolbar
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(true);
        }
        toolbar.setNavigationOnClickListener(v -> onBackPressed());

        // Initialize Views
        spinnerRole = findViewById(R.id.spinner_role);
        etNik = findViewById(R.id.et_nik);
        btnVerify = findViewById(R.id.btn_verify);
        progressBar = findViewById(R.id.progress_bar);

        // Setup Role Spinner
        String[] roles = {"Pasien", "Kader"};
        ArrayAdapter<String> adapter = new ArrayAdapter<>(
                this,
                android.R.layout.simple_spinner_item,
                roles
        );
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerRole.setAdapter(adapter);

        spinnerRole.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 maps to "pasien" and any other position to "kader", matching the
                // order of the roles array, so reordering or extending the array needs this
                // mapping changed too.
                selectedRole = position == 0 ? "pasien" : "kader";
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                selectedRole = "pasien";
            }
        });

        // Verify NIK button
        btnVerify.setOnClickListener(v -> verifyNik());
    }

    private void verifyNik() {
        String nik = etNik.getText().toString().trim();

        // The text is trimmed first, so a whitespace-only entry is rejected here without any
        // network call, and " 123 " is sent as "123".
        if (nik.isEmpty()) {
            etNik.setError("NIK harus diisi");
            return;
        }

        // Inputs are locked so neither the role nor the number can change, and no second request
        // can start, until one of the callbacks runs.
        showLoading(true);

        // Call API to check NIK
        Map<String, String> body = new HashMap<>();
        body.put("nik", nik);
        body.put("role", selectedRole);

        apiService.checkNik(body).enqueue(new Callback<CheckNikResponse>() {
            @Override
            public void onResponse(Call<CheckNikResponse> call, Response<CheckNikResponse> response) {
                // Loading is switched off first on every path, so the inputs become usable again
                // whatever the outcome.
                showLoading(false);

                // A non-2xx status or an empty body falls through to the generic failure toast.
                if (response.isSuccessful() && response.body() != null) {
                    CheckNikResponse result = response.body();

                    // Found and activated only tells the user to log in; found and not activated
                    // opens activation; not found shows the server's own message.
                    if (result.isFound()) {
                        if (result.isActivated()) {
                            // Account already activated
                            Toast.makeText(VerifyNikActivity.this,
                                    "Akun sudah aktif. Silakan login.",
                                    Toast.LENGTH_LONG).show();
                        } else {
                            // Navigate to activation page
                            Intent intent = new Intent(VerifyNikActivity.this, ActivateAccountActivity.class);
                            // The role extra is the same value that was sent, because the spinner
                            // is disabled until the response arrives.
                            intent.putExtra("nik", nik);
                            intent.putExtra("role", selectedRole);
                            intent.putExtra("name", result.getName());
                            startActivity(intent);
                        }
                    } else {
                        // NIK not found
                        Toast.makeText(VerifyNikActivity.this,
                                result.getMessage(),
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(VerifyNikActivity.this,
                            "Gagal memverifikasi NIK",
                            Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<CheckNikResponse> call, Throwable t) {
                showLoading(false);
                // Network and conversion errors land here; the throwable's message is appended as
                // is, so a message-less error shows the text "null".
                Toast.makeText(VerifyNikActivity.this,
                        "Koneksi gagal: " + t.getMessage(),
                        Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void showLoading(boolean show) {
        progressBar.setVisibility(show ? View.VISIBLE : View.GONE);
        btnVerify.setEnabled(!show);
        spinnerRole.setEnabled(!show);
        etNik.setEnabled(!show);
    }
}
