/*
 * Stand-in for stripe-android's TokenCallback (a billing service; see README): the answer to
 * Stripe.createToken.
 */
package com.stripe.android;

import com.stripe.android.model.Token;

public interface TokenCallback {

    void onError(Exception error);

    void onSuccess(Token token);
}
