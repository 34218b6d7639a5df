/*
 * Plain serializable holder for one region, with getters and setters: its name in several forms, a
 * country code and a phone dialing code, all kept as strings.
 */
package com.pelritix.ride.login.bean;

import java.io.Serializable;

public class RegionsBean implements Serializable {
    /**
     * The region list uses english_name as the row label and shows phone_code after a plus sign
     * that it adds itself.
     */
    private String chinese_name, country_code, english_name, phone_code, local_name;

    public String getChinese_name() {
        return chinese_name;
    }

    public void setChinese_name(String chinese_name) {
        this.chinese_name = chinese_name;
    }

    public String getCountry_code() {
        return country_code;
    }

    public void setCountry_code(String country_code) {
        this.country_code = country_code;
    }

    public String getEnglish_name() {
        return english_name;
    }

    public void setEnglish_name(String english_name) {
        this.english_name = english_name;
    }

    public String getPhone_code() {
        return phone_code;
    }

    public void setPhone_code(String phone_code) {
        this.phone_code = phone_code;
    }

    public String getLocal_name() {
        return local_name;
    }

    public void setLocal_name(String local_name) {
        this.local_name = local_name;
    }

    /**
     * Fields that were never set print as null, for example
     * RegionsBean{chinese_name=null,country_code=null,...}.
     */
    @Override
    public String toString() {
        return "RegionsBean{" +
                "chinese_name=" + chinese_name +
                ",country_code=" + country_code +
                ",english_name=" + english_name +
                ",phone_code=" + phone_code +
                ",local_name=" + local_name +
                "}";
    }
}
