/*
 * One vehicle as a map cluster item. The clustering library reads its fixed position through
 * getPosition. The remaining fields are plain setter and getter state carried with the marker: the
 * number, bid, red-packet flag, bike type, power, TypeVo and RedpackRuleVo.
 */
package com.pelritix.ride.map;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.clustering.ClusterItem;
import com.pelritix.ride.map.bean.RedpackRuleVo;
import com.pelritix.ride.map.bean.TypeVo;

/**
 * 地图上的一辆车 (one vehicle marker in the cluster).
 */
public class MyItem implements ClusterItem {

    /**
     * Final and set only in the constructor, so a marker's place cannot change afterwards; a moved
     * vehicle needs a new item in place of this one.
     */
    private final LatLng mPosition;
    private String number;
    private String price;
    private int bid;
    private RedpackRuleVo redpackRuleVo;
    private TypeVo typeVo;
    private String powerPercent;
    private int readpack; // 0 普通车 1 红包车
    private String typeCount;
    private int bikeType; // 1 普通车 2 滑板车

    /**
     * LatLng clamps latitude to -90..90 and wraps longitude into -180..180, so for example lng 190
     * is stored as -170.
     */
    public MyItem(double lat, double lng) {
        mPosition = new LatLng(lat, lng);
    }

    @Override
    public LatLng getPosition() {
        return mPosition;
    }

    /**
     * Returns the same value as getNumber, so the item's title is null until setNumber is called.
     */
    public String getTitle() {
        return number;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public int getBid() {
        return bid;
    }

    public void setBid(int bid) {
        this.bid = bid;
    }

    public RedpackRuleVo getRedpackRuleVo() {
        return redpackRuleVo;
    }

    public void setRedpackRuleVo(RedpackRuleVo redpackRuleVo) {
        this.redpackRuleVo = redpackRuleVo;
    }

    public TypeVo getTypeVo() {
        return typeVo;
    }

    public void setTypeVo(TypeVo typeVo) {
        this.typeVo = typeVo;
    }

    public String getPowerPercent() {
        return powerPercent;
    }

    public void setPowerPercent(String powerPercent) {
        this.powerPercent = powerPercent;
    }

    public int getReadpack() {
        return readpack;
    }

    public void setReadpack(int readpack) {
        this.readpack = readpack;
    }

    public void setTypeCount(String typeCount) {
        this.typeCount = typeCount;
    }

    public int getBikeType() {
        return bikeType;
    }

    public void setBikeType(int bikeType) {
        this.bikeType = bikeType;
    }
}
