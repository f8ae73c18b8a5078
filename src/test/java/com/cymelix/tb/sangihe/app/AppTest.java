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

import com.cymelix.tb.sangihe.app.data.network.ApiClient;
import com.cymelix.tb.sangihe.app.utils.PreferencesManager;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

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
