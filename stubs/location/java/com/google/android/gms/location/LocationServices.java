/*
 * Stand-in for Google Play services location (com.google.android.gms:play-services-location),
 * whose client needs the Play services app, which this host does not have. Only the members the
 * app calls, answering from Android's own LocationManager.
 */
package com.google.android.gms.location;

import android.content.Context;

public class LocationServices {

    public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        return new FusedLocationProviderClient(context);
    }
}
