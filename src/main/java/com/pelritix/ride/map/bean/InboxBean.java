/*
 * One inbox message with id, title, content, dateStamp and status. Besides checked, status is the
 * only field with a setter, so it can be changed locally after parsing.
 */
package com.pelritix.ride.map.bean;

public class InboxBean {

    private String id;
    private String title;
    private String content;
    private String dateStamp;
    private String status;
    /**
     * Starts false and changes only through setChecked.
     */
    private boolean checked;

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }

    public String getDateStamp() {
        return dateStamp;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }
}
