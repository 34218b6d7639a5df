/*
 * Serializable holder of one area_detail string, so it can be serialized together with the objects
 * that contain it.
 */
package com.pelritix.ride.map.bean;

import java.io.Serializable;

public class BoundaryArea implements Serializable {

    private static final long serialVersionUID = 1L;

    private String area_detail;

    public String getArea_detail() {
        return area_detail;
    }
}
