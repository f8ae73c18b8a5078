package com.cymelix.tb.sangihe.app.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;

/**
 * Device location for distance sorting: whether a provider is on, the last known fix, and the
 * distance between two points in kilometres.
 */
public class LocationHelper {

    private final LocationManager locationManager;
    private final FusedLocationProviderClient fusedLocationClient;

    public interface LocationCallback {
        /**
         * Called on the main thread; the location is null when the device has no fix yet.
         */
        void onLocationReceived(Location location);

        void onLocationError(String error);
    }

    public LocationHelper(Context context) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(context);
    }

    public boolean isLocationEnabled() {
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    /**
     * The caller checks the location permission first.
     */
    @SuppressLint("MissingPermission")
    public void getCurrentLocation(LocationCallback callback) {
        fusedLocationClient.getLastLocation()
                .addOnSuccessListener(callback::onLocationReceived)
                .addOnFailureListener(e -> callback.onLocationError(e.getMessage()));
    }

    /**
     * Distance along the earth's surface in kilometres.
     */
    public static double calculateDistance(double lat1, double lng1, double lat2, double lng2) {
        float[] results = new float[1];
        Location.distanceBetween(lat1, lng1, lat2, lng2, results);
        return results[0] / 1000.0;
    }
}
