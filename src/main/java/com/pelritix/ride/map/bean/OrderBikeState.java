/*
 * Plain mutable holder that pairs two time strings with a BikeVo and an rid. Each accessor reads
 * or writes its field directly, with no parsing or checks, so any field left unset stays null.
 */
package com.pelritix.ride.map.bean;

/**
 *
 *  订单编号，开锁时间，加锁时间
 *
 */
public class OrderBikeState {

    /**
     * 开锁时间
     */
    private String date;
    /**
     * 加锁时间
     */
    private String out_date;

    private BikeVo bikeVo;
    private String rid;

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getOut_date() {
        return out_date;
    }

    public void setOut_date(String out_date) {
        this.out_date = out_date;
    }

    public BikeVo getBikeVo() {
        return bikeVo;
    }

    /**
     * Stores the given reference, so changes made through it show up in getBikeVo.
     */
    public void setBikeVo(BikeVo bikeVo) {
        this.bikeVo = bikeVo;
    }

    public String getRid() {
        return rid;
    }

    public void setRid(String rid) {
        this.rid = rid;
    }
}
