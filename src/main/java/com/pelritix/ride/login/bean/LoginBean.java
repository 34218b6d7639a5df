/*
 * Read-only holder for the login reply fields: there are no setters or constructor arguments, so
 * the private fields stay null unless something sets them reflectively.
 */
package com.pelritix.ride.login.bean;

/**
 * The "data" object of a successful login (requestType 10002 or 10001).
 */
public class LoginBean {
    private String uId, nickName, industryId, token, authStatus;

    public String getuId() {
        return uId;
    }

    public String getNickName() {
        return nickName;
    }

    public String getIndustryId() {
        return industryId;
    }

    public String getToken() {
        return token;
    }

    public String getAuthStatus() {
        return authStatus;
    }
}
