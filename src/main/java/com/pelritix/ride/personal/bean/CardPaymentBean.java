/*
 * Holds the credit card of one payment as a CreditCardBean, with a plain getter and setter.
 */
package com.pelritix.ride.personal.bean;

/**
 * 支付卡详情。
 */
public class CardPaymentBean {
    private CreditCardBean creditCard;

    public CreditCardBean getCreditCard() {
        return creditCard;
    }

    public void setCreditCard(CreditCardBean creditCard) {
        this.creditCard = creditCard;
    }

    /**
     * toString calls creditCard.toString(), so it throws NullPointerException while creditCard is
     * unset.
     */
    @Override
    public String toString() {
        return "CardPaymentBean{" +
                "creditCard=" + creditCard.toString() +
                "}";
    }
}
