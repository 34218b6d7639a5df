/*
 * Read-only holder of the coupon_num and area_ids strings; both stay null unless set reflectively.
 */
package com.pelritix.ride.map.bean;

public class RedpackRuleVo {

    private String coupon_num;
    private String area_ids;

    public String getCoupon_num() {
        return coupon_num;
    }

    public String getArea_ids() {
        return area_ids;
    }
}
