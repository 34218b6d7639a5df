/*
 * Pairs a PersonalUserInfoBean with a PersonalUseInfoBean as one personal-center record, each part
 * with a getter and setter.
 */
package com.pelritix.ride.personal.bean;

/**
 * 个人中心bean。
 */
public class PersonalCenterBean {
    private PersonalUserInfoBean userInfo;
    private PersonalUseInfoBean useInfo;

    public PersonalUserInfoBean getUserInfo() {
        return userInfo;
    }

    public void setUserInfo(PersonalUserInfoBean userInfo) {
        this.userInfo = userInfo;
    }

    public PersonalUseInfoBean getUseInfo() {
        return useInfo;
    }

    public void setUseInfo(PersonalUseInfoBean useInfo) {
        this.useInfo = useInfo;
    }

    /**
     * Both parts must be set before toString, which calls toString on each and throws
     * NullPointerException on a null part.
     */
    @Override
    public String toString() {
        return "PersonalCenterBean{" +
                "userInfo=" + userInfo.toString() +
                ",useInfo=" + useInfo.toString() +
                "}";
    }
}
