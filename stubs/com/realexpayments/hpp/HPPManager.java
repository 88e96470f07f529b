/*
 * Stand-in for the Realex Payments HPP SDK's manager (a billing service; see README): it keeps the
 * payment page's settings and makes the page fragment. The page answers unpaid; only test code in
 * this package may switch it to paid.
 */
package com.realexpayments.hpp;

import android.app.Fragment;
import android.os.Bundle;

import java.util.HashMap;

public class HPPManager {

    /** Set only by test code in this package: the page then answers paid. */
    static boolean paid = false;

    private String hppURL;
    private String hppRequestProducerURL;
    private String hppResponseConsumerURL;
    private String merchantId;
    private String account;
    private String amount;
    private String currency;
    private final HashMap<String, String> supplementaryData = new HashMap<String, String>();

    public void setHppURL(String hppURL) {

        this.hppURL = hppURL;
    }

    public void setHppRequestProducerURL(String hppRequestProducerURL) {

        this.hppRequestProducerURL = hppRequestProducerURL;
    }

    public void setHppResponseConsumerURL(String hppResponseConsumerURL) {

        this.hppResponseConsumerURL = hppResponseConsumerURL;
    }

    public void setMerchantId(String merchantId) {

        this.merchantId = merchantId;
    }

    public void setAccount(String account) {

        this.account = account;
    }

    public void setAmount(String amount) {

        this.amount = amount;
    }

    public void setCurrency(String currency) {

        this.currency = currency;
    }

    public void setSupplementaryData(String key, String value) {

        this.supplementaryData.put(key, value);
    }

    /**
     * A new payment page for these settings.
     */
    public Fragment newInstance() {

        Bundle arguments = new Bundle();
        arguments.putString("HPP_URL", hppURL);
        arguments.putString("HPP_REQUEST_PRODUCER_URL", hppRequestProducerURL);
        arguments.putString("HPP_RESPONSE_CONSUMER_URL", hppResponseConsumerURL);
        arguments.putString("MERCHANT_ID", merchantId);
        arguments.putString("ACCOUNT", account);
        arguments.putString("AMOUNT", amount);
        arguments.putString("CURRENCY", currency);
        arguments.putSerializable("SUPPLEMENTARY_DATA", new HashMap<String, String>(supplementaryData));

        HPPManagerFragment fragment = new HPPManagerFragment();
        fragment.setArguments(arguments);
        return fragment;
    }
}
