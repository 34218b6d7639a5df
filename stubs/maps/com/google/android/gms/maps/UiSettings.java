// Stand-in for the Google Maps SDK UiSettings (Play services map client is not available here).
package com.google.android.gms.maps;

public final class UiSettings {
    UiSettings() {
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
    }
}
