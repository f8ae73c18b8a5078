/*
 * Exercises the profile tab for a freshly inserted petugas_puskesmas user. Setup inserts the row,
 * logs in, hosts the fragment and waits for the loaded address, and each test then drives one
 * action. The user object is read back after each action to see what the server saved, while
 * PreferencesManager shows what the app kept locally. The actions covered are editing details,
 * changing the password, uploading a photo, opening the app profile and logging out.
 */
package com.cymelix.tb.sangihe.app.ui.profile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;

import androidx.fragment.app.FragmentActivity;

import com.cymelix.tb.sangihe.app.AppTest;
import com.cymelix.tb.sangihe.app.R;
import com.cymelix.tb.sangihe.app.ui.appprofile.AppProfileFragment;
import com.cymelix.tb.sangihe.app.ui.landing.LandingActivity;
import com.cymelix.tb.sangihe.app.utils.PreferencesManager;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import stub.server.Store;

@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ProfileFragmentTest extends AppTest {

    /**
     * Row returned by the store insert; tests read it after each action to see the server-side
     * changes.
     */
    private JsonObject user;
    private FragmentActivity a;

    /** A user of its own per test, logged in, with the Profile tab hosted as the dashboard hosts it. */
    @Before
    public void openProfile() throws Exception {
        JsonObject row = new JsonObject();
        // The NIK is built from the current user count padded to four digits, so 12 users give the
        // suffix 0012, and each setup after an insert gets a different NIK.
        String nik = String.format("710301019903%04d", server().store.all("users").size());
        row.addProperty("name", "Petugas Profil");
        row.addProperty("email", nik + "@profil.test");
        row.addProperty("nik", nik);
        row.addProperty("phone", "081211112222");
        row.addProperty("address", "Jl. Lama 1");
        row.addProperty("password", "password123");
        row.addProperty("role", "petugas_puskesmas");
        row.addProperty("activated", true);
        user = server().store.insert("users", row);
        loginAs(nik);

        a = host(new ProfileFragment());
        // Waiting on the address field ensures the profile request has answered before any test
        // types into the form. Values typed earlier could be overwritten by the loaded ones.
        waitFor(() -> "Jl. Lama 1".equals(text(a, R.id.et_address)));
    }

    private void type(int id, String value) {
        ((EditText) a.findViewById(id)).setText(value);
    }

    @Test
    public void editProfileIsStored() {
        assertEquals("Petugas Profil", text(a, R.id.tv_name));
        assertEquals("081211112222", text(a, R.id.et_phone));
        type(R.id.et_name, "Petugas Baru");
        type(R.id.et_phone, "081233334444");
        type(R.id.et_address, "Jl. Baru 2");
        a.findViewById(R.id.btn_save).performClick();

        waitFor(() -> "Petugas Baru".equals(text(a, R.id.tv_name)));
        assertEquals("Petugas Baru", Store.str(user, "name"));
        assertEquals("081233334444", Store.str(user, "phone"));
        assertEquals("Jl. Baru 2", Store.str(user, "address"));
        // The new name must also reach local preferences, not only the server row.
        assertEquals("Petugas Baru", new PreferencesManager(context()).getUserName());
    }

    @Test
    public void changePasswordChecksTheCurrentOne() {
        type(R.id.et_current_password, "password123");
        type(R.id.et_new_password, "baru12345");
        type(R.id.et_confirm_password, "baru12346");
        a.findViewById(R.id.btn_change_password).performClick();
        // A mismatch between the new and confirm fields is caught on the form and shown at once as
        // a field error, so no wait is needed.
        assertEquals("Konfirmasi password tidak sama", ((EditText) a.findViewById(R.id.et_confirm_password)).getError().toString());

        type(R.id.et_current_password, "salah");
        type(R.id.et_confirm_password, "baru12345");
        a.findViewById(R.id.btn_change_password).performClick();
        // A wrong current password fails only after the server answers, so the test waits for the
        // toast and then confirms the stored password is unchanged.
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals("Password lama salah", ShadowToast.getTextOfLatestToast());
        assertEquals("password123", Store.str(user, "password"));

        // The new and matching confirm values from the previous step are still in the form, so
        // only the current password needs correcting for the change to go through.
        type(R.id.et_current_password, "password123");
        a.findViewById(R.id.btn_change_password).performClick();
        waitFor(() -> "baru12345".equals(Store.str(user, "password")));
        waitFor(() -> "Password berhasil diubah".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void pickedPhotoIsUploadedAndServed() throws Exception {
        a.findViewById(R.id.btn_change_photo).performClick();
        // The click must start a content picker for a result. The test then answers it with a file
        // URI, as a picker would.
        ShadowActivity.IntentForResult picker = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.getAction());

        File photo = File.createTempFile("foto", ".png");
        byte[] bytes = {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3};
        Files.write(photo.toPath(), bytes);
        shadowOf(a).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));

        waitFor(() -> Store.str(user, "profile_photo") != null);
        // The stored path must resolve to a file holding exactly the bytes written to the
        // temporary file.
        assertArrayEquals(bytes, server().store.file(Store.str(user, "profile_photo")));
        waitFor(() -> "Foto profil diperbarui".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void aboutAppOpensAppProfile() {
        a.findViewById(R.id.tv_app_profile).performClick();
        // Idling the main looper lets the fragment transaction commit before the shown fragment is
        // checked.
        shadowOf(a.getMainLooper()).idle();
        assertTrue(shown(a) instanceof AppProfileFragment);
        // Expected values come from the first app_profile row in the store.
        JsonObject profile = server().store.all("app_profile").get(0);
        waitFor(() -> Store.str(profile, "developer_name").equals(text(a, R.id.tv_developer_name)));
        assertEquals("Versi " + Store.str(profile, "app_version"), text(a, R.id.tv_app_version));
    }

    @Test
    public void logoutEndsTheSessionAndReturnsToLanding() {
        PreferencesManager prefs = new PreferencesManager(context());
        // The token is read before logout so the server side can be checked afterwards, when it
        // must no longer map to a user.
        String token = prefs.getToken();
        a.findViewById(R.id.btn_logout).performClick();
        waitFor(a::isFinishing);
        assertNull(prefs.getToken());
        assertNull(prefs.getUserRole());
        assertNull(server().store.userForToken(token));
        assertEquals(LandingActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }
}
