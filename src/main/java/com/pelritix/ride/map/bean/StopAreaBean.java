package com.pelritix.ride.map.bean;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.PolyUtil;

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

    /**
     * The vertices sent as latLngs, or else the ones decoded from detail.
     */
    public List<LatLngBean> getLatLngs() {
        if (latLngs == null || latLngs.isEmpty()) {
            latLngs = new ArrayList<>();
            if (detail != null && detail.length() > 0) {
                for (LatLng latLng : PolyUtil.decode(detail)) {
                    LatLngBean bean = new LatLngBean();
                    bean.setLatitude(latLng.latitude + "");
                    bean.setLongitude(latLng.longitude + "");
                    latLngs.add(bean);
                }
            }
        }
        return latLngs;
    }

    public List<LatLng> getMapLatLng() {
        List<LatLng> list = new ArrayList<>();
        for (LatLngBean bean : getLatLngs()) {
            list.add(new LatLng(Double.parseDouble(bean.getLatitude()), Double.parseDouble(bean.getLongitude())));
        }
        return list;
    }
}
