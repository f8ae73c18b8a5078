/*
 * Runs once at process start and hands ApiClient the application context, so later requests can
 * read the stored token.
 */
package com.cymelix.tb.sangihe.app;

import android.app.Application;

import com.cymelix.tb.sangihe.app.data.network.ApiClient;

public class TbApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        ApiClient.init(this);
    }
}
