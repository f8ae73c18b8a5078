/*
 * Runs one chat consultation screen: it finds or creates a consultation, shows and polls its
 * messages, sends text and attachments, and changes its status or escalates it to the next role.
 * onViewCreated picks the consultation from the arguments or from the server list.
 * loadConsultationDetail, loadMessages and startRealTimeMonitoring then fill the shared fields
 * currentConsultationId, currentStatus and currentDoctorId, and updateUIForStatus redraws every
 * control from those fields. Updates arrive in two ways, through local broadcasts and through a
 * message poll every 3 seconds, and onPause and onDestroyView stop the poll. Each Retrofit call is
 * kept in a field so onDestroyView can cancel it, and most callbacks return early once the
 * fragment is detached. Attachments from the pickers, the camera and the video recorder pass
 * through pendingAttachmentUri and pendingAttachmentMimeType to a multipart upload, while recorded
 * audio is sent straight from audioFile.
 */
package com.cymelix.tb.sangihe.app.ui.consultation;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.media.MediaRecorder;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Vibrator;
import android.provider.OpenableColumns;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bumptech.glide.Glide;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.cymelix.tb.sangihe.app.R;
import com.cymelix.tb.sangihe.app.adapters.ChatAdapter;
import com.cymelix.tb.sangihe.app.adapters.EscalationHistoryAdapter;
import com.cymelix.tb.sangihe.app.data.network.ApiClient;
import com.cymelix.tb.sangihe.app.data.network.ApiService;
import com.cymelix.tb.sangihe.app.models.ChatMessage;
import com.cymelix.tb.sangihe.app.models.ChatMessageListResponse;
import com.cymelix.tb.sangihe.app.models.Consultation;
import com.cymelix.tb.sangihe.app.models.Doctor;
import com.cymelix.tb.sangihe.app.models.EscalationHistoryItem;
import com.cymelix.tb.sangihe.app.models.EscalationHistoryResponse;
import com.cymelix.tb.sangihe.app.models.EscalationResponse;
import com.cymelix.tb.sangihe.app.models.ReferRequest;
import com.cymelix.tb.sangihe.app.models.StatusRequest;
import com.cymelix.tb.sangihe.app.utils.FileUtils;
import com.cymelix.tb.sangihe.app.utils.PreferencesManager;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ConsultationFragment extends Fragment {
    private static final String TAG = "ConsultationFragment";
    /**
     * Delay in milliseconds between message polls scheduled by startAutoRefresh. Each poll reloads
     * the whole message list instead of fetching only new messages.
     */
    private static final long AUTO_REFRESH_INTERVAL = 3000;
    /**
     * Cap for a voice recording. It is used as the recorder's maximum duration (20 × 1000 = 20000
     * ms) and as the starting number of the countdown shown in the recording dialog.
     */
    private static final int MAX_RECORDING_SECONDS = 20;
    /**
     * 5 × 1024 × 1024 = 5,242,880 bytes. handleAttachmentPicked refuses a file whose reported size
     * is above this. Recorded audio and confirmed video reach the upload without passing through
     * that method.
     */
    private static final int MAX_ATTACHMENT_SIZE = 5 * 1024 * 1024;
    /**
     * An attachment's MIME type must equal one of these strings exactly, so any type outside the
     * list is refused in handleAttachmentPicked.
     */
    private static final String[] ALLOWED_MIME_TYPES = {
            "image/jpeg", "image/jpg", "image/png",
            "application/pdf",
            "audio/3gpp", "audio/mp4",
            "video/mp4", "audio/amr"
    };

    private RecyclerView rvChat;
    private EditText etMessage;
    private ImageButton btnSend, btnAttach, btnCall;
    private ProgressBar progressBar;
    private SwipeRefreshLayout swipeRefreshLayout;
    private TextView tvDoctorName, tvConsultationStatus, tvRecordingTimer;
    private LinearLayout layoutStatusButtons, layoutEmpty;
    private View inputLayout;
    private Button btnAccept, btnRefer, btnComplete, btnCancel;
    private ImageView ivEmptyIcon;
    private TextView tvEmptyTitle, tvEmptySubtitle;

    private ChatAdapter chatAdapter;
    /**
     * List handed to ChatAdapter in setupRecyclerView. loadMessages clears and refills this same
     * object and then calls notifyDataSetChanged, instead of giving the adapter a new list.
     */
    private List<ChatMessage> messageList = new ArrayList<>();
    /**
     * Null until a consultation is opened, found or created. Sending, status changes, polling,
     * escalation and history all return early or show a toast while it is null.
     */
    private String currentConsultationId = null;
    /**
     * updateUIForStatus handles the values "waiting", "in_progress", "completed", "cancelled" and
     * "escalated". Any other value matches no case and leaves the controls as they were.
     */
    private String currentStatus = null;
    private String currentConsultationType = null;
    private String currentDoctorPhone = null;
    /**
     * Read once from preferences. "pasien" marks a patient, and any other non-null role is treated
     * as staff who can accept, complete or escalate.
     */
    private String userRole = null;
    /**
     * Assigned doctor id, taken from the detail response. canCurrentUserEscalate compares it with
     * the signed-in user's id.
     */
    private String currentDoctorId = null;
    /**
     * Set only by the reject button of the accept dialog. It makes a successful "cancelled" update
     * leave the screen instead of searching for another consultation.
     */
    private boolean leaveAfterCancel = false;

    private ApiService apiService;
    private PreferencesManager prefManager;
    /**
     * Guards startRealTimeMonitoring so the broadcast receiver is registered at most once per
     * view. onDestroyView clears it.
     */
    private boolean isMonitoring = false;
    private BroadcastReceiver consultationReceiver;

    private Handler autoRefreshHandler;
    private Runnable autoRefreshRunnable;
    /**
     * True while a poll runnable is scheduled. startAutoRefresh checks it so that onResume, status
     * changes and broadcasts don't start polls side by side.
     */
    private boolean isAutoRefreshRunning = false;

    /**
     * Attachment waiting to be uploaded. The camera, the pickers, the video confirmation and the
     * audio stop path set it, and it is cleared once the server answers the upload.
     */
    private Uri pendingAttachmentUri = null;
    private String pendingAttachmentMimeType = null;
    private File pendingAttachmentFile = null;

    /**
     * The live recorder between startAudioRecording and stopAudioRecording. It is released and set
     * to null when recording ends or the view is destroyed.
     */
    private MediaRecorder audioRecorder;
    private File audioFile;
    private boolean isRecording = false;
    private CountDownTimer recordingCountDown;
    private AlertDialog recordingDialog;

    /**
     * Content URI of the file the camera app records video into. It becomes the pending attachment
     * only after the user confirms the video.
     */
    private Uri pendingVideoUri;

    private AlertDialog playbackDialog;
    private ExoPlayer exoPlayer;

    private FloatingActionButton fabComplete;

    /**
     * Each call of this kind is stored here so onDestroyView can cancel it. A newer call of the
     * same kind overwrites the field, so only the latest one is cancelled.
     */
    private Call<List<Consultation>> consultationsCall;
    private Call<Consultation> consultationDetailCall;
    private Call<List<Doctor>> availableDoctorsCall;
    private Call<Consultation> createConsultationCall;
    private Call<ResponseBody> messagesCall;
    private Call<ChatMessage> sendMessageCall;
    private Call<ChatMessage> sendMessageWithAttachmentCall;
    private Call<Consultation> updateStatusCall;

    private Call<Consultation> escalationCheckCall;
    private Call<List<Doctor>> doctorsByRoleCall;
    private Call<EscalationResponse> referCall;
    private Call<EscalationHistoryResponse> escalationHistoryCall;

    /**
     * The launchers are registered as field initializers, so registration happens while the
     * fragment is constructed, as registerForActivityResult requires. CaptureVideo only reports
     * success, and the recorded file is the one pendingVideoUri points to.
     */
    private final ActivityResultLauncher<Uri> videoCaptureLauncher = registerForActivityResult(
            new ActivityResultContracts.CaptureVideo(),
            success -> {
                if (success && pendingVideoUri != null) {
                    showVideoConfirmDialog();
                }
            });

    /**
     * GetContent returns a single URI, or null when the user backs out, and a null result is
     * ignored.
     */
    private final ActivityResultLauncher<String> imagePickerLauncher =
            registerForActivityResult(new ActivityResultContracts.GetContent(), uri -> {
                if (uri != null) {
                    handleAttachmentPicked(uri);
                }
            });

    /**
     * TakePicture writes into the URI passed to launch. The photo is therefore read back from
     * pendingAttachmentUri, which openCamera set, and not from the callback.
     */
    private final ActivityResultLauncher<Uri> cameraCaptureLauncher =
            registerForActivityResult(new ActivityResultContracts.TakePicture(), success -> {
                if (success && pendingAttachmentUri != null) {
                    handleAttachmentPicked(pendingAttachmentUri);
                }
            });

    /**
     * OpenDocument receives the accepted MIME types as an array. openFilePicker passes only PDF,
     * but the type is still checked again after picking.
     */
    private final ActivityResultLauncher<String[]> filePickerLauncher =
            registerForActivityResult(new ActivityResultContracts.OpenDocument(), uri -> {
                if (uri != null) {
                    handleAttachmentPicked(uri);
                }
            });

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_consultation, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Services and the role are resolved before any view setup, because setupRecyclerView
        // reads the user id and updateUIForStatus reads the role.
        apiService = ApiClient.getClient().create(ApiService.class);
        prefManager = new PreferencesManager(requireContext());
        userRole = prefManager.getUserRole();

        initViews(view);

        // Pads the top of the root view by the status-bar inset and the bottom by zero, then
        // returns consumed insets so they are not handed on as unconsumed.
        view.setOnApplyWindowInsetsListener((v, insets) -> {
            v.setPadding(v.getPaddingLeft(), insets.getSystemWindowInsetTop(), v.getPaddingRight(), 0);
            return insets.consumeSystemWindowInsets();
        });

        setupToolbar(view);
        setupRecyclerView();
        setupSwipeRefresh();

        // With a consultation_id argument the screen opens that consultation directly. With a
        // doctor_id (from the doctors list) it offers a new consultation with that doctor. Without
        // either, it looks for an active consultation or offers to create one.
        if (getArguments() != null) {
            String consultationId = getArguments().getString("consultation_id");
            if (consultationId != null) {
                currentConsultationId = consultationId;
                // The status is still unknown at this point, so the updateUIForStatus call that
                // follows returns at once. The controls are drawn when the detail response sets
                // currentStatus.
                loadConsultationDetail();
                loadMessages();
                updateUIForStatus();
                startRealTimeMonitoring();
            } else if (getArguments().getString("doctor_id") != null) {
                showNewConsultationDialog();
            } else {
                loadOrCreateConsultation();
            }
        } else {
            loadOrCreateConsultation();
        }

        btnSend.setOnClickListener(v -> sendMessage());
        // Tapping the end drawable of the message field opens the attachment options
        etMessage.setOnTouchListener((v, event) -> {
            // Acts only on ACTION_UP so the tap is handled once per gesture. Returning true
            // consumes it so the field does not also react to the tap.
            if (event.getAction() == MotionEvent.ACTION_UP) {
                final Drawable[] drawables = etMessage.getCompoundDrawablesRelative();
                // Index 2 of the relative compound drawables is the end drawable. Without one,
                // every touch is left to the EditText.
                if (drawables[2] != null) {
                    // The hit zone is the last drawable-width of the field, measured from
                    // getRight. For example, with getRight 1000 and a drawable 48 px wide, taps at
                    // raw x of 952 or more open the attachment options.
                    float rightOffset = etMessage.getRight() - drawables[2].getBounds().width();
                    if (event.getRawX() >= rightOffset) {
                        showAttachmentOptions();
                        return true;
                    }
                }
            }
            return false;
        });
        btnAttach.setOnClickListener(v -> showAttachmentOptions());
        btnCall.setOnClickListener(v -> openWhatsAppCall());
        // Each button sends its target status. updateConsultationStatus applies the status locally
        // only after the server accepts it.
        btnAccept.setOnClickListener(v -> updateConsultationStatus("in_progress"));
        btnComplete.setOnClickListener(v -> updateConsultationStatus("completed"));
        btnCancel.setOnClickListener(v -> updateConsultationStatus("cancelled"));
        btnRefer.setOnClickListener(v -> showReferDialog());
        fabComplete.setOnClickListener(v -> showFabMenu());

        // Opens the keyboard 500 ms after setup when the caller asks for it. The isAdded check
        // skips this if the fragment was detached during the delay.
        if (getArguments() != null && getArguments().getBoolean("auto_open_keyboard", false)) {
            new Handler().postDelayed(() -> { if (isAdded()) openKeyboard(); }, 500);
        }
    }

    /**
     * Looks up every view once and keeps it in a field. The progress bar starts hidden and the
     * header shows a fixed title.
     */
    private void initViews(View view) {
        rvChat = view.findViewById(R.id.rv_chat);
        etMessage = view.findViewById(R.id.et_message);
        btnSend = view.findViewById(R.id.btn_send);
        btnAttach = view.findViewById(R.id.btn_attach);
        btnCall = view.findViewById(R.id.btn_call);
        progressBar = view.findViewById(R.id.progress_bar);
        swipeRefreshLayout = view.findViewById(R.id.swipe_refresh_layout);

        tvDoctorName = view.findViewById(R.id.tv_doctor_name);
        tvDoctorName.setText("Konsultasi");
        tvConsultationStatus = view.findViewById(R.id.tv_consultation_status);
        layoutStatusButtons = view.findViewById(R.id.layout_status_buttons);
        inputLayout = view.findViewById(R.id.input_layout);
        btnComplete = view.findViewById(R.id.btn_complete);
        btnCancel = view.findViewById(R.id.btn_cancel);
        btnAccept = view.findViewById(R.id.btn_accept);
        btnRefer = view.findViewById(R.id.btn_refer);
        layoutEmpty = view.findViewById(R.id.layout_empty);

        ivEmptyIcon = view.findViewById(R.id.iv_empty_icon);
        tvEmptyTitle = view.findViewById(R.id.tv_empty_title);
        tvEmptySubtitle = view.findViewById(R.id.tv_empty_subtitle);

        fabComplete = view.findViewById(R.id.fab_complete);

        progressBar.setVisibility(View.GONE);
    }

    /**
     * The menu actions lead to the same escalation and history flows as the floating button menu.
     * The navigation icon uses the activity's back handling.
     */
    private void setupToolbar(View view) {
        Toolbar toolbar = view.findViewById(R.id.toolbar_chat);

        toolbar.inflateMenu(R.menu.menu_consultation);

        toolbar.setOnMenuItemClickListener(item -> {
            int itemId = item.getItemId();

            if (itemId == R.id.action_escalate) {
                showReferDialog();
                return true;
            } else if (itemId == R.id.action_history) {
                showEscalationHistory();
                return true;
            }
            return false;
        });

        toolbar.setNavigationOnClickListener(v -> {
            requireActivity().onBackPressed();
        });
    }

    /**
     * The adapter receives the signed-in user's id. Clicks the adapter reports are passed to
     * showImagePreview and playMedia.
     */
    private void setupRecyclerView() {
        chatAdapter = new ChatAdapter(messageList, prefManager.getUserId());
        rvChat.setLayoutManager(new LinearLayoutManager(getContext()));
        rvChat.setAdapter(chatAdapter);

        chatAdapter.setOnImageClickListener((imageUrl) -> {
            showImagePreview(imageUrl);
        });

        chatAdapter.setOnFileClickListener((fileUrl, fileName, isVideo) -> {
            playMedia(fileUrl, fileName, isVideo);
        });
    }

    /**
     * Pull-to-refresh reloads the messages. When there is no consultation yet, the spinner is
     * stopped at once because no callback would stop it.
     */
    private void setupSwipeRefresh() {
        swipeRefreshLayout.setColorSchemeColors(getResources().getColor(R.color.primary));
        swipeRefreshLayout.setOnRefreshListener(() -> {
            if (currentConsultationId != null) {
                loadMessages();
            } else {
                swipeRefreshLayout.setRefreshing(false);
            }
        });
    }

    /**
     * Fetches the consultation list and resumes the first entry whose status is "waiting" or
     * "in_progress", in server order. An empty list, a list with no active entry, or an error
     * response all lead to the new-consultation dialog. A network failure only shows a toast and
     * leaves the screen without a consultation.
     */
    private void loadOrCreateConsultation() {
        showLoading(true);

        consultationsCall = apiService.getConsultations();
        consultationsCall.enqueue(new Callback<List<Consultation>>() {
            @Override
            public void onResponse(Call<List<Consultation>> call, Response<List<Consultation>> response) {
                if (!isAdded()) return;

                showLoading(false);

                if (response.isSuccessful() && response.body() != null && !response.body().isEmpty()) {
                    Consultation activeConsult = null;
                    for (Consultation c : response.body()) {
                        // The first match wins. With [completed, waiting, in_progress], the
                        // waiting entry is resumed.
                        if ("waiting".equals(c.getStatus()) || "in_progress".equals(c.getStatus())) {
                            activeConsult = c;
                            break;
                        }
                    }

                    if (activeConsult != null) {
                        currentConsultationId = activeConsult.getId();
                        currentStatus = activeConsult.getStatus();
                        // The status is already known from the list entry, so the controls are
                        // drawn now, before the detail call refreshes them.
                        updateUIForStatus();

                        loadMessages();
                        loadConsultationDetail();
                        startRealTimeMonitoring();
                    } else {
                        showNewConsultationDialog();
                    }
                } else {
                    showNewConsultationDialog();
                }
            }

            @Override
            public void onFailure(Call<List<Consultation>> call, Throwable t) {
                if (!isAdded()) return;

                showLoading(false);
                Toast.makeText(getContext(),
                        String.format(getString(R.string.error_general), t.getMessage()),
                        Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Refreshes the type, the assigned doctor and the status from the server, then redraws the
     * call button and the status controls. Staff who load a consultation that is still waiting get
     * the accept dialog every time this call succeeds.
     */
    private void loadConsultationDetail() {
        if (currentConsultationId == null) return;

        consultationDetailCall = apiService.getConsultation(currentConsultationId);
        consultationDetailCall.enqueue(new Callback<Consultation>() {
            @Override
            public void onResponse(Call<Consultation> call, Response<Consultation> response) {
                if (!isAdded()) return;

                if (response.isSuccessful() && response.body() != null) {
                    Consultation consultation = response.body();

                    currentConsultationType = consultation.getConsultationType();

                    // Doctor id and phone are copied only when the doctor has a name, otherwise
                    // the earlier values stay. If they were never set, escalation stays refused
                    // and the call button stays hidden.
                    if (consultation.getDoctor() != null && consultation.getDoctor().getName() != null) {
                        currentDoctorId = consultation.getDoctor().getId();
                        currentDoctorPhone = consultation.getDoctor().getPhone();
                    }

                    currentStatus = consultation.getStatus();

                    updateCallButtonVisibility();
                    updateUIForStatus();

                    // Any non-null role other than "pasien" counts as staff here.
                    if ("waiting".equals(currentStatus) && userRole != null && !userRole.equals("pasien")) {
                        showAcceptDialog(consultation);
                    }
                } else {
                    Toast.makeText(getContext(),
                            getString(R.string.consultation_load_failed),
                            Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<Consultation> call, Throwable t) {
                if (!isAdded()) return;

                Toast.makeText(getContext(),
                        String.format(getString(R.string.error_load_consultation_prefix), t.getMessage()),
                        Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Builds the accept dialog in code: a patient line, then the subject and the complaint when
     * they are not empty. The dialog can't be cancelled, so the user must pick accept or reject.
     */
    private void showAcceptDialog(Consultation consultation) {
        if (!isAdded()) return;

        // The patient line uses the patient object's string form first, then the initiator's name,
        // and otherwise "-".
        String patientName = "-";
        if (consultation.getPatient() != null) {
            patientName = consultation.getPatient().toString();
        } else if (consultation.getInitiator() != null) {
            patientName = consultation.getInitiator().getName();
        }

        androidx.appcompat.app.AlertDialog.Builder builder =
                new androidx.appcompat.app.AlertDialog.Builder(requireContext());
        builder.setTitle("Konsultasi Baru");

        LinearLayout layout = new LinearLayout(requireContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        // Converts 16 dp to pixels. At density 2.0 this gives 32 px, and half of that, 16 px, goes
        // under each line.
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        layout.setPadding(padding, padding, padding, padding);

        TextView tvPatient = new TextView(requireContext());
        tvPatient.setText("Pasien: " + patientName);
        tvPatient.setTextSize(14);
        tvPatient.setTypeface(null, Typeface.BOLD);
        tvPatient.setPadding(0, 0, 0, padding / 2);
        layout.addView(tvPatient);

        if (consultation.getSubject() != null && !consultation.getSubject().isEmpty()) {
            TextView tvSubject = new TextView(requireContext());
            tvSubject.setText("Subjek: " + consultation.getSubject());
            tvSubject.setTextSize(14);
            tvSubject.setPadding(0, 0, 0, padding / 2);
            layout.addView(tvSubject);
        }

        if (consultation.getComplaint() != null && !consultation.getComplaint().isEmpty()) {
            TextView tvComplaint = new TextView(requireContext());
            tvComplaint.setText("Keluhan:\n" + consultation.getComplaint());
            tvComplaint.setTextSize(14);
            tvComplaint.setPadding(0, 0, 0, 0);
            layout.addView(tvComplaint);
        }

        builder.setView(layout);
        builder.setCancelable(false);
        builder.setPositiveButton("Terima", (dialog, which) -> {
            updateConsultationStatus("in_progress");
        });
        // Rejecting sends cancelled; the screen is left once the status response came.
        builder.setNegativeButton("Tolak", (dialog, which) -> {
            leaveAfterCancel = true;
            updateConsultationStatus("cancelled");
        });
        builder.show();
    }

    /**
     * The doctor spinner fills in the background. A submit before it has loaded passes a null
     * doctor, and createConsultation then sends no doctor id. The consultation type sent from here
     * is always "chat".
     */
    private void showNewConsultationDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());

        View dialogView = getLayoutInflater().inflate(R.layout.dialog_new_consultation, null);
        Spinner spinnerDoctor = dialogView.findViewById(R.id.spinner_doctor);
        EditText etSubject = dialogView.findViewById(R.id.et_subject);
        EditText etComplaint = dialogView.findViewById(R.id.et_complaint);
        Button btnSubmit = dialogView.findViewById(R.id.btn_submit);
        Button btnClose = dialogView.findViewById(R.id.btn_close);

        loadAvailableDoctors(spinnerDoctor);

        AlertDialog dialog = builder
                .setView(dialogView)
                .setTitle("Konsultasi Baru")
                .setCancelable(true)
                .create();

        btnSubmit.setOnClickListener(v -> {
            String subject = etSubject.getText().toString().trim();
            String complaint = etComplaint.getText().toString().trim();
            Doctor selectedDoctor = (Doctor) spinnerDoctor.getSelectedItem();

            // The subject is required and the complaint may be empty. When the subject is missing,
            // the dialog stays open.
            if (subject.isEmpty()) {
                Toast.makeText(getContext(),
                        getString(R.string.consultation_subject_required),
                        Toast.LENGTH_SHORT).show();
                return;
            }

            createConsultation(subject, complaint, selectedDoctor, "chat");
            dialog.dismiss();
        });

        btnClose.setOnClickListener(v -> dialog.dismiss());
        dialog.show();
    }

    /**
     * Fills the given spinner with the available doctors. An empty or failed response leaves the
     * spinner empty and shows a toast.
     */
    private void loadAvailableDoctors(Spinner spinner) {
        availableDoctorsCall = apiService.getAvailableDoctors();
        availableDoctorsCall.enqueue(new Callback<List<Doctor>>() {
            @Override
            public void onResponse(Call<List<Doctor>> call, Response<List<Doctor>> response) {
                if (!isAdded()) return;

                if (response.isSuccessful() && response.body() != null && !response.body().isEmpty()) {
                    List<Doctor> doctors = response.body();
                    ArrayAdapter<Doctor> adapter = new ArrayAdapter<>(
                            getContext(),
                            android.R.layout.simple_spinner_item,
                            doctors
                    );
                    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    spinner.setAdapter(adapter);
                    // Starts with the doctor chosen in the doctors list, when there is one.
                    String chosenId = getArguments() != null ? getArguments().getString("doctor_id") : null;
                    // The loop does not break, so if ids repeat the last match is selected.
                    // Without a doctor_id argument, chosenId is null, no entry matches, and the
                    // spinner keeps its first doctor.
                    for (int i = 0; i < doctors.size(); i++) {
                        if (doctors.get(i).getId().equals(chosenId)) spinner.setSelection(i);
                    }
                } else {
                    Toast.makeText(getContext(),
                            getString(R.string.consultation_no_doctor),
                            Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<List<Doctor>> call, Throwable t) {
                if (!isAdded()) return;

                Toast.makeText(getContext(),
                        getString(R.string.consultation_doctor_load_failed),
                        Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Posts the new consultation. On success the returned id becomes the current one, the status
     * "waiting" is set locally, and messages, detail and monitoring start as they do for a resumed
     * consultation. The outer catch covers exceptions raised while building or enqueueing the
     * request, and failures of the call itself arrive in onFailure.
     */
    private void createConsultation(String subject, String complaint, Doctor doctor, String consultationType) {
        showLoading(true);

        try {
            Consultation newConsultation = new Consultation();
            newConsultation.setSubject(subject);
            newConsultation.setComplaint(complaint);
            newConsultation.setConsultationType(consultationType);

            if (doctor != null) {
                newConsultation.setDoctorId(doctor.getId());
            }

            createConsultationCall = apiService.createConsultation(newConsultation);
            createConsultationCall.enqueue(new Callback<Consultation>() {
                @Override
                public void onResponse(Call<Consultation> call, Response<Consultation> response) {
                    if (!isAdded()) return;

                    showLoading(false);

                    if (response.isSuccessful() && response.body() != null) {
                        currentConsultationId = response.body().getId();
                        currentStatus = "waiting";

                        updateUIForStatus();
                        loadMessages();
                        loadConsultationDetail();
                        startRealTimeMonitoring();

                        Toast.makeText(getContext(), "Konsultasi dibuat. Menunggu dokter menerima...",
                                Toast.LENGTH_LONG).show();
                    } else {
                        String errorMsg = "Gagal membuat konsultasi";
                        try {
                            if (response.errorBody() != null) {
                                // On an error response the toast shows the raw error body text in
                                // place of the default message. If the body can't be read, the
                                // default message stays.
                                errorMsg = response.errorBody().string();
                                Log.e(TAG, "Server error (code " + response.code() + "): " + errorMsg);
                            }
                        } catch (IOException e) {
                            Log.e(TAG, "Error reading errorBody", e);
                        }
                        Toast.makeText(getContext(), errorMsg, Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void onFailure(Call<Consultation> call, Throwable t) {
                    if (!isAdded()) return;

                    showLoading(false);
                    Toast.makeText(getContext(),
                            String.format(getString(R.string.error_general), t.getMessage()),
                            Toast.LENGTH_SHORT).show();
                }
            });
        } catch (Exception e) {
            showLoading(false);
            Toast.makeText(getContext(),
                    String.format(getString(R.string.error_general), e.getMessage()),
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Replaces the whole list with the server's messages, parsing the raw body by hand because its
     * shape varies. Polling, pull-to-refresh, successful sends and broadcasts all call this, so a
     * newer call can overwrite messagesCall, and each response redraws from its own result.
     */
    private void loadMessages() {
        if (currentConsultationId == null) return;

        messagesCall = apiService.getConsultationMessages(currentConsultationId);
        messagesCall.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (!isAdded()) return;

                // Stops the pull-to-refresh spinner on every response, successful or not, because
                // this same call backs the swipe gesture.
                swipeRefreshLayout.setRefreshing(false);

                if (response.isSuccessful() && response.body() != null) {
                    try {
                        String jsonString = response.body().string();
                        List<ChatMessage> messages = null;

                        // The server returns either a bare array or an object wrapping the list
                        if (jsonString.trim().startsWith("[")) {
                            // The TypeToken captures the generic List<ChatMessage> type that Gson
                            // needs to build typed elements.
                            Type listType = new TypeToken<List<ChatMessage>>(){}.getType();
                            messages = new Gson().fromJson(jsonString, listType);
                        } else {
                            ChatMessageListResponse wrapper = new Gson().fromJson(jsonString, ChatMessageListResponse.class);
                            if (wrapper != null) {
                                messages = wrapper.getData();
                            }
                        }

                        // A null result, such as a wrapper that parsed to null or has no data,
                        // leaves the displayed list untouched.
                        if (messages != null) {
                            int oldSize = messageList.size();
                            messageList.clear();
                            messageList.addAll(messages);
                            chatAdapter.notifyDataSetChanged();

                            // Scrolls to the bottom only when the count grew, for example from 12
                            // to 13 after a new message. A poll that returns the same 12 keeps the
                            // user's scroll position.
                            if (messageList.size() > oldSize) {
                                rvChat.scrollToPosition(messageList.size() - 1);
                            }
                        }
                    } catch (Exception e) {
                        // Parse errors are printed and swallowed, so a malformed body only skips
                        // this refresh.
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                if (!isAdded()) return;

                swipeRefreshLayout.setRefreshing(false);
            }
        });
    }

    /**
     * Clears the field and disables the send button before the request, so a second tap can't post
     * the same text again. On failure the trimmed text is put back for another try. The sent
     * message appears only through the reload that follows a success.
     */
    private void sendMessage() {
        String message = etMessage.getText().toString().trim();
        if (message.isEmpty() || currentConsultationId == null) return;

        etMessage.setText("");
        btnSend.setEnabled(false);

        ChatMessage newMessage = new ChatMessage();
        newMessage.setMessage(message);

        sendMessageCall = apiService.sendMessage(currentConsultationId, newMessage);
        sendMessageCall.enqueue(new Callback<ChatMessage>() {
            @Override
            public void onResponse(Call<ChatMessage> call, Response<ChatMessage> response) {
                if (!isAdded()) return;

                btnSend.setEnabled(true);

                if (response.isSuccessful() && response.body() != null) {
                    loadMessages();
                } else {
                    Toast.makeText(getContext(),
                            getString(R.string.consultation_send_failed),
                            Toast.LENGTH_SHORT).show();
                    etMessage.setText(message);
                }
            }

            @Override
            public void onFailure(Call<ChatMessage> call, Throwable t) {
                if (!isAdded()) return;

                btnSend.setEnabled(true);
                Toast.makeText(getContext(),
                        String.format(getString(R.string.error_general), t.getMessage()),
                        Toast.LENGTH_SHORT).show();
                etMessage.setText(message);
            }
        });
    }

    /**
     * Sends the requested status and applies it locally only after a successful response, so a
     * failure leaves currentStatus untouched. "in_progress" also reloads the messages and starts
     * polling. Every other status shows the completed or cancelled toast, and "cancelled" then
     * leaves the screen or searches again.
     */
    private void updateConsultationStatus(String status) {
        if (currentConsultationId == null) return;

        showLoading(true);

        StatusRequest request = new StatusRequest(status);
        updateStatusCall = apiService.updateConsultationStatus(currentConsultationId, request);
        updateStatusCall.enqueue(new Callback<Consultation>() {
            @Override
            public void onResponse(Call<Consultation> call, Response<Consultation> response) {
                if (!isAdded()) return;

                showLoading(false);

                if (response.isSuccessful()) {
                    // isSuccessful only checks the HTTP code and the body is not read. The local
                    // status is therefore the requested one, not the one the server returns.
                    currentStatus = status;
                    updateUIForStatus();

                    if ("in_progress".equals(status)) {
                        loadMessages();
                        startAutoRefresh();
                        Toast.makeText(getContext(), "Konsultasi dimulai",
                                Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(getContext(),
                                status.equals("completed") ? getString(R.string.consultation_completed) : getString(R.string.consultation_cancelled),
                                Toast.LENGTH_SHORT).show();
                    }

                    // After a rejection the screen is left. After another cancel, it looks for
                    // another active consultation or offers to start a new one.
                    if (status.equals("cancelled")) {
                        if (leaveAfterCancel) requireActivity().onBackPressed();
                        else loadOrCreateConsultation();
                    }
                } else {
                    String errorMsg = "Gagal mengupdate status";
                    try {
                        if (response.errorBody() != null) {
                            String body = response.errorBody().string();
                            try {
                                // An error body that is JSON with a "message" field supplies the
                                // toast text. A body that is not JSON is shown as it is, and JSON
                                // without "message" keeps the default text.
                                JSONObject j = new JSONObject(body);
                                if (j.has("message")) {
                                    errorMsg = j.getString("message");
                                }
                            } catch (JSONException e) {
                                errorMsg = body;
                            }
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    Toast.makeText(getContext(), errorMsg, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<Consultation> call, Throwable t) {
                if (!isAdded()) return;

                showLoading(false);
                Toast.makeText(getContext(),
                        String.format(getString(R.string.error_general), t.getMessage()),
                        Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Gate before escalation: it needs a consultation and then canCurrentUserEscalate. When
     * refused, the toast names the next role in the chain, or says the top was reached when there
     * is no next role. For example, a "kader" who is not the assigned doctor is told that only a
     * Petugas Puskesmas can escalate. When allowed, the consultation is fetched again before the
     * dialog opens.
     */
    private void showReferDialog() {
        if (currentConsultationId == null) {
            Toast.makeText(getContext(),
                    getString(R.string.consultation_not_found),
                    Toast.LENGTH_SHORT).show();
            return;
        }
        if (!canCurrentUserEscalate()) {
            String nextRole = getNextEscalationRole(userRole);
            if (nextRole == null) {
                Toast.makeText(getContext(),
                        getString(R.string.consultation_max_level),
                        Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(getContext(),
                        String.format(getString(R.string.consultation_escalation_only_role),
                                formatRoleName(nextRole)),
                        Toast.LENGTH_SHORT).show();
            }
            return;
        }
        checkEscalationAvailability();
    }

    /**
     * All three conditions must hold: the signed-in user is the assigned doctor, the consultation
     * is in progress, and the role is one of the three lower roles. "dokter_spesialis" is at the
     * top of the chain and is refused even when assigned.
     */
    private boolean canCurrentUserEscalate() {
        boolean isAssignedDoctor = currentDoctorId != null && currentDoctorId.equals(prefManager.getUserId());
        boolean isActiveConsultation = "in_progress".equals(currentStatus);
        boolean hasEscalationRole = "kader".equals(userRole) ||
                "petugas_puskesmas".equals(userRole) ||
                "dokter_puskesmas".equals(userRole);

        return isAssignedDoctor && isActiveConsultation && hasEscalationRole;
    }

    /**
     * Reads the consultation from the server again so the dialog shows its current subject. The
     * fetched status is not checked here.
     */
    private void checkEscalationAvailability() {
        showLoading(true);

        escalationCheckCall = apiService.getConsultation(currentConsultationId);
        escalationCheckCall.enqueue(new Callback<Consultation>() {
            @Override
            public void onResponse(Call<Consultation> call, Response<Consultation> response) {
                if (!isAdded()) return;

                showLoading(false);

                if (response.isSuccessful() && response.body() != null) {
                    Consultation consultation = response.body();
                    showReferDialogWithDetails(consultation);
                } else {
                    Toast.makeText(getContext(),
                            getString(R.string.consultation_escalation_check_failed),
                            Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<Consultation> call, Throwable t) {
                if (!isAdded()) return;

                showLoading(false);
                Toast.makeText(getContext(),
                        String.format(getString(R.string.error_general), t.getMessage()),
                        Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Builds the escalation form for moving from the user's role to the next one. Target doctors
     * load in the background, and when none arrive the spinner hides and an auto-assign note is
     * shown instead.
     */
    private void showReferDialogWithDetails(Consultation consultation) {
        String currentRole = userRole;
        String nextRole = getNextEscalationRole(currentRole);

        // Returns with a toast when getNextEscalationRole gives no next role for the user's role.
        if (nextRole == null) {
            Toast.makeText(getContext(),
                    getString(R.string.consultation_max_level_escalation),
                    Toast.LENGTH_SHORT).show();
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_refer_consultation, null);

        TextView tvCurrentRole = dialogView.findViewById(R.id.tv_current_role);
        TextView tvNextRole = dialogView.findViewById(R.id.tv_next_role);
        TextView tvConsultationSubject = dialogView.findViewById(R.id.tv_consultation_subject);
        EditText etReason = dialogView.findViewById(R.id.et_reason);
        Spinner spinnerDoctor = dialogView.findViewById(R.id.spinner_doctor);
        TextView tvAutoAssign = dialogView.findViewById(R.id.tv_auto_assign);
        Button btnSubmit = dialogView.findViewById(R.id.btn_submit);

        tvCurrentRole.setText(formatRoleName(currentRole));
        tvNextRole.setText(formatRoleName(nextRole));
        tvConsultationSubject.setText(consultation.getSubject());

        loadDoctorsForRole(nextRole, spinnerDoctor, tvAutoAssign);

        AlertDialog dialog = builder
                .setView(dialogView)
                .setTitle("Eskalasi Konsultasi")
                .setCancelable(true)
                .create();

        btnSubmit.setOnClickListener(v -> {
            String reason = etReason.getText().toString().trim();

            // The reason must be non-empty after trimming and at least 10 characters long. A
            // 9-character reason is refused and a 10-character one passes.
            if (reason.isEmpty()) {
                Toast.makeText(getContext(),
                        getString(R.string.consultation_escalation_reason_required),
                        Toast.LENGTH_SHORT).show();
                return;
            }

            if (reason.length() < 10) {
                Toast.makeText(getContext(),
                        getString(R.string.consultation_escalation_min_chars),
                        Toast.LENGTH_SHORT).show();
                return;
            }

            Doctor selectedDoctor = null;
            // A doctor is sent only when the spinner is showing. In the auto-assign case the
            // request carries no target id.
            if (spinnerDoctor.getVisibility() == View.VISIBLE && spinnerDoctor.getSelectedItem() != null) {
                selectedDoctor = (Doctor) spinnerDoctor.getSelectedItem();
            }

            performEscalation(reason, selectedDoctor);
            dialog.dismiss();
        });

        dialog.show();
    }

    /**
     * showLoading hides the chat list while the doctors load behind the dialog. A failed or empty
     * response hides the spinner and shows the auto-assign note with the role's label.
     */
    private void loadDoctorsForRole(String role, Spinner spinner, TextView tvAutoAssign) {
        showLoading(true);

        doctorsByRoleCall = apiService.getDoctorsByRole(role);
        doctorsByRoleCall.enqueue(new Callback<List<Doctor>>() {
            @Override
            public void onResponse(Call<List<Doctor>> call, Response<List<Doctor>> response) {
                showLoading(false);

                if (response.isSuccessful() && response.body() != null && !response.body().isEmpty()) {
                    List<Doctor> doctors = response.body();

                    ArrayAdapter<Doctor> adapter = new ArrayAdapter<>(
                            getContext(),
                            android.R.layout.simple_spinner_item,
                            doctors
                    );
                    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    spinner.setAdapter(adapter);

                    spinner.setVisibility(View.VISIBLE);
                    tvAutoAssign.setVisibility(View.GONE);
                } else {
                    spinner.setVisibility(View.GONE);
                    tvAutoAssign.setVisibility(View.VISIBLE);
                    tvAutoAssign.setText("Akan di-assign otomatis ke " +
                            formatRoleName(role) + " yang tersedia");
                }
            }

            @Override
            public void onFailure(Call<List<Doctor>> call, Throwable t) {
                showLoading(false);

                spinner.setVisibility(View.GONE);
                tvAutoAssign.setVisibility(View.VISIBLE);
                tvAutoAssign.setText("Akan di-assign otomatis ke " +
                        formatRoleName(role) + " yang tersedia");
            }
        });
    }

    /**
     * Posts the reason and the optional target doctor. On success the response names the next role
     * and the id of a new consultation, and the dialog offers to open that consultation in a fresh
     * ConsultationFragment. "Kembali" just closes the dialog.
     */
    private void performEscalation(String reason, Doctor targetDoctor) {
        showLoading(true);

        ReferRequest request = new ReferRequest();
        request.setReason(reason);

        if (targetDoctor != null) {
            request.setTargetDoctorId(targetDoctor.getId());
        }

        referCall = apiService.referConsultation(currentConsultationId, request);
        referCall.enqueue(new Callback<EscalationResponse>() {
            @Override
            public void onResponse(Call<EscalationResponse> call, Response<EscalationResponse> response) {
                showLoading(false);

                if (response.isSuccessful() && response.body() != null) {
                    EscalationResponse result = response.body();

                    String message = "Konsultasi berhasil di-escalate!\n" +
                            "Konsultasi baru telah dibuat dengan " + formatRoleName(result.getNextRole());

                    new AlertDialog.Builder(requireContext())
                            .setTitle("Eskalasi Berhasil")
                            .setMessage(message)
                            .setPositiveButton("Lihat Konsultasi Baru", (dialog, which) -> {
                                // The new fragment gets only a consultation_id, so it opens that
                                // consultation directly and skips the list search. It replaces the
                                // container's content and goes on the back stack, so Back returns
                                // to this screen.
                                ConsultationFragment newConsultationFragment = new ConsultationFragment();

                                Bundle args = new Bundle();
                                args.putString("consultation_id", result.getNewConsultationId());
                                newConsultationFragment.setArguments(args);

                                requireActivity().getSupportFragmentManager().beginTransaction()
                                        .replace(R.id.fragment_container, newConsultationFragment)
                                        .addToBackStack("consultation")
                                        .commit();
                            })
                            .setNegativeButton("Kembali", null)
                            .show();

                } else {
                    String errorMsg = "Gagal melakukan eskalasi";
                    try {
                        if (response.errorBody() != null) {
                            // On an error response, the raw error body text is shown in a long
                            // toast in place of the default message.
                            errorMsg = response.errorBody().string();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    Toast.makeText(getContext(), errorMsg, Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onFailure(Call<EscalationResponse> call, Throwable t) {
                if (!isAdded()) return;

                showLoading(false);
                Toast.makeText(getContext(),
                        String.format(getString(R.string.error_general), t.getMessage()),
                        Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Fetches the escalation records of the current consultation. A missing or empty list gives a
     * toast instead of a dialog.
     */
    private void showEscalationHistory() {
        if (currentConsultationId == null) {
            Toast.makeText(getContext(),
                    getString(R.string.consultation_not_found),
                    Toast.LENGTH_SHORT).show();
            return;
        }

        showLoading(true);

        escalationHistoryCall = apiService.getEscalationHistory(currentConsultationId);
        escalationHistoryCall.enqueue(new Callback<EscalationHistoryResponse>() {
            @Override
            public void onResponse(Call<EscalationHistoryResponse> call,
                                   Response<EscalationHistoryResponse> response) {
                showLoading(false);

                if (response.isSuccessful() && response.body() != null) {
                    EscalationHistoryResponse historyResponse = response.body();
                    List<EscalationHistoryItem> historyList = historyResponse.getData();

                    if (historyList != null && !historyList.isEmpty()) {
                        showHistoryDialog(historyList);
                    } else {
                        Toast.makeText(getContext(),
                                getString(R.string.consultation_escalation_history_empty),
                                Toast.LENGTH_SHORT).show();
                    }

                } else {
                    String errorMsg = "Gagal memuat riwayat";
                    try {
                        if (response.errorBody() != null) {
                            errorMsg = response.errorBody().string();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    Toast.makeText(getContext(), errorMsg, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<EscalationHistoryResponse> call, Throwable t) {
                if (!isAdded()) return;

                showLoading(false);
                Toast.makeText(getContext(),
                        String.format(getString(R.string.error_general), t.getMessage()),
                        Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Shows the records in a RecyclerView inside a dialog that has a single close button. An empty
     * or null list returns with a toast before anything is inflated.
     */
    private void showHistoryDialog(List<EscalationHistoryItem> history) {
        if (history == null || history.isEmpty()) {
            Toast.makeText(getContext(),
                    getString(R.string.consultation_escalation_history_empty),
                    Toast.LENGTH_SHORT).show();
            return;
        }

        View dialogView = getLayoutInflater().inflate(R.layout.dialog_escalation_history, null);

        RecyclerView rvHistory = dialogView.findViewById(R.id.rv_history);
        TextView tvEmpty = dialogView.findViewById(R.id.tv_empty);

        EscalationHistoryAdapter adapter = new EscalationHistoryAdapter();
        rvHistory.setLayoutManager(new LinearLayoutManager(getContext()));
        rvHistory.setAdapter(adapter);

        adapter.updateData(history);

        if (history.isEmpty()) {
            rvHistory.setVisibility(View.GONE);
            tvEmpty.setVisibility(View.VISIBLE);
        } else {
            rvHistory.setVisibility(View.VISIBLE);
            tvEmpty.setVisibility(View.GONE);
        }

        AlertDialog dialog = new AlertDialog.Builder(requireContext())
                .setTitle("Riwayat Eskalasi Konsultasi")
                .setView(dialogView)
                .setPositiveButton("Tutup", null)
                .create();

        dialog.show();
    }

    /**
     * Fixed chain: kader, then petugas_puskesmas, then dokter_puskesmas, then dokter_spesialis.
     * The last role, a null role and any other role, "pasien" included, have no next step and
     * yield null, which callers treat as the top of the chain.
     */
    private String getNextEscalationRole(String currentRole) {
        if (currentRole == null) return null;

        switch (currentRole) {
            case "kader":
                return "petugas_puskesmas";
            case "petugas_puskesmas":
                return "dokter_puskesmas";
            case "dokter_puskesmas":
                return "dokter_spesialis";
            case "dokter_spesialis":
                return null;
            default:
                return null;
        }
    }

    /**
     * Turns a role key into its display label. Unknown keys come back unchanged and null becomes
     * "Unknown".
     */
    private String formatRoleName(String role) {
        if (role == null) return "Unknown";

        switch (role) {
            case "kader": return "Kader TB";
            case "petugas_puskesmas": return "Petugas Puskesmas";
            case "dokter_puskesmas": return "Dokter Puskesmas";
            case "dokter_spesialis": return "Dokter Spesialis";
            case "pasien": return "Pasien";
            default: return role;
        }
    }

    /**
     * Starts both update channels once: the broadcast receiver once per view, and message polling
     * when a consultation is known. It is called after a consultation is opened, found or created.
     */
    private void startRealTimeMonitoring() {
        if (isMonitoring) return;

        isMonitoring = true;
        registerConsultationReceiver();

        if (currentConsultationId != null) {
            startAutoRefresh();
        }
    }

    /**
     * Listens on the in-process LocalBroadcastManager for three action names. Each event is acted
     * on only when its consultation_id extra equals the open consultation, so events for other
     * consultations are ignored. The receiver is kept in a field so onDestroyView can unregister
     * it.
     */
    private void registerConsultationReceiver() {
        consultationReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (action == null) return;

                switch (action) {
                    case "CONSULTATION_STATUS_CHANGED":
                        String consultationId = intent.getStringExtra("consultation_id");
                        String status = intent.getStringExtra("status");
                        String doctorName = intent.getStringExtra("doctor_name");

                        // An event without a consultation_id extra is dropped.
                        if (consultationId != null && consultationId.equals(currentConsultationId)) {
                            handleStatusChange(status, doctorName);
                        }
                        break;

                    case "DOCTOR_JOINED":
                        String docConsultationId = intent.getStringExtra("consultation_id");
                        String docName = intent.getStringExtra("doctor_name");

                        if (docConsultationId != null && docConsultationId.equals(currentConsultationId)) {
                            handleDoctorJoined(docName);
                        }
                        break;

                    case "NEW_MESSAGE_RECEIVED":
                        String msgConsultationId = intent.getStringExtra("consultation_id");

                        if (msgConsultationId != null && msgConsultationId.equals(currentConsultationId)) {
                            loadMessages();
                            // A new message that arrives while the fragment is not visible also
                            // plays the sound and vibrates. When the screen is visible, the list
                            // is only refreshed.
                            if (!isVisible()) {
                                playNotificationSound();
                            }
                        }
                        break;
                }
            }
        };

        IntentFilter filter = new IntentFilter();
        filter.addAction("CONSULTATION_STATUS_CHANGED");
        filter.addAction("DOCTOR_JOINED");
        filter.addAction("NEW_MESSAGE_RECEIVED");

        // A receiver registered with the local manager only gets broadcasts sent through that same
        // manager inside the app.
        LocalBroadcastManager.getInstance(requireContext())
                .registerReceiver(consultationReceiver, filter);
    }

    /**
     * Stores the pushed status first, even when the fragment is detached, then redraws on the UI
     * thread. A move into "in_progress" from any other status announces the doctor with a toast, a
     * sound and a snackbar, and starts loading and polling messages. "completed" and "cancelled"
     * stop the polling.
     */
    private void handleStatusChange(String newStatus, String doctorName) {
        String oldStatus = currentStatus;
        currentStatus = newStatus;

        if (!isAdded()) return;

        // runOnUiThread runs the action at once when already on the main thread and posts it
        // otherwise. The isAdded check is repeated because the fragment may detach before a posted
        // action runs.
        requireActivity().runOnUiThread(() -> {
            if (!isAdded()) return;

            updateUIForStatus();

            // Comparing with the old status keeps repeated events quiet. A change from waiting to
            // in_progress is announced once, and a second in_progress event only redraws.
            if ("in_progress".equals(newStatus) && !"in_progress".equals(oldStatus)) {
                String message = doctorName != null ?
                        "Dokter " + doctorName + " telah bergabung!" :
                        "Dokter telah bergabung!";

                Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show();
                playNotificationSound();
                loadMessages();
                startAutoRefresh();

                if (getView() != null) {
                    Snackbar.make(getView(), message, Snackbar.LENGTH_LONG)
                            .setAction("OK", v -> {})
                            .show();
                }
            } else if ("completed".equals(newStatus)) {
                stopAutoRefresh();
                Toast.makeText(getContext(), getString(R.string.consultation_completed), Toast.LENGTH_SHORT).show();
            } else if ("cancelled".equals(newStatus)) {
                stopAutoRefresh();
                Toast.makeText(getContext(), getString(R.string.consultation_cancelled), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Moves a waiting consultation to in_progress locally, without a server call, and starts
     * polling. It then plays the notification and shows a snackbar whose action opens the
     * keyboard. If the status was something other than waiting, only the notice is shown.
     */
    private void handleDoctorJoined(String doctorName) {
        if (!isAdded()) return;

        requireActivity().runOnUiThread(() -> {
            if (!isAdded()) return;

            if ("waiting".equals(currentStatus)) {
                currentStatus = "in_progress";
                updateUIForStatus();
                loadMessages();
                startAutoRefresh();
            }

            playNotificationSound();

            if (getView() != null) {
                Snackbar.make(getView(), "Dokter telah bergabung! Anda bisa mulai chatting.",
                                Snackbar.LENGTH_LONG)
                        .setAction("Mulai", v -> openKeyboard())
                        .show();
            }
        });
    }

    /**
     * Schedules a runnable that reloads messages at once and again every AUTO_REFRESH_INTERVAL, so
     * with 3000 ms the reloads happen at 0 s, 3 s, 6 s and so on. The runnable stops rescheduling
     * itself once the consultation id is null and clears the running flag.
     */
    private void startAutoRefresh() {
        if (isAutoRefreshRunning) return;

        isAutoRefreshRunning = true;

        if (autoRefreshHandler == null) {
            // A Handler made with no arguments uses the looper of the calling thread, here the
            // main thread, so loadMessages and its view updates run there.
            autoRefreshHandler = new Handler();
        }

        autoRefreshRunnable = new Runnable() {
            @Override
            public void run() {
                if (currentConsultationId != null) {
                    loadMessages();
                    // Checking autoRefreshRunnable lets stopAutoRefresh end the loop.
                    // stopAutoRefresh sets the field to null, so a run already under way doesn't
                    // schedule another.
                    if (autoRefreshHandler != null && autoRefreshRunnable != null) {
                        autoRefreshHandler.postDelayed(this, AUTO_REFRESH_INTERVAL);
                    }
                } else {
                    isAutoRefreshRunning = false;
                }
            }
        };

        autoRefreshHandler.post(autoRefreshRunnable);
    }

    /**
     * Removes the pending run and drops the runnable. Calling it when nothing is scheduled only
     * clears the flag.
     */
    private void stopAutoRefresh() {
        isAutoRefreshRunning = false;
        if (autoRefreshHandler != null && autoRefreshRunnable != null) {
            autoRefreshHandler.removeCallbacks(autoRefreshRunnable);
            autoRefreshRunnable = null;
        }
    }

    /**
     * Central redraw from currentStatus, userRole and the assigned doctor. It does nothing until a
     * status is known or once the fragment is detached. Each case sets the status header, the
     * action buttons, the input row and the chat list or empty state, and "completed", "cancelled"
     * and "escalated" also stop polling.
     */
    private void updateUIForStatus() {
        if (currentStatus == null || getContext() == null) return;

        updateCallButtonVisibility();

        boolean isDoctorOrNurse = userRole != null && !userRole.equals("pasien");
        boolean canEscalate = canCurrentUserEscalate();

        switch (currentStatus) {
            // Waiting hides the input row and the chat list and shows the empty-state panel with a
            // grey clock icon until someone accepts.
            case "waiting":
                tvConsultationStatus.setText("⏳ Menunggu");
                tvConsultationStatus.setTextColor(getResources().getColor(R.color.white));

                layoutStatusButtons.setVisibility(View.GONE);
                btnAccept.setVisibility(View.GONE);
                btnRefer.setVisibility(View.GONE);
                btnComplete.setVisibility(View.GONE);
                btnCancel.setVisibility(View.GONE);

                inputLayout.setVisibility(View.GONE);
                btnSend.setEnabled(false);
                btnAttach.setEnabled(false);
                etMessage.setEnabled(false);
                btnCall.setVisibility(View.GONE);

                progressBar.setVisibility(View.GONE);
                rvChat.setVisibility(View.GONE);
                layoutEmpty.setVisibility(View.VISIBLE);

                ivEmptyIcon.setImageResource(R.drawable.ic_clock);
                ivEmptyIcon.setColorFilter(getResources().getColor(R.color.gray),
                        PorterDuff.Mode.SRC_IN);
                tvEmptyTitle.setText("Menunggu");
                tvEmptySubtitle.setText("Konsultasi menunggu dikonfirmasi");

                fabComplete.setVisibility(View.GONE);
                break;

            case "in_progress":
                tvConsultationStatus.setText("💬 Sedang Berlangsung - Online");
                tvConsultationStatus.setTextColor(getResources().getColor(R.color.white));

                // Staff see the status button row and the floating action button. The individual
                // buttons in the row stay hidden, so staff actions go through the FAB menu.
                layoutStatusButtons.setVisibility(isDoctorOrNurse ? View.VISIBLE : View.GONE);

                btnAccept.setVisibility(View.GONE);
                btnRefer.setVisibility(View.GONE);

                btnCancel.setVisibility(View.GONE);
                btnComplete.setVisibility(View.GONE);
                btnComplete.setEnabled(false);
                fabComplete.setVisibility(isDoctorOrNurse ? View.VISIBLE : View.GONE);

                btnSend.setEnabled(true);
                btnAttach.setEnabled(true);
                etMessage.setEnabled(true);
                etMessage.setHint("Ketik pesan...");

                inputLayout.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
                layoutEmpty.setVisibility(View.GONE);
                rvChat.setVisibility(View.VISIBLE);
                break;

            // A finished consultation keeps its message list visible but turns off typing and
            // sending.
            case "completed":
                tvConsultationStatus.setText("✓ Selesai");
                tvConsultationStatus.setTextColor(getResources().getColor(R.color.white));

                layoutStatusButtons.setVisibility(View.GONE);
                btnAccept.setVisibility(View.GONE);
                btnRefer.setVisibility(View.GONE);

                btnSend.setEnabled(false);
                etMessage.setEnabled(false);

                progressBar.setVisibility(View.GONE);
                layoutEmpty.setVisibility(View.GONE);
                rvChat.setVisibility(View.VISIBLE);

                fabComplete.setVisibility(View.GONE);

                stopAutoRefresh();
                break;

            case "cancelled":
                tvConsultationStatus.setText("✗ Dibatalkan");
                tvConsultationStatus.setTextColor(getResources().getColor(R.color.white));

                layoutStatusButtons.setVisibility(View.GONE);
                btnAccept.setVisibility(View.GONE);
                btnRefer.setVisibility(View.GONE);

                btnSend.setEnabled(false);
                etMessage.setEnabled(false);

                progressBar.setVisibility(View.GONE);
                layoutEmpty.setVisibility(View.GONE);
                rvChat.setVisibility(View.VISIBLE);

                fabComplete.setVisibility(View.GONE);

                stopAutoRefresh();
                break;

            case "escalated":
                tvConsultationStatus.setText("↑ Di-Escalate ke Atasan");
                // "escalated" uses the warning color for the status text, where the other statuses
                // use white.
                tvConsultationStatus.setTextColor(getResources().getColor(R.color.warning));

                layoutStatusButtons.setVisibility(View.GONE);
                btnAccept.setVisibility(View.GONE);
                btnRefer.setVisibility(View.GONE);

                btnSend.setEnabled(false);
                etMessage.setEnabled(false);

                progressBar.setVisibility(View.GONE);
                layoutEmpty.setVisibility(View.GONE);
                rvChat.setVisibility(View.VISIBLE);

                fabComplete.setVisibility(View.GONE);

                stopAutoRefresh();
                break;
        }
    }

    /**
     * Focuses the message field and asks the input method to show the keyboard implicitly. It does
     * nothing while the field has not been looked up yet.
     */
    public void openKeyboard() {
        if (etMessage != null) {
            etMessage.requestFocus();
            InputMethodManager imm = (InputMethodManager) requireContext()
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.showSoftInput(etMessage, InputMethodManager.SHOW_IMPLICIT);
            }
        }
    }

    /**
     * Plays the device's default notification tone, then vibrates for 500 ms when the device has a
     * vibrator. Any exception is printed and ignored, so a failed sound never interrupts the
     * caller.
     */
    private void playNotificationSound() {
        try {
            Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            Ringtone r = RingtoneManager.getRingtone(requireContext(), notification);
            if (r != null) {
                r.play();
            }

            Vibrator vibrator = (Vibrator) requireContext()
                    .getSystemService(Context.VIBRATOR_SERVICE);
            if (vibrator != null && vibrator.hasVibrator()) {
                vibrator.vibrate(500);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the call button only for "video_call" or "audio_call" consultations that are waiting
     * or in progress and have a doctor phone. The icon and content description follow the type.
     * For example, type "chat" keeps the button hidden whatever the status.
     */
    private void updateCallButtonVisibility() {
        if (btnCall == null) return;

        if (currentConsultationType == null || currentDoctorPhone == null) {
            btnCall.setVisibility(View.GONE);
            return;
        }

        boolean isCallType = "video_call".equals(currentConsultationType) || "audio_call".equals(currentConsultationType);
        boolean isActive = "in_progress".equals(currentStatus) || "waiting".equals(currentStatus);

        btnCall.setVisibility(isCallType && isActive ? View.VISIBLE : View.GONE);

        if ("video_call".equals(currentConsultationType)) {
            btnCall.setImageResource(R.drawable.ic_video);
            btnCall.setContentDescription("Video Call");
        } else {
            btnCall.setImageResource(R.drawable.ic_phone);
            btnCall.setContentDescription("Audio Call");
        }
    }

    private void openWhatsAppCall() {
        if (currentDoctorPhone == null) {
            Toast.makeText(getContext(),
                    getString(R.string.consultation_doctor_phone_unavailable),
                    Toast.LENGTH_SHORT).show();
            return;
        }

        // Normalize the number to international format with the 62 country code
        String cleanPhone = currentDoctorPhone.replaceAll("[^0-9]", "");
        // Example: "0812-345" becomes "0812345", and its leading 0 is replaced by 62, giving
        // "62812345". "812345" gets 62 added in front, and "62812345" stays as it is.
        if (cleanPhone.startsWith("0")) {
            cleanPhone = "62" + cleanPhone.substring(1);
        } else if (!cleanPhone.startsWith("62")) {
            cleanPhone = "62" + cleanPhone;
        }

        String callType = "video_call".equals(currentConsultationType) ? "video" : "voice";
        // The type parameter is "video" for video consultations and "voice" otherwise. The link
        // opens with a plain VIEW intent, and any failure to start it, such as no app for the
        // link, ends in the toast.
        String url = "https://wa.me/" + cleanPhone + "?type=" + callType;

        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            startActivity(intent);
        } catch (Exception e) {
            Toast.makeText(getContext(),
                    getString(R.string.consultation_whatsapp_not_found),
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The position in the options array chooses the action, so reordering the labels means
     * reordering the cases too.
     */
    private void showAttachmentOptions() {
        String[] options = {"Kamera", "Galeri", "PDF", "Rekam Audio", "Rekam Video"};
        new AlertDialog.Builder(requireContext())
                .setTitle("Lampirkan File")
                .setItems(options, (dialog, which) -> {
                    switch (which) {
                        case 0: openCamera(); break;
                        case 1: openGallery(); break;
                        case 2: openFilePicker(); break;
                        case 3: startAudioRecording(); break;
                        case 4: startVideoRecording(); break;
                    }
                })
                .show();
    }

    /**
     * OK makes the recorded video URI the pending attachment with type video/mp4 and uploads it at
     * once. Cancel drops the URI reference.
     */
    private void showVideoConfirmDialog() {
        new AlertDialog.Builder(requireContext())
                .setTitle("Video")
                .setMessage("Video siap dikirim")
                .setPositiveButton("OK", (d, w) -> {
                    pendingAttachmentUri = pendingVideoUri;
                    pendingAttachmentMimeType = "video/mp4";
                    sendMessageWithAttachment();
                })
                .setNegativeButton("Batal", (d, w) -> {
                    pendingVideoUri = null;
                    d.dismiss();
                })
                .show();
    }

    /**
     * Creates a timestamped file in the external cache directory and gives the camera a
     * FileProvider URI for it. The authority is the package name plus ".provider". Any exception
     * while setting up or launching ends in a toast.
     */
    private void openCamera() {
        try {
            File photoFile = new File(requireContext().getExternalCacheDir(),
                    "upload_" + System.currentTimeMillis() + ".jpg");
            pendingAttachmentUri = FileProvider.getUriForFile(requireContext(),
                    requireContext().getPackageName() + ".provider", photoFile);
            pendingAttachmentMimeType = "image/jpeg";
            cameraCaptureLauncher.launch(pendingAttachmentUri);
        } catch (Exception e) {
            Toast.makeText(getContext(), getString(R.string.consultation_camera_failed), Toast.LENGTH_SHORT).show();
        }
    }

    private void openGallery() {
        // The type of the chosen image is still checked against ALLOWED_MIME_TYPES, so an image
        // type outside that list is refused.
        imagePickerLauncher.launch("image/*");
    }

    private void openFilePicker() {
        filePickerLauncher.launch(new String[]{"application/pdf"});
    }

    /**
     * Records from the microphone into a timestamped .3gp file with AMR narrowband, capped at
     * MAX_RECORDING_SECONDS. The setup order (source, format, encoder, duration, file, prepare,
     * start) follows MediaRecorder's state order, and calling these out of order throws
     * IllegalStateException.
     */
    private void startAudioRecording() {
        if (isRecording) return;

        try {
            audioFile = new File(requireContext().getExternalCacheDir(),
                    "audio_" + System.currentTimeMillis() + ".3gp");

            audioRecorder = new MediaRecorder();
            audioRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            audioRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
            audioRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            audioRecorder.setMaxDuration(MAX_RECORDING_SECONDS * 1000);
            audioRecorder.setOutputFile(audioFile.getAbsolutePath());

            audioRecorder.prepare();
            audioRecorder.start();
            isRecording = true;

            showRecordingDialog();

            // Reaching the 20-second cap stops and sends the clip through the same path as the
            // stop button.
            audioRecorder.setOnInfoListener((recorder, what, extra) -> {
                if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
                    stopAudioRecording();
                }
            });

        } catch (Exception e) {
            Toast.makeText(getContext(), "Gagal memulai rekaman", Toast.LENGTH_SHORT).show();
            // Any setup failure leaves isRecording false, so another recording attempt is
            // possible.
            isRecording = false;
        }
    }

    /**
     * A dialog that can't be cancelled shows a large countdown and a stop button, so the stop
     * button and the duration cap are the only ways the recording ends. The countdown runs apart
     * from the recorder and ticks every 100 ms.
     */
    private void showRecordingDialog() {
        LinearLayout layout = new LinearLayout(requireContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(android.view.Gravity.CENTER);
        int padding = (int) (24 * getResources().getDisplayMetrics().density);
        layout.setPadding(padding, padding, padding, padding);

        tvRecordingTimer = new TextView(requireContext());
        tvRecordingTimer.setTextSize(36);
        tvRecordingTimer.setTypeface(null, Typeface.BOLD);
        tvRecordingTimer.setTextColor(getResources().getColor(R.color.primary));
        tvRecordingTimer.setText(String.valueOf(MAX_RECORDING_SECONDS));
        tvRecordingTimer.setGravity(android.view.Gravity.CENTER);
        layout.addView(tvRecordingTimer);

        TextView tvLabel = new TextView(requireContext());
        tvLabel.setText("Merekam audio...");
        tvLabel.setTextSize(14);
        tvLabel.setTextColor(getResources().getColor(R.color.gray_dark));
        tvLabel.setGravity(android.view.Gravity.CENTER);
        tvLabel.setPadding(0, 8, 0, 24);
        layout.addView(tvLabel);

        Button btnStop = new Button(requireContext());
        btnStop.setText("Berhenti");
        btnStop.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.error)));
        btnStop.setTextColor(getResources().getColor(R.color.white));
        btnStop.setOnClickListener(v -> stopAudioRecording());
        layout.addView(btnStop);

        recordingDialog = new AlertDialog.Builder(requireContext())
                .setView(layout)
                .setCancelable(false)
                .show();

        recordingCountDown = new CountDownTimer(MAX_RECORDING_SECONDS * 1000L, 100) {
            @Override
            public void onTick(long millisUntilFinished) {
                if (tvRecordingTimer != null) {
                    // Rounds up to whole seconds left. 19,950 ms shows 20 and 19,000 ms shows 19.
                    int sec = (int) Math.ceil(millisUntilFinished / 1000.0);
                    tvRecordingTimer.setText(String.valueOf(sec));
                }
            }
            @Override
            public void onFinish() {
                if (tvRecordingTimer != null) {
                    tvRecordingTimer.setText("0");
                }
            }
        }.start();
    }

    /**
     * Ends the recording once: it tears down the recorder, the countdown and the dialog, then
     * uploads the file if it still exists. Because isRecording is cleared, a second call returns
     * at once, so the stop button and the duration cap can't both send.
     */
    private void stopAudioRecording() {
        if (!isRecording) return;

        try {
            if (audioRecorder != null) {
                try {
                    audioRecorder.stop();
                } catch (RuntimeException e) {
                    // Stopped before any audio was captured: the file holds nothing to send.
                    audioFile.delete();
                    Toast.makeText(getContext(), "Gagal menghentikan rekaman", Toast.LENGTH_SHORT).show();
                }
                // Release runs whether or not stop succeeded, so the recorder's resources are
                // freed in both cases.
                audioRecorder.release();
                audioRecorder = null;
            }

            isRecording = false;

            if (recordingCountDown != null) {
                recordingCountDown.cancel();
                recordingCountDown = null;
            }

            if (recordingDialog != null) {
                recordingDialog.dismiss();
                recordingDialog = null;
            }

            // A failed stop deleted the file, so exists() is false and nothing is sent.
            if (audioFile != null && audioFile.exists()) {
                pendingAttachmentUri = Uri.fromFile(audioFile);
                pendingAttachmentMimeType = "audio/3gpp";
                sendAudioAttachment();
            }

        } catch (Exception e) {
            Toast.makeText(getContext(), "Gagal menghentikan rekaman", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Same FileProvider setup as openCamera, but for a .mp4 file. On success the result callback
     * opens the confirm dialog.
     */
    private void startVideoRecording() {
        try {
            File videoFile = new File(requireContext().getExternalCacheDir(),
                    "video_" + System.currentTimeMillis() + ".mp4");
            pendingVideoUri = FileProvider.getUriForFile(requireContext(),
                    requireContext().getPackageName() + ".provider", videoFile);

            videoCaptureLauncher.launch(pendingVideoUri);
        } catch (Exception e) {
            Toast.makeText(getContext(), "Gagal membuka kamera video", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Checks a picked or captured file by type and size before upload. The type comes from the
     * content resolver, or else from the URI's extension, and defaults to image/jpeg when neither
     * tells.
     */
    private void handleAttachmentPicked(Uri uri) {
        try {
            String mimeType = requireContext().getContentResolver().getType(uri);
            if (mimeType == null) {
                String path = uri.toString().toLowerCase();
                if (path.endsWith(".jpg") || path.endsWith(".jpeg")) {
                    mimeType = "image/jpeg";
                } else if (path.endsWith(".png")) {
                    mimeType = "image/png";
                } else if (path.endsWith(".pdf")) {
                    mimeType = "application/pdf";
                } else {
                    // An unknown extension falls back to image/jpeg, so such a file passes the
                    // list check as a JPEG.
                    mimeType = "image/jpeg";
                }
            }

            boolean supported = false;
            for (String allowed : ALLOWED_MIME_TYPES) {
                if (allowed.equals(mimeType)) {
                    supported = true;
                    break;
                }
            }

            if (!supported) {
                Toast.makeText(getContext(),
                        getString(R.string.consultation_file_unsupported),
                        Toast.LENGTH_SHORT).show();
                return;
            }

            // The size comes from the OpenableColumns.SIZE column. For example, 6,000,000 bytes is
            // above 5,242,880 and is refused. When the cursor, its first row or the column is
            // missing, the file is accepted without a size check.
            Cursor cursor = requireContext().getContentResolver().query(uri, null, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                int sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE);
                if (sizeIndex >= 0) {
                    long size = cursor.getLong(sizeIndex);
                    if (size > MAX_ATTACHMENT_SIZE) {
                        cursor.close();
                        Toast.makeText(getContext(),
                                getString(R.string.consultation_file_too_large),
                                Toast.LENGTH_SHORT).show();
                        return;
                    }
                }
                cursor.close();
            } else if (cursor != null) {
                cursor.close();
            }

            pendingAttachmentUri = uri;
            pendingAttachmentMimeType = mimeType;
            sendMessageWithAttachment();

        } catch (Exception e) {
            Toast.makeText(getContext(),
                    getString(R.string.consultation_file_process_failed),
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Uploads the recorded file as the multipart part "attachment" with type audio/3gpp. Any text
     * in the message field goes along as the text part and the field is cleared. It reads
     * audioFile directly, not pendingAttachmentUri.
     */
    private void sendAudioAttachment() {
        if (audioFile == null || !audioFile.exists() || currentConsultationId == null) return;

        btnSend.setEnabled(false);
        btnAttach.setEnabled(false);

        try {
            String messageText = etMessage.getText().toString().trim();
            etMessage.setText("");

            RequestBody messageBody = RequestBody.create(
                    MediaType.parse("text/plain"), messageText);

            RequestBody fileBody = RequestBody.create(
                    MediaType.parse("audio/3gpp"), audioFile);

            MultipartBody.Part body = MultipartBody.Part.createFormData(
                    "attachment", audioFile.getName(), fileBody);

            sendMessageWithAttachmentCall = apiService.sendMessageWithAttachment(
                    currentConsultationId, messageBody, body);

            sendMessageWithAttachmentCall.enqueue(new Callback<ChatMessage>() {
                @Override
                public void onResponse(Call<ChatMessage> call, Response<ChatMessage> response) {
                    if (!isAdded()) return;
                    btnSend.setEnabled(true);
                    btnAttach.setEnabled(true);
                    // audioFile is dropped after any server answer, successful or not. On a
                    // network failure it is kept.
                    audioFile = null;

                    if (response.isSuccessful()) {
                        loadMessages();
                    } else {
                        Toast.makeText(getContext(), "Gagal mengirim audio", Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void onFailure(Call<ChatMessage> call, Throwable t) {
                    if (!isAdded()) return;
                    btnSend.setEnabled(true);
                    btnAttach.setEnabled(true);
                    Toast.makeText(getContext(),
                            String.format(getString(R.string.error_general), t.getMessage()),
                            Toast.LENGTH_SHORT).show();
                }
            });

        } catch (Exception e) {
            btnSend.setEnabled(true);
            btnAttach.setEnabled(true);
            Toast.makeText(getContext(),
                    String.format(getString(R.string.error_general), e.getMessage()),
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Upload path for the pending attachment. File URIs are read directly, and content URIs are
     * first copied to a local file by FileUtils.copyUriToFile, where a null result stops with a
     * toast. Any typed text goes along as the message part.
     */
    private void sendMessageWithAttachment() {
        if (pendingAttachmentUri == null || currentConsultationId == null) return;

        btnSend.setEnabled(false);
        btnAttach.setEnabled(false);

        try {
            String messageText = etMessage.getText().toString().trim();
            etMessage.setText("");

            RequestBody messageBody = RequestBody.create(
                    MediaType.parse("text/plain"), messageText);

            File file;
            if ("file".equals(pendingAttachmentUri.getScheme())) {
                file = new File(pendingAttachmentUri.getPath());
            } else {
                file = FileUtils.copyUriToFile(
                        requireContext(), pendingAttachmentUri);
            }

            if (file == null) {
                Toast.makeText(getContext(), "Gagal membaca file", Toast.LENGTH_SHORT).show();
                btnSend.setEnabled(true);
                btnAttach.setEnabled(true);
                return;
            }

            // A missing pending type defaults to image/jpeg.
            String mimeType = pendingAttachmentMimeType != null ?
                    pendingAttachmentMimeType : "image/jpeg";

            RequestBody fileBody = RequestBody.create(MediaType.parse(mimeType), file);
            MultipartBody.Part body = MultipartBody.Part.createFormData(
                    "attachment", file.getName(), fileBody);

            sendMessageWithAttachmentCall = apiService.sendMessageWithAttachment(
                    currentConsultationId, messageBody, body);

            sendMessageWithAttachmentCall.enqueue(new Callback<ChatMessage>() {
                @Override
                public void onResponse(Call<ChatMessage> call, Response<ChatMessage> response) {
                    if (!isAdded()) return;
                    btnSend.setEnabled(true);
                    btnAttach.setEnabled(true);
                    // The pending attachment is cleared after any server answer, successful or
                    // not. On a network failure it is kept.
                    pendingAttachmentUri = null;
                    pendingAttachmentMimeType = null;

                    if (response.isSuccessful()) {
                        loadMessages();
                    } else {
                        Toast.makeText(getContext(), "Gagal mengirim lampiran", Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void onFailure(Call<ChatMessage> call, Throwable t) {
                    if (!isAdded()) return;
                    btnSend.setEnabled(true);
                    btnAttach.setEnabled(true);
                    Toast.makeText(getContext(),
                            String.format(getString(R.string.error_general), t.getMessage()),
                            Toast.LENGTH_SHORT).show();
                }
            });

        } catch (Exception e) {
            btnSend.setEnabled(true);
            btnAttach.setEnabled(true);
            Toast.makeText(getContext(),
                    String.format(getString(R.string.error_general), e.getMessage()),
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Shows the spinner by hiding the chat list, and hides the spinner by making the chat list
     * visible again.
     */
    private void showLoading(boolean show) {
        progressBar.setVisibility(show ? View.VISIBLE : View.GONE);
        if (show) {
            rvChat.setVisibility(View.GONE);
        } else {
            rvChat.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Pairs with onPause: polling stops when the fragment pauses and restarts here when a
     * consultation is open.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (currentConsultationId != null) {
            startAutoRefresh();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        stopAutoRefresh();
    }

    /**
     * Loads the image URL with Glide into a padded ImageView inside a dialog. The placeholder
     * shows while loading and after an error.
     */
    private void showImagePreview(String imageUrl) {
        if (!isAdded() || imageUrl == null) return;

        androidx.appcompat.app.AlertDialog.Builder builder =
                new androidx.appcompat.app.AlertDialog.Builder(requireContext());

        ImageView imageView = new ImageView(requireContext());
        imageView.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        imageView.setAdjustViewBounds(true);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);

        Glide.with(requireContext())
                .load(imageUrl)
                .placeholder(R.drawable.ic_placeholder)
                .error(R.drawable.ic_placeholder)
                .into(imageView);

        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        imageView.setPadding(padding, padding, padding, padding);

        builder.setView(imageView)
                .setPositiveButton("Tutup", (dialog, which) -> dialog.dismiss())
                .show();
    }

    /**
     * Item order maps to complete, escalate and history. Escalation still goes through the gate in
     * showReferDialog.
     */
    private void showFabMenu() {
        String[] options = {"Selesaikan Konsultasi", "Eskalasi", "Riwayat"};

        new AlertDialog.Builder(requireContext())
                .setTitle("Aksi")
                .setItems(options, (dialog, which) -> {
                    switch (which) {
                        case 0:
                            updateConsultationStatus("completed");
                            break;
                        case 1:
                            showReferDialog();
                            break;
                        case 2:
                            showEscalationHistory();
                            break;
                    }
                })
                .show();
    }

    /**
     * Plays the file URL in an ExoPlayer shown in a dialog, at full height for video and wrapped
     * height for audio. The player is released by the close button and again on any dismiss, and
     * releasePlayer sets the field to null so the second call does nothing.
     */
    private void playMedia(String fileUrl, String fileName, boolean isVideo) {
        if (!isAdded() || fileUrl == null) return;

        PlayerView playerView = new PlayerView(requireContext());
        playerView.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                isVideo ? ViewGroup.LayoutParams.MATCH_PARENT : ViewGroup.LayoutParams.WRAP_CONTENT));
        playerView.setUseController(true);

        exoPlayer = new ExoPlayer.Builder(requireContext()).build();
        playerView.setPlayer(exoPlayer);

        MediaItem mediaItem = MediaItem.fromUri(Uri.parse(fileUrl));
        exoPlayer.setMediaItem(mediaItem);
        exoPlayer.prepare();
        exoPlayer.setPlayWhenReady(true);

        playbackDialog = new AlertDialog.Builder(requireContext())
                .setTitle(isVideo ? "Video" : "Audio")
                .setView(playerView)
                .setPositiveButton("Tutup", (dialog, which) -> {
                    releasePlayer();
                    dialog.dismiss();
                })
                .setOnDismissListener(dialog -> releasePlayer())
                .show();
    }

    private void releasePlayer() {
        // Stops the player, releases it and sets it to null, so later calls do nothing.
        if (exoPlayer != null) {
            exoPlayer.stop();
            exoPlayer.release();
            exoPlayer = null;
        }
    }

    /**
     * Tears down everything tied to the view: polling, the receiver, every stored call, the
     * recorder, the dialogs and the player. A cancelled Retrofit call reports to onFailure, and
     * the isAdded checks in most of those callbacks make it return early.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();

        stopAutoRefresh();
        // Reset so that a new view of this fragment instance can register the receiver again.
        isMonitoring = false;

        if (consultationReceiver != null) {
            LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(consultationReceiver);
        }

        if (autoRefreshHandler != null) {
            // Passing null clears every pending post on this handler, including a poll runnable
            // that stopAutoRefresh no longer holds.
            autoRefreshHandler.removeCallbacksAndMessages(null);
        }

        if (consultationsCall != null) consultationsCall.cancel();
        if (consultationDetailCall != null) consultationDetailCall.cancel();
        if (availableDoctorsCall != null) availableDoctorsCall.cancel();
        if (createConsultationCall != null) createConsultationCall.cancel();
        if (messagesCall != null) messagesCall.cancel();
        if (sendMessageCall != null) sendMessageCall.cancel();
        if (sendMessageWithAttachmentCall != null) sendMessageWithAttachmentCall.cancel();
        if (updateStatusCall != null) updateStatusCall.cancel();

        if (escalationCheckCall != null) escalationCheckCall.cancel();
        if (doctorsByRoleCall != null) doctorsByRoleCall.cancel();
        if (referCall != null) referCall.cancel();
        if (escalationHistoryCall != null) escalationHistoryCall.cancel();

        if (audioRecorder != null) {
            // stop can throw when nothing was recorded. The exception is ignored because the
            // recorder is released right after.
            try { audioRecorder.stop(); } catch (Exception ignored) {}
            audioRecorder.release();
            audioRecorder = null;
        }
        if (recordingCountDown != null) { recordingCountDown.cancel(); recordingCountDown = null; }
        if (recordingDialog != null) { recordingDialog.dismiss(); recordingDialog = null; }
        isRecording = false;

        if (playbackDialog != null) { playbackDialog.dismiss(); playbackDialog = null; }
        releasePlayer();
    }
}
