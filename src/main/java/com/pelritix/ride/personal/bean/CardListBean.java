package com.pelritix.ride.personal.bean;

/**
 * One saved card: its id, brand and last four digits.
 */
public class CardListBean {
    private String id;
    private String brand;
    private String last4;

    public String getId() {
        return id;
    }

    public String getBrand() {
        return brand;
    }

    public String getLast4() {
        return last4;
    }
}
