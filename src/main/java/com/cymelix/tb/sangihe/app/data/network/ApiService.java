/*
 * Declares the backend's HTTP endpoints as a Retrofit interface, so no request code is written by
 * hand: Retrofit generates an implementation that turns each method's annotations and arguments
 * into one request. Every path is relative and is appended to the base URL the Retrofit instance
 * was built with, such as ServerConfig.BASE_URL ending in "/api/". For example,
 * getNewsDetail("abc") goes to ".../api/news/abc". Each method returns an unsent Call that the
 * caller runs once with execute or enqueue, and bodies and responses pass through the converter
 * configured on that instance. The interface holds no state, so any order between calls is up to
 * its callers.
 */
package com.cymelix.tb.sangihe.app.data.network;

import com.cymelix.tb.sangihe.app.models.ActivateAccountResponse;
import com.cymelix.tb.sangihe.app.models.AppProfile;
import com.cymelix.tb.sangihe.app.models.Article;
import com.cymelix.tb.sangihe.app.models.ChatHistory;
import com.cymelix.tb.sangihe.app.models.ChatMessage;
import com.cymelix.tb.sangihe.app.models.ChatRequest;
import com.cymelix.tb.sangihe.app.models.ChatResponse;
import com.cymelix.tb.sangihe.app.models.ChatSession;
import com.cymelix.tb.sangihe.app.models.CheckNikResponse;
import com.cymelix.tb.sangihe.app.models.ComplianceChart;
import com.cymelix.tb.sangihe.app.models.ComplianceResponse;
import com.cymelix.tb.sangihe.app.models.Consultation;
import com.cymelix.tb.sangihe.app.models.DashboardSummary;
import com.cymelix.tb.sangihe.app.models.Doctor;
import com.cymelix.tb.sangihe.app.models.EarlyWarningResponse;
import com.cymelix.tb.sangihe.app.models.EscalateRequest;
import com.cymelix.tb.sangihe.app.models.EscalationHistoryResponse;
import com.cymelix.tb.sangihe.app.models.EscalationResponse;
import com.cymelix.tb.sangihe.app.models.Faq;
import com.cymelix.tb.sangihe.app.models.FaskesInfo;
import com.cymelix.tb.sangihe.app.models.FcmTokenRequest;
import com.cymelix.tb.sangihe.app.models.ForgotPasswordRequest;
import com.cymelix.tb.sangihe.app.models.Kader;
import com.cymelix.tb.sangihe.app.models.LegalDocument;
import com.cymelix.tb.sangihe.app.models.LoginRequest;
import com.cymelix.tb.sangihe.app.models.LoginResponse;
import com.cymelix.tb.sangihe.app.models.MedicationLog;
import com.cymelix.tb.sangihe.app.models.News;
import com.cymelix.tb.sangihe.app.models.NotificationResponse;
import com.cymelix.tb.sangihe.app.models.PasswordRequest;
import com.cymelix.tb.sangihe.app.models.Patient;
import com.cymelix.tb.sangihe.app.models.PatientDashboard;
import com.cymelix.tb.sangihe.app.models.PatientDiagnosis;
import com.cymelix.tb.sangihe.app.models.PatientTreatment;
import com.cymelix.tb.sangihe.app.models.PublicHomeData;
import com.cymelix.tb.sangihe.app.models.PublicStatsResponse;
import com.cymelix.tb.sangihe.app.models.PuskesmasRanking;
import com.cymelix.tb.sangihe.app.models.ReferRequest;
import com.cymelix.tb.sangihe.app.models.RegisterRequest;
import com.cymelix.tb.sangihe.app.models.RegisterResponse;
import com.cymelix.tb.sangihe.app.models.ReportSummaryResponse;
import com.cymelix.tb.sangihe.app.models.ResetPasswordRequest;
import com.cymelix.tb.sangihe.app.models.SearchResult;
import com.cymelix.tb.sangihe.app.models.Skrining;
import com.cymelix.tb.sangihe.app.models.StatusRequest;
import com.cymelix.tb.sangihe.app.models.User;
import com.cymelix.tb.sangihe.app.models.VerifyTokenResponse;
import com.cymelix.tb.sangihe.app.models.Video;

