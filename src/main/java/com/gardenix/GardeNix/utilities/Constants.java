package com.gardenix.GardeNix.utilities;

import android.graphics.Color;

public class Constants {

    public enum PaymentProcessor { STRIPE, REALEX, MONERIS }

    /**
     * The processor this build charges through: the update-card row and member billing use Stripe.
     */
    public static final PaymentProcessor PAYMENT_PROCESSOR = PaymentProcessor.STRIPE;

    public static final int COLOR_WHITE = Color.WHITE;
}
