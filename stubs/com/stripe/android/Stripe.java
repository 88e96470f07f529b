/*
 * Stand-in for stripe-android's Stripe client (a billing service; see README). It makes no call
 * to Stripe's servers: createToken answers unpaid (onError) on the main thread, unless test code
 * in this package has switched it to paid, when it answers with a new token.
 */
package com.stripe.android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.stripe.android.model.Card;
import com.stripe.android.model.Token;

public class Stripe {

    /**
     * Set only by test code in this package.
     */
    static boolean paid = false;

    private static int nextTokenNumber = 1;

    public Stripe(Context context, String publishableKey) {

        if (publishableKey == null || publishableKey.isEmpty()) {
            throw new IllegalArgumentException("Invalid Publishable Key: You must use a valid publishable key to create a token.");
        }
    }

    public void createToken(final Card card, final TokenCallback callback) {

        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                if (paid) {
                    callback.onSuccess(new Token("tok_" + card.getLast4() + "_" + (nextTokenNumber++)));
                } else {
                    callback.onError(new Exception("Card payments are not available in this build"));
                }
            }
        });
    }
}
