/*
 * Serializable holder of a user's profile, with every value kept as a string.
 * CommonUtils.saveUserInfo copies every field except phone into preferences, mapping null or the
 * text "null" to an empty string.
 */
package com.pelritix.ride.personal.bean;

import java.io.Serializable;

/**
 * userInfo of the 20008 answer. gender "1" man / "2" woman; email_auth "0"/"1"/"2";
 * invite_code is the user's own invitation code.
 */
public class EditUserInfoBean implements Serializable {
    private String firstname;
    private String lastname;
    private String gender;
    private String email;
    private String email_auth;
    private String phone;
    /**
     * Saved as "sp_phone_code". logOut then keeps it under "phone_login_phone_code".
     */
    private String phoneCode;
    private String invite_code;

    public String getFirstname() {
        return firstname;
    }

    public String getLastname() {
        return lastname;
    }

    public String getGender() {
        return gender;
    }

    public String getEmail() {
        return email;
    }

    public String getEmail_auth() {
        return email_auth;
    }

    public String getPhoneCode() {
        return phoneCode;
    }

    public String getInvite_code() {
        return invite_code;
    }

    /**
     * Prints every field, including phone and email, so whatever logs this writes those values
     * out.
     */
    @Override
    public String toString() {
        return "EditUserInfoBean{" +
                "firstname=" + firstname +
                ",lastname=" + lastname +
                ",gender=" + gender +
                ",email=" + email +
                ",email_auth=" + email_auth +
                ",phone=" + phone +
                ",phoneCode=" + phoneCode +
                ",invite_code=" + invite_code +
                "}";
    }
}
