/*
 * Read-only image reference: a path plus a width and height kept as strings, which must be parsed
 * before any size arithmetic.
 */
package com.pelritix.ride.map.bean;

public class ImageVo {

    private String path;
    private String width;
    private String height;

    public String getPath() {
        return path;
    }

    public String getWidth() {
        return width;
    }

    public String getHeight() {
        return height;
    }
}
