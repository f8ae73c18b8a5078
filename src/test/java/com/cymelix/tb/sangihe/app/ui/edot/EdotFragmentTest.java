/*
 * Robolectric tests that host EdotFragment in an activity and check it against the in-process
 * server store. They cover a patient's video upload, the totals a non-patient sees, the history
 * list and its detail screen, the device-zone date shown for a UTC time, a coarse-only location
 * grant, and leaving the screen before a location fix arrives. Each test seeds the store, often
 * through PatientFixture, and calls loginAs before hosting the fragment. It then polls with
 * waitFor until the asynchronous loads reach the views, and only then asserts. CameraMedia answers
 * the fragment's lookup of the recorded video, and gps prepares the shadow LocationManager.
 */
package com.cymelix.tb.sangihe.app.ui.edot;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.cymelix.tb.sangihe.app.AppTest;
import com.cymelix.tb.sangihe.app.PatientFixture;
import com.cymelix.tb.sangihe.app.R;
import com.cymelix.tb.sangihe.app.ui.medication.MedicationLogDetailActivity;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.TimeZone;

import stub.server.Store;

/**
 * Every run uses the same screen size and density, so the views are always laid out at the same
 * size.
 */
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class EdotFragmentTest extends AppTest {

    /** The media store of the host's camera app: the recorded video's path under "_data". */
    public static class CameraMedia extends ContentProvider {
        /**
         * The test sets this before any capture result is delivered, because every query whose
         * path does not start with "/shared" dereferences it.
         */
        static File video;

        @Override
        public boolean onCreate() {
            // There is no state to prepare, so returning true is enough to mark the provider as
            // loaded.
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            if (uri.getPath().startsWith("/shared")) {
                MatrixCursor named = new MatrixCursor(new String[] {MediaStore.Video.Media.DISPLAY_NAME});
                named.addRow(new Object[] {"rekaman.mp4"});
                return named;
            }
            MatrixCursor cursor = new MatrixCursor(new String[] {MediaStore.Video.Media.DATA});
            cursor.addRow(new Object[] {video.getAbsolutePath()});
            return cursor;
        }

        /**
         * The remaining provider methods are required overrides that store nothing: the type is
         * always "video/mp4", insert always returns null, and delete and update always return 0.
         */
        @Override public String getType(Uri uri) { return "video/mp4"; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void patientUploadsRecordedVideoAsPendingLog() throws Exception {
        PatientFixture f = new PatientFixture(server().store, "Petrus Lahope", 9, "3:valid", "2:valid", "1:valid");
        loginAs(f.nik);
        Context c = context();
        // The permissions are granted before the fragment is hosted, so its permission checks
        // already see them.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.ACCESS_FINE_LOCATION);
        gps(true);
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "Camera";
        // An activity is registered for ACTION_VIDEO_CAPTURE, so a lookup for that intent in the
        // shadow package manager resolves to it.
        shadowOf(c.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_VIDEO_CAPTURE), camera);
        CameraMedia.video = File.createTempFile("recorded", ".mp4");
        try (InputStream in = getClass().getResourceAsStream("/storage/videos/log-sample.mp4")) {
            Files.copy(in, CameraMedia.video.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        Robolectric.setupContentProvider(CameraMedia.class, "camera.media");

        FragmentActivity a = host(new EdotFragment());
        // The test waits for the location as well as the content, because the uploaded log must
        // carry the simulated coordinates.
        waitFor(() -> a.findViewById(R.id.content_layout).getVisibility() == View.VISIBLE
                && text(a, R.id.tv_location_status).equals("Lokasi siap"));
        // Compliance: 3 valid logs over 10 days of treatment; today nothing yet.
        assertEquals("30%", text(a, R.id.tv_compliance_rate));
        assertEquals("Fase: Intensif | Sisa: 50 hari", text(a, R.id.tv_treatment_info));
        assertEquals("Silakan upload video minum obat hari ini", text(a, R.id.tv_status));

        // The row count is saved so the test can check that the failed capture adds nothing and
        // that the good one adds exactly one row.
        int before = server().store.all("medication_logs").size();
        // A camera whose provider gives no file path: the capture fails and nothing is uploaded.
        a.findViewById(R.id.btn_take_video).performClick();
        // The intent the fragment launched for a result is replayed with RESULT_OK, which delivers
        // it back with the fragment's own request code.
        Intent capture = shadowOf(a).getNextStartedActivityForResult().intent;
        shadowOf(a).receiveResult(capture, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://camera.media/shared/1")));
        assertEquals("Gagal mendapatkan file video", text(a, R.id.tv_status));
        assertEquals(before, server().store.all("medication_logs").size());

        a.findViewById(R.id.btn_take_video).performClick();
        capture = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, capture.getAction());
        shadowOf(a).receiveResult(capture, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://camera.media/video/1")));

        // The upload is asynchronous, so the test polls the store until the new row appears.
        waitFor(() -> server().store.all("medication_logs").size() == before + 1);
        List<JsonObject> logs = server().store.all("medication_logs");
        // The newest row in the store is taken to be the one just uploaded.
        JsonObject log = logs.get(logs.size() - 1);
        assertEquals(Store.str(f.treatment, "id"), Store.str(log, "patient_treatment_id"));
        assertEquals("pending", Store.str(log, "status"));
        assertEquals("real_time", Store.str(log, "upload_method"));
        // These coordinates must match the fix that gps(true) simulated, to within 1e-9.
        assertEquals(3.6012, Store.num(log, "latitude"), 1e-9);
        assertEquals(125.4871, Store.num(log, "longitude"), 1e-9);
        // Only the first ten characters, the date part of recorded_at, are compared with the
        // store's idea of today.
        assertEquals(Store.today(), Store.str(log, "recorded_at").substring(0, 10));
        assertArrayEquals(Files.readAllBytes(CameraMedia.video.toPath()), server().store.file(Store.str(log, "video_path")));

        waitFor(() -> text(a, R.id.tv_status).equals("Video menunggu verifikasi kader"));
        assertEquals("Video berhasil diupload", ShadowToast.getTextOfLatestToast());
        RecyclerView history = a.findViewById(R.id.rv_edot_history);
        // The new pending log is the top row of the history list. The list still holds 3 items
        // even though there are now 4 logs, because it shows only the latest three.
        waitFor(() -> ((TextView) history.getChildAt(0).findViewById(R.id.tv_log_status)).getText().toString().equals("Menunggu"));
        assertEquals(3, history.getAdapter().getItemCount());
    }

    @Test
    public void nonPatientCannotRecordAndSeesTotals() throws Exception {
        // This NIK belongs to a user who is not a patient, so the record button is disabled and a
        // summary is shown instead.
        loginAs("7103010101900008");
        FragmentActivity a = host(new EdotFragment());
        waitFor(() -> text(a, R.id.tv_status).startsWith("Total Logs"));
        Button button = a.findViewById(R.id.btn_take_video);
        assertFalse(button.isEnabled());
        assertEquals("Hanya untuk Pasien", button.getText().toString());
        // The expected summary counts every log of the patients whose kader_id is 8, and how many
        // of those logs are valid.
        long valid = 0, total = 0;
        for (JsonObject patient : server().store.where("patients", "kader_id", 8)) {
            for (JsonObject log : server().store.where("medication_logs", "patient_id", Store.str(patient, "id"))) {
                total++;
                if ("valid".equals(Store.str(log, "status"))) valid++;
            }
        }
        assertEquals("Total Logs: " + total + " | Valid: " + valid, text(a, R.id.tv_status));
    }

    @Test
    public void historyShowsLatestThreeThenAllAndOpensDetail() throws Exception {
        // The store keeps the logs in argument order, while the history list shows them newest
        // first, so the pending log is the top row.
        PatientFixture f = new PatientFixture(server().store, "Agnes Pandean", 9, "4:valid", "3:invalid", "2:valid", "1:pending");
        loginAs(f.nik);
        FragmentActivity a = host(new EdotFragment());
        RecyclerView top = a.findViewById(R.id.rv_edot_history);
        waitFor(() -> top.getAdapter().getItemCount() == 3 && top.getChildCount() == 3);
        assertEquals("Menunggu", ((TextView) top.getChildAt(0).findViewById(R.id.tv_log_status)).getText().toString());

        a.findViewById(R.id.tv_view_all_history).performClick();
        // Idling the main looper runs the fragment transaction that opens the full history.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        RecyclerView all = a.findViewById(R.id.rv_history);
        assertNotNull(all);
        waitFor(() -> all.getAdapter().getItemCount() == 4 && all.getChildCount() == 4);
        // Listed newest first, the four logs are pending, valid, invalid, valid, so index 2 is the
        // invalid one, shown with its note.
        View invalidRow = all.getChildAt(2);
        assertEquals("Tidak Valid", ((TextView) invalidRow.findViewById(R.id.tv_log_status)).getText().toString());
        assertEquals("Obat tidak terlihat", ((TextView) invalidRow.findViewById(R.id.tv_log_note)).getText().toString());
        invalidRow.performClick();
        Intent detail = shadowOf(a).getNextStartedActivity();
        assertEquals(MedicationLogDetailActivity.class.getName(), detail.getComponent().getClassName());
        List<JsonObject> mine = server().store.where("medication_logs", "patient_id", Store.str(f.patient, "id"));
        // The invalid log is the second one the fixture stored, so its id is mine.get(1); tapping
        // its row must pass that id as "log_id".
        assertEquals(Store.str(mine.get(1), "id"), detail.getStringExtra("log_id"));
    }

    @Test
    public void aLogTimeMarkedUtcShowsInTheDeviceZone() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        // The previous default zone is saved and restored in finally, so this test does not leak
        // its zone into other tests.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Makassar")); // UTC+8
        try {
            PatientFixture f = new PatientFixture(server().store, "Yohana Sasube", 9);
            // 20:00 UTC on 10 Dec is 04:00 on 11 Dec at UTC+8, so the row must show the next day's
            // date.
            f.log(server().store, 1, "valid").addProperty("recorded_at", "2024-12-10T20:00:00.000000Z");
            loginAs(f.nik);
            RecyclerView top = host(new EdotFragment()).findViewById(R.id.rv_edot_history);
            waitFor(() -> top.getChildCount() == 1);
            assertEquals("11 Des 2024", text(top.getChildAt(0), R.id.tv_log_date));
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    /** Turns GPS on, with a fix in Tahuna or with none yet. */
    private void gps(boolean withFix) {
        LocationManager lm = (LocationManager) context().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // With withFix false the provider is enabled but no location is ever delivered, which
        // leaves a location request waiting with no answer.
        if (!withFix) return;
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(3.6012);
        fix.setLongitude(125.4871);
        // The fix is stamped with the current time.
        fix.setTime(System.currentTimeMillis());
        shadowOf(lm).simulateLocation(fix);
    }

    @Test
    public void approximateLocationGrantUsesTheRealFix() throws Exception {
        loginAs(new PatientFixture(server().store, "Yohana Sasube", 9).nik);
        gps(true);
        FragmentActivity a = host(new EdotFragment());
        EdotFragment edot = (EdotFragment) shown(a);
        // Only coarse location is granted. The result is then delivered directly with request code
        // 300: fine location denied, coarse location granted.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        edot.onRequestPermissionsResult(300,
                new String[] {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
                new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED});
        waitFor(() -> text(a, R.id.tv_location_status).equals("Lokasi siap"));
        // currentLatitude is read by reflection to show that the fragment took the simulated GPS
        // fix rather than leaving the value unset.
        assertEquals(3.6012, (double) field(edot, "currentLatitude"), 1e-9);
    }

    @Test
    public void leavingForHistoryBeforeTheLocationAnswersDoesNotCrash() throws Exception {
        loginAs(new PatientFixture(server().store, "Daud Manoppo", 9).nik);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // No fix is given, so the location request is still waiting when the user leaves for the
        // full history.
        gps(false);
        FragmentActivity a = host(new EdotFragment());
        a.findViewById(R.id.tv_view_all_history).performClick();
        a.getSupportFragmentManager().executePendingTransactions();
        // The test passes if the history list appears and nothing throws while the location
        // request is still pending.
        waitFor(() -> a.findViewById(R.id.rv_history) != null);
    }
}
