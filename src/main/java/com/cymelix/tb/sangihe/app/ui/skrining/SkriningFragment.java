/*
 * Runs a tuberculosis screening form: it reads personal details, a cough-duration choice and
 * eleven tap-to-toggle symptom and risk tiles, scores them locally, shows the risk level in a
 * result card, and uploads the record to the server. A submit tap runs validateForm, builds a
 * Skrining from the views, has calculateAndShowResult fill in the score, level and recommendation,
 * and then passes that same object to sendToServer. Toggle state lives only in each tile's view
 * tag, which setSelected writes and isSelected reads. Views must be bound in onViewCreated before
 * any listener fires, and onDestroyView cancels the request still in flight.
 */
package com.cymelix.tb.sangihe.app.ui.skrining;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.cymelix.tb.sangihe.app.R;
import com.cymelix.tb.sangihe.app.data.network.ApiClient;
import com.cymelix.tb.sangihe.app.data.network.ApiService;
import com.cymelix.tb.sangihe.app.models.Skrining;
import com.cymelix.tb.sangihe.app.utils.PreferencesManager;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Fragment for TB Screening form
 */
public class SkriningFragment extends Fragment {

    private static final String TAG = "SkriningFragment";

    private ApiService apiService;
    private PreferencesManager prefManager;
    /**
     * Holds the latest submit request so onDestroyView can cancel it. A new value is stored on
     * each submit that gets past the token check.
     */
    private Call<Skrining> apiCall;

    // Views
    private EditText etName, etNik, etPhone, etAge;
    private RadioGroup rgGender, rgCoughDuration;
    private RadioButton rbMale, rbFemale;
    private RadioButton rbCoughNone, rbCough1Week, rbCough2Weeks, rbCough3Weeks, rbCoughMore;

    // Symptom toggles
    private LinearLayout llBloodCough, llFever, llNightSweat, llWeightLoss;
    private LinearLayout llChestPain, llFatigue, llAppetiteLoss;
    /**
     * Each toggle is a LinearLayout paired with its label; the selection is kept in the layout's
     * tag, and the label only changes color to match it.
     */
    private TextView tvBloodCough, tvFever, tvNightSweat, tvWeightLoss;
    private TextView tvChestPain, tvFatigue, tvAppetiteLoss;

    // Risk toggles
    private LinearLayout llCloseContact, llHiv, llDiabetes, llSmoker;
    private TextView tvCloseContact, tvHiv, tvDiabetes, tvSmoker;

    // Buttons
    private Button btnSubmit, btnReset;

    // Result views
    private CardView cardResult;
    private TextView tvResultRiskLevel, tvResultScore, tvResultRecommendation;
    private ProgressBar progressBar;
    private ScrollView scrollView;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_skrining, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        apiService = ApiClient.getClient().create(ApiService.class);
        prefManager = new PreferencesManager(requireContext());

        // Views must be bound before the listener and prefill steps, since those dereference the
        // fields initViews assigns.
        initViews(view);
        setupClickListeners();
        setupToggleListeners();

        Toolbar toolbar = view.findViewById(R.id.toolbar);
        if (toolbar != null) {
            // The null check lets a layout without a toolbar still work; with one, the navigation
            // icon acts like the system back action.
            toolbar.setNavigationOnClickListener(v -> requireActivity().onBackPressed());
        }

        // Sets the top padding to the status-bar inset and the bottom padding to zero. Returning
        // the insets unconsumed lets child views still receive them.
        view.setOnApplyWindowInsetsListener((v, insets) -> {
            v.setPadding(v.getPaddingLeft(), insets.getSystemWindowInsetTop(),
                    v.getPaddingRight(), 0);
            return insets;
        });

