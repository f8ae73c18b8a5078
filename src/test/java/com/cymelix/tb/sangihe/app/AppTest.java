package com.cymelix.tb.sangihe.app;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.cymelix.tb.sangihe.app.data.network.ApiClient;
import com.cymelix.tb.sangihe.app.utils.PreferencesManager;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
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
            shadowOf(Looper.getMainLooper()).idle();
            if (idleNetwork() && condition.getAsBoolean()) return;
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
