/*
 * Shows one patient treatment record, looked up by an ID passed in the launching intent, as text
 * fields plus a daily taken/missed bar chart and a weekly adherence line chart. onCreate checks
 * the ID, binds the views and then starts two independent Retrofit calls whose callbacks run in
 * whatever order the responses arrive. The detail call turns loading on and fills the text fields
 * from currentTreatment, while the chart callback turns loading off and stops the swipe spinner.
 * Pull-to-refresh repeats both calls. The content layout becomes visible only after a successful
 * detail response.
 */
package com.cymelix.tb.sangihe.app.ui.treatment;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.cymelix.tb.sangihe.app.R;
import com.cymelix.tb.sangihe.app.data.network.ApiClient;
import com.cymelix.tb.sangihe.app.data.network.ApiService;
import com.cymelix.tb.sangihe.app.models.ComplianceChart;
import com.cymelix.tb.sangihe.app.models.PatientTreatment;
import com.cymelix.tb.sangihe.app.utils.IndexAxisValueFormatter;
import com.cymelix.tb.sangihe.app.utils.PreferencesManager;

import java.text.SimpleDateFormat;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Activity untuk menampilkan detail pengobatan pasien
 * Menampilkan informasi lengkap beserta grafik adherence
 */
public class TreatmentDetailActivity extends AppCompatActivity {

    // View components
    private Toolbar toolbar;
    private SwipeRefreshLayout swipeRefreshLayout;
    private ProgressBar progressBar;
    private LinearLayout layoutContent;

    // Info cards
    private TextView tvPhase, tvStatus, tvStartDate, tvEndDate;
    private TextView tvRegimen, tvPrescriber, tvKader, tvNotes;

    // Charts
    private BarChart barChart;
    private LineChart lineChart;

    // Data
    private ApiService apiService;
    private PreferencesManager prefManager;
    /**
     * Set once in onCreate and passed unchanged to both API calls, so it is non-null whenever a
     * load runs.
     */
    private String treatmentId;
    /**
     * Replaced on each successful detail response; displayTreatmentInfo reads only this field.
     */
    private PatientTreatment currentTreatment;

