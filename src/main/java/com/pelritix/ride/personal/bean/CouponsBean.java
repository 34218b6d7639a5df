package com.pelritix.ride.personal.bean;

/**
 * A coupon of the user; type "1" means value is a percentage off, else an amount.
 */
public class CouponsBean {
    private String id;
    private CouponVo couponVo;

    public String getId() {
        return id;
    }

    public CouponVo getCouponVo() {
        return couponVo;
    }

    public static class CouponVo {
        private String type;
        private String value;
        private String end_time;

        public String getType() {
            return type;
        }

        public String getValue() {
            return value;
        }

        public String getEnd_time() {
            return end_time;
        }
    }
}
