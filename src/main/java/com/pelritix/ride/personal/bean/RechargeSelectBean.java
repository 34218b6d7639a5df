package com.pelritix.ride.personal.bean;

/**
 * A recharge amount (40008) with its gift; checked is the grid's selection.
 */
public class RechargeSelectBean {
    private String id;
    private String amount;
    private String gift;
    private boolean checked;

    public String getId() {
        return id;
    }

    public String getAmount() {
        return amount;
    }

    public String getGift() {
        return gift;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }
}
