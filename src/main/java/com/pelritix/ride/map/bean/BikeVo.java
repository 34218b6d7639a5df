/*
 * Read-only record of a vehicle's bid, number, gLat and gLng. All four are kept as strings, so the
 * coordinates must be parsed into numbers before being placed on a map.
 */
package com.pelritix.ride.map.bean;

public class BikeVo {

    private String bid;
    private String number;
    private String gLat;
    private String gLng;

    public String getBid() {
        return bid;
    }

    public String getNumber() {
        return number;
    }

    public String getgLat() {
        return gLat;
    }

    public String getgLng() {
        return gLng;
    }
}
