// Stand-in for the Google Maps SDK OnMapReadyCallback (Play services map client is not available here).
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
