// Stand-in for the maps-utils MarkerManager (only its type is used).
package com.google.maps.android;

import com.google.android.gms.maps.GoogleMap;

public class MarkerManager {
    public MarkerManager(GoogleMap map) {
    }
}
