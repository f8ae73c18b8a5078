package com.cymelix.tb.sangihe.app;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.cymelix.tb.sangihe.app.data.network.ApiClient;
import com.cymelix.tb.sangihe.app.utils.PreferencesManager;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import stub.server.StandInServer;
import stub.server.Store;

/**
 * Base of the app's tests: the stand-in server runs in-process (one per Robolectric sandbox), and
 * the app is pointed at it with -Dtb.server before ServerConfig is first read.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    private static StandInServer server;

    protected StandInServer server() {
        return server;
    }

    @Before
    public void startServer() throws Exception {
        synchronized (AppTest.class) {
            if (server == null) {
                server = StandInServer.start(0);
                System.setProperty("tb.server", server.baseUrl());
            }
        }
    }

    /** A reply still in flight would otherwise reach the next test's main looper. */
    @After
    public void awaitReplies() {
        waitFor(() -> true);
    }

    protected Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Runs the main looper until, right after it, the condition holds and no request is in flight:
     * replies come on OkHttp's threads, and a reply may start the next request.
     */
    protected static void waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 400; i++) {
            // A reply is posted to the looper before its call stops counting as in flight.
            boolean quiet = idleNetwork();
            shadowOf(Looper.getMainLooper()).idle();
            if (quiet && idleNetwork() && condition.getAsBoolean()) return;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("condition not reached");
    }

    private static boolean idleNetwork() {
        return ((OkHttpClient) ApiClient.getClient().callFactory()).dispatcher().runningCallsCount() == 0;
    }

    /** A chat consultation in the store between the given patient, initiator and doctor. */
    protected JsonObject consultation(int patientId, int initiatorId, int doctorId, String status) {
        JsonObject c = new JsonObject();
        c.addProperty("patient_id", patientId);
        c.addProperty("initiator_id", initiatorId);
        c.addProperty("doctor_id", doctorId);
        c.addProperty("status", status);
        c.addProperty("consultation_type", "chat");
        c.addProperty("subject", "Uji " + System.nanoTime());
        c.addProperty("complaint", "Batuk dan demam");
        return server.store.insert("consultations", c);
    }

    protected void message(JsonObject consultation, int userId, String text) {
        JsonObject m = new JsonObject();
        m.add("consultation_id", consultation.get("id"));
        m.addProperty("user_id", userId);
        m.addProperty("message", text);
        m.addProperty("message_type", "text");
        server.store.insert("consultation_messages", m);
    }

    /** Hosts a fragment in the container the app's dashboard gives it. */
    protected static FragmentActivity host(Fragment fragment) {
        FragmentActivity a = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        FrameLayout container = new FrameLayout(a);
        container.setId(R.id.fragment_container);
        a.setContentView(container);
        a.getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, fragment).commitNow();
        return a;
    }

    /** The screen shown in the app's fragment container. */
    protected static Fragment shown(FragmentActivity a) {
        return a.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /** The rows of a list laid out on a tall screen, so that every item is bound. */
    protected static List<View> rows(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 5000);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) rows.add(list.getChildAt(i));
        return rows;
    }

    /** A private field's value, read by reflection. */
    protected static Object field(Object owner, String name) throws Exception {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    protected static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    protected static String text(Activity a, int id) {
        return text(a.getWindow().getDecorView(), id);
    }

    /** Logs in through the stand-in's login endpoint and stores the session as the app does. */
    protected JsonObject loginAs(String nik) throws Exception {
        String body = "{\"login\":\"" + nik + "\",\"password\":\"password123\"}";
        Request request = new Request.Builder().url(server.baseUrl() + "/api/login")
                .post(RequestBody.create(body, MediaType.get("application/json"))).build();
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            JsonObject reply = StandInServer.parse(response.body().string());
            JsonObject user = reply.getAsJsonObject("user");
            PreferencesManager prefs = new PreferencesManager(context());
            prefs.saveToken(Store.str(reply, "token"));
            prefs.saveUser(Store.str(user, "id"), Store.str(user, "name"), Store.str(user, "email"), Store.str(user, "role"));
            if (user.get("patient").isJsonObject()) prefs.savePatientId(Store.str(user.getAsJsonObject("patient"), "id"));
            return user;
        }
    }
}
