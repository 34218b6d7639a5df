/*
 * Read-only number and bikeType of the ridden vehicle, with bikeType kept as a string here.
 */
package com.pelritix.ride.map.bean;

public class RunBikeVo {

    private String number;
    private String bikeType;

    public String getNumber() {
        return number;
    }

    public String getBikeType() {
        return bikeType;
    }
}
