/*
 * Describes one health facility as read by Gson, plus a distance worked out on the device.
 * Coordinates stay as text and are parsed on every call through parseCoordinate, which maps null
 * or non-numeric text to 0. The caller computes kilometres from those numbers and stores them with
 * setDistance, after which getFormattedDistance turns them into display text.
 */
package com.cymelix.tb.sangihe.app.models;

import com.google.gson.annotations.SerializedName;

import java.util.Locale;

/**
 * Model untuk fasilitas kesehatan (faskes)
 */
public class FaskesInfo {

    @SerializedName("name")
    private String name;

    /**
     * puskesmas, rumah_sakit_kabupaten, rumah_sakit_provinsi, pustu or klinik. FaskesAdapter
     * switches on it, so a null type throws there.
     */
    @SerializedName("type")
    private String type;

    /**
     * Display label of type.
     */
    @SerializedName("type_name")
    private String typeName;

    /**
     * Street address alone; the search matches against it.
     */
    @SerializedName("address")
    private String address;

    /**
     * Address with its region, shown on the card and in the detail dialog.
     */
    @SerializedName("full_address")
    private String fullAddress;

    @SerializedName("phone")
    private String phone;

    /**
     * Kept as text, since coordinates may arrive as strings; Gson also reads a JSON number into a
     * String field. Use getLatitudeDouble / getLongitudeDouble.
     */
    @SerializedName("latitude")
    private String latitude;

    /**
     * Same text rules as latitude; parsed by getLongitudeDouble.
     */
    @SerializedName("longitude")
    private String longitude;

    /**
     * Kilometres from the device, set by the caller after a location fix. Not part of the JSON.
     */
    private transient double distance;

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public String getTypeName() {
        return typeName;
    }

    public String getAddress() {
        return address;
    }

    public String getFullAddress() {
        return fullAddress;
    }

    public String getPhone() {
        return phone;
    }

    /**
     * 0 when the latitude is missing or not a number; callers treat 0 as "no coordinates".
     */
    public double getLatitudeDouble() {
        return parseCoordinate(latitude);
    }

    /**
     * Like getLatitudeDouble: 0 for a missing or non-numeric longitude.
     */
    public double getLongitudeDouble() {
        return parseCoordinate(longitude);
    }

    public double getDistance() {
        return distance;
    }

    public void setDistance(double distance) {
        this.distance = distance;
    }

    /**
     * "850 m" below one kilometre, otherwise "2.3 km" (decimal separator of the default locale).
     * "-" while no distance has been set.
     */
    public String getFormattedDistance() {
        // Covers the unset default of 0 as well as any negative value a caller might store.
        if (distance <= 0) {
            return "-";
        }
        if (distance < 1) {
            // Metres are rounded to the nearest whole number, so 0.4567 km gives round(456.7) =
            // "457 m"; 12.36 km falls through to the next line and gives "12.4 km".
            return String.format(Locale.getDefault(), "%d m", Math.round(distance * 1000));
        }
        return String.format(Locale.getDefault(), "%.1f km", distance);
    }

    private static double parseCoordinate(String value) {
        if (value == null) {
            return 0;
        }
        // Surrounding spaces are trimmed first, so " 3.6 " parses as 3.6; text such as "abc"
        // throws NumberFormatException and becomes 0.
        try {
            return Double.parseDouble(value.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
