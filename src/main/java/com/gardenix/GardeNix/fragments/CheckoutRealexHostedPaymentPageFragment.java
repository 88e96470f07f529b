package com.gardenix.GardeNix.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.gardenix.GardeNix.R;
import com.gardenix.GardeNix.activities.BaseActivity;
import com.gardenix.GardeNix.activities.TabsActivity;
import com.gardenix.GardeNix.utilities.AppManager;
import com.gardenix.GardeNix.utilities.RealexConsumerResponse;
import com.gardenix.GardeNix.utilities.ShoppingCartItem;
import com.gardenix.GardeNix.utilities.ShoppingCartItemOptionValue;
import com.realexpayments.hpp.HPPError;
import com.realexpayments.hpp.HPPManager;
import com.realexpayments.hpp.HPPManagerListener;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CheckoutRealexHostedPaymentPageFragment extends Fragment implements HPPManagerListener<RealexConsumerResponse> {
    Context context;
    FrameLayout frameLayout;

    public CheckoutRealexHostedPaymentPageFragment() {}

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        Log.i("INFO", "Inside CheckoutRealexHostedPaymentPageFragment onAttach(Context)...");

        onAttachToContext(context);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        Log.i("INFO", "Inside CheckoutRealexHostedPaymentPageFragment onAttach(Activity)...");

        onAttachToContext(activity);
    }

    private void onAttachToContext(Context context) {
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.i("INFO", "Inside CheckoutRealexHostedPaymentPageFragment onCreate...");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log.i("INFO", "Inside CheckoutRealexHostedPaymentPageFragment onCreateView...");

        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_checkout_realex_hosted_payment_page, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.i("INFO", "Inside CheckoutRealexHostedPaymentPageFragment onViewCreated...");

        refreshView();
    }

    @Override
    public void onDetach() {
        Log.i("INFO", "Inside CheckoutRealexHostedPaymentPageFragment onDetach...");

        super.onDetach();

        this.context = null;
    }

    public void hppManagerCompletedWithResult(RealexConsumerResponse consumerResponse) {
        Log.i("INFO", "[CheckoutRealexHostedPaymentPageFragment] Realex HPP Operation Succeeded! Response [" + consumerResponse.toString() + "]");

        // Payment processing in the WebView completed successfully
        // 1) Save order details
        // 2) Display alert to user confirming order and payment success
        processSuccessfulPayment();

        // Do not have to display any alert in this situation
        // since the flow would proceed in displayOrderCompleteAlert
        // if everything goes successfully, and likewise for displayChargeProcessingError
    }

    public void hppManagerFailedWithError(HPPError hppError) {
        Log.i("INFO", "[CheckoutRealexHostedPaymentPageFragment] Realex HPP Operation Failed with Error... Error [" + hppError.getLocalizedMessage() + "]");

        // Payment processing in the WebView failed
        // 1) Display alert with error
        String errorMessage = "Your payment failed with the following error: " + hppError.getLocalizedMessage() + ". Please address the error and try again.";
        displayChargeProcessingError(errorMessage);

        // 2) Refresh the UI and allow the user to try again
        refreshView();
    }

    public void hppManagerCancelled() {
        Log.i("INFO", "[CheckoutRealexHostedPaymentPageFragment] Realex HPP Operation Was Cancelled");

        // Payment processing in the WebView was cancelled by the user
        // 1) Display alert with payment cancelled message
        String cancelledMessage = "Payment cancelled. Please try again in order to purchase this item.";
        displayChargeProcessingError(cancelledMessage);

        // 2) Refresh the UI and allow the user to try again
        refreshView();
    }

    private void refreshView() {
        Log.i("INFO", "Refresh View...");

        // Helper strings
        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.gardenix.GardeNix.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String userEmailAddress = sharedPreferences.getString("com.gardenix.GardeNix.KEY_USER_EMAIL_ADDRESS", "");
        String locationId = sharedPreferences.getString("com.gardenix.GardeNix.KEY_LOCATION_ID", "");
        String currencyCode = AppManager.getInstance().appContent.optJSONObject("app").optString("currencyCode");

        // Get fragment parameters
        Bundle args = this.getArguments();
        HashMap<String,Serializable> parametersHashMap = (HashMap<String,Serializable>) args.getSerializable("BUNDLE_PARAMETERS_MAP");
        String chargeAmountDollars = (String) parametersHashMap.get("com.gardenix.GardeNix.KEY_CREDIT_CARD_CHARGE_AMOUNT_DOLLARS");

        Log.i("INFO", "Ready to Load Realex HPP for Charge Amount Dollars [" + chargeAmountDollars + "], Currency Code [" + currencyCode + "]");

        // Get and initialize HPPManager and its required fields
        HPPManager hppManager = new HPPManager();
        hppManager.setHppURL("https://pay.sandbox.realexpayments.com/pay");
        hppManager.setHppRequestProducerURL("https://www.mobile-backend.example/ws/mobile/realexrequestproducer.php");
        hppManager.setHppResponseConsumerURL("https://www.mobile-backend.example/ws/mobile/realexresponseconsumer.php");

        // Specify required fields for the HPPManager
        // Amount is specified in cents, so we multiply the price dollars value by 100 to get the cents amount
        // using math round to handle potential discrepancies w/ rounding, then convert to String with String.valueOf
        int chargeAmountCents = (int) Math.round(Double.valueOf(chargeAmountDollars) * 100);

        hppManager.setMerchantId("YOUR_MERCHANT_ID");
        hppManager.setAccount("internet");
        hppManager.setAmount(String.valueOf(chargeAmountCents));
        hppManager.setCurrency(currencyCode);

        // Set some additional values, which will be propagated into the HPP cloud system
        hppManager.setSupplementaryData("appId", AppManager.getInstance().getAppId());
        hppManager.setSupplementaryData("locationId", locationId);
        hppManager.setSupplementaryData("emailAddress", userEmailAddress);

        // Instantiate the HPP Fragment and position it
        // When you have set all the required fields, all you have to do is instantiate the SDK fragment.
        // This will create a new HPP instance, which you can then insert into your layout
        Fragment hppFragment = hppManager.newInstance();
        FragmentTransaction fragmentTransaction = this.getFragmentManager().beginTransaction();
        fragmentTransaction.add(R.id.fragment_container_hpp, hppFragment);
        fragmentTransaction.commit();

    }

    private void processSuccessfulPayment() {
        Log.i("INFO", "Process Successful Payment...");

        AppManager.getInstance().getCurrencySymbol();

        // Generate the receipt reference ID
        String receiptReferenceId = UUID.randomUUID().toString().replace("-","").substring(0,10).toUpperCase();

        // Get the fragment parameters
        Bundle args = this.getArguments();
        HashMap<String,Serializable> parametersHashMap = (HashMap<String,Serializable>) args.getSerializable("BUNDLE_PARAMETERS_MAP");

        // Get order description based on the shopping cart items
        ArrayList<String> itemDescriptions = new ArrayList<>();
        for (ShoppingCartItem shoppingCartItem : AppManager.getInstance().shoppingCartItems) {
            ArrayList<String> shoppingCartItemOptionValueTitles = new ArrayList<>();
            ArrayList<ShoppingCartItemOptionValue> shoppingCartItemOptionValues = shoppingCartItem.getOptionValues();
            for (ShoppingCartItemOptionValue shoppingCartItemOptionValue : shoppingCartItemOptionValues) {
                shoppingCartItemOptionValueTitles.add(shoppingCartItemOptionValue.getTitle());
            }

            String optionsText = shoppingCartItemOptionValueTitles.isEmpty() ? "" : " (" + TextUtils.join(", ", shoppingCartItemOptionValueTitles) + ")";
            itemDescriptions.add(shoppingCartItem.getItemQuantity() + " x " + shoppingCartItem.getTitle() + optionsText);
        }
        String orderDescription = TextUtils.join(", ", itemDescriptions).replace("&", "and");

        // Get the various dollar values as Strings
        String accountBalanceDollars = (String) parametersHashMap.get("com.gardenix.GardeNix.KEY_ACCOUNT_BALANCE_DOLLARS");
        String accountBalanceDollarsUpdated = (String) parametersHashMap.get("com.gardenix.GardeNix.KEY_ACCOUNT_BALANCE_DOLLARS_UPDATED");
        String referralCodeValue = (String) parametersHashMap.get("com.gardenix.GardeNix.KEY_REFERRAL_CODE_VALUE");

        // Save the order details
        saveOrderDetails(receiptReferenceId, AppManager.getInstance().shoppingCartItems.size(), orderDescription);

        double accountBalanceDollarsValueDouble = Double.valueOf(accountBalanceDollars);
        double accountBalanceDollarsUpdatedValueDouble = Double.valueOf(accountBalanceDollarsUpdated);

        if (accountBalanceDollarsValueDouble != accountBalanceDollarsUpdatedValueDouble) {
            String formattedAccountBalanceValue = String.format(Locale.US, "%.2f", accountBalanceDollarsUpdatedValueDouble);
            BaseActivity activity = (BaseActivity) getActivity();
            activity.updateAccountBalance(formattedAccountBalanceValue);
        }

        // Call the web service to process a referral code account balance credit transaction
        if (!referralCodeValue.isEmpty()) {
            processReferralCodePurchase(referralCodeValue);
        }

        // Get the loyalty points balance data again to reflect the updated loyalty points balance
        BaseActivity activity = (BaseActivity) getActivity();
        activity.getAppContent("com.gardenix.GardeNix.SOURCE_UPDATED_LOYALTY_POINTS_BALANCE_REFRESH");

        // Clear the shopping cart arraylist
        AppManager.getInstance().shoppingCartItems.clear();
    }

    private void displayOrderCompleteAlert(String receiptReferenceId) {
        Log.i("INFO", "Display Order Complete Alert... Order Reference ID [" + receiptReferenceId + "]");

        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setTitle("Order Complete!");
        alertDialog.setMessage("Thank you for your purchase! Your order was successfully processed, and your order reference ID is " + receiptReferenceId + ".");
        alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                        // Display Menu when the payer clicks OK, and do not add it to the fragment manager backstack
                        ((TabsActivity) CheckoutRealexHostedPaymentPageFragment.this.getActivity()).displayFragment("Menu", "Menu", false, null);
                    }
        });
        alertDialog.show();
    }

    private void displayChargeProcessingError(String errorMessage) {
        Log.i("INFO", "Display Charge Processing Error... Message [" + errorMessage + "]");

        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setTitle("Error");
        alertDialog.setMessage(errorMessage);
        alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        alertDialog.show();
    }

    private void processReferralCodePurchase(String referralCode) {
        Log.i("INFO", "Process Referral Code Purchase [" + referralCode + "]");

        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.gardenix.GardeNix.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String locationId = sharedPreferences.getString("com.gardenix.GardeNix.KEY_LOCATION_ID", "");
        String userEmailAddress = sharedPreferences.getString("com.gardenix.GardeNix.KEY_USER_EMAIL_ADDRESS", "");

        // Send parameters to and retrieve response from the web service
        String url = "https://www.mobile-backend.example/ws/mobile/processreferralcodepurchase.php?appid=" +
                Uri.encode(AppManager.getInstance().getAppId()) + "&locationid=" + Uri.encode(locationId) + "&email=" + Uri.encode(userEmailAddress) + "&referralcode=" + Uri.encode(referralCode);

        // Request a response from the provided URL.
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.i("INFO", "Web Service Response (Process Referral Code Purchase) = [" + response.toString() + "]");
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO", "Error in Web Service Response (Process Referral Code Purchase)... Error Message [" + error.getMessage() + "]");
            }
        });

        // Do not cache http request
        jsonObjectRequest.setShouldCache(false);

        // Add the request to the RequestQueue.
        AppManager.getInstance().httpRequestQueue.add(jsonObjectRequest);
        Log.i("INFO", "Invoked Web Service at URL [" + url + "]");
    }

    private void saveOrderDetails(String orderReferenceId, int itemQuantity, String description) {
        Log.i("INFO", "Save Order Details... Order Reference ID [" + orderReferenceId + "], Item Count [" + itemQuantity + "], Order Description [" + description + "]");

        // Save the order details
        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.gardenix.GardeNix.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String userEmailAddress = sharedPreferences.getString("com.gardenix.GardeNix.KEY_USER_EMAIL_ADDRESS", "");
        String locationId = sharedPreferences.getString("com.gardenix.GardeNix.KEY_LOCATION_ID", "");
        String couponCode = "";

        // Get the fragment parameters
        Bundle args = this.getArguments();
        HashMap<String,Serializable> parametersHashMap = (HashMap<String,Serializable>) args.getSerializable("BUNDLE_PARAMETERS_MAP");

        // Get the charge amount in dollars
        String chargeAmountDollars = (String) parametersHashMap.get("com.gardenix.GardeNix.KEY_CREDIT_CARD_CHARGE_AMOUNT_DOLLARS");

        // Get the order amount in dollars, which does not reflect changes such as a discount or gratuity
        String orderAmountDollars = (String) parametersHashMap.get("com.gardenix.GardeNix.KEY_SHOPPING_CART_TOTAL_AMOUNT_DOLLARS");

        // Use a helper Map for Volley request parameters
        Map<String, String> postParams = new HashMap<>();
        postParams.put("appid", AppManager.getInstance().getAppId());
        postParams.put("email", userEmailAddress);
        postParams.put("orderid", orderReferenceId);
        postParams.put("chargeamount", chargeAmountDollars);
        postParams.put("orderamount", orderAmountDollars);
        postParams.put("itemcount", String.valueOf(itemQuantity));
        postParams.put("description", description);
        postParams.put("locationid", locationId);
        postParams.put("couponcode", couponCode);
        String requestedPickupTime = "";
        // A pickup time is not required for certain app configurations, so we verify that a requested pickup time
        // exists in the fragment parameters prior to sending it to the web service.
        Bundle fragmentParametersBundle = this.getArguments();
        HashMap<String, Serializable> paymentDetailFragmentParametersHashMap = (HashMap<String, Serializable>) fragmentParametersBundle.getSerializable("BUNDLE_PARAMETERS_MAP");
        String paymentDetailFragmentRequestedPickupTime = (String) paymentDetailFragmentParametersHashMap.get("com.gardenix.GardeNix.KEY_REQUESTED_PICKUP_TIME_UTC");
        if (paymentDetailFragmentRequestedPickupTime != null) {
            requestedPickupTime = (String) paymentDetailFragmentParametersHashMap.get("com.gardenix.GardeNix.KEY_REQUESTED_PICKUP_TIME_UTC");
        }
        postParams.put("pickuptimeutc", requestedPickupTime);

        // Create a JSONArray to hold the itemized order details
        JSONArray jsonArray = new JSONArray();

        // Create a JSONObject representing the details about each shopping cart item
        for (ShoppingCartItem shoppingCartItem : AppManager.getInstance().shoppingCartItems) {
            // Create a Map to hold order item elements
            Map<String, String> itemMap = new HashMap<>();
            itemMap.put("itemimageurl", shoppingCartItem.getImageUrl());
            itemMap.put("itemquantity", String.valueOf(shoppingCartItem.getItemQuantity()));
            itemMap.put("itemtitle", shoppingCartItem.getTitle());
            itemMap.put("itemcomments", shoppingCartItem.getComments());

            // Obtain this shopping cart item's option values
            ArrayList<String> itemOptionValues = new ArrayList<>();
            ArrayList<ShoppingCartItemOptionValue> shoppingCartItemOptionValues = shoppingCartItem.getOptionValues();
            for (ShoppingCartItemOptionValue shoppingCartItemOptionValue : shoppingCartItemOptionValues) {
                itemOptionValues.add(shoppingCartItemOptionValue.getTitle());
            }

            itemMap.put("itemoptions", TextUtils.join(", ", itemOptionValues));

            // Add the item Map to the JSONArray
            JSONObject jsonObject = new JSONObject(itemMap);
            jsonArray.put(jsonObject);
        }
        postParams.put("orderitems", jsonArray.toString());

        // Prepare, initialize, and add the POST request to the request queue
        JsonObjectRequest saveOrderDetailsJsonObjectRequest = new JsonObjectRequest("https://www.mobile-backend.example/ws/mobile/saveorderdetails.php", new JSONObject(postParams),
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.i("INFO", "Web Service Response (Save Order Details) = [" + response.toString() + "]");
                        if (context == null) {
                            return;
                        }

                        // Display the error message returned by the web service, or confirm the order
                        String errorMessage;
                        try {
                            if (response.getBoolean("error")) {
                                errorMessage = response.getString("errorMessage");
                                displayChargeProcessingError(errorMessage);
                            } else {
                                displayOrderCompleteAlert(orderReferenceId);
                            }
                        } catch (JSONException e) {
                            Log.i("INFO", "Error Parsing JSON (Save Order Details)... Message [" + e.getMessage() + "]");
                            errorMessage = "An unexpected error occurred when processing your payment. Please contact us at support@mobile-backend.example to resolve this issue and mention order reference ID " + orderReferenceId + ".";
                            displayChargeProcessingError(errorMessage);
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO", "Error in Web Service Response (Save Order Details)... Error Message [" + error.getMessage() + "]");
                if (context == null) {
                    return;
                }
                String errorMessage = "An unexpected error occurred when processing your payment. Please contact us at support@mobile-backend.example to resolve this issue and mention order reference ID " + orderReferenceId + ".";
                displayChargeProcessingError(errorMessage);
            }
        });

        // Do not cache http request
        saveOrderDetailsJsonObjectRequest.setShouldCache(false);

        // Add the request to the RequestQueue.
        AppManager.getInstance().httpRequestQueue.add(saveOrderDetailsJsonObjectRequest);
        Log.i("INFO", "Invoked Web Service at URL [https://www.mobile-backend.example/ws/mobile/saveorderdetails.php], Post Parameters [" + postParams.toString() + "]");
    }
}
