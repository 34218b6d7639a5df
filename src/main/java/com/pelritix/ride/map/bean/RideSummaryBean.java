/*
 * Serializable summary holding rideUser, duration, rideAmount and amount as strings. Being
 * Serializable lets FinishBikeState's list of these be serialized along with it.
 */
package com.pelritix.ride.map.bean;

import java.io.Serializable;

public class RideSummaryBean implements Serializable {

    private static final long serialVersionUID = 1L;

    private String rideUser;
    private String duration;
    private String rideAmount;
    private String amount;

    public String getRideUser() {
        return rideUser;
    }

    public String getDuration() {
        return duration;
    }

    public String getRideAmount() {
        return rideAmount;
    }

    public String getAmount() {
        return amount;
    }
}
