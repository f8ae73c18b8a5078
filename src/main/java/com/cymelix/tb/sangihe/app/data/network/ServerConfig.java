package com.cymelix.tb.sangihe.app.data.network;

public class ServerConfig {
    /**
     * The JVM system property tb.server (scheme, host and port) points the app at another
     * server; without it the addresses below stay as they are.
     */
    private static final String SERVER = System.getProperty("tb.server");

    /**
     * Retrofit rejects a base URL without a trailing slash; keep it.
     */
    public static final String BASE_URL = SERVER != null ? SERVER + "/api/" : "https://health-portal.example/api/";
    public static final String STORAGE_URL = SERVER != null ? SERVER + "/storage/" : "https://health-portal.example/storage/";
}
