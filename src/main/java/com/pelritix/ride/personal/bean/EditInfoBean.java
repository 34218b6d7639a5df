/*
 * Serializable wrapper around one EditUserInfoBean, exposed through a plain getter and setter.
 */
package com.pelritix.ride.personal.bean;

import java.io.Serializable;

public class EditInfoBean implements Serializable {
    private EditUserInfoBean userInfo;

    public EditUserInfoBean getUserInfo() {
        return userInfo;
    }

    public void setUserInfo(EditUserInfoBean userInfo) {
        this.userInfo = userInfo;
    }

    /**
     * toString dereferences userInfo, so it throws NullPointerException until setUserInfo has
     * stored a non-null value.
     */
    @Override
    public String toString() {
        return "CardInfoBean{" +
                "cardListUserInfoBean=" + userInfo.toString() +
                "}";
    }
}
