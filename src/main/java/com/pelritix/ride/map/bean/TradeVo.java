/*
 * Serializable holder of a single amount string, so a FinishBikeState holding it can be serialized
 * whole.
 */
package com.pelritix.ride.map.bean;

import java.io.Serializable;

public class TradeVo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String amount;

    public String getAmount() {
        return amount;
    }
}
