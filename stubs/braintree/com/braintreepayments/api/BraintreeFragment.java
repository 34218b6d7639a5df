// Stand-in for the Braintree SDK fragment (billing): accepts listeners, never produces a payment.
package com.braintreepayments.api;

import android.app.Activity;

import com.braintreepayments.api.exceptions.InvalidArgumentException;
import com.braintreepayments.api.interfaces.PaymentMethodNonceCreatedListener;

import java.util.ArrayList;
import java.util.List;

public class BraintreeFragment {
    final List<PaymentMethodNonceCreatedListener> listeners = new ArrayList<>();

    private BraintreeFragment() {
    }

    public static BraintreeFragment newInstance(Activity activity, String authorization)
            throws InvalidArgumentException {
        if (activity == null || authorization == null || authorization.isEmpty()) {
            throw new InvalidArgumentException("An activity and an authorization are required");
        }
        return new BraintreeFragment();
    }

    public void addListener(PaymentMethodNonceCreatedListener listener) {
        // Kept but never called here, whereas the Braintree SDK's fragment calls these listeners
        // when a payment nonce is created.
        listeners.add(listener);
    }
}
