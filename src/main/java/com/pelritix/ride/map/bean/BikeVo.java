package com.pelritix.ride.map.bean;

public class BikeVo {

    private String number;
    private String gLat;
    private String gLng;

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