import java.util.List;
import java.util.Map;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Part;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.Streaming;

/**
 * Keeping paths free of a leading slash matters: with one, Retrofit would resolve from the host
 * root and drop the "/api/" segment of the base URL.
 */
public interface ApiService {

    // ==================== AUTHENTICATION ====================
    @POST("forgot-password")
    Call<Void> forgotPassword(@Body ForgotPasswordRequest request);

    /**
     * Takes a bare map rather than a model, so the field names sent are just the keys the caller
     * puts in; a misspelled key is not caught by the compiler.
     */
    @POST("verify-reset-token")
    Call<VerifyTokenResponse> verifyResetToken(@Body Map<String, String> body);

    /**
     * Call<Void> discards any response body, so the caller learns the outcome only from the status
     * code, for example through Response.isSuccessful.
     */
    @POST("reset-password")
    Call<Void> resetPassword(@Body ResetPasswordRequest request);

    /**
     * Answers with the same RegisterResponse type as register and verifyOtp, so callers can handle
     * all three with one response type.
     */
    @POST("resend-otp")
    Call<RegisterResponse> resendOtp(@Body Map<String, String> body);

    @POST("register")
    Call<RegisterResponse> register(@Body RegisterRequest registerRequest);

    @POST("verify-otp")
    Call<RegisterResponse> verifyOtp(@Body Map<String, String> body);

    @POST("login")
    Call<LoginResponse> login(@Body LoginRequest loginRequest);

    /**
     * Like verifyResetToken, the body is a caller-built map whose keys become the request's field
     * names.
     */
    @POST("activate")
    Call<ActivateAccountResponse> activateAccount(@Body Map<String, String> body);

    @POST("logout")
    Call<Void> logout();

    @POST("fcm-token")
    Call<Void> updateFcmToken(@Body FcmTokenRequest request);

    // ==================== DASHBOARD ====================
    @GET("dashboard/summary")
    Call<DashboardSummary> getDashboardSummary();

    // ==================== PUBLIC ====================
    @GET("app-profile")
    Call<AppProfile> getAppProfile();

    @GET("public/stats")
    Call<PublicStatsResponse> getPublicStats();

    @GET("public/home")
    Call<PublicHomeData> getPublicHome();

    @GET("news")
    Call<List<News>> getNews();

    /**
     * Retrofit URL-encodes path values by default, so a slug containing "/" is sent as "%2F" and
     * stays one path segment instead of adding a level.
     */
    @GET("news/{slug}")
    Call<News> getNewsDetail(@Path("slug") String slug);

    @GET("edukasi/faqs")
    Call<List<Faq>> getFaqs();

    /**
     * Posts to public/tb-screenings, while submitSkrining posts to tb-screenings; both send and
     * return a Skrining, so one model serves both paths.
     */
    @POST("public/tb-screenings")
    Call<Skrining> submitPublicSkrining(@Body Skrining screening);

    @GET("health-facilities")
    Call<List<FaskesInfo>> getHealthFacilities();

    @GET("health-facilities/{id}")
    Call<FaskesInfo> getHealthFacilityDetail(@Path("id") String id);

    @GET("legal-documents")
    Call<List<LegalDocument>> getLegalDocuments();

    @GET("legal-documents/{id}/download")
    @Streaming
    Call<ResponseBody> downloadLegalDocument(@Path("id") String id);

    /**
     * A separate request from the download above: calling downloadLegalDocument does not hit this
     * endpoint, so a caller that wants the count raised makes both calls.
     */
    @POST("legal-documents/{id}/increment-download")
    Call<Void> incrementDownloadCount(@Path("id") String id);

    // ==================== SCREENING ====================
    @POST("tb-screenings")
    Call<Skrining> submitSkrining(@Body Skrining screening);

    // ==================== PROFILE & USER ====================
    @GET("me")
    Call<User> getProfile();

    @PUT("profile")
    Call<User> updateProfile(@Body User user);

