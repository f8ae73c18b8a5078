package com.cymelix.tb.sangihe.app.data.network;

public class ServerConfig {
    /**
     * Retrofit rejects a base URL without a trailing slash; keep it.
     */
    public static final String BASE_URL = "https://health-portal.example/api/";
    public static final String STORAGE_URL = "https://health-portal.example/storage/";
}
