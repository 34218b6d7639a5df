/*
 * Asks the platform geocoder for one match and joins that address's lines into one text.
 */
package com.pelritix.ride.common;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;

import com.google.android.gms.maps.model.LatLng;

import java.util.List;
import java.util.Locale;

/**
 * Street address of a point (blocking; call it off the main thread). "" when none is known.
 */
public class ReverseGeocode {

    public static String getAddressFromLatLng(Context context, LatLng latLng) {
        try {
            List<Address> list = new Geocoder(context, Locale.getDefault()).getFromLocation(latLng.latitude, latLng.longitude, 1);
            if (list == null || list.isEmpty()) {
                return "";
            }
            Address address = list.get(0);
            StringBuilder sb = new StringBuilder();
            // Lines are joined with ", ": three lines a, b, c give "a, b, c"; a max index of -1
            // skips the loop and gives "".
            for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
                if (sb.length() > 0) {
                    sb.append(", ");
                }
                sb.append(address.getAddressLine(i));
            }
            return sb.toString();
        } catch (Exception e) {
            return "";
        }
    }
}
