/*
 * Lists legal documents from the API and lets the user save any one of them as a PDF in the
 * device's downloads. The list loads when the view is created and again on pull-to-refresh.
 * Tapping a row opens a confirm dialog, while the download button skips that dialog; both paths go
 * through the storage-permission check before downloadDocument. After a successful save, a
 * separate request raises the document's download count. The three in-flight calls are kept in
 * fields so onDestroyView can cancel them, and pendingDocument carries a document across the
 * permission prompt.
 */
package com.cymelix.tb.sangihe.app.ui.documents;

import android.Manifest;
import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.cymelix.tb.sangihe.app.R;
import com.cymelix.tb.sangihe.app.adapters.LegalDocumentAdapter;
import com.cymelix.tb.sangihe.app.data.network.ApiClient;
import com.cymelix.tb.sangihe.app.data.network.ApiService;
import com.cymelix.tb.sangihe.app.models.LegalDocument;
import com.cymelix.tb.sangihe.app.utils.FileDownloader;
import com.cymelix.tb.sangihe.app.utils.PreferencesManager;

import java.util.ArrayList;
import java.util.List;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class LegalDocumentsFragment extends Fragment implements LegalDocumentAdapter.OnDocumentClickListener {

    private static final String TAG = "LegalDocumentsFragment";
    /**
     * Matched in onRequestPermissionsResult, so only results for this fragment's storage request
     * start a download.
     */
    private static final int PERMISSION_REQUEST_CODE = 100;
    private RecyclerView rvDocuments;
    private ProgressBar progressBar;
    private SwipeRefreshLayout swipeRefreshLayout;
    private TextView tvEmpty;

    private LegalDocumentAdapter adapter;
    /**
     * The same list instance is handed to the adapter in setupRecyclerView and is then cleared and
     * refilled in place on each load.
     */
    private List<LegalDocument> documentList = new ArrayList<>();

    private ApiService apiService;
    private PreferencesManager prefManager;
    private FileDownloader fileDownloader;

    // Track pending download
    private LegalDocument pendingDocument;

    // API calls for cancellation
    private Call<List<LegalDocument>> loadDocumentsCall;
    private Call<ResponseBody> downloadDocCall;
    private Call<Void> incrementCountCall;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_legal_documents, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        apiService = ApiClient.getClient().create(ApiService.class);
        prefManager = new PreferencesManager(requireContext());
        fileDownloader = new FileDownloader(requireContext());

        initViews(view);
        // Pads the root view by the status bar height at the top so the toolbar sits below it; the
        // bottom padding is forced to zero. Returning the insets unchanged lets children still see
        // them.
        view.setOnApplyWindowInsetsListener(
                (v, insets) -> {
                    int statusBar =
                            insets.getSystemWindowInsetTop();
                    v.setPadding(
                            v.getPaddingLeft(),
                            statusBar,
                            v.getPaddingRight(),
                            0
                    );
                    return insets;
                }
        );
        setupRecyclerView();
        setupSwipeRefresh();
        loadDocuments();

        Toolbar toolbar = view.findViewById(R.id.toolbar);
        // The layout may have no toolbar, so the back-navigation handler is attached only when one
        // is found.
        if (toolbar != null) {
            toolbar.setNavigationOnClickListener(v ->
                    requireActivity().onBackPressed()
            );
        }
    }

    private void initViews(View view) {
        rvDocuments = view.findViewById(R.id.rv_documents);
        progressBar = view.findViewById(R.id.progress_bar);
        swipeRefreshLayout = view.findViewById(R.id.swipe_refresh_layout);
        tvEmpty = view.findViewById(R.id.tv_empty);
    }

    private void setupRecyclerView() {
        adapter = new LegalDocumentAdapter(documentList, this);
        rvDocuments.setLayoutManager(new LinearLayoutManager(getContext()));
        rvDocuments.setAdapter(adapter);
    }

    private void setupSwipeRefresh() {
        swipeRefreshLayout.setColorSchemeColors(getResources().getColor(R.color.primary));
        swipeRefreshLayout.setOnRefreshListener(this::loadDocuments);
    }

    private void loadDocuments() {
        showLoading(true);

        String token = prefManager.getToken();
        // Without a stored token, no request is sent; the spinner is stopped, the pull indicator
        // is reset and a message is shown instead.
        if (token == null) {
            showLoading(false);
            swipeRefreshLayout.setRefreshing(false);
            showEmpty("Token tidak ditemukan");
            return;
        }

        loadDocumentsCall = apiService.getLegalDocuments();
        loadDocumentsCall.enqueue(new Callback<List<LegalDocument>>() {
            @Override
            public void onResponse(Call<List<LegalDocument>> call, Response<List<LegalDocument>> response) {
                if (!isAdded()) return;

                showLoading(false);
                swipeRefreshLayout.setRefreshing(false);

                if (response.isSuccessful() && response.body() != null) {
                    // Clearing first means a refresh replaces the old rows instead of appending
                    // duplicates.
                    documentList.clear();
                    documentList.addAll(response.body());
                    adapter.updateData(documentList);

                    // A successful empty array is shown as "no documents yet", which is different
                    // from the error message used for a non-2xx reply.
                    if (documentList.isEmpty()) {
                        showEmpty("Belum ada dokumen hukum");
                    } else {
                        // showLoading(false) has already made the list visible; this also hides a
                        // message left from an earlier empty or failed load.
                        tvEmpty.setVisibility(View.GONE);
                        rvDocuments.setVisibility(View.VISIBLE);
                    }

                    Log.d(TAG, "Loaded " + documentList.size() + " documents");
                } else {
                    showEmpty("Gagal memuat dokumen");
                    Log.e(TAG, "Response error: " + response.code());
                }
            }

            @Override
            public void onFailure(Call<List<LegalDocument>> call, Throwable t) {
                if (!isAdded()) return;

                showLoading(false);
                swipeRefreshLayout.setRefreshing(false);
                showEmpty(String.format(getString(R.string.error_general), t.getMessage()));
                Log.e(TAG, "Load documents failed", t);
            }
        });
    }

    @Override
    public void onDocumentClick(LegalDocument document) {
        // Show document info dialog
        showDownloadDialog(document);
    }

    @Override
    public void onDownloadClick(LegalDocument document) {
        checkPermissionAndDownload(document);
    }

    private void showDownloadDialog(LegalDocument document) {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
        builder.setTitle(document.getTitle());
        // getFormattedFileSize supplies the size text, and the blank line separates it from the
        // yes/no question.
        builder.setMessage("Ukuran file: " + document.getFormattedFileSize() +
                "\n\nApakah Anda ingin mendownload dokumen ini?");
        builder.setPositiveButton("Download", (dialog, which) -> {
            checkPermissionAndDownload(document);
        });
        builder.setNegativeButton("Batal", null);
        builder.show();
    }

    private void checkPermissionAndDownload(LegalDocument document) {
        // Check storage permission for Android 9 and below
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // No storage permission request on Android 10+
            downloadDocument(document);
        } else {
            if (ContextCompat.checkSelfPermission(requireContext(),
                    Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                // Request permission
                requestPermissions(
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        PERMISSION_REQUEST_CODE
                );
                // Stored after the request is sent; the grant result arrives later through
                // onRequestPermissionsResult, which then reads it.
                pendingDocument = document;
            } else {
                downloadDocument(document);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == PERMISSION_REQUEST_CODE) {
            // Only one permission is requested, so the first entry of grantResults decides. An
            // empty array, as when the prompt is cancelled, counts as a denial.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (pendingDocument != null) {
                    downloadDocument(pendingDocument);
                    // Cleared after use so a later grant from another prompt cannot download the
                    // same document again.
                    pendingDocument = null;
                }
            } else {
                Toast.makeText(getContext(),
                        getString(R.string.legal_doc_storage_permission),
                        Toast.LENGTH_LONG).show();
            }
        }
    }

    private void downloadDocument(LegalDocument document) {
        // The same loading state as the list load is used, so the list is hidden and
        // pull-to-refresh is disabled while the file downloads.
        showLoading(true);

        String token = prefManager.getToken();
        if (token == null) {
            showLoading(false);
            Toast.makeText(getContext(), getString(R.string.legal_doc_token_missing), Toast.LENGTH_SHORT).show();
            return;
        }

        // The body is handed whole to FileDownloader.saveToDownloads; the save result, not the
        // HTTP status alone, decides which toast appears.
        downloadDocCall = apiService.downloadLegalDocument(document.getId());
        downloadDocCall.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (!isAdded()) return;

                showLoading(false);

                if (response.isSuccessful() && response.body() != null) {
                    // Generate file name
                    String fileName = generateFileName(document);

                    // Save to downloads
                    boolean saved = fileDownloader.saveToDownloads(response.body(), fileName);

                    if (saved) {
                        Toast.makeText(getContext(),
                                getString(R.string.legal_doc_saved),
                                Toast.LENGTH_LONG).show();

                        // Increment download count
                        incrementDownloadCount(document);
                    } else {
                        Toast.makeText(getContext(),
                                getString(R.string.legal_doc_save_failed),
                                Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(getContext(),
                            getString(R.string.legal_doc_download_failed),
                            Toast.LENGTH_SHORT).show();
                    Log.e(TAG, "Download failed: " + response.code());
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                if (!isAdded()) return;

                showLoading(false);
                Toast.makeText(getContext(),
                        String.format(getString(R.string.error_general), t.getMessage()),
                        Toast.LENGTH_SHORT).show();
                Log.e(TAG, "Download failed", t);
            }
        });
    }

    private String generateFileName(LegalDocument document) {
        // Every character outside A–Z, a–z and 0–9 becomes "_", and then runs of "_" collapse to
        // one. For example, "Perda No. 5/2020" becomes "Perda_No__5_2020" and then
        // "Perda_No_5_2020".
        String cleanTitle = document.getTitle()
                .replaceAll("[^a-zA-Z0-9]", "_")
                .replaceAll("_+", "_");
        String type = document.getType().replace("_", "_");
        // A null year becomes an empty string, so the name then ends in "_.pdf".
        String year = document.getYear() != null ? document.getYear() : "";

        // With type "PERDA", the cleaned title above and year "2020", this gives
        // "CYMELIX_TB_PERDA_Perda_No_5_2020_2020.pdf".
        return String.format("CYMELIX_TB_%s_%s_%s.pdf", type, cleanTitle, year);
    }

    private void incrementDownloadCount(LegalDocument document) {
        incrementCountCall = apiService.incrementDownloadCount(document.getId());
        // The callbacks only log and touch no views, so they need no isAdded guard. onResponse
        // runs for any HTTP status, so its log line does not show that the server accepted the
        // update.
        incrementCountCall.enqueue(new Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
                Log.d(TAG, "Download count incremented");
            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {
                Log.e(TAG, "Failed to increment download count", t);
            }
        });
    }

    private void showLoading(boolean show) {
        // While loading, the list and empty text are hidden and pull-to-refresh is disabled, so no
        // second load can start. Afterwards the list comes back, and callers call showEmpty when
        // it should stay hidden.
        progressBar.setVisibility(show ? View.VISIBLE : View.GONE);
        if (show) {
            rvDocuments.setVisibility(View.GONE);
            tvEmpty.setVisibility(View.GONE);
            swipeRefreshLayout.setEnabled(false);
        } else {
            rvDocuments.setVisibility(View.VISIBLE);
            swipeRefreshLayout.setEnabled(true);
        }
    }

    private void showEmpty(String message) {
        // Hides the list so the message takes its place; showLoading(true) hides the message again
        // on the next load.
        rvDocuments.setVisibility(View.GONE);
        tvEmpty.setVisibility(View.VISIBLE);
        tvEmpty.setText(message);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Each call is null until its first use, so each one is checked before it is cancelled.
        if (loadDocumentsCall != null) {
            loadDocumentsCall.cancel();
        }
        if (downloadDocCall != null) {
            downloadDocCall.cancel();
        }
        if (incrementCountCall != null) {
            incrementCountCall.cancel();
        }
    }
}
