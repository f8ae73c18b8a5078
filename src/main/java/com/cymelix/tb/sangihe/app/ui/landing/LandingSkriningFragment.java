/*
 * Collects a public TB screening form, scores it on the device and posts it to the server.
 * onViewCreated wires the views, the two buttons and eleven tap-to-toggle rows, and each row keeps
 * its on/off state in its view tag. Submitting first runs validateForm. It then builds a Skrining
 * from the inputs, computes the score, level and recommendation locally and shows them in the
 * result card. Finally it sends the same object through the API, with the buttons disabled until
 * the reply. The result card is filled from the local score only, and the server reply just
 * produces a toast. resetForm returns every input and toggle to its start state and hides the
 * card.
 */
package com.cymelix.tb.sangihe.app.ui.landing;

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

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class LandingSkriningFragment extends Fragment {
    
    private static final String TAG = "LandingSkriningFragment";
    
    // API Service
    private ApiService apiService;
    /**
     * Kept so onDestroyView can cancel a submission still in flight; each new submit replaces it.
     */
    private Call<Skrining> apiCall;
    
    // Views
    private ScrollView scrollView;
    private EditText etName, etNik, etPhone, etAge;
    private RadioGroup rgGender;
    private RadioButton rbMale, rbFemale;
    private RadioGroup rgCoughDuration;
    private RadioButton rbCoughNone, rbCough1Week, rbCough2Weeks, rbCough3Weeks, rbCoughMore;
    
    // Toggle buttons
    private LinearLayout llBloodCough, llFever, llNightSweat, llWeightLoss, llChestPain, llFatigue, llAppetiteLoss;
    private LinearLayout llCloseContact, llHiv, llDiabetes, llSmoker;
    private TextView tvBloodCough, tvFever, tvNightSweat, tvWeightLoss, tvChestPain, tvFatigue, tvAppetiteLoss;
    private TextView tvCloseContact, tvHiv, tvDiabetes, tvSmoker;
    
    // Actions
    private Button btnSubmit, btnReset;
    /**
     * Visible only while a submission is pending; showLoading toggles it together with the
     * buttons.
     */
    private ProgressBar progressBar;
    
    // Result
    private CardView cardResult;
    private TextView tvResultRiskLevel, tvResultScore, tvResultRecommendation;
    
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_skrining, container, false);
    }
    
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        
        // Initialize API service
        apiService = ApiClient.getClient().create(ApiService.class);
        
        // initViews must run first, because the listener setup below dereferences the view fields
        // it assigns and would hit null references otherwise.
        initViews(view);
        setupClickListeners();
        setupToggleListeners();
        
        // Setup toolbar back navigation
        Toolbar toolbar = view.findViewById(R.id.toolbar);
        // The layout may lack a toolbar, so back navigation is wired only when one is found.
        if (toolbar != null) {
            toolbar.setNavigationOnClickListener(v -> {
                requireActivity().onBackPressed();
            });
        }
    }
    
    /**
     * Looks up every input, toggle row, label and result view from the inflated layout. Every
     * later method uses these fields directly, so each id must resolve in fragment_skrining.
     */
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
        
        // Symptoms
        rgCoughDuration = view.findViewById(R.id.rg_cough_duration);
        rbCoughNone = view.findViewById(R.id.rb_cough_none);
        rbCough1Week = view.findViewById(R.id.rb_cough_1week);
        rbCough2Weeks = view.findViewById(R.id.rb_cough_2weeks);
        rbCough3Weeks = view.findViewById(R.id.rb_cough_3weeks);
        rbCoughMore = view.findViewById(R.id.rb_cough_more);
        
        // Toggle containers
        llBloodCough = view.findViewById(R.id.ll_blood_cough);
        llFever = view.findViewById(R.id.ll_fever);
        llNightSweat = view.findViewById(R.id.ll_night_sweat);
        llWeightLoss = view.findViewById(R.id.ll_weight_loss);
        llChestPain = view.findViewById(R.id.ll_chest_pain);
        llFatigue = view.findViewById(R.id.ll_fatigue);
        llAppetiteLoss = view.findViewById(R.id.ll_appetite_loss);
        
        // Toggle labels
        tvBloodCough = view.findViewById(R.id.tv_blood_cough);
        tvFever = view.findViewById(R.id.tv_fever);
        tvNightSweat = view.findViewById(R.id.tv_night_sweat);
        tvWeightLoss = view.findViewById(R.id.tv_weight_loss);
        tvChestPain = view.findViewById(R.id.tv_chest_pain);
        tvFatigue = view.findViewById(R.id.tv_fatigue);
        tvAppetiteLoss = view.findViewById(R.id.tv_appetite_loss);
        
        // Risk factors
        llCloseContact = view.findViewById(R.id.ll_close_contact);
        llHiv = view.findViewById(R.id.ll_hiv);
        llDiabetes = view.findViewById(R.id.ll_diabetes);
        llSmoker = view.findViewById(R.id.ll_smoker);
        
        tvCloseContact = view.findViewById(R.id.tv_close_contact);
        tvHiv = view.findViewById(R.id.tv_hiv);
        tvDiabetes = view.findViewById(R.id.tv_diabetes);
        tvSmoker = view.findViewById(R.id.tv_smoker);
        
        // Actions
        btnSubmit = view.findViewById(R.id.btn_submit);
        btnReset = view.findViewById(R.id.btn_reset);
        progressBar = view.findViewById(R.id.progress_bar);
        
        // Result card
        cardResult = view.findViewById(R.id.card_result);
        tvResultRiskLevel = view.findViewById(R.id.tv_result_risk_level);
        tvResultScore = view.findViewById(R.id.tv_result_score);
        tvResultRecommendation = view.findViewById(R.id.tv_result_recommendation);
        
        // Hide result initially
        cardResult.setVisibility(View.GONE);
    }
    
    private void setupToggleListeners() {
        setupToggle(llBloodCough, tvBloodCough);
        setupToggle(llFever, tvFever);
        setupToggle(llNightSweat, tvNightSweat);
        setupToggle(llWeightLoss, tvWeightLoss);
        setupToggle(llChestPain, tvChestPain);
        setupToggle(llFatigue, tvFatigue);
        setupToggle(llAppetiteLoss, tvAppetiteLoss);
        setupToggle(llCloseContact, tvCloseContact);
        setupToggle(llHiv, tvHiv);
        setupToggle(llDiabetes, tvDiabetes);
        setupToggle(llSmoker, tvSmoker);
    }
    
    /**
     * Each tap flips the row's stored state and restyles it; submitSkrining reads the state back
     * through isSelected.
     */
    private void setupToggle(LinearLayout container, TextView label) {
        container.setOnClickListener(v -> {
            boolean isSelected = !isSelected(container);
            setSelected(container, label, isSelected);
        });
    }
    
    /**
     * A row's state is its view tag. A row that has never been tapped has no tag and counts as
     * unselected; otherwise the Boolean stored by setSelected is unboxed.
     */
    private boolean isSelected(LinearLayout container) {
        return container.getTag() != null && (boolean) container.getTag();
    }
    
    /**
     * Stores the state in the tag before restyling, so isSelected, submitSkrining and resetForm
     * all see the same value. Selected rows get the selected background with white text, others
     * the unselected background with secondary text.
     */
    private void setSelected(LinearLayout container, TextView label, boolean selected) {
        container.setTag(selected);
        if (selected) {
            container.setBackground(ContextCompat.getDrawable(requireContext(), R.drawable.bg_toggle_selected));
            label.setTextColor(ContextCompat.getColor(requireContext(), R.color.white));
        } else {
            container.setBackground(ContextCompat.getDrawable(requireContext(), R.drawable.bg_toggle_unselected));
            label.setTextColor(ContextCompat.getColor(requireContext(), R.color.text_secondary));
        }
    }
    
    private void setupClickListeners() {
        btnSubmit.setOnClickListener(v -> submitSkrining());
        
        btnReset.setOnClickListener(v -> resetForm());
    }
    
    /**
     * Stops at the first validation error. Otherwise the fields are read again here; the age parse
     * cannot throw, because validateForm has already checked that the age is an integer from 0 to
     * 120.
     */
    private void submitSkrining() {
        if (!validateForm()) {
            return;
        }
        
        // Create skrining object
        Skrining skrining = new Skrining();
        skrining.setPatientName(etName.getText().toString().trim());
        
        // Handle empty NIK
        String nik = etNik.getText().toString().trim();
        // validateForm accepts an empty NIK, so an empty entry is sent as this fixed
        // sixteen-character value instead.
        if (nik.isEmpty()) {
            nik = "0000000000000000";
        }
        skrining.setPatientNik(nik);
        
        skrining.setPatientPhone(etPhone.getText().toString().trim());
        skrining.setAge(Integer.parseInt(etAge.getText().toString().trim()));
        // Any checked button other than rb_male maps to P; validation guarantees that one of them
        // is checked.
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
        
        // Calculate risk score locally and show it
        calculateAndShowResult(skrining);
        
        // Send to server
        sendToServer(skrining);
    }
    
    /**
     * Maps the checked cough radio button to the code string that calculateAndShowResult switches
     * on. With nothing checked it falls back to none, though validation blocks that case on
     * submit.
     */
    private String getSelectedCoughDuration() {
        int checkedId = rgCoughDuration.getCheckedRadioButtonId();
        if (checkedId == R.id.rb_cough_none) return "none";
        if (checkedId == R.id.rb_cough_1week) return "1_week";
        if (checkedId == R.id.rb_cough_2weeks) return "2_weeks";
        if (checkedId == R.id.rb_cough_3weeks) return "3_weeks";
        if (checkedId == R.id.rb_cough_more) return "more_than_3_weeks";
        return "none";
    }
    
    /**
     * Adds a fixed weight per answer. Cough duration gives 1, 2, 3 or 5 points, blood cough 5 and
     * weight loss 3. Fever, night sweat and chest pain give 2 each, fatigue and appetite loss 1
     * each. Close contact gives 10, HIV 8, diabetes 3 and smoker 2, so the total ranges from 0 to
     * 44.
     */
    private void calculateAndShowResult(Skrining skrining) {
        int score = 0;
        
        // Calculate score based on symptoms
        String duration = skrining.getCoughDuration();
        // none, and any code not listed, adds nothing.
        switch (duration) {
            case "1_week": score += 1; break;
            case "2_weeks": score += 2; break;
            case "3_weeks": score += 3; break;
            case "more_than_3_weeks": score += 5; break;
        }
        
        if (skrining.isHasBloodCough()) score += 5;
        if (skrining.isHasFever()) score += 2;
        if (skrining.isHasNightSweat()) score += 2;
        if (skrining.isWeightLoss()) score += 3;
        if (skrining.isChestPain()) score += 2;
        if (skrining.isFatigue()) score += 1;
        if (skrining.isAppetiteLoss()) score += 1;
        if (skrining.isCloseContactWithTb()) score += 10;
        if (skrining.isHivPositive()) score += 8;
        if (skrining.isDiabetes()) score += 3;
        if (skrining.isSmoker()) score += 2;
        
        // Determine risk level
        String riskLevel;
        String recommendation;
        int color;
        
        // Bands are 15 or more for high, 8 to 14 for medium and below 8 for low. For example,
        // close contact 10 plus a three-week cough 3 plus fever 2 gives 15, which is high. A
        // two-week cough 2 plus weight loss 3, fever 2 and fatigue 1 gives 8, which is medium.
        if (score >= 15) {
            riskLevel = "TINGGI";
            recommendation = "Anda memiliki risiko tinggi terkena TB. Segera periksakan diri ke fasilitas kesehatan terdekat untuk pemeriksaan lebih lanjut (foto thorax, tes dahak).";
            color = R.color.error;
        } else if (score >= 8) {
            riskLevel = "SEDANG";
            recommendation = "Anda memiliki risiko sedang. Konsultasikan dengan kader TB atau petugas puskesmas untuk evaluasi lebih lanjut.";
            color = R.color.warning;
        } else {
            riskLevel = "RENDAH";
            recommendation = "Risiko Anda rendah. Tetap jaga kesehatan dengan pola hidup bersih, makan bergizi, dan olahraga teratur.";
            color = R.color.success;
        }
        
        // Update skrining object with result
        skrining.setRiskScore(score);
        skrining.setRiskLevel(riskLevel);
        skrining.setRecommendation(recommendation);
        
        // Show result
        tvResultRiskLevel.setText(riskLevel);
        tvResultRiskLevel.setTextColor(ContextCompat.getColor(requireContext(), color));
        tvResultScore.setText("Skor: " + score);
        tvResultRecommendation.setText(recommendation);
        cardResult.setVisibility(View.VISIBLE);
        
        // Scroll to result
        scrollView.post(() -> scrollView.fullScroll(View.FOCUS_DOWN));
    }
    
    /**
     * Disables both buttons while the request is pending so the form cannot be submitted or
     * cleared twice; both callbacks re-enable them.
     */
    private void sendToServer(Skrining skrining) {
        showLoading(true);
        
        apiCall = apiService.submitPublicSkrining(skrining);
        apiCall.enqueue(new Callback<Skrining>() {
            @Override
            public void onResponse(Call<Skrining> call, Response<Skrining> response) {
                // A reply that arrives after the fragment is detached has no usable context, so it
                // is dropped.
                if (!isAdded()) return;
                
                showLoading(false);
                
                // A successful status with an empty body is treated as a failure here.
                if (response.isSuccessful() && response.body() != null) {
                    Log.d(TAG, "Skrining saved successfully");
                    Toast.makeText(getContext(), "Data skrining berhasil disimpan", Toast.LENGTH_SHORT).show();
                } else {
                    // Server error
                    String errorMsg = "Gagal menyimpan: " + response.code();
                    if (response.errorBody() != null) {
                        // Reading the error body can throw an IOException; in that case the
                        // message shows only the status code.
                        try {
                            errorMsg += " - " + response.errorBody().string();
                        } catch (Exception e) {
                            // ignore
                        }
                    }
                    Log.e(TAG, errorMsg);
                    Toast.makeText(getContext(), errorMsg, Toast.LENGTH_LONG).show();
                }
            }
            
            @Override
            public void onFailure(Call<Skrining> call, Throwable t) {
                if (!isAdded()) return;
                
                showLoading(false);
                String msg = "Gagal terhubung ke server: " + t.getMessage();
                Log.e(TAG, msg);
                Toast.makeText(getContext(), msg, Toast.LENGTH_LONG).show();
            }
        });
    }
    
    /**
     * Checks fields in screen order and stops at the first problem, focusing that field. The name
     * is required, and the NIK must be empty or exactly 16 characters long. The age must be an
     * integer from 0 to 120, and a gender and a cough duration must be chosen. For the NIK only
     * the length is checked.
     */
    private boolean validateForm() {
        String name = etName.getText().toString().trim();
        if (name.isEmpty()) {
            etName.setError("Nama harus diisi");
            etName.requestFocus();
            return false;
        }
        
        String nik = etNik.getText().toString().trim();
        if (!nik.isEmpty() && nik.length() != 16) {
            etNik.setError("NIK harus 16 digit");
            etNik.requestFocus();
            return false;
        }
        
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
        // Negative input and the -1 used for unparsable text both fail here, and so does 121.
        if (ageInt < 0 || ageInt > 120) {
            etAge.setError("Usia tidak valid (0-120)");
            etAge.requestFocus();
            return false;
        }
        
        // -1 is the RadioGroup value for no selection.
        if (rgGender.getCheckedRadioButtonId() == -1) {
            Toast.makeText(getContext(), getString(R.string.select_gender), Toast.LENGTH_SHORT).show();
            return false;
        }
        
        if (rgCoughDuration.getCheckedRadioButtonId() == -1) {
            Toast.makeText(getContext(), getString(R.string.select_duration), Toast.LENGTH_SHORT).show();
            return false;
        }
        
        return true;
    }
    
    /**
     * Gender is cleared, but cough duration is set back to none rather than cleared. After a
     * reset, only the gender choice is needed to pass those two checks in validateForm.
     */
    private void resetForm() {
        etName.setText("");
        etNik.setText("");
        etPhone.setText("");
        etAge.setText("");
        rgGender.clearCheck();
        rbCoughNone.setChecked(true);
        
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
        
        cardResult.setVisibility(View.GONE);
        
        Toast.makeText(getContext(), getString(R.string.form_reset), Toast.LENGTH_SHORT).show();
    }
    
    private void resetToggle(LinearLayout container, TextView label) {
        setSelected(container, label, false);
    }
    
    /**
     * The progress bar and the buttons switch together, so the buttons are never enabled while the
     * bar shows.
     */
    private void showLoading(boolean show) {
        progressBar.setVisibility(show ? View.VISIBLE : View.GONE);
        btnSubmit.setEnabled(!show);
        btnReset.setEnabled(!show);
    }
    
    /**
     * Cancels a pending submission when the view goes away; Retrofit then reports the cancelled
     * call through onFailure.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (apiCall != null) {
            apiCall.cancel();
        }
    }
}