    @PUT("change-password")
    Call<Void> changePassword(@Body PasswordRequest request);

    @Multipart
    @PUT("profile/photo")
    Call<User> uploadProfilePhoto(@Part MultipartBody.Part photo);

    // ==================== PATIENTS ====================
    @GET("patients")
    Call<List<Patient>> getPatients();

    @GET("patients/{id}")
    Call<Patient> getPatient(@Path("id") String id);

    @POST("patients")
    Call<Patient> createPatient(@Body Patient patient);

    /**
     * The id travels in the path and the Patient in the body, while createPatient sends only the
     * body to the collection path.
     */
    @PUT("patients/{id}")
    Call<Patient> updatePatient(@Path("id") String id, @Body Patient patient);

    @DELETE("patients/{id}")
    Call<Void> deletePatient(@Path("id") String id);

    @GET("patients/my-patients")
    Call<List<Patient>> getMyPatients();

    @POST("check-nik")
    Call<CheckNikResponse> checkNik(@Body Map<String, String> body);

    @GET("patients/{patient}/available-kaders")
    Call<List<Kader>> getAvailableKaders(@Path("patient") String patientId);

    @POST("patients/{patient}/assign-kader")
    Call<Void> assignKader(@Path("patient") String patientId, @Body Map<String, String> body);

    /**
     * POST with no body, unlike assignKader, so the patient id in the path is the only input.
     */
    @POST("patients/{patient}/remove-kader")
    Call<Void> removeKader(@Path("patient") String patientId);

    // ==================== KADERS ====================
    @GET("kaders")
    Call<List<Kader>> getKaders();

    @GET("kaders/{id}")
    Call<Kader> getKaderDetail(@Path("id") String id);

    @GET("patients/{patient}/current-kader")
    Call<Kader> getCurrentKader(@Path("patient") String patientId);

    // ==================== DOCTORS ====================
    @GET("doctors")
    Call<List<Doctor>> getDoctors();

    @GET("doctors/{id}")
    Call<Doctor> getDoctorDetail(@Path("id") String id);

    @GET("consultations/available-doctors")
    Call<List<Doctor>> getAvailableDoctors();

    // ==================== CONSULTATIONS ====================
    @GET("consultations")
    Call<List<Consultation>> getConsultations();

    /**
     * Same endpoint as getConsultations; Retrofit leaves out a query parameter whose value is
     * null, so passing null sends exactly what getConsultations sends, while "open" sends
     * "consultations?status=open".
     */
    @GET("consultations")
    Call<List<Consultation>> getConsultationsByStatus(@Query("status") String status);

    /**
     * The response is read as a map from names to integers, so the caller looks the count up by
     * whichever key the server returns.
     */
    @GET("consultations/unread-count")
    Call<Map<String, Integer>> getUnreadConsultationCount();

    @GET("consultations/doctors-by-role/{role}")
    Call<List<Doctor>> getDoctorsByRole(@Path("role") String role);

    @POST("consultations")
    Call<Consultation> createConsultation(@Body Consultation consultation);

    @GET("consultations/{id}")
    Call<Consultation> getConsultation(@Path("id") String id);

    @PUT("consultations/{id}/update-status")
    Call<Consultation> updateConsultationStatus(@Path("id") String id, @Body StatusRequest request);

    /**
     * Two overloads share this name and path and differ only in body and result type; Java picks
     * one by the static type of the second argument, so a literal null there is ambiguous and will
     * not compile.
     */
    @POST("consultations/{id}/refer")
    Call<EscalationResponse> referConsultation(@Path("id") String id, @Body ReferRequest request);

    /**
     * Uses the placeholder name consultation instead of id; both produce the same URL shape
     * "consultations/<value>/refer".
     */
    @POST("consultations/{consultation}/refer")
    Call<Consultation> referConsultation(@Path("consultation") String consultationId, @Body Map<String, Object> body);

    /**
     * Returns the raw body instead of a parsed list, leaving parsing to the caller, who must also
     * close the ResponseBody after reading it.
     */
    @GET("consultations/{id}/messages")
    Call<ResponseBody> getConsultationMessages(@Path("id") String id);