    // Extras
    public static final String EXTRA_TREATMENT_ID = "treatment_id";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_treatment_detail);

        // Initialize
        apiService = ApiClient.getClient().create(ApiService.class);
        prefManager = new PreferencesManager(this);

        // Get treatment ID from intent
        treatmentId = getIntent().getStringExtra(EXTRA_TREATMENT_ID);
        // Without an ID the activity finishes before any view is bound. The return stops initViews
        // and both loads from running with a null ID.
        if (treatmentId == null) {
            Toast.makeText(this, getString(R.string.treatment_id_not_found), Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        // Initialize UI
        initViews();
        // Must follow initViews, because setupToolbar and setupSwipeRefresh use the toolbar and
        // refresh layout fields it assigns.
        setupToolbar();
        setupSwipeRefresh();

        // Load data
        loadTreatmentDetail();
        // Both requests are enqueued back to back and run in parallel. Loading is switched on by
        // the detail call and switched off only by the chart callback.
        loadComplianceChart();
    }

    /**
     * Initialize views
     */
    private void initViews() {
        toolbar = findViewById(R.id.toolbar);
        swipeRefreshLayout = findViewById(R.id.swipe_refresh_layout);
        progressBar = findViewById(R.id.progress_bar);
        layoutContent = findViewById(R.id.layout_content);

        // Info cards
        tvPhase = findViewById(R.id.tv_phase);
        tvStatus = findViewById(R.id.tv_status);
        tvStartDate = findViewById(R.id.tv_start_date);
        tvEndDate = findViewById(R.id.tv_end_date);
        tvRegimen = findViewById(R.id.tv_regimen);
        tvPrescriber = findViewById(R.id.tv_prescriber);
        tvKader = findViewById(R.id.tv_kader);
        tvNotes = findViewById(R.id.tv_notes);

        // Charts
        barChart = findViewById(R.id.bar_chart);
        lineChart = findViewById(R.id.line_chart);

        // Initially hide content
        layoutContent.setVisibility(View.GONE);
    }

    /**
     * Setup toolbar
     */
    private void setupToolbar() {
        setSupportActionBar(toolbar);

        // setSupportActionBar has just installed the toolbar, so the null check only guards the
        // title and up-arrow setup.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle("Detail Pengobatan");
        }

        // Set navigation click listener secara manual
        toolbar.setNavigationOnClickListener(v -> onBackPressed());
    }

    /**
     * Setup swipe refresh
     */
    private void setupSwipeRefresh() {
        swipeRefreshLayout.setColorSchemeColors(
                ContextCompat.getColor(this, R.color.primary),
                ContextCompat.getColor(this, R.color.secondary)
        );

        // A refresh reloads both parts. The spinner is cleared by the chart callback or by
        // showError, whichever runs.
        swipeRefreshLayout.setOnRefreshListener(() -> {
            loadTreatmentDetail();
            loadComplianceChart();
        });
    }

    /**
     * Load detail pengobatan
     */
    private void loadTreatmentDetail() {
        // Hides the content and disables swiping until the chart callback calls
        // showLoading(false).
        showLoading(true);

        Call<PatientTreatment> call = apiService.getTreatmentDetail(treatmentId);
        call.enqueue(new Callback<PatientTreatment>() {
            @Override
            public void onResponse(Call<PatientTreatment> call, Response<PatientTreatment> response) {
                // Needs both a 2xx status and a parsed body; an error status with any body shows
                // the toast instead.
                if (response.isSuccessful() && response.body() != null) {
                    currentTreatment = response.body();
                    displayTreatmentInfo();
                    // This is the only place the content is made visible, so chart data alone
                    // never reveals it.
                    layoutContent.setVisibility(View.VISIBLE);
                } else {
                    showError("Gagal memuat data pengobatan");
                }
            }

            @Override
            public void onFailure(Call<PatientTreatment> call, Throwable t) {
                // The error_general string is used as a format pattern and receives the exception
                // message.
                showError(String.format(getString(R.string.error_general), t.getMessage()));
            }
        });
    }

    /**
     * Tampilkan informasi pengobatan
     */
    private void displayTreatmentInfo() {
        // Guards against a call made before any successful response.
        if (currentTreatment == null) return;

        // Phase
        tvPhase.setText(currentTreatment.getPhase() != null ?
                currentTreatment.getPhase().toUpperCase() : "-");

        // Status dengan warna
        String status = currentTreatment.getStatus();
        tvStatus.setText(formatStatus(status));

        int statusColor;
        // "active" maps to success and "completed" to info. Every other value, including
        // "discontinued" and null, falls through to error.
        if ("active".equals(status)) {
            statusColor = R.color.success;
        } else if ("completed".equals(status)) {
            statusColor = R.color.info;
        } else {
            statusColor = R.color.error;
        }
        tvStatus.setTextColor(ContextCompat.getColor(this, statusColor));

        // Dates
        tvStartDate.setText(formatDate(currentTreatment.getStartDate()));
        // A missing end date means the treatment is still running, so it shows a phrase instead of
        // the "-" that formatDate would return.
        tvEndDate.setText(currentTreatment.getEndDate() != null ?
                formatDate(currentTreatment.getEndDate()) : "Masih Berlangsung");

        // Regimen
        if (currentTreatment.getRegimen() != null) {
            tvRegimen.setText(currentTreatment.getRegimen().getName());
        } else {
            tvRegimen.setText("-");
        }

        // Prescriber
        if (currentTreatment.getPrescriber() != null) {
            // The prescriber name always gets the "dr. " prefix.
            tvPrescriber.setText("dr. " + currentTreatment.getPrescriber().getName());
        } else {
            tvPrescriber.setText("-");
        }

        // Kader
        if (currentTreatment.getAssignedKader() != null) {
            tvKader.setText(currentTreatment.getAssignedKader().getName());
        } else {
            tvKader.setText("Belum ditugaskan");
        }

        // Notes
        tvNotes.setText(currentTreatment.getNotes() != null ?
                currentTreatment.getNotes() : "Tidak ada catatan");
    }

    /**
     * Load compliance chart data
     */
    private void loadComplianceChart() {
        Call<ComplianceChart> call = apiService.getComplianceChart(treatmentId);
        call.enqueue(new Callback<ComplianceChart>() {
            @Override
            public void onResponse(Call<ComplianceChart> call, Response<ComplianceChart> response) {
                // Runs for every HTTP response, so loading ends even when the chart data cannot be
                // used.
                swipeRefreshLayout.setRefreshing(false);
                showLoading(false);

                // Besides the HTTP check, the body's own isSuccess flag must be true before
                // anything is drawn.
                if (response.isSuccessful() && response.body() != null && response.body().isSuccess()) {
                    ComplianceChart.ChartData chartData = response.body().getData();
                    if (chartData != null) {
                        // Each setup method returns early on null data, so one chart can update
                        // while the other keeps its old contents.
                        setupBarChart(chartData.getDaily());
                        setupLineChart(chartData.getWeekly());
                    }
                }
            }

            @Override
            public void onFailure(Call<ComplianceChart> call, Throwable t) {
                swipeRefreshLayout.setRefreshing(false);
                showLoading(false);
                // Silently fail
            }
        });
    }

    /**
     * Setup bar chart untuk data harian
     */
    private void setupBarChart(ComplianceChart.DailyChart dailyData) {
        // Only labels is checked. The taken and missed lists are read at every label index, so
        // each must hold at least as many elements as labels.
        if (dailyData == null || dailyData.getLabels() == null) return;

        // Create entries
        java.util.List<BarEntry> takenEntries = new java.util.ArrayList<>();
        java.util.List<BarEntry> missedEntries = new java.util.ArrayList<>();

        for (int i = 0; i < dailyData.getLabels().size(); i++) {
            // The x value is the label index; with seven labels, the entries sit at x 0 through 6
            // and the axis formatter maps each index back to its label.
            takenEntries.add(new BarEntry(i, dailyData.getTaken().get(i)));
            missedEntries.add(new BarEntry(i, dailyData.getMissed().get(i)));
        }

        // Create datasets
        BarDataSet takenSet = new BarDataSet(takenEntries, "Minum Obat");
        takenSet.setColor(getResources().getColor(R.color.success));

        BarDataSet missedSet = new BarDataSet(missedEntries, "Terlewat");
        missedSet.setColor(getResources().getColor(R.color.error));

        // Create bar data
        BarData barData = new BarData(takenSet, missedSet);
        // Width is in x-axis units. Both datasets use 0.4, so one index step of 1.0 leaves room
        // beside each bar.
        float barWidth = 0.4f;
        barData.setBarWidth(barWidth);

        // Set data
        barChart.setData(barData);
        barChart.getDescription().setEnabled(false);
        // Gets the same label list used to count the entries, so every x index from the loop has a
        // label.
        barChart.getXAxis().setValueFormatter(new IndexAxisValueFormatter(dailyData.getLabels()));
        // The negative angle slants the labels so that long day labels fit under narrow bars.
        barChart.getXAxis().setLabelRotationAngle(-45f);
        barChart.getXAxis().setTextSize(10f);
        barChart.invalidate();
    }

    /**
     * Setup line chart untuk data mingguan
     */
    private void setupLineChart(java.util.List<ComplianceChart.WeeklyChart> weeklyData) {
        // An empty or missing list leaves whatever the line chart already showed.
        if (weeklyData == null || weeklyData.isEmpty()) return;

        // Create entries
        java.util.List<Entry> entries = new java.util.ArrayList<>();
        java.util.List<String> labels = new java.util.ArrayList<>();

        for (int i = 0; i < weeklyData.size(); i++) {
            // The rate becomes the y value. Because the left axis is fixed to 0–100, it is read as
            // a percentage.
            entries.add(new Entry(i, (float) weeklyData.get(i).getRate()));
            labels.add(weeklyData.get(i).getWeek());
        }

        // Create dataset
        LineDataSet dataSet = new LineDataSet(entries, "Tingkat Kepatuhan (%)");
        dataSet.setColor(getResources().getColor(R.color.primary));
        dataSet.setCircleColor(getResources().getColor(R.color.primary));
        dataSet.setLineWidth(2f);
        dataSet.setCircleRadius(4f);
        dataSet.setValueTextSize(10f);
        dataSet.setFillAlpha(50);

        // Create line data
        LineData lineData = new LineData(dataSet);

        // Set data
        lineChart.setData(lineData);
        lineChart.getDescription().setEnabled(false);
        lineChart.getXAxis().setValueFormatter(new IndexAxisValueFormatter(labels));
        // A fixed 0–100 range keeps the scale the same across refreshes, whatever rates come back.
        lineChart.getAxisLeft().setAxisMinimum(0f);
        lineChart.getAxisLeft().setAxisMaximum(100f);
        lineChart.invalidate();
    }

    /**
     * Format date from yyyy-MM-dd to readable format
     */
    private String formatDate(String dateStr) {
        if (dateStr == null) return "-";

        try {
            // Input is parsed as year-month-day and output uses Indonesian month names. For
            // example, day 5 of month 3 prints as "05 Maret" followed by the year.
            SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
            SimpleDateFormat outputFormat = new SimpleDateFormat("dd MMMM yyyy", new Locale("id"));
            return outputFormat.format(inputFormat.parse(dateStr));
        } catch (Exception e) {
            // Any parse failure returns the raw string, so non-null input always yields non-null
            // text.
            return dateStr;
        }
    }

    /**
     * Format status to Indonesian
     */
    private String formatStatus(String status) {
        if (status == null) return "-";

        // Known statuses are translated; any other non-null value is shown as received.
        switch (status) {
            case "active":
                return "Aktif";
            case "completed":
                return "Selesai";
            case "discontinued":
                return "Terhenti";
            default:
                return status;
        }
    }

    /**
     * Show/hide loading
     */
    private void showLoading(boolean show) {
        // Hiding the bar does not re-show the content; that is left to the detail callback.
        progressBar.setVisibility(show ? View.VISIBLE : View.GONE);
        if (show) {
            layoutContent.setVisibility(View.GONE);
            // Disabling the swipe gesture stops a second refresh from being started while this
            // load is running.
            swipeRefreshLayout.setEnabled(false);
        } else {
            swipeRefreshLayout.setEnabled(true);
        }
    }

    /**
     * Show error message
     */
    private void showError(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
        // Clears content that an earlier successful load may have shown, so stale data is not left
        // on screen after an error.
        layoutContent.setVisibility(View.GONE);
        swipeRefreshLayout.setRefreshing(false);
        progressBar.setVisibility(View.GONE);
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Returns true to mark the up press as handled. The toolbar's navigation listener also
        // calls onBackPressed directly.
        onBackPressed();
        return true;
    }
}
