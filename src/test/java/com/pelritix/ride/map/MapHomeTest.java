package com.pelritix.ride.map;

import static org.junit.Assert.assertFalse;

import com.pelritix.ride.map.activity.MainActivity;

import org.junit.Test;

public class MapHomeTest extends MapTestBase {
    @Test
    public void showsNearbyVehicles() {
        signIn("600100200");
        MainActivity activity = startMap();
        waitFor(() -> !map(activity).getMarkers().isEmpty());
        assertFalse(map(activity).getPolygons().isEmpty());
    }
}
