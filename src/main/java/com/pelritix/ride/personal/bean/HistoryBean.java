/*
 * Serializable record of one ride, which lets it travel as an Intent or Bundle extra. Every value
 * is kept as a string, so readers parse numbers themselves and must allow for null or empty text.
 */
package com.pelritix.ride.personal.bean;

import java.io.Serializable;

/**
 * One ride of the trip history (30023); stamps are Unix seconds, distance in metres.
 */
public class HistoryBean implements Serializable {
    private String id;
    private String number;
    private String groupRide;
    private String date;
    /**
     * The ride's duration is endStamp minus startStamp, in seconds, which CommonUtils.setTime can
     * show. For example, 1700 and 2225 give 525, shown as "08:45".
     */
    private String startStamp;
    private String endStamp;
    private String startTime;
    private String rideAmount;
    /**
     * Metres, so "2500" means 2.5 km.
     */
    private String distance;
    private String calorie;
    private String carbon;
    private String orbit;
    /**
     * The coordinates are text. Double.parseDouble throws on null or empty input, so callers need
     * to check before parsing.
     */
    private String startLat;
    private String startLng;
    private String endLat;
    private String endLng;

    public String getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    public String getGroupRide() {
        return groupRide;
    }

    public String getDate() {
        return date;
    }

    public String getStartStamp() {
        return startStamp;
    }

    public String getEndStamp() {
        return endStamp;
    }

    public String getStartTime() {
        return startTime;
    }

    public String getRideAmount() {
        return rideAmount;
    }

    public String getDistance() {
        return distance;
    }

    public String getCalorie() {
        return calorie;
    }

    public String getCarbon() {
        return carbon;
    }

    public String getOrbit() {
        return orbit;
    }

    public String getStartLat() {
        return startLat;
    }

    public String getStartLng() {
        return startLng;
    }

    public String getEndLat() {
        return endLat;
    }

    public String getEndLng() {
        return endLng;
    }
}
