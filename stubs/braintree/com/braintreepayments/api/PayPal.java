// Stand-in for the Braintree PayPal entry (billing): the request is accepted and never paid.
package com.braintreepayments.api;

import android.util.Log;

import com.braintreepayments.api.models.PayPalRequest;

public class PayPal {
    public static void requestOneTimePayment(BraintreeFragment fragment, PayPalRequest request) {
        Log.i("PayPal", "one-time payment requested; no payment nonce is created here");
    }
}
