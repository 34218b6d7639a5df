/*
 * Read-only vehicle record with gLat and gLng as doubles, unlike the strings in BikeVo. It also
 * carries price, powerPercent, readpack, bikeType, typeCount and the TypeVo and RedpackRuleVo
 * objects. Most fields line up with MyItem's setters, except bid: it is a String here and an int
 * in MyItem, so copying it needs a conversion such as Integer.parseInt.
 */
package com.pelritix.ride.map.bean;

public class NearbyBike {

    private String bid;
    private String number;
    private double gLat;
    private double gLng;
    private String price;
    private String powerPercent;
    private int readpack;
    private int bikeType;
    private String typeCount;
    private TypeVo typeVo;
    private RedpackRuleVo redpackRuleVo;

    public String getBid() {
        return bid;
    }

    public String getNumber() {
        return number;
    }

    public double getgLat() {
        return gLat;
    }

    public double getgLng() {
        return gLng;
    }

    public String getPrice() {
        return price;
    }

    public String getPowerPercent() {
        return powerPercent;
    }

    public int getReadpack() {
        return readpack;
    }

    public int getBikeType() {
        return bikeType;
    }

    public String getTypeCount() {
        return typeCount;
    }

    public TypeVo getTypeVo() {
        return typeVo;
    }

    public RedpackRuleVo getRedpackRuleVo() {
        return redpackRuleVo;
    }
}
