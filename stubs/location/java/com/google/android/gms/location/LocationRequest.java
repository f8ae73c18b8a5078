/*
 * Stand-in for Google Play services location (com.google.android.gms:play-services-location),
 * whose client needs the Play services app, which this host does not have. Only the members the
 * app calls, answering from Android's own LocationManager.
 */
package com.google.android.gms.location;

public class LocationRequest {

    private int priority = Priority.PRIORITY_BALANCED_POWER_ACCURACY;
    /**
     * Play services' create() defaults to one hour instead.
     */
    private long interval = 60000;

    public static LocationRequest create() {
        return new LocationRequest();
    }

    public LocationRequest setPriority(int priority) {
        this.priority = priority;
        return this;
    }

    public LocationRequest setInterval(long millis) {
        this.interval = millis;
        return this;
    }

    public int getPriority() {
        return priority;
    }

    public long getInterval() {
        return interval;
    }
}
