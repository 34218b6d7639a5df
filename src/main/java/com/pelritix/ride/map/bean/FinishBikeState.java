/*
 * Serializable holder of balancePay, balance, a TradeVo and a list of RideSummaryBean. Both nested
 * types are Serializable too, which serializing the whole object needs. The list's own
 * implementation must also be serializable.
 */
package com.pelritix.ride.map.bean;

import java.io.Serializable;
import java.util.List;

public class FinishBikeState implements Serializable {

    private static final long serialVersionUID = 1L;

    private String balancePay;
    private String balance;
    private TradeVo tradeVo;
    private List<RideSummaryBean> rideList;

    public String getBalancePay() {
        return balancePay;
    }

    public String getBalance() {
        return balance;
    }

    public TradeVo getTradeVo() {
        return tradeVo;
    }

    public List<RideSummaryBean> getRideList() {
        return rideList;
    }
}
