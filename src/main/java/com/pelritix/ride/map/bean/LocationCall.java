/*
 * Immutable position fix: the constructor sets all four values, and there are only getters
 * afterwards.
 */
package com.pelritix.ride.map.bean;

/**
 * One position fix handed to LocationClient.LocationCallBack.
 */
public class LocationCall {

    private double lat;
    private double lon;
    private float accuracy;
    /**
     * Stored as given, so it can be null if the caller passes no address.
     */
    private String myAddress;

    public LocationCall(double lat, double lon, float accuracy, String myAddress) {
        this.lat = lat;
        this.lon = lon;
        this.accuracy = accuracy;
        this.myAddress = myAddress;
    }

    public double getLat() {
        return lat;
    }

    public double getLon() {
        return lon;
    }

    public float getAccuracy() {
        return accuracy;
    }

    public String getMyAddress() {
        return myAddress;
    }
}
