/*
 * Shows one patient's profile, latest diagnosis, latest status and latest treatment, taken from a
 * Patient passed in the fragment arguments. newInstance stores the patient in a Bundle, and
 * onViewCreated looks up the text views, reads the patient back and hands it to displayPatient.
 * displayPatient fills each view through small formatters that turn stored codes and yyyy-MM-dd
 * date strings into Indonesian display text, with "-" for missing values. Age and remaining
 * treatment days are worked out against the device clock at the moment the view is built, so they
 * are not refreshed while the screen stays open.
 */
package com.cymelix.tb.sangihe.app.ui.patient;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.cymelix.tb.sangihe.app.R;
import com.cymelix.tb.sangihe.app.models.Patient;
import com.cymelix.tb.sangihe.app.models.PatientDiagnosis;
import com.cymelix.tb.sangihe.app.models.PatientStatus;
import com.cymelix.tb.sangihe.app.models.PatientTreatment;
import com.cymelix.tb.sangihe.app.models.User;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class PatientDataFragment extends Fragment {

    /**
     * Bundle key written by newInstance and read back in onViewCreated, so both must use this same
     * constant.
     */
    private static final String ARG_PATIENT = "patient";

    private TextView tvPatientName;
    private TextView tvPatientAge;
    private TextView tvPatientGender;
    private TextView tvTbType;
    private TextView tvPatientStatus;
    private TextView tvDiagnosisDate;
    private TextView tvHivStatus;
    private TextView tvDiabetesStatus;
    private TextView tvRegimen;
    private TextView tvPhase;
    private TextView tvStartDate;
    private TextView tvRemainingDays;

    /**
     * Patient must be Serializable for putSerializable to accept it; keeping it in the arguments
     * lets the fragment rebuild its data when the system recreates it.
     */
    public static PatientDataFragment newInstance(Patient patient) {
        PatientDataFragment fragment = new PatientDataFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_PATIENT, patient);
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_patient_data, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Edge-to-edge inset handling
        view.setOnApplyWindowInsetsListener((v, insets) -> {
            v.setPadding(v.getPaddingLeft(), insets.getSystemWindowInsetTop(),
                    v.getPaddingRight(), 0);
            return insets.consumeSystemWindowInsets();
        });

        tvPatientName = view.findViewById(R.id.tv_patient_name);
        tvPatientAge = view.findViewById(R.id.tv_patient_age);
        tvPatientGender = view.findViewById(R.id.tv_patient_gender);
        tvTbType = view.findViewById(R.id.tv_tb_type);
        tvPatientStatus = view.findViewById(R.id.tv_patient_status);
        tvDiagnosisDate = view.findViewById(R.id.tv_diagnosis_date);
        tvHivStatus = view.findViewById(R.id.tv_hiv_status);
        tvDiabetesStatus = view.findViewById(R.id.tv_diabetes_status);
        tvRegimen = view.findViewById(R.id.tv_regimen);
        tvPhase = view.findViewById(R.id.tv_phase);
        tvStartDate = view.findViewById(R.id.tv_start_date);
        tvRemainingDays = view.findViewById(R.id.tv_remaining_days);

        // With no arguments or no stored patient, every view keeps the text from the layout.
        if (getArguments() != null) {
            Patient patient = (Patient) getArguments().getSerializable(ARG_PATIENT);
            if (patient != null) {
                displayPatient(patient);
            }
        }
    }

    private void displayPatient(Patient patient) {
        User user = patient.getUser();

        // Each view is null-checked because findViewById returns null when the layout lacks that
        // id.
        if (tvPatientName != null) {
            tvPatientName.setText(user != null ? user.getName() : "-");
        }

        if (tvPatientGender != null) {
            // Only the code "L" maps to "Laki-laki"; any other non-null code shows "Perempuan".
            String gender = patient.getGender() != null
                    ? ("L".equals(patient.getGender()) ? "Laki-laki" : "Perempuan")
                    : "-";
            tvPatientGender.setText(gender);
        }

        if (tvPatientAge != null) {
            tvPatientAge.setText(calculateAge(patient.getDateOfBirth()));
        }

        // Diagnosis
        PatientDiagnosis diag = patient.getLatestDiagnosis();
        // Without a diagnosis these four views keep their layout text, unlike the status view
        // below, which is set to "-".
        if (diag != null) {
            if (tvTbType != null) tvTbType.setText(formatTbType(diag.getTbType()));
            if (tvDiagnosisDate != null) tvDiagnosisDate.setText(formatDate(diag.getDiagnosisDate()));
            if (tvHivStatus != null) tvHivStatus.setText(formatLabel(diag.getHivStatus()));
            if (tvDiabetesStatus != null) tvDiabetesStatus.setText(formatLabel(diag.getDiabetesStatus()));
        }

        // Status
        PatientStatus status = patient.getLatestStatus();
        if (tvPatientStatus != null) {
            tvPatientStatus.setText(status != null ? formatStatus(status.getStatus()) : "-");
        }

        // Treatment
        PatientTreatment treatment = patient.getLatestTreatment();
        if (treatment != null) {
            if (tvRegimen != null) {
                tvRegimen.setText(treatment.getRegimen() != null
                        ? treatment.getRegimen().getName() : "-");
            }
            if (tvPhase != null) {
                tvPhase.setText(treatment.getPhase() != null ? treatment.getPhase() : "-");
            }
            if (tvStartDate != null) tvStartDate.setText(formatDate(treatment.getStartDate()));
            if (tvRemainingDays != null) {
                // A missing regimen passes a duration of 0, so the end date equals the start date
                // and the result is normally 0.
                int days = calculateRemainingDays(treatment.getStartDate(),
                        treatment.getRegimen() != null ? treatment.getRegimen().getDurationDays() : 0);
                tvRemainingDays.setText(days + " hari");
            }
        }
    }

    /**
     * Years are whole elapsed days divided by 365 with leap days ignored, so 3650 days gives 10
     * and 364 days gives 0. A date that cannot be parsed is shown as the raw string.
     */
    private String calculateAge(String dateOfBirth) {
        if (dateOfBirth == null) return "-";
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
            Date dob = sdf.parse(dateOfBirth);
            if (dob == null) return "-";
            long diff = new Date().getTime() - dob.getTime();
            long years = TimeUnit.MILLISECONDS.toDays(diff) / 365;
            return years + " tahun";
        } catch (Exception e) {
            return dateOfBirth;
        }
    }

    /**
     * The end date is the start date plus durationDays. The remaining time is cut down to whole
     * days and held at zero or more. For example, a 180-day regimen started 30.5 days ago leaves
     * 149.5 days, which shows as 149. Missing or unparsable dates give 0.
     */
    private int calculateRemainingDays(String startDate, int durationDays) {
        if (startDate == null) return 0;
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
            Date start = sdf.parse(startDate);
            if (start == null) return 0;
            // durationDays is turned into milliseconds as a long, so long durations do not
            // overflow int arithmetic.
            long endMs = start.getTime() + TimeUnit.DAYS.toMillis(durationDays);
            long remainingMs = endMs - new Date().getTime();
            return (int) Math.max(0, TimeUnit.MILLISECONDS.toDays(remainingMs));
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Parses yyyy-MM-dd and shows the month name abbreviated in the Indonesian locale. On a parse
     * failure the input string is returned unchanged.
     */
    private String formatDate(String dateStr) {
        if (dateStr == null) return "-";
        try {
            SimpleDateFormat input = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
            SimpleDateFormat output = new SimpleDateFormat("dd MMM yyyy", new Locale("id"));
            return output.format(input.parse(dateStr));
        } catch (Exception e) {
            return dateStr;
        }
    }

    /**
     * Codes not listed here pass through unchanged, and null becomes "-".
     */
    private String formatTbType(String type) {
        if (type == null) return "-";
        switch (type) {
            case "baru":     return "Baru";
            case "kambuh":   return "Kambuh";
            case "gagal":    return "Gagal";
            case "drop_out": return "Drop Out";
            case "pindah":   return "Pindah";
            case "MDR":      return "MDR";
            default:         return type;
        }
    }

    /**
     * Used for both the HIV and diabetes fields, so one table holds both test outcomes and yes/no
     * answers.
     */
    private String formatLabel(String value) {
        if (value == null) return "-";
        switch (value) {
            case "positif":        return "Positif";
            case "negatif":        return "Negatif";
            case "tidak_diketahui":return "Tidak Diketahui";
            case "tidak_dilakukan":return "Tidak Dilakukan";
            case "ya":             return "Ya";
            case "tidak":          return "Tidak";
            default:               return value;
        }
    }

    /**
     * Status codes use their own table, although "pindah" also appears among the TB type codes.
     */
    private String formatStatus(String status) {
        if (status == null) return "-";
        switch (status) {
            case "dirawat":       return "Dirawat";
            case "sembuh":        return "Sembuh";
            case "meninggal":     return "Meninggal";
            case "putus_berobat": return "Putus Berobat";
            case "pindah":        return "Pindah";
            case "resisten":      return "Resisten";
            default:              return status;
        }
    }
}
