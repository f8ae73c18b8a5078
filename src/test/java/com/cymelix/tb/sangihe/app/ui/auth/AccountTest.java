/*
 * Runs the account flow against the test server. ActivateAccountActivity sets a password for a
 * patient who is not yet activated and then starts LoginActivity. A successful login stores the
 * token and profile in PreferencesManager and opens the dashboard. The second test covers
 * refusals: a mismatched confirmation stops activation before anything is stored, blank fields are
 * flagged on the fields themselves, and a wrong password shows a toast and leaves no token.
 */
package com.cymelix.tb.sangihe.app.ui.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.cymelix.tb.sangihe.app.AppTest;
import com.cymelix.tb.sangihe.app.R;
import com.cymelix.tb.sangihe.app.ui.dashboard.DashboardActivity;
import com.cymelix.tb.sangihe.app.ui.landing.ActivateAccountActivity;
import com.cymelix.tb.sangihe.app.utils.PreferencesManager;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import stub.server.Store;

/** Register, step 2 (ActivateAccountActivity), then login (LoginActivity). */
public class AccountTest extends AppTest {

    /**
     * The extras nik, role and name are what the screen reads; the name appears in tv_name. The
     * button is tapped at once, so the caller checks the outcome.
     */
    private ActivateAccountActivity activate(String nik, String password, String confirmation) {
        Intent intent = new Intent().putExtra("nik", nik).putExtra("role", "pasien").putExtra("name", "Warga Baru");
        ActivateAccountActivity a = Robolectric.buildActivity(ActivateAccountActivity.class, intent).setup().get();
        ((EditText) a.findViewById(R.id.et_password)).setText(password);
        ((EditText) a.findViewById(R.id.et_password_confirmation)).setText(confirmation);
        a.findViewById(R.id.btn_activate).performClick();
        return a;
    }

    /**
     * Fills both fields and taps login; any server reply arrives later, so callers wait for it.
     */
    private LoginActivity login(String login, String password) {
        LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) a.findViewById(R.id.et_login)).setText(login);
        ((EditText) a.findViewById(R.id.et_password)).setText(password);
        a.findViewById(R.id.btn_login).performClick();
        return a;
    }

    /** A patient not yet activated, with a patient record of her own. */
    private JsonObject newPatient(String nik) {
        // Starts with activated false, so the activation screen has something to do and the flag
        // can be seen to flip.
        JsonObject user = new JsonObject();
        user.addProperty("name", "Warga Baru");
        user.addProperty("email", nik + "@pasien.test");
        user.addProperty("nik", nik);
        user.addProperty("role", "pasien");
        user.addProperty("activated", false);
        server().store.insert("users", user);
        // A deep copy of fixture patient 3, so relinking user_id changes only the new record and
        // not the fixture.
        JsonObject patient = server().store.get("patients", 3).deepCopy();
        patient.addProperty("user_id", Store.str(user, "id"));
        server().store.insert("patients", patient);
        return user;
    }

    @Test
    public void activatedAccountLogsInAndOpensTheDashboard() {
        JsonObject user = newPatient("7103010101990201");
        ActivateAccountActivity act = activate("7103010101990201", "rahasia77", "rahasia77");
        assertEquals("Warga Baru", ((TextView) act.findViewById(R.id.tv_name)).getText().toString());
        // The screen finishing is the sign that the activation reply was handled.
        waitFor(act::isFinishing);
        assertTrue(Store.bool(user, "activated"));
        // Activation hands over to the login screen, not straight to the dashboard.
        assertEquals(LoginActivity.class.getName(), shadowOf(act).getNextStartedActivity().getComponent().getClassName());

        LoginActivity a = login("7103010101990201", "rahasia77");
        PreferencesManager prefs = new PreferencesManager(context());
        // A stored token marks the login reply as handled; the profile fields are written along
        // with it.
        waitFor(() -> prefs.getToken() != null);
        // The token must map back to this exact user on the server.
        assertEquals(user, server().store.userForToken(prefs.getToken()));
        assertEquals(Store.str(user, "id"), prefs.getUserId());
        assertEquals("Warga Baru", prefs.getUserName());
        assertEquals("7103010101990201@pasien.test", prefs.getUserEmail());
        assertEquals("pasien", prefs.getUserRole());
        // The patient id is the one whose patients row points at this user, so a patient account
        // carries its record id after login.
        assertEquals(Store.str(server().store.where("patients", "user_id", prefs.getUserId()).get(0), "id"), prefs.getPatientId());
        assertEquals(DashboardActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void mismatchedConfirmationEmptyFieldsAndWrongPasswordAreRefused() {
        JsonObject user = newPatient("7103010101990202");
        ActivateAccountActivity act = activate("7103010101990202", "rahasia77", "rahasia78");
        assertEquals("Konfirmasi password tidak sama",
                ((EditText) act.findViewById(R.id.et_password_confirmation)).getError().toString());
        // The screen gets a turn to send something; the flag staying false shows that the mismatch
        // stopped it on the device.
        waitFor(() -> true);
        assertFalse(Store.bool(user, "activated"));

        // A login of only spaces counts as empty.
        LoginActivity a = login("  ", "password123");
        assertEquals("NIK atau email harus diisi", ((EditText) a.findViewById(R.id.et_login)).getError().toString());
        a = login("siti@pasien.test", "");
        assertEquals("Password harus diisi", ((EditText) a.findViewById(R.id.et_password)).getError().toString());

        LoginActivity wrong = login("siti@pasien.test", "salah123");
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals("NIK/email atau password salah", ShadowToast.getTextOfLatestToast());
        // A refused login stores no token and starts nothing.
        assertNull(new PreferencesManager(context()).getToken());
        assertNull(shadowOf(wrong).getNextStartedActivity());
    }
}
