package com.stripe.android;

/**
 * The test side of the Stripe stand-in: switches createToken between unpaid (the default) and
 * paid. Only tests can reach it.
 */
public class StripePaidSwitch {

    public static void setPaid(boolean paid) {

        Stripe.paid = paid;
    }
}
