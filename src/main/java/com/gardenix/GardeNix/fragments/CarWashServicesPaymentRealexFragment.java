/*
 * Works out how much of a selected program's price the stored account balance covers, charges any
 * remainder through a hosted payment page fragment, then records the order with a backend service
 * and moves on to the wash-code screen. onViewCreated computes creditCardChargeAmountDollars,
 * which displayHostedPaymentPage and saveOrderDetails both read later, and either opens the
 * payment page or, when nothing is owed, goes straight to processSuccessfulPayment. The
 * HPPManagerListener callbacks continue the flow: success leads to processSuccessfulPayment and
 * saveOrderDetails, while failure or cancellation shows an error and reopens the payment page. The
 * arguments' parameter map is shared by every step, and the balance and order reference ID are
 * written into it as the flow proceeds.
 */
package com.gardenix.GardeNix.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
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
import com.realexpayments.hpp.HPPError;
import com.realexpayments.hpp.HPPManager;
import com.realexpayments.hpp.HPPManagerListener;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CarWashServicesPaymentRealexFragment extends Fragment implements HPPManagerListener<RealexConsumerResponse> {

    /**
     * Needed to build every AlertDialog; it is cleared in onDetach, and the Volley callbacks check
     * it before showing anything.
     */
    Context context = null;
    FrameLayout frameLayout;
    /**
     * The card portion of the order in currency units; it is set once in onViewCreated and reused
     * for the payment page amount and the "chargeamount" post field.
     */
    double creditCardChargeAmountDollars;


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.i("INFO", "Inside CarWashServicesPaymentRealexFragment onAttach(Context)...");
        onAttachToContext(context);
    }



    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.i("INFO", "Inside CarWashServicesPaymentRealexFragment onAttach(Activity)...");
        onAttachToContext(activity);
    }



    private void onAttachToContext(Context context) {
        this.context = context;
    }



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("INFO", "Inside CarWashServicesPaymentRealexFragment onCreate...");
    }



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("INFO", "Inside CarWashServicesPaymentRealexFragment onCreateView...");
        return inflater.inflate(R.layout.fragment_car_wash_services_payment_realex, container, false);
    }



    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.i("INFO", "Inside CarWashServicesPaymentRealexFragment onViewCreated...");

        // Expected to hold the program name and price; later steps read and write the same map
        // under further keys.
        HashMap<String, String> bundleMap = (HashMap<String, String>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        String programName = bundleMap.get("com.gardenix.GardeNix.KEY_SELECTED_PROGRAM_NAME");
        String programPrice = bundleMap.get("com.gardenix.GardeNix.KEY_SELECTED_PROGRAM_PRICE");
        Log.i("INFO", "Retrieved Payment Parameters for Program [" + programName + "], Price [" + programPrice + "], Currency Code [" + AppManager.getInstance().appContent.optJSONObject("app").optString("currencyCode") + "]");

        //
        // Apply available account balance to the order
        //
        String currencySymbolString = AppManager.getInstance().getCurrencySymbol();
        // The balance read when the view is first created stays with the arguments, so a recreated
        // view works from the same price and balance as the first one.
        if (!bundleMap.containsKey("com.gardenix.GardeNix.KEY_ACCOUNT_BALANCE_DOLLARS")) {
            bundleMap.put("com.gardenix.GardeNix.KEY_ACCOUNT_BALANCE_DOLLARS", AppManager.getInstance().appContent.optJSONObject("balance").optString("balanceAmount"));
        }
        String accountBalanceAmount = bundleMap.get("com.gardenix.GardeNix.KEY_ACCOUNT_BALANCE_DOLLARS");
        // An empty balance counts as zero; a non-numeric value would make Double.valueOf throw.
        double accountBalanceDollars = accountBalanceAmount.isEmpty() ? 0 : Double.valueOf(accountBalanceAmount);
        // A missing or empty price makes the order amount zero, which then falls through to the
        // no-charge branch.
        double orderAmountDollars = (programPrice == null || programPrice.isEmpty()) ? 0 : Double.valueOf(programPrice);
        creditCardChargeAmountDollars = orderAmountDollars - accountBalanceDollars;
        double updatedAccountBalanceDollars;
        double minimumChargeAmountDollars = AppManager.getInstance().getMinimumChargeAmount();
        // The card never pays less than the minimum charge. With a minimum of 0.50: an order of 10
        // with balance 3 charges 7 and empties the balance; with balance 9.80 the shortfall of
        // 0.20 is raised to 0.50 and the balance drops to 9.80 − 9.50 = 0.30; with balance 12
        // nothing is charged and 2 remains.
        if (creditCardChargeAmountDollars >= minimumChargeAmountDollars) {
            updatedAccountBalanceDollars = 0;
            creditCardChargeAmountDollars = (orderAmountDollars - accountBalanceDollars);
        } else if (creditCardChargeAmountDollars < minimumChargeAmountDollars && creditCardChargeAmountDollars > 0) {
            creditCardChargeAmountDollars = minimumChargeAmountDollars;
            updatedAccountBalanceDollars = (accountBalanceDollars - (orderAmountDollars - creditCardChargeAmountDollars));
        } else {
            creditCardChargeAmountDollars = 0;
            updatedAccountBalanceDollars = (accountBalanceDollars - orderAmountDollars);
        }
        Log.i("INFO", "Account Balance [" + accountBalanceAmount + "], Account Balance Updated [" + String.format(Locale.US, "%.2f", updatedAccountBalanceDollars) + "], Program Price [" + programPrice + "], Credit Card Charge Amount [" + String.format(Locale.US, "%.2f", creditCardChargeAmountDollars) + "]");

        // Stored as a two-decimal string so the computed charge travels with the map to later
        // screens.
        bundleMap.put("com.gardenix.GardeNix.KEY_CREDIT_CARD_CHARGE_AMOUNT_DOLLARS", String.format(Locale.US, "%.2f", creditCardChargeAmountDollars));
        // The new balance is sent to the activity here, before any card payment starts, and only
        // when some balance was used.
        if (accountBalanceDollars != updatedAccountBalanceDollars) {
            ((BaseActivity) getActivity()).updateAccountBalance(String.format(Locale.US, "%.2f", updatedAccountBalanceDollars));
        }


        if (creditCardChargeAmountDollars > 0) {
            // The explanatory dialog appears only when balance was applied; the payment page opens
            // when it is dismissed, so the user sees the split first.
            if (accountBalanceDollars != updatedAccountBalanceDollars) {
                String appliedAmount = String.format(Locale.US, "%.2f", (accountBalanceDollars - updatedAccountBalanceDollars));
                AlertDialog alertDialog = new AlertDialog.Builder(context).create();
                alertDialog.setTitle(AppManager.getLocalizedString("com.gardenix.GardeNix.STRING_CONGRATULATIONS"));
                alertDialog.setMessage("We were able to apply " + currencySymbolString + appliedAmount + " from your account balance to this order. The remaining payment amount is " + currencySymbolString + String.format(Locale.US, "%.2f", creditCardChargeAmountDollars) + " and your new account balance is " + currencySymbolString + String.format(Locale.US, "%.2f", updatedAccountBalanceDollars) + ".");
                alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        displayHostedPaymentPage();
                    }
                });
                alertDialog.show();
            } else {
                displayHostedPaymentPage();
            }
        } else {
            // With no card charge, the hosted payment page is skipped entirely and dismissing this
            // dialog records the order directly.
            AlertDialog alertDialog = new AlertDialog.Builder(context).create();
            alertDialog.setTitle(AppManager.getLocalizedString("com.gardenix.GardeNix.STRING_CONGRATULATIONS"));
            alertDialog.setMessage("Your account balance of " + currencySymbolString + accountBalanceAmount + " was enough to fully cover this " + currencySymbolString + programPrice + " order, so no additional payment is needed. Your new account balance is " + currencySymbolString + String.format(Locale.US, "%.2f", updatedAccountBalanceDollars) + ".");
            alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    processSuccessfulPayment();
                }
            });
            alertDialog.show();
        }
    }



    @Override
    public void onDetach() {
        Log.i("INFO", "Inside CarWashServicesPaymentRealexFragment onDetach...");
        super.onDetach();
        //
        // All dependencies on the context must be removed here
        //
        this.context = null;
    }



    /**
     * Called by the HPP library when the payment succeeds; the response is only logged, and the
     * order is then saved.
     */
    public void hppManagerCompletedWithResult(RealexConsumerResponse hppResponse) {
        Log.i("INFO", "[CarWashServicesPaymentRealexFragment] Realex HPP Operation Succeeded! Response [" + hppResponse.toString() + "]");
        processSuccessfulPayment();
    }



    /**
     * After the error dialog, a new payment page fragment is added so the user can try again at
     * once.
     */
    public void hppManagerFailedWithError(HPPError error) {
        Log.i("INFO", "[CarWashServicesPaymentRealexFragment] Realex HPP Operation Failed with Error... Error [" + error.getLocalizedMessage() + "]");
        displayChargeProcessingError("Your payment failed with the following error: " + error.getLocalizedMessage() + ". Please address the error and try again.");
        displayHostedPaymentPage();
    }



    /**
     * Handled like a failure: an explanatory dialog, then a fresh payment page.
     */
    public void hppManagerCancelled() {
        Log.i("INFO", "[CarWashServicesPaymentRealexFragment] Realex HPP Operation Was Cancelled");
        displayChargeProcessingError("Payment cancelled. Please try again in order to purchase this item.");
        displayHostedPaymentPage();
    }



    /**
     * Configures an HPPManager with the request producer, response consumer and payment URLs, the
     * charge amount and the currency, then adds the fragment it builds into this layout's HPP
     * container.
     */
    private void displayHostedPaymentPage() {
        Log.i("INFO", "Display Hosted Payment Page...");

        //
        // Invoke Realex Hosted Payment Page in Fragment
        //
        HPPManager hppManager = new HPPManager();
        SharedPreferences preferences = AppManager.getInstance().getSharedPreferences("com.gardenix.GardeNix.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String emailAddress = preferences.getString("com.gardenix.GardeNix.KEY_USER_EMAIL_ADDRESS", "");
        String locationId = preferences.getString("com.gardenix.GardeNix.KEY_LOCATION_ID", "");
        HashMap<String, String> bundleMap = (HashMap<String, String>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        String currencyCode = AppManager.getInstance().appContent.optJSONObject("app").optString("currencyCode");
        hppManager.setHppURL("https://pay.sandbox.realexpayments.com/pay");
        hppManager.setHppRequestProducerURL("https://www.mobile-backend.example/ws/mobile/realexrequestproducer.php");
        hppManager.setHppResponseConsumerURL("https://www.mobile-backend.example/ws/mobile/realexresponseconsumer.php");
        // Converts to minor units with rounding rather than truncation, so 12.50 becomes 1250 and
        // a value like 7.0049999 still becomes 700.
        int amountInCents = (int) Math.round(creditCardChargeAmountDollars * 100);

        hppManager.setMerchantId("YOUR_REALEX_MERCHANT_ID");
        hppManager.setAccount("internet");
        hppManager.setAmount(String.valueOf(amountInCents));
        hppManager.setCurrency(currencyCode);

        // The app ID, location and email go along as supplementary data, so the payment request
        // carries the same identifiers that saveOrderDetails posts.
        hppManager.setSupplementaryData("appId", AppManager.getInstance().getAppId());
        hppManager.setSupplementaryData("locationId", locationId);
        hppManager.setSupplementaryData("emailAddress", emailAddress);

        // Each call commits a new add transaction into the same container.
        Fragment hppManagerFragment = hppManager.newInstance();
        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
        fragmentTransaction.add(R.id.fragment_container_hpp, hppManagerFragment);
        fragmentTransaction.commit();
    }



    private void processSuccessfulPayment() {
        Log.i("INFO", "Process Successful Payment...");

        //
        // Generate a 10-character upper-case reference ID from a random UUID
        //
        String orderReferenceId = UUID.randomUUID().toString().replaceFirst("-", "").substring(0,10).toUpperCase();

        HashMap<String, String> bundleMap = (HashMap<String, String>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        String orderDescription = bundleMap.get("com.gardenix.GardeNix.KEY_SELECTED_PROGRAM_NAME");
        // The order always contains one item, the selected program.
        int itemCount = 1;
        saveOrderDetails(orderReferenceId, itemCount, orderDescription);
    }



    /**
     * Shows the reference ID and navigates only when the user taps OK.
     */
    private void displayOrderCompleteAlert(String orderReferenceId) {
        Log.i("INFO", "Display Order Complete Alert... Order Reference ID [" + orderReferenceId + "]");
        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setTitle("Order Complete!");
        alertDialog.setMessage("Thank you for your purchase! Your order was successfully processed, and your order reference ID is " + orderReferenceId + ".");
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                displayNextView(orderReferenceId);
            } } );
        alertDialog.show();
    }



    private void displayNextView(String orderReferenceId) {
        Log.i("INFO", "Display Next View...");

        HashMap<String, String> bundleMap = (HashMap<String, String>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        // The reference ID is added to the shared map so the wash-code screen gets it along with
        // the program details and the charge amount.
        bundleMap.put("com.gardenix.GardeNix.KEY_ORDER_REFERENCE_ID", orderReferenceId);
        ((TabsActivity) getActivity()).displayFragment("CarWashServicesWashCode", "", false, bundleMap);
    }



    private void displayChargeProcessingError(String errorMessage) {
        Log.i("INFO", "Display Charge Processing Error... Message [" + errorMessage + "]");
        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setTitle("Error");
        alertDialog.setMessage(errorMessage);
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            } } );
        alertDialog.show();
    }



    /**
     * Posts the order as JSON, with "chargeamount" holding the card portion and "orderamount" the
     * full program price, and with "orderitems" as a JSON array string holding one entry of
     * quantity and title.
     */
    private void saveOrderDetails(final String orderReferenceId, final int itemCount, final String selectedProgramName) {
        Log.i("INFO", "Save Order Details... Order Reference ID [" + orderReferenceId + "], Item Count [" + itemCount + "], Order Description [" + selectedProgramName + "]");
        SharedPreferences preferences = AppManager.getInstance().getSharedPreferences("com.gardenix.GardeNix.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String emailAddress = preferences.getString("com.gardenix.GardeNix.KEY_USER_EMAIL_ADDRESS", "");
        String locationId = preferences.getString("com.gardenix.GardeNix.KEY_LOCATION_ID", "");
        HashMap<String, String> bundleMap = (HashMap<String, String>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        String orderAmount = bundleMap.get("com.gardenix.GardeNix.KEY_SELECTED_PROGRAM_PRICE");
        Map<String, String> postParams = new HashMap<String, String>();
        postParams.put("appid", AppManager.getInstance().getAppId());
        postParams.put("email", emailAddress);
        postParams.put("orderid", orderReferenceId);
        postParams.put("chargeamount", String.format(Locale.US, "%.2f", creditCardChargeAmountDollars));
        postParams.put("orderamount", orderAmount);
        postParams.put("itemcount", String.valueOf(itemCount));
        postParams.put("description", selectedProgramName);
        postParams.put("locationid", locationId);
        postParams.put("couponcode", "");
        JSONArray jsonArray = new JSONArray();
        Map<String, String> itemMap = new HashMap<String, String>();
        itemMap.put("itemquantity", String.valueOf(itemCount));
        itemMap.put("itemtitle", selectedProgramName);
        jsonArray.put(new JSONObject(itemMap));
        postParams.put("orderitems", jsonArray.toString());
        Response.Listener<JSONObject> asyncResponseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                Log.i("INFO", "Web Service Response (Save Order Details) = [" + jsonObject.toString() + "]");
                // The response can arrive after the fragment has detached; without a context the
                // dialogs cannot be built, so the result is only logged.
                if (context == null) {
                    return;
                }
                try {
                    // A true "error" flag means the order was rejected, and the server's message
                    // is shown; a missing flag throws JSONException and leads to the catch block.
                    boolean status = jsonObject.getBoolean("error");
                    if (status) {
                        String errorMessage = jsonObject.getString("errorMessage");
                        displayChargeProcessingError(errorMessage);
                    } else {
                        displayOrderCompleteAlert(orderReferenceId);
                    }
                } catch (JSONException e) {
                    Log.i("INFO", "Error Parsing JSON (Execute Charge)... Message [" + e.getMessage() + "]");
                    // The message includes the reference ID, which exists even though the order
                    // may not have been recorded.
                    displayChargeProcessingError("An unexpected error occurred when processing your payment. Please contact us at " + "support@mobile-backend.example" + " to resolve this issue and mention order reference ID " + orderReferenceId + ".");
                }
            }
        };
        // Network or HTTP failures reach this listener; it shows the same message as a parse
        // failure, guarded by the same context check.
        Response.ErrorListener asyncErrorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO", "Error in Web Service Response (Save Order Details)... Error Message [" + error.getMessage() + "]");
                if (context == null) {
                    return;
                }
                displayChargeProcessingError("An unexpected error occurred when processing your payment. Please contact us at " + "support@mobile-backend.example" + " to resolve this issue and mention order reference ID " + orderReferenceId + ".");
            }
        };
        // Passing a JSON body to JsonObjectRequest makes Volley send it as a POST.
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest("https://www.mobile-backend.example/ws/mobile/saveorderdetails.php", new JSONObject(postParams), asyncResponseListener, asyncErrorListener);
        // Caching is turned off so a queued or repeated save never returns a stored response
        // instead of reaching the server.
        jsonObjectRequest.setShouldCache(false);
        AppManager.getInstance().httpRequestQueue.add(jsonObjectRequest);
        Log.i("INFO", "Invoked Web Service at URL [" + "https://www.mobile-backend.example/ws/mobile/saveorderdetails.php" + "], Post Parameters [" + postParams.toString() + "]");
    }



}
