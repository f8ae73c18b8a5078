/*
 * Builds one Retrofit instance lazily and shares it through static fields. Its OkHttp interceptor
 * gives every request a JSON Accept header and, when a token is stored, an Authorization header.
 * Retrofit callbacks are posted to the main looper. init must run before the first request, or no
 * token is ever attached. errorMessage pulls the server's message out of a failed response.
 */
package com.cymelix.tb.sangihe.app.data.network;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.cymelix.tb.sangihe.app.utils.PreferencesManager;

import org.json.JSONObject;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * One Retrofit instance for the whole app. The Bearer token is read from PreferencesManager on
 * every request, so a login or logout takes effect without rebuilding the client.
 */
public class ApiClient {

    /**
     * The application context rather than an Activity's, so holding it in a static field does not
     * keep any screen alive.
     */
    private static Context appContext;
    private static Retrofit retrofit;

    /**
     * Called by the Application, so that getClient() can reach the stored token.
     */
    public static void init(Context context) {
        appContext = context.getApplicationContext();
    }

    public static Retrofit getClient() {
        // Built only on the first call and reused after that, so ServerConfig.BASE_URL and the
        // interceptor are fixed for the life of the process.
        if (retrofit == null) {
            OkHttpClient client = new OkHttpClient.Builder()
                    .addInterceptor(chain -> {
                        // header() replaces any Accept value a service method set, rather than
                        // adding a second one.
                        Request.Builder request = chain.request().newBuilder()
                                .header("Accept", "application/json");
                        // A new PreferencesManager is created for each request; if init has not
                        // run, the request goes out without Authorization instead of failing.
                        String token = appContext != null ? new PreferencesManager(appContext).getToken() : null;
                        // Only a null token skips the header, so a request made while logged out
                        // carries no Authorization at all.
                        if (token != null) {
                            request.header("Authorization", "Bearer " + token);
                        }
                        return chain.proceed(request.build());
                    })
                    .build();
            retrofit = new Retrofit.Builder()
                    .baseUrl(ServerConfig.BASE_URL)
                    .client(client)
                    .addConverterFactory(GsonConverterFactory.create())
                    // Callbacks run on the main thread, where they touch views.
                    .callbackExecutor(command -> new Handler(Looper.getMainLooper()).post(command))
                    .build();
        }
        return retrofit;
    }

    /** The server's "message" from an error body, else the fallback. */
    public static String errorMessage(Response<?> response, String fallback) {
        // Any parse or read failure, a body that is not a JSON object, or a missing "message" key
        // all end in the fallback; exceptions are swallowed.
        try {
            if (response.errorBody() != null) {
                // Reading errorBody().string() consumes the one-shot body, so the caller cannot
                // read the error body again after this call.
                JSONObject obj = new JSONObject(response.errorBody().string());
                if (obj.has("message")) return obj.getString("message");
            }
        } catch (Exception ignored) {}
        return fallback;
    }
}
