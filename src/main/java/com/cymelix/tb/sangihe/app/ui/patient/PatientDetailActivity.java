/*
 * Shows one patient's record, fetched by an id passed in the intent, and lets users with certain
 * roles edit the name, address and contact person. onCreate reads the role and id, binds the views
 * and starts loadPatientDetail, whose callback stores the response in currentPatient and has
 * displayPatientInfo fill every text view from it. Swipe-to-refresh reruns the same load. The edit
 * dialog hands its fields to updatePatientData, whose successful response replaces currentPatient
 * and is displayed again. showLoading and showError share control of the content layout's
 * visibility, and the format helpers turn server codes into Indonesian labels.
 */
package com.cymelix.tb.sangihe.app.ui.patient;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.cymelix.tb.sangihe.app.R;
import com.cymelix.tb.sangihe.app.data.network.ApiClient;
import com.cymelix.tb.sangihe.app.data.network.ApiService;
import com.cymelix.tb.sangihe.app.models.Patient;
import com.cymelix.tb.sangihe.app.models.PatientDiagnosis;
import com.cymelix.tb.sangihe.app.models.User;
import com.cymelix.tb.sangihe.app.utils.PreferencesManager;
import com.cymelix.tb.sangihe.app.utils.StringUtils;
import com.google.gson.Gson;