        prefillUserData();
    }

    private void initViews(View view) {
        scrollView = view.findViewById(R.id.scroll_view);

        // Personal info
        etName = view.findViewById(R.id.et_name);
        etNik = view.findViewById(R.id.et_nik);
        etPhone = view.findViewById(R.id.et_phone);
        etAge = view.findViewById(R.id.et_age);
        rgGender = view.findViewById(R.id.rg_gender);
        rbMale = view.findViewById(R.id.rb_male);
        rbFemale = view.findViewById(R.id.rb_female);

        // Cough duration
        rgCoughDuration = view.findViewById(R.id.rg_cough_duration);
        rbCoughNone = view.findViewById(R.id.rb_cough_none);
        rbCough1Week = view.findViewById(R.id.rb_cough_1week);
        rbCough2Weeks = view.findViewById(R.id.rb_cough_2weeks);
        rbCough3Weeks = view.findViewById(R.id.rb_cough_3weeks);
        rbCoughMore = view.findViewById(R.id.rb_cough_more);

        // Symptom toggles
        llBloodCough = view.findViewById(R.id.ll_blood_cough);
        llFever = view.findViewById(R.id.ll_fever);
        llNightSweat = view.findViewById(R.id.ll_night_sweat);
        llWeightLoss = view.findViewById(R.id.ll_weight_loss);
        llChestPain = view.findViewById(R.id.ll_chest_pain);
        llFatigue = view.findViewById(R.id.ll_fatigue);
        llAppetiteLoss = view.findViewById(R.id.ll_appetite_loss);

        tvBloodCough = view.findViewById(R.id.tv_blood_cough);
        tvFever = view.findViewById(R.id.tv_fever);
        tvNightSweat = view.findViewById(R.id.tv_night_sweat);
        tvWeightLoss = view.findViewById(R.id.tv_weight_loss);
        tvChestPain = view.findViewById(R.id.tv_chest_pain);
        tvFatigue = view.findViewById(R.id.tv_fatigue);
        tvAppetiteLoss = view.findViewById(R.id.tv_appetite_loss);

        // Risk factor toggles
        llCloseContact = view.findViewById(R.id.ll_close_contact);
        llHiv = view.findViewById(R.id.ll_hiv);
        llDiabetes = view.findViewById(R.id.ll_diabetes);
        llSmoker = view.findViewById(R.id.ll_smoker);

        tvCloseContact = view.findViewById(R.id.tv_close_contact);
        tvHiv = view.findViewById(R.id.tv_hiv);
        tvDiabetes = view.findViewById(R.id.tv_diabetes);
        tvSmoker = view.findViewById(R.id.tv_smoker);

        // Buttons
        btnSubmit = view.findViewById(R.id.btn_submit);
        btnReset = view.findViewById(R.id.btn_reset);
        progressBar = view.findViewById(R.id.progress_bar);

        // Result card
        cardResult = view.findViewById(R.id.card_result);
        tvResultRiskLevel = view.findViewById(R.id.tv_result_risk_level);
        tvResultScore = view.findViewById(R.id.tv_result_score);
        tvResultRecommendation = view.findViewById(R.id.tv_result_recommendation);

        // The card stays hidden until a submit computes a score, and resetForm hides it again.
        cardResult.setVisibility(View.GONE);
    }

    private void setupToggleListeners() {
        // Symptom toggles
        setupToggle(llBloodCough, tvBloodCough);
        setupToggle(llFever, tvFever);
        setupToggle(llNightSweat, tvNightSweat);
        setupToggle(llWeightLoss, tvWeightLoss);
        setupToggle(llChestPain, tvChestPain);
        setupToggle(llFatigue, tvFatigue);
        setupToggle(llAppetiteLoss, tvAppetiteLoss);

        // Risk factor toggles
        setupToggle(llCloseContact, tvCloseContact);
        setupToggle(llHiv, tvHiv);
        setupToggle(llDiabetes, tvDiabetes);
        setupToggle(llSmoker, tvSmoker);
    }

    private void setupToggle(LinearLayout layout, TextView textView) {
        // Each tap flips the current state, so tapping the same tile twice returns it to
        // unselected.
        layout.setOnClickListener(v -> {
            boolean newState = !isSelected(layout);
            setSelected(layout, textView, newState);
        });
    }

    private boolean isSelected(LinearLayout layout) {
        // A null tag means the tile was never toggled, so it counts as unselected; any non-null
        // tag is cast to boolean.
        return layout.getTag() != null && (boolean) layout.getTag();
    }

    private void setSelected(LinearLayout layout, TextView textView, boolean selected) {
        // The tag is the real state that submitSkrining reads; the background and text color only
        // mirror it.
        layout.setTag(selected);
        if (selected) {
            layout.setBackground(ContextCompat.getDrawable(requireContext(),
                    R.drawable.bg_toggle_selected));
            textView.setTextColor(ContextCompat.getColor(requireContext(), R.color.white));
        } else {
            layout.setBackground(ContextCompat.getDrawable(requireContext(),
                    R.drawable.bg_toggle_unselected));
            textView.setTextColor(ContextCompat.getColor(requireContext(), R.color.text_secondary));
        }
    }

    private void setupClickListeners() {
        btnSubmit.setOnClickListener(v -> submitSkrining());
        btnReset.setOnClickListener(v -> resetForm());
    }

    private void prefillUserData() {
        // Only the name is prefilled, and a null or empty stored name leaves the field as it is.
        String name = prefManager.getUserName();

        if (name != null && !name.isEmpty()) {
            etName.setText(name);
        }
    }

    /**
     * The result is computed and shown before the upload starts, so the object sent already
     * carries the score, level and recommendation. The local result stays visible even if the
     * upload fails or no token exists.
     */
    private void submitSkrining() {
        if (!validateForm()) {
            return;
        }

        // Create Skrining object
        Skrining skrining = new Skrining();
        skrining.setPatientName(etName.getText().toString().trim());
        skrining.setPatientNik(etNik.getText().toString().trim());
        skrining.setPatientPhone(etPhone.getText().toString().trim());
        // parseInt cannot fail here, because validateForm already parsed this text and required 0
        // to 120.
        skrining.setAge(Integer.parseInt(etAge.getText().toString().trim()));
        // validateForm guarantees a gender is checked, so any checked button other than rb_male
        // maps to "P".
        skrining.setGender(rgGender.getCheckedRadioButtonId() == R.id.rb_male ? "L" : "P");

        // Cough duration
        skrining.setCoughDuration(getSelectedCoughDuration());

        // Symptoms
        skrining.setHasBloodCough(isSelected(llBloodCough));
        skrining.setHasFever(isSelected(llFever));
        skrining.setHasNightSweat(isSelected(llNightSweat));
        skrining.setWeightLoss(isSelected(llWeightLoss));
        skrining.setChestPain(isSelected(llChestPain));
        skrining.setFatigue(isSelected(llFatigue));
        skrining.setAppetiteLoss(isSelected(llAppetiteLoss));

        // Risk factors
        skrining.setCloseContactWithTb(isSelected(llCloseContact));
        skrining.setHivPositive(isSelected(llHiv));
        skrining.setDiabetes(isSelected(llDiabetes));
        skrining.setSmoker(isSelected(llSmoker));

        // Calculate risk
        calculateAndShowResult(skrining);

        // Send to server
        sendToServer(skrining);
    }

    private String getSelectedCoughDuration() {
        // getCheckedRadioButtonId returns -1 when nothing is checked, which falls through to
        // "none"; validateForm stops a submit before that case is reached.
        int checkedId = rgCoughDuration.getCheckedRadioButtonId();
        if (checkedId == R.id.rb_cough_none) return "none";
        if (checkedId == R.id.rb_cough_1week) return "1_week";
        if (checkedId == R.id.rb_cough_2weeks) return "2_weeks";
        if (checkedId == R.id.rb_cough_3weeks) return "3_weeks";
        if (checkedId == R.id.rb_cough_more) return "more_than_3_weeks";
        return "none";
    }

    private void calculateAndShowResult(Skrining skrining) {
        // The score is a plain sum of fixed weights, so the highest possible value is 44 (5 for a
        // cough over three weeks, 15 for all symptoms, 23 for all risk factors).
        int score = 0;

        // Cough duration
        switch (skrining.getCoughDuration()) {
            // "none" has no case and adds 0, and any other string is ignored the same way.
            case "1_week": score += 1; break;
            case "2_weeks": score += 2; break;
            case "3_weeks": score += 3; break;
            case "more_than_3_weeks": score += 5; break;
        }

        // Major symptoms
        if (skrining.isHasBloodCough()) score += 5;
        if (skrining.isHasFever()) score += 2;
        if (skrining.isHasNightSweat()) score += 2;
        if (skrining.isWeightLoss()) score += 3;
        if (skrining.isChestPain()) score += 2;

        // Minor symptoms
        if (skrining.isFatigue()) score += 1;
        if (skrining.isAppetiteLoss()) score += 1;

        // Risk factors
        if (skrining.isCloseContactWithTb()) score += 10;
        if (skrining.isHivPositive()) score += 8;
        if (skrining.isDiabetes()) score += 3;
        if (skrining.isSmoker()) score += 2;

        // Determine risk level
        String riskLevel;
        String recommendation;
        int color;

        // Tiers use inclusive lower bounds: 15 and above is TINGGI, 8 to 14 is SEDANG, and below 8
        // is RENDAH. For example, a three-week cough (3) plus fever (2), night sweats (2) and
        // smoking (2) gives 9, which is SEDANG. Close contact alone (10) is SEDANG, but close
        // contact plus a bloody cough gives 15, which is TINGGI.
        if (score >= 15) {
            riskLevel = "TINGGI";
            recommendation = "Anda memiliki risiko tinggi terkena TB. Segera periksakan diri ke " +
                    "fasilitas kesehatan terdekat untuk pemeriksaan lebih lanjut (foto thorax, tes dahak).";
            color = R.color.error;
        } else if (score >= 8) {
            riskLevel = "SEDANG";
            recommendation = "Anda memiliki risiko sedang. Konsultasikan dengan kader TB atau " +
                    "petugas puskesmas untuk evaluasi lebih lanjut.";
            color = R.color.warning;
        } else {
            riskLevel = "RENDAH";
            recommendation = "Risiko Anda rendah. Tetap jaga kesehatan dengan pola hidup bersih, " +
                    "makan bergizi, dan olahraga teratur.";
            color = R.color.success;
        }

        // Set calculated values
        skrining.setRiskScore(score);
        // These values are written onto the same object that sendToServer receives next, so the
        // server gets the locally computed score.
        skrining.setRiskLevel(riskLevel);
        skrining.setRecommendation(recommendation);

        // Show result card
        tvResultRiskLevel.setText(riskLevel);
        // color holds a resource id, so it is resolved to an actual color int before use.
        tvResultRiskLevel.setTextColor(ContextCompat.getColor(requireContext(), color));
        tvResultScore.setText("Skor: " + score);
        tvResultRecommendation.setText(recommendation);
        // The card is made visible first, and the scroll is posted so it runs after the layout
        // pass has measured the card, letting fullScroll reach the new bottom.
        cardResult.setVisibility(View.VISIBLE);

        // Scroll to result
        scrollView.post(() -> scrollView.fullScroll(View.FOCUS_DOWN));
    }

    private void sendToServer(Skrining skrining) {
        // Disabling both buttons prevents a second submit or a reset while a request runs. Every
        // exit path below turns the buttons back on through showLoading(false).
        showLoading(true);

        // Check if token exists
        String token = prefManager.getToken();
        // Only a null token stops the upload; in that case loading is undone at once and a toast
        // is shown.
        if (token == null) {
            showLoading(false);
            Toast.makeText(getContext(), "Token tidak ditemukan", Toast.LENGTH_SHORT).show();
            return;
        }

        // enqueue runs the request in the background, and on Android Retrofit delivers the
        // callbacks on the main thread, so they may touch views directly.
        apiCall = apiService.submitSkrining(skrining);
        apiCall.enqueue(new Callback<Skrining>() {

            @Override
            public void onResponse(Call<Skrining> call, Response<Skrining> response) {
                // The response can arrive after the fragment is detached, when getContext() would
                // return null, so all UI work is skipped then.
                if (!isAdded()) return;

                showLoading(false);

                // A 2xx response with an empty body counts as a failure and takes the error
                // branch.
                if (response.isSuccessful() && response.body() != null) {
                    Log.d(TAG, "Skrining saved successfully");
                    Toast.makeText(getContext(), "Data skrining berhasil disimpan",
                            Toast.LENGTH_SHORT).show();
                } else {
                    String errorMsg = "Gagal menyimpan: " + response.code();
                    // Reading the error body can throw; the exception is swallowed so the message
                    // still shows at least the HTTP code.
                    try {
                        if (response.errorBody() != null) {
                            errorMsg += " - " + response.errorBody().string();
                        }
                    } catch (Exception ignored) {}
                    Log.e(TAG, errorMsg);
                    Toast.makeText(getContext(), errorMsg, Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onFailure(Call<Skrining> call, Throwable t) {
                // Cancelling in onDestroyView makes Retrofit report the call through this method,
                // which is also where network errors arrive.
                if (!isAdded()) return;

                showLoading(false);
                String msg = "Gagal terhubung ke server: " + t.getMessage();
                Log.e(TAG, msg);
                Toast.makeText(getContext(), msg, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Checks run in screen order and stop at the first failure, so only one error is flagged per
     * tap.
     */
    private boolean validateForm() {
        // Name
        String name = etName.getText().toString().trim();
        if (name.isEmpty()) {
            etName.setError("Nama harus diisi");
            etName.requestFocus();
            return false;
        }

        // NIK (optional but validate if filled)
        String nik = etNik.getText().toString().trim();
        // NIK is optional, and only its length is checked here: a filled value must have exactly
        // 16 characters.
        if (!nik.isEmpty() && nik.length() != 16) {
            etNik.setError("NIK harus 16 digit");
            etNik.requestFocus();
            return false;
        }

        // Age
        String age = etAge.getText().toString().trim();
        if (age.isEmpty()) {
            etAge.setError("Usia harus diisi");
            etAge.requestFocus();
            return false;
        }

        int ageInt;
        try {
            ageInt = Integer.parseInt(age);
        } catch (NumberFormatException e) {
            // Text set past the field's digit filter, as by autofill, is refused like a bad age.
            ageInt = -1;
        }
        // Both ends are inclusive, so 0 and 120 are accepted and 121 is refused.
        if (ageInt < 0 || ageInt > 120) {
            etAge.setError("Usia tidak valid (0-120)");
            etAge.requestFocus();
            return false;
        }

        // Gender
        if (rgGender.getCheckedRadioButtonId() == -1) {
            Toast.makeText(getContext(), getString(R.string.select_gender), Toast.LENGTH_SHORT).show();
            return false;
        }

        // Cough duration
        if (rgCoughDuration.getCheckedRadioButtonId() == -1) {
            Toast.makeText(getContext(), getString(R.string.select_duration), Toast.LENGTH_SHORT).show();
            return false;
        }

        return true;
    }

    /**
     * The prefilled name is cleared too, so it is not restored until the view is created again.
     */
    private void resetForm() {
        // Clear text inputs
        etName.setText("");
        etNik.setText("");
        etPhone.setText("");
        etAge.setText("");

        // Clear radio groups
        rgGender.clearCheck();
        // Cough duration is set to "none" rather than cleared, so after a reset only the gender
        // choice must be made again for that part of validation to pass.
        rbCoughNone.setChecked(true);

        // Reset toggles
        resetToggle(llBloodCough, tvBloodCough);
        resetToggle(llFever, tvFever);
        resetToggle(llNightSweat, tvNightSweat);
        resetToggle(llWeightLoss, tvWeightLoss);
        resetToggle(llChestPain, tvChestPain);
        resetToggle(llFatigue, tvFatigue);
        resetToggle(llAppetiteLoss, tvAppetiteLoss);
        resetToggle(llCloseContact, tvCloseContact);
        resetToggle(llHiv, tvHiv);
        resetToggle(llDiabetes, tvDiabetes);
        resetToggle(llSmoker, tvSmoker);

        // Hide result
        cardResult.setVisibility(View.GONE);

        Toast.makeText(getContext(), getString(R.string.form_reset), Toast.LENGTH_SHORT).show();
    }

    private void resetToggle(LinearLayout layout, TextView textView) {
        // Writing false also sets the tag, so isSelected reads these tiles as unselected right
        // away.
        setSelected(layout, textView, false);
    }

    private void showLoading(boolean show) {
        // This one switch drives the spinner and both buttons together, keeping them in step.
        progressBar.setVisibility(show ? View.VISIBLE : View.GONE);
        btnSubmit.setEnabled(!show);
        btnReset.setEnabled(!show);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cancel any pending API calls
        if (apiCall != null) {
            // Cancelling stops a pending request from later reaching views that onDestroyView has
            // torn down. apiCall is null if no upload was ever started.
            apiCall.cancel();
        }
    }
}
