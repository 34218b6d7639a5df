/*
 * Read-only advertisement holder with id, title and an ImageVo. toString concatenates the three
 * fields, so a null one prints as "null".
 */
package com.pelritix.ride.map.bean;

public class AdvertisementBean {

    private String id;
    private String title;
    private ImageVo imageVo;

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public ImageVo getImageVo() {
        return imageVo;
    }

    @Override
    public String toString() {
        return "AdvertisementBean{id=" + id + ", title=" + title + ", imageVo=" + imageVo + "}";
    }
}