import java.text.SimpleDateFormat;
import java.util.Locale;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class PatientDetailActivity extends AppCompatActivity {

    /**
     * Callers must put the id as a String extra under this key; getStringExtra returns null when
     * the extra is absent, and onCreate then closes the screen.
     */
    public static final String EXTRA_PATIENT_ID = "patient_id";

    private Toolbar toolbar;
    private SwipeRefreshLayout swipeRefreshLayout;
    private ProgressBar progressBar;
    private LinearLayout layoutContent;
    private Button btnEdit;

    private TextView tvName, tvEmail, tvPhone, tvAddress, tvVillage;
    private TextView tvDateOfBirth, tvGender, tvBpjsNumber;
    private TextView tvContactPerson, tvContactPhone;
    private TextView tvTbType, tvHivStatus, tvDiabetesStatus;
    private TextView tvDiagnosisDate;
    private TextView tvSputumResult, tvXrayResult, tvGenexpertResult;
    private TextView tvComorbidities, tvClinicalNotes;
    private TextView tvStatus, tvStatusDate;

    private ApiService apiService;
    private PreferencesManager prefManager;

    private String patientId;
    /**
     * Stays null until the first successful load; each successful load or update replaces it, and
     * both the display and the edit dialog read from it.
     */
    private Patient currentPatient;
    private String currentRole;
    /**
     * Computed once in onCreate from the stored role; its only effect here is hiding the edit
     * button.
     */
    private boolean canEdit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_patient_detail);

        apiService = ApiClient.getClient().create(ApiService.class);
        prefManager = new PreferencesManager(this);
        currentRole = prefManager.getUserRole();

        // Only these three role strings allow editing. Calling equals on the literal keeps a null
        // role from throwing and simply yields false.
        canEdit = "petugas_puskesmas".equals(currentRole) ||
                "dokter_puskesmas".equals(currentRole) ||
                "admin_dinkes".equals(currentRole);

        patientId = getIntent().getStringExtra(EXTRA_PATIENT_ID);
        // The check runs before any view is bound or request made. The return is needed because
        // finish() does not stop the rest of onCreate from running.
        if (patientId == null) {
            Toast.makeText(this, getString(R.string.patient_id_not_found), Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        // initViews must run first because the toolbar, swipe and load steps all use the fields it
        // assigns.
        initViews();
        setupToolbar();
        setupSwipeRefresh();
        loadPatientDetail();
    }

    private void initViews() {
        toolbar = findViewById(R.id.toolbar);
        swipeRefreshLayout = findViewById(R.id.swipe_refresh_layout);
        progressBar = findViewById(R.id.progress_bar);
        layoutContent = findViewById(R.id.layout_content);
        btnEdit = findViewById(R.id.btn_edit);

        tvName = findViewById(R.id.tv_name);
        tvEmail = findViewById(R.id.tv_email);
        tvPhone = findViewById(R.id.tv_phone);
        tvAddress = findViewById(R.id.tv_address);
        tvVillage = findViewById(R.id.tv_village);
        tvDateOfBirth = findViewById(R.id.tv_date_of_birth);
        tvGender = findViewById(R.id.tv_gender);
        tvBpjsNumber = findViewById(R.id.tv_bpjs_number);
        tvContactPerson = findViewById(R.id.tv_contact_person);
        tvContactPhone = findViewById(R.id.tv_contact_phone);
        tvTbType = findViewById(R.id.tv_tb_type);
        tvHivStatus = findViewById(R.id.tv_hiv_status);
        tvDiabetesStatus = findViewById(R.id.tv_diabetes_status);
        tvDiagnosisDate = findViewById(R.id.tv_diagnosis_date);
        tvSputumResult = findViewById(R.id.tv_sputum_result);
        tvXrayResult = findViewById(R.id.tv_xray_result);
        tvGenexpertResult = findViewById(R.id.tv_genexpert_result);
        tvComorbidities = findViewById(R.id.tv_comorbidities);
        tvClinicalNotes = findViewById(R.id.tv_clinical_notes);
        tvStatus = findViewById(R.id.tv_status);
        tvStatusDate = findViewById(R.id.tv_status_date);

        // Content stays hidden until a load succeeds, so empty labels are never shown.
        layoutContent.setVisibility(View.GONE);

        btnEdit.setOnClickListener(v -> showEditDialog());

        // The listener is still attached, but a GONE button cannot be clicked, so users without an
        // edit role never reach the dialog.
        if (!canEdit) {
            btnEdit.setVisibility(View.GONE);
        }
    }

    private void setupToolbar() {
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            // displayPatientInfo later replaces this title with the patient's name.
            getSupportActionBar().setTitle("Detail Pasien");
        }
        toolbar.setNavigationOnClickListener(v -> onBackPressed());
    }

    private void setupSwipeRefresh() {
        swipeRefreshLayout.setColorSchemeColors(
                ContextCompat.getColor(this, R.color.primary),
                ContextCompat.getColor(this, R.color.secondary)
        );
        swipeRefreshLayout.setOnRefreshListener(this::loadPatientDetail);
    }

    private void loadPatientDetail() {
        // Besides showing the spinner, this disables the swipe gesture until the callback
        // re-enables it.
        showLoading(true);

        Call<Patient> call = apiService.getPatient(patientId);
        call.enqueue(new Callback<Patient>() {
            @Override
            public void onResponse(Call<Patient> call, Response<Patient> response) {
                // Both indicators are reset on every response, successful or not, so the spinner
                // never stays stuck.
                showLoading(false);
                swipeRefreshLayout.setRefreshing(false);

                if (response.isSuccessful() && response.body() != null) {
                    currentPatient = response.body();
                    displayPatientInfo();
                    layoutContent.setVisibility(View.VISIBLE);
                } else {
                    // The default text carries the status code, e.g. a 404 gives "(HTTP 404)". A
                    // JSON error body with a "message" field replaces it, and any read or parse
                    // failure keeps the default.
                    String msg = "Gagal memuat data pasien (HTTP " + response.code() + ")";
                    try {
                        if (response.errorBody() != null) {
                            String errorJson = response.errorBody().string();
                            JSONObject obj = new JSONObject(errorJson);
                            if (obj.has("message")) {
                                msg = obj.getString("message");
                            }
                        }
                    } catch (Exception ignored) {}
                    // showError hides the content that showLoading(false) has just shown, so a
                    // failed refresh hides the previous data even though currentPatient still
                    // holds it.
                    showError(msg);
                }
            }

            @Override
            public void onFailure(Call<Patient> call, Throwable t) {
                showLoading(false);
                swipeRefreshLayout.setRefreshing(false);
                // When the throwable has no message, the toast reads "Error: null".
                showError("Error: " + t.getMessage());
            }
        });
    }

    /**
     * Every label falls back to "-" when its source value is missing. Each view is null-checked,
     * so a layout without one of these ids still works.
     */
    private void displayPatientInfo() {
        if (currentPatient == null) return;

        User user = currentPatient.getUser();

        // When the user exists but a field is null, setText(null) leaves the label empty rather
        // than showing "-".
        if (tvName != null) tvName.setText(user != null ? user.getName() : "-");
        if (tvEmail != null) tvEmail.setText(user != null ? user.getEmail() : "-");
        // Phone numbers are displayed through StringUtils.maskPhone, while the edit dialog is
        // prefilled with the raw numbers.
        if (tvPhone != null) tvPhone.setText(user != null ? StringUtils.maskPhone(user.getPhone()) : "-");
        if (tvAddress != null) tvAddress.setText(user != null ? user.getAddress() : "-");
        if (tvVillage != null) tvVillage.setText(user != null && user.getVillage() != null ? user.getVillage().getName() : "-");

        if (tvDateOfBirth != null) tvDateOfBirth.setText(currentPatient.getDateOfBirth() != null ? formatDate(currentPatient.getDateOfBirth()) : "-");
        // Only "L" maps to Laki-laki. Any other non-null code, including an unexpected one, is
        // shown as Perempuan.
        if (tvGender != null) tvGender.setText(currentPatient.getGender() != null ? ("L".equals(currentPatient.getGender()) ? "Laki-laki" : "Perempuan") : "-");
        if (tvBpjsNumber != null) tvBpjsNumber.setText(currentPatient.getBpjsNumber() != null ? currentPatient.getBpjsNumber() : "-");

        if (tvContactPerson != null) tvContactPerson.setText(currentPatient.getContactPersonName() != null ? currentPatient.getContactPersonName() : "-");
        if (tvContactPhone != null) tvContactPhone.setText(currentPatient.getContactPersonPhone() != null ? StringUtils.maskPhone(currentPatient.getContactPersonPhone()) : "-");

        // When there is no diagnosis, the else branch resets all nine diagnosis labels, so a
        // refresh does not leave values from an earlier load on screen.
        if (currentPatient.getLatestDiagnosis() != null) {
            PatientDiagnosis diag = currentPatient.getLatestDiagnosis();

            if (tvTbType != null) tvTbType.setText(formatTbType(diag.getTbType()));
            if (tvHivStatus != null) tvHivStatus.setText(formatLabel(diag.getHivStatus()));
            if (tvDiabetesStatus != null) tvDiabetesStatus.setText(formatLabel(diag.getDiabetesStatus()));
            if (tvDiagnosisDate != null) tvDiagnosisDate.setText(formatDate(diag.getDiagnosisDate()));

            if (tvSputumResult != null) tvSputumResult.setText(formatLabel(diag.getSputumResult()));
            if (tvXrayResult != null) tvXrayResult.setText(formatLabel(diag.getChestXrayResult()));
            if (tvGenexpertResult != null) tvGenexpertResult.setText(formatLabel(diag.getGenexpertResult()));

            // Unlike the other fields, comorbidities also treat the literal text "null" as missing
            // and show "-".
            if (tvComorbidities != null) tvComorbidities.setText(diag.getOtherComorbidities() != null && !"null".equals(diag.getOtherComorbidities()) ? diag.getOtherComorbidities() : "-");
            if (tvClinicalNotes != null) tvClinicalNotes.setText(diag.getClinicalNotes() != null ? diag.getClinicalNotes() : "-");
        } else {
            if (tvTbType != null) tvTbType.setText("-");
            if (tvHivStatus != null) tvHivStatus.setText("-");
            if (tvDiabetesStatus != null) tvDiabetesStatus.setText("-");
            if (tvDiagnosisDate != null) tvDiagnosisDate.setText("-");
            if (tvSputumResult != null) tvSputumResult.setText("-");
            if (tvXrayResult != null) tvXrayResult.setText("-");
            if (tvGenexpertResult != null) tvGenexpertResult.setText("-");
            if (tvComorbidities != null) tvComorbidities.setText("-");
            if (tvClinicalNotes != null) tvClinicalNotes.setText("-");
        }

        if (currentPatient.getLatestStatus() != null) {
            String status = currentPatient.getLatestStatus().getStatus();
            if (tvStatus != null) tvStatus.setText(formatStatus(status));
            if (tvStatusDate != null) tvStatusDate.setText(formatDate(currentPatient.getLatestStatus().getStatusDate()));

            // The mapping is sembuh to success, dirawat to warning, and meninggal or putus_berobat
            // to error. pindah, resisten and any unknown code fall to gray. When no status exists,
            // the text color is left as it was.
            int color;
            if ("sembuh".equals(status)) {
                color = R.color.success;
            } else if ("dirawat".equals(status)) {
                color = R.color.warning;
            } else if ("meninggal".equals(status) || "putus_berobat".equals(status)) {
                color = R.color.error;
            } else {
                color = R.color.gray;
            }
            if (tvStatus != null) tvStatus.setTextColor(ContextCompat.getColor(this, color));
        } else {
            if (tvStatus != null) tvStatus.setText("-");
            if (tvStatusDate != null) tvStatusDate.setText("-");
        }

        // The patient's name overrides the "Detail Pasien" title set in setupToolbar.
        if (toolbar != null && user != null) {
            toolbar.setTitle(user.getName());
        }
    }

    /**
     * Prefills the fields from currentPatient when it is loaded; otherwise they open empty. Each
     * field is null-checked in case the dialog layout lacks that id.
     */
    private void showEditDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View view = getLayoutInflater().inflate(R.layout.dialog_edit_patient, null);

        EditText etName = view.findViewById(R.id.et_name);
        EditText etAddress = view.findViewById(R.id.et_address);
        EditText etContactPerson = view.findViewById(R.id.et_contact_person);
        EditText etContactPhone = view.findViewById(R.id.et_contact_phone);

        if (currentPatient != null) {
            if (currentPatient.getUser() != null) {
                if (etName != null) etName.setText(currentPatient.getUser().getName());
                if (etAddress != null) etAddress.setText(currentPatient.getUser().getAddress());
            }
            if (etContactPerson != null) etContactPerson.setText(currentPatient.getContactPersonName());
            if (etContactPhone != null) etContactPhone.setText(currentPatient.getContactPersonPhone());
        }

        builder.setView(view)
                .setTitle("Edit Pasien")
                .setPositiveButton("Simpan", (dialog, which) -> {
                    // Save does nothing until a patient has been loaded.
                    if (currentPatient != null) {
                        // Values are only trimmed, so a cleared field is sent as an empty string;
                        // no validation happens here.
                        String name = etName != null ? etName.getText().toString().trim() : "";
                        String address = etAddress != null ? etAddress.getText().toString().trim() : "";
                        String contactPerson = etContactPerson != null ? etContactPerson.getText().toString().trim() : "";
                        String contactPhone = etContactPhone != null ? etContactPhone.getText().toString().trim() : "";

                        updatePatientData(name, address, contactPerson, contactPhone);
                    }
                })
                .setNegativeButton("Batal", null)
                .show();
    }

    private void updatePatientData(String name, String address, String contactPerson, String contactPhone) {
        showLoading(true);

        // The edits are written into a copy of currentPatient, and that whole copy is the request
        // body, so a rejected update leaves the loaded patient as shown. Fields the dialog does
        // not show are sent back as they were loaded. A patient without a user keeps only the
        // contact edits.
        Patient edited = new Gson().fromJson(new Gson().toJson(currentPatient), Patient.class);
        if (edited.getUser() != null) {
            edited.getUser().setName(name);
            edited.getUser().setAddress(address);
        }
        edited.setContactPersonName(contactPerson);
        edited.setContactPersonPhone(contactPhone);

        // The request is addressed by the id from the intent, not by any id inside the patient
        // object.
        Call<Patient> call = apiService.updatePatient(patientId, edited);
        call.enqueue(new Callback<Patient>() {
            @Override
            public void onResponse(Call<Patient> call, Response<Patient> response) {
                // Only the progress state is reset here. The swipe refresh is not involved in
                // updates, and showLoading(false) makes the content visible again on every
                // outcome.
                showLoading(false);

                if (response.isSuccessful() && response.body() != null) {
                    currentPatient = response.body();
                    displayPatientInfo();
                    Toast.makeText(PatientDetailActivity.this, getString(R.string.patient_updated), Toast.LENGTH_SHORT).show();
                } else {
                    // Same error-body parsing as the load, but the fallback omits the status code.
                    // Because the content is not hidden, the previously loaded data stays on
                    // screen.
                    String msg = "Gagal mengupdate data";
                    try {
                        if (response.errorBody() != null) {
                            String errorJson = response.errorBody().string();
                            JSONObject obj = new JSONObject(errorJson);
                            if (obj.has("message")) msg = obj.getString("message");
                        }
                    } catch (Exception ignored) {}
                    Toast.makeText(PatientDetailActivity.this, msg, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<Patient> call, Throwable t) {
                showLoading(false);
                // The error_general resource is used as a format string with the throwable's
                // message substituted in.
                Toast.makeText(PatientDetailActivity.this,
                        String.format(getString(R.string.error_general), t.getMessage()),
                        Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Parses a year-month-day string and renders it as day, full Indonesian month name and year.
     * parse(String) reads from the start of the text and ignores anything after the date, so
     * timestamps with a time part still convert. Any text that does not parse is returned
     * unchanged rather than raising an error.
     */
    private String formatDate(String dateStr) {
        if (dateStr == null) return "-";
        try {
            SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
            SimpleDateFormat outputFormat = new SimpleDateFormat("dd MMMM yyyy", new Locale("id"));
            return outputFormat.format(inputFormat.parse(dateStr));
        } catch (Exception e) {
            return dateStr;
        }
    }

    /**
     * Known status codes get display labels; any other non-null code is shown exactly as received.
     */
    private String formatStatus(String status) {
        if (status == null) return "-";
        switch (status) {
            case "dirawat": return "Dirawat";
            case "sembuh": return "Sembuh";
            case "meninggal": return "Meninggal";
            case "putus_berobat": return "Putus Berobat";
            case "pindah": return "Pindah";
            case "resisten": return "Resisten";
            default: return status;
        }
    }

    /**
     * Shared by the HIV, diabetes, sputum, chest X-ray and GeneXpert fields. Matching is
     * case-sensitive, so a value such as "Positif" falls through to the default and is shown
     * unchanged.
     */
    private String formatLabel(String value) {
        if (value == null) return "-";
        switch (value) {
            case "positif": return "Positif";
            case "negatif": return "Negatif";
            case "tidak_diketahui": return "Tidak Diketahui";
            case "tidak_dilakukan": return "Tidak Dilakukan";
            case "ya": return "Ya";
            case "tidak": return "Tidak";
            case "abnormal_consistent_tb": return "Abnormal (Konsisten TB)";
            case "abnormal_inconsistent": return "Abnormal (Tidak Konsisten)";
            case "normal": return "Normal";
            case "rif_resistant": return "Rif Resistant";
            default: return value;
        }
    }

    /**
     * "MDR" and "XDR" map to themselves, the same result the default branch would give; unknown
     * types are shown as received.
     */
    private String formatTbType(String type) {
        if (type == null) return "-";
        switch (type) {
            case "baru": return "Baru";
            case "kambuh": return "Kambuh";
            case "gagal": return "Gagal";
            case "drop_out": return "Drop Out";
            case "pindah": return "Pindah";
            case "MDR": return "MDR";
            case "XDR": return "XDR";
            default: return type;
        }
    }

    /**
     * Showing the spinner hides the content and blocks the swipe gesture. Hiding it always makes
     * the content visible, so any caller that wants the content hidden, as showError does, must
     * run after this.
     */
    private void showLoading(boolean show) {
        progressBar.setVisibility(show ? View.VISIBLE : View.GONE);
        if (show) {
            layoutContent.setVisibility(View.GONE);
            swipeRefreshLayout.setEnabled(false);
        } else {
            layoutContent.setVisibility(View.VISIBLE);
            swipeRefreshLayout.setEnabled(true);
        }
    }

    /**
     * The swipe gesture stays enabled, so after an error the user can pull to retry.
     */
    private void showError(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
        layoutContent.setVisibility(View.GONE);
    }
}
