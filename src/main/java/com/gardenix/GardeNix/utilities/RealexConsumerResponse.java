package com.gardenix.GardeNix.utilities;

import java.io.Serializable;

/**
 * The answer of the Realex response consumer (realexresponseconsumer.php) that the hosted payment
 * page hands to TabsActivity when a payment completes. The payment page fills the fields from the
 * consumer's JSON, whose names are these in lower_case_with_underscores, through the no-argument
 * constructor.
 */
public class RealexConsumerResponse implements Serializable {

    private String merchantId;
    private String account;
    private String orderId;
    private String amount;
    private String authCode;
    private String timestamp;
    private String sha1hash;
    private String result;
    private String message;
    private String cvnResult;
    private String pasRef;
    private String batchId;

    public RealexConsumerResponse() {
    }

    @Override
    public String toString() {

        return "RealexConsumerResponse [Merchant ID [" + merchantId + "], Account [" + account + "], Order ID [" + orderId + "], Amount [" + amount + "], Auth Code [" + authCode + "], Timestamp [" + timestamp + "], SHA1 Hash [" + sha1hash + "], Result [" + result + "], Message [" + message + "], CVN Result [" + cvnResult + "], PAS Ref [" + pasRef + "], Batch ID [" + batchId + "]]";
    }
}
