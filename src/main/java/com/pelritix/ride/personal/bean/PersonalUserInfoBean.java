/*
 * Plain holder of a user's profile fields for the personal center, with one getter and setter per
 * field and no checks or conversions. Every field, money included, is kept as a String, so any
 * arithmetic or status test is left to the caller.
 */
package com.pelritix.ride.personal.bean;

/**
 * 个人中心用户信息bean。
 */
public class PersonalUserInfoBean {
    private String authStatus;
    private String industryId;
    /**
     * Stored as text exactly as set; nothing here parses it or checks its format.
     */
    private String money;
    private String nickName;
    private String phone;
    private String uId;
    private String headUrl;
    /**
     * The underscore in the field name carries into its accessors, getInvite_code and
     * setInvite_code.
     */
    private String invite_code;

    public String getHeadUrl() {
        return headUrl;
    }

    public void setHeadUrl(String headUrl) {
        this.headUrl = headUrl;
    }

    public String getInvite_code() {
        return invite_code;
    }

    public void setInvite_code(String invite_code) {
        this.invite_code = invite_code;
    }

    public String getAuthStatus() {
        return authStatus;
    }

    public void setAuthStatus(String authStatus) {
        this.authStatus = authStatus;
    }

    public String getMoney() {
        return money;
    }

    public void setMoney(String money) {
        this.money = money;
    }

    public String getIndustryId() {
        return industryId;
    }

    public void setIndustryId(String industryId) {
        this.industryId = industryId;
    }

    public String getNickName() {
        return nickName;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getuId() {
        return uId;
    }

    public void setuId(String uId) {
        this.uId = uId;
    }

    /**
     * Concatenates every field; unset fields appear as "null" rather than causing an exception.
     */
    @Override
    public String toString() {
        return "PersonalUserInfoBean{" +
                "authStatus=" + authStatus +
                ",industryId=" + industryId +
                ",money=" + money +
                ",nickName=" + nickName +
                ",phone=" + phone +
                ",uId=" + uId +
                ",headUrl=" + headUrl +
                ",invite_code=" + invite_code +
                "}";
    }
}
