/*
 * Tests the wash code screen, which show opens with a map of service, program and time-charge keys
 * plus either an order reference or a transaction id. The fake backend's state JSON is seeded with
 * orders and read back for issued wash codes and transactions; one test swaps in a request handler
 * that fails late. Answers arrive asynchronously, so each test waits on a visible effect: the code
 * text leaving its placeholder, a dialog appearing, a button enabling or a log line. Together the
 * tests cover a code kept in preferences across a restart, waiting on a pre-authorised
 * transaction, backend errors, and answers that come after the user left.
 */
package com.gardenix.GardeNix.fragments;

import static com.gardenix.GardeNix.fragments.CarWashServicesTest.click;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.gardenix.GardeNix.AppTest;
import com.gardenix.GardeNix.R;
import com.gardenix.GardeNix.activities.TabsActivity;

import java.util.HashMap;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

public class CarWashServicesWashCodeTest extends AppTest {

    /**
     * Service id 1 and time charge N are the same in every test; only the program id and name
     * vary.
     */
    private HashMap<String, String> purchase(String programId, String programName) {

        HashMap<String, String> parameters = new HashMap<String, String>();
        parameters.put("com.gardenix.GardeNix.KEY_SELECTED_SERVICE_ID", "1");
        parameters.put("com.gardenix.GardeNix.KEY_SELECTED_PROGRAM_ID", programId);
        parameters.put("com.gardenix.GardeNix.KEY_SELECTED_PROGRAM_NAME", programName);
        parameters.put("com.gardenix.GardeNix.KEY_TIME_CHARGE", "N");
        return parameters;
    }

    /**
     * A pre-authorised purchase carries KEY_TRANSACTION_ID and no order reference, and the tests
     * expect the screen to wait for that transaction to complete.
     */
    private HashMap<String, String> preauthorisedExpress(String transactionId) {

        HashMap<String, String> parameters = purchase("express", "Express Wash");
        parameters.put("com.gardenix.GardeNix.KEY_TRANSACTION_ID", transactionId);
        return parameters;
    }

    private static String text(TabsActivity tabs, int id) {

        // Throws ClassCastException if the view is not a TextView, and NullPointerException if the
        // id is not in the current layout.
        return ((TextView) tabs.findViewById(id)).getText().toString();
    }

    @Test
    public void paidOrderGetsCodeKeptAcrossRestartUntilFinished() throws Exception {

        signIn("sam@example.com");
        backend.state.getJSONObject("orders").put("ORDER7", new JSONObject().put("email", "sam@example.com").put("redeemed", false));
        TabsActivity tabs = startTabs();
        HashMap<String, String> parameters = purchase("deluxe", "Deluxe Wash");
        parameters.put("com.gardenix.GardeNix.KEY_ORDER_REFERENCE_ID", "ORDER7");
        show(tabs, "CarWashServicesWashCode", parameters);

        // The code text starts as five dots, so any other text means the backend's code has been
        // shown.
        waitUntil(() -> !text(tabs, R.id.text_car_wash_services_wash_code).equals("....."));
        // Entry 0 is taken as this order's code; the length check after the restart shows that no
        // second code was requested.
        JSONObject issued = backend.state.getJSONArray("washCodes").getJSONObject(0);
        assertEquals("ORDER7", issued.getString("orderId"));
        assertEquals(issued.getString("washCode"), text(tabs, R.id.text_car_wash_services_wash_code));
        assertEquals("Free Vacuum " + issued.getString("freeVacuumCode"), text(tabs, R.id.text_car_wash_services_free_vacuum_code));
        assertEquals(issued.getString("barcodeValue"), preferences().getString("com.gardenix.GardeNix.KEY_WASH_BARCODE_PURCHASE", ""));
        ImageView barcode = (ImageView) tabs.findViewById(R.id.img_car_wash_services_barcode_top_screen);
        // The barcode image is drawn asynchronously, so the test waits for a drawable with an
        // intrinsic height of 100.
        waitUntil(() -> barcode.getDrawable() != null && barcode.getDrawable().getIntrinsicHeight() == 100);

        // A restart opens the first tab, CarWashServices, which shows the kept code
        TabsActivity restarted = Robolectric.buildActivity(TabsActivity.class).setup().get();
        assertTrue(currentFragment(restarted) instanceof CarWashServicesWashCodeFragment);
        assertEquals(issued.getString("washCode"), text(restarted, R.id.text_car_wash_services_wash_code));
        assertEquals("Deluxe Wash", text(restarted, R.id.text_car_wash_services_program_name));
        assertEquals(1, backend.state.getJSONArray("washCodes").length());

        restarted.findViewById(R.id.button_car_wash_services_finished).performClick();
        AlertDialog confirmation = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Finished Your Wash?", shadowOf(confirmation).getTitle());
        // The default "none" in the next check tells a cleared key, which reads as an empty
        // string, from a missing one.
        click(confirmation, AlertDialog.BUTTON_POSITIVE);
        assertEquals("", preferences().getString("com.gardenix.GardeNix.KEY_WASH_CODE_PURCHASE", "none"));
        assertTrue(currentFragment(restarted) instanceof CarWashServicesFragment);
    }

