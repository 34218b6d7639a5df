/*
 * Serializable membership plan with id, title, planPrice, description, periodMinutes and
 * isRenewable, all as strings. userPlan is the only field with a setter, so the current plan can
 * be marked locally. MembershipAdapter shows or hides its marker from this flag.
 */
package com.pelritix.ride.membership.bean;

import java.io.Serializable;

/**
 * A membership plan (30000). userPlan marks the plan the user holds.
 */
public class MembershipBean implements Serializable {
    private String id;
    private String title;
    private String planPrice;
    private String description;
    private String periodMinutes;
    private String isRenewable;
    private boolean userPlan;

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getPlanPrice() {
        return planPrice;
    }

    public String getDescription() {
        return description;
    }

    public String getPeriodMinutes() {
        return periodMinutes;
    }

    public String getIsRenewable() {
        return isRenewable;
    }

    public boolean isUserPlan() {
        return userPlan;
    }

    public void setUserPlan(boolean userPlan) {
        this.userPlan = userPlan;
    }
}
