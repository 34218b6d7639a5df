// Stand-in for the Braintree PayPal account nonce model (billing).
package com.braintreepayments.api.models;

public class PayPalAccountNonce extends PaymentMethodNonce {
    private String firstName;
    private String lastName;

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }
}
