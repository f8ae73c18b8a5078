/*
 * Stand-in for Google Play services location (com.google.android.gms:play-services-location),
 * whose client needs the Play services app, which this host does not have. Only the members the
 * app calls, answering from Android's own LocationManager.
 */
package com.google.android.gms.location;

public final class Priority {

    public static final int PRIORITY_HIGH_ACCURACY = 100;
    public static final int PRIORITY_BALANCED_POWER_ACCURACY = 102;

    private Priority() {
    }
}