    @POST("consultations/{id}/messages")
    Call<ChatMessage> sendMessage(@Path("id") String consultationId, @Body ChatMessage message);

    /**
     * Same path as sendMessage, but sent as a multipart form: the text goes in a part named
     * "message", and the file part keeps the name set inside its MultipartBody.Part.
     */
    @Multipart
    @POST("consultations/{id}/messages")
    Call<ChatMessage> sendMessageWithAttachment(
            @Path("id") String consultationId,
            @Part("message") RequestBody message,
            @Part MultipartBody.Part file);

    @POST("consultations/{consultation}/cancel")
    Call<Consultation> cancelConsultation(@Path("consultation") String consultationId);

    @PUT("consultations/messages/{message}/read")
    Call<Void> markMessageRead(@Path("message") String messageId);

    // ==================== ARTICLES & VIDEOS ====================
    @GET("edukasi/articles")
    Call<List<Article>> getArticles();

    @GET("edukasi/articles/{slug}")
    Call<Article> getArticle(@Path("slug") String slug);

    @GET("edukasi/videos")
    Call<List<Video>> getVideos();

    @GET("edukasi/videos/{slug}")
    Call<Video> getVideo(@Path("slug") String slug);

    /**
     * The search text is percent-encoded into q, so a query with spaces or symbols reaches the
     * server as one parameter; null drops q entirely.
     */
    @GET("edukasi/search")
    Call<List<SearchResult>> searchContent(@Query("q") String query);

    // ==================== NOTIFICATIONS ====================
    @GET("notifications")
    Call<NotificationResponse> getNotifications();

    @POST("notifications/{id}/read")
    Call<Void> markNotificationRead(@Path("id") String notificationId);

    @POST("notifications/mark-all-read")
    Call<Void> markAllNotificationsRead();

    // ==================== MEDICATION LOGS ====================
    @GET("medication-logs")
    Call<List<MedicationLog>> getMedicationLogs();

    @GET("medication-logs/{id}")
    Call<MedicationLog> getMedicationLog(@Path("id") String id);

    @GET("medication-logs/pending")
    Call<List<MedicationLog>> getPendingLogs();

    /**
     * Each text field travels as its own named part, built by the caller as a RequestBody;
     * Retrofit skips a part whose argument is null, so a null latitude simply drops that field
     * from the form.
     */
    @Multipart
    @POST("medication-logs")
    Call<MedicationLog> uploadMedicationLog(
            @Part("patient_treatment_id") RequestBody patientTreatmentId,
            @Part MultipartBody.Part file,
            @Part("recorded_at") RequestBody recordedAt,
            @Part("latitude") RequestBody latitude,
            @Part("longitude") RequestBody longitude,
            @Part("upload_method") RequestBody uploadMethod);

    /**
     * Status and note go in the query string rather than a body, so they are URL-encoded, and a
     * null note leaves verification_note out of the URL.
     */
    @PUT("medication-logs/{id}/verify")
    Call<MedicationLog> verifyMedicationLog(
            @Path("id") String id,
            @Query("status") String status,
            @Query("verification_note") String note);

    /**
     * The five methods from here on hit one endpoint and differ only in their query filter; this
     * one and getMyCompliance send identical requests with no query parameter.
     */
    @GET("medication-logs/compliance-stats")
    Call<ComplianceResponse> getComplianceStats();

    /**
     * Overloaded by arity: passing patient id "42" sends
     * "medication-logs/compliance-stats?patient_id=42", and a null id falls back to the unfiltered
     * request of the method above.
     */
    @GET("medication-logs/compliance-stats")
    Call<ComplianceResponse> getComplianceStats(@Query("patient_id") String patientId);

    @GET("medication-logs/compliance-stats")
    Call<ComplianceResponse> getMyCompliance();

    /**
     * Each filter method sets only one of village_id, district_id or patient_id, and no method
     * here sends two of them together.
     */
    @GET("medication-logs/compliance-stats")
    Call<ComplianceResponse> getComplianceStatsWithVillage(@Query("village_id") String villageId);

