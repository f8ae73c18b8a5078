/*
 * Covers the first registration step, VerifyNikActivity, which takes a role and a NIK and asks the
 * server about the account. verify opens a fresh activity, picks the role and types the NIK, then
 * presses verify. newAccount seeds an inactive user in the store. An inactive account leads on to
 * ActivateAccountActivity with the account's details as extras. Blank, unknown and already-active
 * NIKs keep the user on the screen with an error or a toast.
 */
package com.cymelix.tb.sangihe.app.ui.landing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.Spinner;

import com.cymelix.tb.sangihe.app.AppTest;
import com.cymelix.tb.sangihe.app.R;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** Register, step 1: VerifyNikActivity. */
public class RegisterTest extends AppTest {

    private VerifyNikActivity verify(String nik, int rolePosition) {
        VerifyNikActivity a = Robolectric.buildActivity(VerifyNikActivity.class).setup().get();
        ((Spinner) a.findViewById(R.id.spinner_role)).setSelection(rolePosition);
        // Spinner selection is delivered through a posted callback, so the looper is idled so that
        // the chosen role is in place before the NIK is typed and submitted.
        shadowOf(a.getMainLooper()).idle();
        ((EditText) a.findViewById(R.id.et_nik)).setText(nik);
        a.findViewById(R.id.btn_verify).performClick();
        return a;
    }

    /** A fresh account that is not yet activated. */
    private JsonObject newAccount(String nik, String role) {
        JsonObject user = new JsonObject();
        // Names the account after the last four digits of the 16-digit NIK, so "7103010101990101"
        // gives "Warga 0101", which the activation intent must carry.
        user.addProperty("name", "Warga " + nik.substring(12));
        user.addProperty("nik", nik);
        user.addProperty("role", role);
        user.addProperty("activated", false);
        return server().store.insert("users", user);
    }

    @Test
    public void unactivatedNikOpensActivation() {
        newAccount("7103010101990101", "kader");
        VerifyNikActivity a = verify("7103010101990101", 1);
        // The check runs asynchronously, so the test waits until a start is queued before taking
        // it from the shadow.
        waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(ActivateAccountActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("7103010101990101", next.getStringExtra("nik"));
        assertEquals("kader", next.getStringExtra("role"));
        assertEquals("Warga 0101", next.getStringExtra("name"));
    }

    @Test
    public void emptyUnknownAndActivatedNiksStayOnTheScreen() {
        VerifyNikActivity a = verify("   ", 0);
        assertEquals("NIK harus diisi", ((EditText) a.findViewById(R.id.et_nik)).getError().toString());
        // The blank NIK is refused before any request, and the button stays enabled.
        assertTrue(a.findViewById(R.id.btn_verify).isEnabled());

        verify("7103019999999999", 0);
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals("NIK tidak terdaftar sebagai pasien. Hubungi puskesmas Anda.", ShadowToast.getTextOfLatestToast());

        VerifyNikActivity b = verify("7103010101900008", 1);
        // Waits for this exact text because the previous toast from the unknown NIK is still the
        // latest one until the new reply arrives.
        waitFor(() -> "Akun sudah aktif. Silakan login.".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(b).getNextStartedActivity());
    }
}
