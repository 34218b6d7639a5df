/*
 * Holds a card number and an expiration date as strings. toString prints both, and there are no
 * getters.
 */
package com.pelritix.ride.personal.bean;

/**
 * Masked card of CardPaymentBean.
 */
public class CreditCardBean {
    private String cardNumber;
    private String expirationDate;

    @Override
    public String toString() {
        return "CreditCardBean{" +
                "cardNumber=" + cardNumber +
                ",expirationDate=" + expirationDate +
                "}";
    }
}