    @GET("medication-logs/compliance-stats")
    Call<ComplianceResponse> getComplianceStatsWithDistrict(@Query("district_id") String districtId);

    // ==================== PATIENT DASHBOARD ====================
    @GET("dashboard/patient/{id}")
    Call<PatientDashboard> getPatientDashboard(@Path("id") String patientId);

    // ==================== REPORTS ====================
    @GET("reports/summary")
    Call<ReportSummaryResponse> getReportSummary();

    @GET("dashboard/puskesmas-ranking")
    Call<List<PuskesmasRanking>> getPuskesmasRanking();

    // ==================== EARLY WARNING ====================
    @GET("dashboard/early-warning")
    Call<EarlyWarningResponse> getEarlyWarnings();

    /**
     * Untyped map result: the keys and value types are whatever the converter builds from the
     * JSON, so callers cast each value and check for missing keys.
     */
    @GET("early-warning/stats")
    Call<Map<String, Object>> getEarlyWarningStats();

    /**
     * Each list element is one untyped map, so the same casting and missing-key checks apply per
     * item.
     */
    @GET("early-warning")
    Call<List<Map<String, Object>>> getEarlyWarningsList();

    @POST("early-warning/{id}/resolve")
    Call<Void> resolveEarlyWarning(@Path("id") String id);

    @POST("early-warning/scan")
    Call<Void> scanEarlyWarning();

    // ==================== CHATBOT ====================
    @POST("chatbot/start")
    Call<ChatSession> startChatSession();

    @POST("chatbot/send")
    Call<ChatResponse> sendChatMessage(@Body ChatRequest request);

    @GET("chatbot/history/{sessionId}")
    Call<List<ChatHistory>> getChatHistory(@Path("sessionId") String sessionId);

    @DELETE("chatbot/session/{sessionId}")
    Call<Void> deleteChatSession(@Path("sessionId") String sessionId);

    @GET("chatbot/my-sessions")
    Call<List<Map<String, Object>>> getMyChatSessions();

    @POST("chatbot/search-knowledge")
    Call<List<Map<String, Object>>> searchKnowledge(@Body Map<String, String> body);

    @POST("chatbot/escalate")
    Call<Void> escalateChat(@Body EscalateRequest request);

    /**
     * Sits at the API root rather than under chatbot/, so it resolves to ".../api/escalated".
     */
    @GET("escalated")
    Call<List<Map<String, Object>>> getEscalatedConversations();

    @POST("chatbot/answer-escalation")
    Call<Void> answerEscalation(@Body Map<String, String> body);

    @GET("consultations/{id}/escalation-history")
    Call<EscalationHistoryResponse> getEscalationHistory(@Path("id") String consultationId);

    // ==================== TREATMENTS ====================
    @POST("patients/{patientId}/treatments")
    Call<PatientTreatment> createTreatment(
            @Path("patientId") String patientId,
            @Body Map<String, Object> treatmentData);

    @GET("patients/{patientId}/treatments")
    Call<List<PatientTreatment>> getTreatments(@Path("patientId") String patientId);

    /**
     * Only the entries placed in the map are serialized, so a partial update can send just the
     * fields it changes.
     */
    @PUT("patient-treatments/{id}")
    Call<PatientTreatment> updateTreatment(
            @Path("id") String id,
            @Body Map<String, Object> updateData);

    @GET("patient-treatments/{id}")
    Call<PatientTreatment> getTreatmentDetail(@Path("id") String id);

    @GET("patient-treatments/{id}/compliance-chart")
    Call<ComplianceChart> getComplianceChart(@Path("id") String id);

    // ==================== DIAGNOSES ====================
    @POST("patients/{patient}/diagnoses")
    Call<PatientDiagnosis> addDiagnosis(@Path("patient") String patientId, @Body Map<String, Object> data);

    // ==================== REGIONS ====================
    @GET("districts/{regencyId}")
    Call<List<Map<String, Object>>> getDistrictsByRegency(@Path("regencyId") String regencyId);
}
