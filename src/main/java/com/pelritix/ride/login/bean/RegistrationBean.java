package com.pelritix.ride.login.bean;

/**
 * The "data" object of the sign-up profile upload (requestType 20005, type 1). result "1" = ok.
 */
public class RegistrationBean {
    private String result;

    public String getResult() {
        return result;
    }
}
