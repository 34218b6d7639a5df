/*
 * Read-only holder of data, power, mac, date, bikeType and tcpConnected, plus a RedpackRuleVo and
 * a BoundaryArea. All scalar values are strings; bikeType here is a String while MyItem keeps an
 * int.
 */
package com.pelritix.ride.map.bean;

public class LockBean {

    private String data;
    private String power;
    private String mac;
    private String date;
    private String bikeType;
    private String tcpConnected;
    private RedpackRuleVo redpackRule;
    /**
     * Named cityVo although its type is BoundaryArea; getCityVo returns that area.
     */
    private BoundaryArea cityVo;

    public String getData() {
        return data;
    }

    public String getPower() {
        return power;
    }

    public String getMac() {
        return mac;
    }

    public String getDate() {
        return date;
    }

    public String getBikeType() {
        return bikeType;
    }

    public String getTcpConnected() {
        return tcpConnected;
    }

    public RedpackRuleVo getRedpackRule() {
        return redpackRule;
    }

    public BoundaryArea getCityVo() {
        return cityVo;
    }
}
