/*
 * One parking area with type, lat, lng, a red flag and its outline as LatLngBean points.
 * getMapLatLng converts that outline into map LatLng objects.
 */
package com.pelritix.ride.map.bean;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

/**
 * 停车区域: detail is the encoded outline, type "1" recommended, "2" forbidden, "3" restricted.
 */
public class StopAreaBean {

    private String detail;
    private String type;
    private String lat;
    private String lng;
    private boolean red;
    private List<LatLngBean> latLngs;

    public String getDetail() {
        return detail;
    }

    public String getType() {
        return type;
    }

    public String getLat() {
        return lat;
    }

    public String getLng() {
        return lng;
    }

    public boolean isRed() {
        return red;
    }

    public void setRed(boolean red) {
        this.red = red;
    }

    public List<LatLngBean> getLatLngs() {
        return latLngs;
    }

    /**
     * Builds a new list on every call by parsing each point with Double.parseDouble. A null
     * latLngs list, or a null or non-numeric coordinate, makes it throw; an empty outline gives an
     * empty list.
     */
    public List<LatLng> getMapLatLng() {
        List<LatLng> list = new ArrayList<>();
        for (LatLngBean bean : getLatLngs()) {
            list.add(new LatLng(Double.parseDouble(bean.getLatitude()), Double.parseDouble(bean.getLongitude())));
        }
        return list;
    }
}
