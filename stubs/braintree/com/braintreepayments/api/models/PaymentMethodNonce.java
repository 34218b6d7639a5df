// Stand-in for the Braintree payment nonce model (billing).
package com.braintreepayments.api.models;

public abstract class PaymentMethodNonce {
    protected String nonce;

    public String getNonce() {
        return nonce;
    }
}
