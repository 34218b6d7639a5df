/*
 * Four ride totals, each held as a string and read only through getters. toString lists all four
 * for logging.
 */
package com.pelritix.ride.personal.bean;

/**
 * useInfo of the 20001 answer: ride totals of the user.
 */
public class PersonalUseInfoBean {
    /**
     * Text as received, so it may be null if the answer lacks it.
     */
    private String activeDay;
    private String distance;
    private String calorie;
    private String carbon;

    public String getActiveDay() {
        return activeDay;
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

    @Override
    public String toString() {
        return "PersonalUseInfoBean{" +
                "activeDay=" + activeDay +
                ",distance=" + distance +
                ",calorie=" + calorie +
                ",carbon=" + carbon +
                "}";
    }
}
