/*
 * Read-only holder pairing an update url with its content text; both stay null unless set
 * reflectively.
 */
package com.pelritix.ride.map.bean;

public class ApkUpdateBean {

    private String url;
    private String content;

    public String getUrl() {
        return url;
    }

    public String getContent() {
        return content;
    }
}
