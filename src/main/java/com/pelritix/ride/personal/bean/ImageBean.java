/*
 * Serializable holder of three strings for one image: an address, a width and a height, each kept
 * as text. In ImageUploadService the same object first carries a local file path in imageUrls, and
 * a successful upload replaces it with the address the server returns.
 */
package com.pelritix.ride.personal.bean;

import java.io.Serializable;

public class ImageBean implements Serializable{
    private String imageUrls;
    private String imageWidths;
    private String imageHeights;

    public String getImageUrls() {
        return imageUrls;
    }

    public void setImageUrls(String imageUrls) {
        this.imageUrls = imageUrls;
    }

    public String getImageWidths() {
        return imageWidths;
    }

    public void setImageWidths(String imageWidths) {
        this.imageWidths = imageWidths;
    }

    public String getImageHeights() {
        return imageHeights;
    }

    public void setImageHeights(String imageHeights) {
        this.imageHeights = imageHeights;
    }

    /**
     * Null fields print as "null" through string concatenation, so this toString does not throw.
     */
    @Override
    public String toString() {
        return "ImageBean{" +
                "imageUrls=" + imageUrls +
                ",imageWidths=" + imageWidths +
                ",imageHeights=" + imageHeights +
                "}";
    }
}
