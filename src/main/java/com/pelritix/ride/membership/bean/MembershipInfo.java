package com.pelritix.ride.membership.bean;

import java.io.Serializable;

/**
 * The user's membership (20027). An empty throughTime means it renews automatically at renewDate;
 * otherwise it ends at throughTime (both Unix seconds).
 */
public class MembershipInfo implements Serializable {
    private String id;
    private String membershipPlanId;
    private String throughTime;
    private String renewDate;
    private Plan plan;

    public String getId() {
        return id;
    }

    public String getMembershipPlanId() {
        return membershipPlanId;
    }

    public String getThroughTime() {
        return throughTime;
    }

    public String getRenewDate() {
        return renewDate;
    }

    public Plan getPlan() {
        return plan;
    }

    public static class Plan implements Serializable {
        private String title;
        private String periodMinutes;

        public String getTitle() {
            return title;
        }

        public String getPeriodMinutes() {
            return periodMinutes;
        }
    }
}
