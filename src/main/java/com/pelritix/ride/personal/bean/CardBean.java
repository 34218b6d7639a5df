package com.pelritix.ride.personal.bean;

import java.util.List;

/**
 * Card list of the 40009 answer: the default card id and the saved cards.
 */
public class CardBean {
    private String defaultPaymentId;
    private List<CardListBean> paymentList;

    public String getDefaultPaymentId() {
        return defaultPaymentId;
    }

    public List<CardListBean> getPaymentList() {
        return paymentList;
    }

    public void setPaymentList(List<CardListBean> paymentList) {
        this.paymentList = paymentList;
    }
}
