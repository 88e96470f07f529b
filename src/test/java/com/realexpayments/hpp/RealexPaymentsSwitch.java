package com.realexpayments.hpp;

/**
 * Test code only: switches the Realex payment page stand-in to answer paid (or back to unpaid).
 */
public class RealexPaymentsSwitch {

    public static void answerPaid(boolean paid) {

        HPPManager.paid = paid;
    }
}
