/*
 * Mutable menu entry pairing an image resource id with a title. imageId is 0 and title is null
 * until their setters run.
 */
package com.pelritix.ride.map.bean;

public class MenuListBean {

    private int imageId;
    private String title;

    public int getImageId() {
        return imageId;
    }

    public void setImageId(int imageId) {
        this.imageId = imageId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
