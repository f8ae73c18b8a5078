package com.cymelix.tb.sangihe.app.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The logged-in session (token and user) and a few per-user values, kept in SharedPreferences.
 */
public class PreferencesManager {

    private static final String PREF_NAME = "tb_sangihe_prefs";
    private static final String KEY_TOKEN = "token";
    private static final String KEY_USER_ID = "user_id";
    private static final String KEY_USER_NAME = "user_name";
    private static final String KEY_USER_EMAIL = "user_email";
    private static final String KEY_USER_ROLE = "user_role";
    private static final String KEY_PATIENT_ID = "patient_id";
    private static final String KEY_ACTIVE_TREATMENT_ID = "active_treatment_id";
    private static final String KEY_UNREAD_NOTIFICATIONS = "unread_notifications";

    private final SharedPreferences prefs;

    public PreferencesManager(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    public void saveToken(String token) {
        prefs.edit().putString(KEY_TOKEN, token).apply();
    }

    public String getToken() {
        return prefs.getString(KEY_TOKEN, null);
    }

    public boolean isLoggedIn() {
        return getToken() != null;
    }

    public void saveUser(String id, String name, String email, String role) {
        prefs.edit()
                .putString(KEY_USER_ID, id)
                .putString(KEY_USER_NAME, name)
                .putString(KEY_USER_EMAIL, email)
                .putString(KEY_USER_ROLE, role)
                .apply();
    }

    public String getUserId() {
        return prefs.getString(KEY_USER_ID, null);
    }

    public String getUserName() {
        return prefs.getString(KEY_USER_NAME, null);
    }

    public String getUserEmail() {
        return prefs.getString(KEY_USER_EMAIL, null);
    }

    public String getUserRole() {
        return prefs.getString(KEY_USER_ROLE, null);
    }

    public void savePatientId(String patientId) {
        prefs.edit().putString(KEY_PATIENT_ID, patientId).apply();
    }

    public String getPatientId() {
        return prefs.getString(KEY_PATIENT_ID, null);
    }

    public void setActiveTreatmentId(String treatmentId) {
        prefs.edit().putString(KEY_ACTIVE_TREATMENT_ID, treatmentId).apply();
    }

    public String getActiveTreatmentId() {
        return prefs.getString(KEY_ACTIVE_TREATMENT_ID, null);
    }

    public void setUnreadNotificationCount(int count) {
        prefs.edit().putInt(KEY_UNREAD_NOTIFICATIONS, count).apply();
    }

    public int getUnreadNotificationCount() {
        return prefs.getInt(KEY_UNREAD_NOTIFICATIONS, 0);
    }

    public void clearUnreadNotificationCount() {
        setUnreadNotificationCount(0);
    }

    /** Logout: the session and every per-user value go. */
    public void clear() {
        prefs.edit().clear().apply();
    }
}