    @Test
    public void preauthorisedPurchaseWaitsForTransactionComplete() throws Exception {

        signIn("sam@example.com");
        TabsActivity tabs = startTabs();
        HashMap<String, String> parameters = preauthorisedExpress("TX77");
        show(tabs, "CarWashServicesWashCode", parameters);

        Button finished = (Button) tabs.findViewById(R.id.button_car_wash_services_finished);
        assertEquals("Start Cleaning", finished.getText().toString());
        // Until the transaction completes, the button reads Start Cleaning and cannot be pressed.
        assertFalse(finished.isEnabled());
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);

        AlertDialog receipt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Transaction Complete!", shadowOf(receipt).getTitle());
        assertEquals("Thank you for your purchase! Total amount charged is $8.00.", shadowOf(receipt).getMessage().toString());
        // Completion enables the button and relabels it Finished, and the backend's transaction is
        // marked complete.
        assertTrue(finished.isEnabled());
        assertEquals("Finished", finished.getText().toString());
        assertTrue(backend.state.getJSONObject("transactions").getJSONObject("TX77").getBoolean("complete"));
    }

    @Test
    public void orderNotPaidShowsBackendErrorAndCancelReturns() throws Exception {

        signIn("sam@example.com");
        TabsActivity tabs = startTabs();
        HashMap<String, String> parameters = purchase("deluxe", "Deluxe Wash");
        // UNPAID1 is never put into orders, so the backend finds no paid order for it.
        parameters.put("com.gardenix.GardeNix.KEY_ORDER_REFERENCE_ID", "UNPAID1");
        show(tabs, "CarWashServicesWashCode", parameters);

        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Oops!", shadowOf(error).getTitle());
        assertEquals("We could not find a paid order with reference ID UNPAID1.", shadowOf(error).getMessage().toString());
        click(error, AlertDialog.BUTTON_NEGATIVE);
        assertTrue(currentFragment(tabs) instanceof CarWashServicesFragment);
        // Negative on the error returns to the services screen, and washCodes stays empty.
        assertEquals(0, backend.state.getJSONArray("washCodes").length());
    }

    @Test
    public void reopenedPreauthorisedCodeStillWaitsForTransactionComplete() throws Exception {

        signIn("sam@example.com");
        TabsActivity tabs = startTabs();
        HashMap<String, String> parameters = preauthorisedExpress("TX78");
        show(tabs, "CarWashServicesWashCode", parameters);
        // Waits until the first opening has stored its code, so the second show reopens a kept
        // code instead of requesting a new one.
        waitUntil(() -> !preferences().getString("com.gardenix.GardeNix.KEY_WASH_CODE_PURCHASE", "").isEmpty());

        show(tabs, "CarWashServicesWashCode", parameters);
        Button finished = (Button) tabs.findViewById(R.id.button_car_wash_services_finished);
        // Even though it is reopened from the kept code, the screen still has to wait for the
        // transaction and show the receipt.
        waitUntil(() -> finished.isEnabled());
        assertEquals("Transaction Complete!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
    }

    @Test
    public void preauthorisedCodeAnsweredAfterLeavingStartsNoPolling() throws Exception {

        signIn("sam@example.com");
        TabsActivity tabs = startTabs();
        HashMap<String, String> parameters = preauthorisedExpress("TX79");
        openLeaveAndAnswer(tabs, "CarWashServicesWashCode", parameters, "Get Car Wash Code Pre Authorization");

        // The first poll would run 1.5 seconds after the code arrived
        Thread.sleep(2000);
        // Two seconds is past the first poll time, so the absence of any Get Transaction Status
        // log line shows that no polling began for the screen already left.
        assertFalse(ShadowLog.getLogs().stream().anyMatch(log -> log.msg.equals("Get Transaction Status")));
    }

    @Test
    public void emailWithPlusSignGetsItsWashCode() throws Exception {

        // The order is found only if the e-mail reaches the backend with its plus sign intact.
        backend.state.getJSONObject("accounts").put("sam+wash@example.com", new JSONObject().put("firstName", "Sam").put("accessToken", "token-sam-wash"));
        signIn("sam+wash@example.com");
        backend.state.getJSONObject("orders").put("ORDER15", new JSONObject().put("email", "sam+wash@example.com").put("redeemed", false));
        TabsActivity tabs = startTabs();
        HashMap<String, String> parameters = purchase("deluxe", "Deluxe Wash");
        parameters.put("com.gardenix.GardeNix.KEY_ORDER_REFERENCE_ID", "ORDER15");
        show(tabs, "CarWashServicesWashCode", parameters);

        waitUntil(() -> logged("Web Service Response (Get Car Wash Code)"));
        assertEquals("ORDER15", backend.state.getJSONArray("washCodes").getJSONObject(0).getString("orderId"));
    }

    @Test
    public void errorAfterLeavingTheScreenShowsNoAlert() throws Exception {

        // The code request fails a moment after the user left
        backend.handle("/ws/mobile/getcarwashcodepurchase.php", request -> {
            // The delay makes the answer land after leave below, and returning null is what the
            // test expects to be logged as an error.
            Thread.sleep(500);
            return null;
        });
        signIn("sam@example.com");
        TabsActivity tabs = startTabs();
        HashMap<String, String> parameters = purchase("deluxe", "Deluxe Wash");
        parameters.put("com.gardenix.GardeNix.KEY_ORDER_REFERENCE_ID", "ORDER16");
        show(tabs, "CarWashServicesWashCode", parameters);
        leave(tabs);

        waitUntil(() -> logged("Error in Web Service Response (Get Car Wash Code)"));
        // The error is logged, but the screen that was left shows no alert.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
