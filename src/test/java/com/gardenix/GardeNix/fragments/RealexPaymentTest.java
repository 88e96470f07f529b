/*
 * Tests the hosted card payment screens for a single wash and for a cart checkout against the test
 * backend. Each test signs in, shapes the account balance, shows the payment fragment with its
 * parameters, then presses Pay on the last page in the container. RealexPaymentsSwitch.answerPaid
 * decides whether Pay ends in a completed order or the cancel message; the @After hook puts it
 * back to unpaid. Assertions check the dialogs, the orders, wash codes and balances held in
 * backend.state, and which fragment was requested last. Backend writes land asynchronously, so
 * tests wait for them with waitUntil.
 */
package com.gardenix.GardeNix.fragments;

import static com.gardenix.GardeNix.fragments.CarWashServicesTest.click;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.Button;

import com.gardenix.GardeNix.AppTest;
import com.gardenix.GardeNix.R;
import com.gardenix.GardeNix.activities.TabsActivity;
import com.gardenix.GardeNix.utilities.ShoppingCartItem;
import com.gardenix.GardeNix.utilities.ShoppingCartItemOptionValue;
import com.realexpayments.hpp.RealexPaymentsSwitch;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class RealexPaymentTest extends AppTest {

    /**
     * The switch is static, so resetting it after every test stops a paid answer from leaking into
     * the next test.
     */
    @After
    public void answerUnpaid() {

        RealexPaymentsSwitch.answerPaid(false);
    }

    /**
     * The service ID is fixed at "1" and KEY_TIME_CHARGE at "N"; the price is a dollar string such
     * as "12.00".
     */
    private HashMap<String, String> wash(String programId, String programName, String price) {

        HashMap<String, String> parameters = new HashMap<String, String>();
        parameters.put("com.gardenix.GardeNix.KEY_SELECTED_SERVICE_ID", "1");
        parameters.put("com.gardenix.GardeNix.KEY_SELECTED_PROGRAM_ID", programId);
        parameters.put("com.gardenix.GardeNix.KEY_SELECTED_PROGRAM_NAME", programName);
        parameters.put("com.gardenix.GardeNix.KEY_SELECTED_PROGRAM_PRICE", price);
        parameters.put("com.gardenix.GardeNix.KEY_TIME_CHARGE", "N");
        return parameters;
    }

    /**
     * Amounts are passed exactly as given, not computed here. In the referral test, a 14.50 cart
     * with a 5.00 balance yields a 9.50 card charge and an updated balance of 0.00.
     */
    private static HashMap<String, Serializable> cartCheckout(String chargeAmount, String cartTotal, String accountBalance, String accountBalanceUpdated, String referralCode) {

        HashMap<String, Serializable> parameters = new HashMap<String, Serializable>();
        parameters.put("com.gardenix.GardeNix.KEY_CREDIT_CARD_CHARGE_AMOUNT_DOLLARS", chargeAmount);
        parameters.put("com.gardenix.GardeNix.KEY_SHOPPING_CART_TOTAL_AMOUNT_DOLLARS", cartTotal);
        parameters.put("com.gardenix.GardeNix.KEY_ACCOUNT_BALANCE_DOLLARS", accountBalance);
        parameters.put("com.gardenix.GardeNix.KEY_ACCOUNT_BALANCE_DOLLARS_UPDATED", accountBalanceUpdated);
        parameters.put("com.gardenix.GardeNix.KEY_REFERRAL_CODE_VALUE", referralCode);
        return parameters;
    }

    /**
     * Presses Pay on the payment page on display (the last one offered).
     */
    private static void pressPay(TabsActivity tabs) {

        payButton(tabs).performClick();
        // Idling runs the click's posted work, so a synchronous result such as the cancel dialog
        // exists when the caller looks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Button payButton(TabsActivity tabs) {

        ViewGroup pages = (ViewGroup) tabs.findViewById(R.id.fragment_container_hpp);
        // The container can hold several pages, since an unpaid attempt adds another; the last
        // child is the one in use.
        ViewGroup page = (ViewGroup) pages.getChildAt(pages.getChildCount() - 1);
        // Pay is expected as the page's second child; the text assertion fails if the layout puts
        // something else there.
        Button payButton = (Button) page.getChildAt(1);
        assertEquals("Pay", payButton.getText().toString());
        return payButton;
    }

    private static AlertDialog waitForAlert(String title) {

        // The completion alert appears only after the backend answers. Waiting for the title stops
        // an earlier dialog, such as the balance notice, from satisfying the check.
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && title.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void balanceIsAppliedThenUnpaidPageIsOfferedAgain() throws Exception {

        // The account starts with the 25.00 balance the message shows, so a 30.00 wash takes all
        // 25.00 and leaves 5.00 for the card.
        signIn("sam@example.com");
        TabsActivity tabs = startTabs();
        show(tabs, "CarWashServicesPaymentRealex", wash("premium", "Premium Wash", "30.00"));

        AlertDialog applied = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("We were able to apply $25.00 from your account balance to this order. The remaining payment amount is $5.00 and your new account balance is $0.00.", shadowOf(applied).getMessage().toString());
        // The balance is deducted on the backend asynchronously, so it is awaited rather than read
        // at once.
        waitUntil(() -> backend.account("sam@example.com").getString("balance").equals("0.00"));
        click(applied, AlertDialog.BUTTON_NEUTRAL);

        // With the switch unpaid, Pay produces the cancel message and the page stays offered for
        // the 5.00 remainder, shown as 500 in cents. No order is saved.
        pressPay(tabs);
        AlertDialog cancelled = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Payment cancelled. Please try again in order to purchase this item.", shadowOf(cancelled).getMessage().toString());
        assertTrue(texts(tabs.findViewById(R.id.fragment_container_hpp)).contains("Card Payment: 500 USD"));
        assertEquals(0, backend.state.getJSONObject("orders").length());
    }

    @Test
    public void paidOrderIsSavedAndOkOpensItsWashCode() throws Exception {

        RealexPaymentsSwitch.answerPaid(true);
        signIn("sam@example.com");
        // Setting the balance to zero skips the balance dialog, so the whole 12.00 goes to the
        // card.
        backend.account("sam@example.com").put("balance", "0.00");
        TabsActivity tabs = startTabs();
        show(tabs, "CarWashServicesPaymentRealex", wash("deluxe", "Deluxe Wash", "12.00"));

        pressPay(tabs);
        AlertDialog complete = waitForAlert("Order Complete!");
        // Only one order exists, so the first key of the orders object is its ID.
        String orderId = backend.state.getJSONObject("orders").keys().next();
        JSONObject order = backend.state.getJSONObject("orders").getJSONObject(orderId);
        assertEquals("12.00", order.getString("chargeAmount"));
        assertEquals("Deluxe Wash", order.getJSONArray("orderItems").getJSONObject(0).getString("itemtitle"));
        assertTrue(shadowOf(complete).getMessage().toString().endsWith("your order reference ID is " + orderId + "."));

        click(complete, AlertDialog.BUTTON_NEUTRAL);
        assertTrue(currentFragment(tabs) instanceof CarWashServicesWashCodeFragment);
        // The wash code is created on the backend after OK opens its screen, hence the wait.
        waitUntil(() -> backend.state.getJSONArray("washCodes").length() == 1);
        assertEquals(orderId, backend.state.getJSONArray("washCodes").getJSONObject(0).getString("orderId"));
    }

    @Test
    public void balanceCoveringThePriceNeedsNoCardPayment() throws Exception {

        // The default 25.00 balance covers the 12.00 price and leaves 13.00. No payment page is
        // added, and the order completes with a charge of 0.00 without Pay being pressed.
        signIn("sam@example.com");
        TabsActivity tabs = startTabs();
        show(tabs, "CarWashServicesPaymentRealex", wash("deluxe", "Deluxe Wash", "12.00"));

        AlertDialog covered = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Your account balance of $25.00 was enough to fully cover this $12.00 order, so no additional payment is needed. Your new account balance is $13.00.", shadowOf(covered).getMessage().toString());
        assertEquals(0, ((ViewGroup) tabs.findViewById(R.id.fragment_container_hpp)).getChildCount());
        click(covered, AlertDialog.BUTTON_NEUTRAL);
        waitForAlert("Order Complete!");
        assertEquals("13.00", backend.account("sam@example.com").getString("balance"));
        assertEquals("0.00", backend.state.getJSONObject("orders").getJSONObject(backend.state.getJSONObject("orders").keys().next()).getString("chargeAmount"));
    }

    @Test
    public void paidCartCheckoutSavesItemsSendsReferralAndEmptiesCart() throws Exception {

        // The paid switch plus a 5.00 balance reproduce the amounts passed below: a cart of 14.50
        // minus 5.00 gives a 9.50 card charge.
        RealexPaymentsSwitch.answerPaid(true);
        signIn("sam@example.com");
        backend.account("sam@example.com").put("balance", "5.00");
        TabsActivity tabs = startTabs();
        // Two lines, one with quantity 2 and two options and one with none, check how the order
        // description joins quantities, titles and options.
        app.shoppingCartItems.add(new ShoppingCartItem("Latte", "https://www.appbackend.example/images/latte.png", 2, "Extra hot", new ArrayList<ShoppingCartItemOptionValue>(Arrays.asList(new ShoppingCartItemOptionValue("Oat Milk"), new ShoppingCartItemOptionValue("Large")))));
        app.shoppingCartItems.add(new ShoppingCartItem("Muffin", "https://www.appbackend.example/images/muffin.png", 1, "", new ArrayList<ShoppingCartItemOptionValue>()));
        show(tabs, "CheckoutRealexHostedPaymentPage", cartCheckout("9.50", "14.50", "5.00", "0.00", "ALEX5"));

        pressPay(tabs);
        // The cart is already empty right after Pay, before the completion alert appears.
        assertTrue(app.shoppingCartItems.isEmpty());
        click(waitForAlert("Order Complete!"), AlertDialog.BUTTON_NEUTRAL);
        List<String> requested = requestedFragmentIds();
        assertEquals("Menu", requested.get(requested.size() - 1));

        JSONObject order = backend.state.getJSONObject("orders").getJSONObject(backend.state.getJSONObject("orders").keys().next());
        assertEquals("2 x Latte (Oat Milk, Large), 1 x Muffin", order.getString("description"));
        assertEquals(2, order.getJSONArray("orderItems").length());
        assertEquals("Oat Milk, Large", order.getJSONArray("orderItems").getJSONObject(0).getString("itemoptions"));
        assertEquals("9.50", order.getString("chargeAmount"));
        // The referral code credits the referring account and records the purchase under the
        // buyer's email; both happen asynchronously.
        waitUntil(() -> backend.account("alex@example.com").getString("balance").equals("5.00"));
        assertEquals("sam@example.com", backend.state.getJSONArray("referralPurchases").getJSONObject(0).getString("email"));
        waitUntil(() -> backend.account("sam@example.com").getString("balance").equals("0.00"));
    }

    @Test
    public void orderSavedAfterLeavingShowsNoAlert() throws Exception {

        RealexPaymentsSwitch.answerPaid(true);
        signIn("sam@example.com");
        TabsActivity tabs = startTabs();
        app.shoppingCartItems.add(new ShoppingCartItem("Muffin", "https://www.appbackend.example/images/muffin.png", 1, "", new ArrayList<ShoppingCartItemOptionValue>()));
        show(tabs, "CheckoutRealexHostedPaymentPage", cartCheckout("3.50", "3.50", "25.00", "25.00", ""));

        // Clicking without idling and then leaving means the payment result is handled only after
        // the fragment is gone.
        payButton(tabs).performClick();
        leave(tabs);
        waitUntil(() -> logged("Web Service Response (Save Order Details)"));
        // Idling after the save response runs any posted UI work; no alert appears for the
        // departed screen, yet the order is still stored.
        shadowOf(Looper.getMainLooper()).idle();

        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(1, backend.state.getJSONObject("orders").length());
    }

    @Test
    public void washPaidAfterBalanceKeepsProgramPriceAsOrderAmount() throws Exception {

        // With a 5.00 balance on a 12.00 wash, the balance dialog must be dismissed before Pay.
        RealexPaymentsSwitch.answerPaid(true);
        signIn("sam@example.com");
        backend.account("sam@example.com").put("balance", "5.00");
        TabsActivity tabs = startTabs();
        show(tabs, "CarWashServicesPaymentRealex", wash("deluxe", "Deluxe Wash", "12.00"));
        click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEUTRAL);

        pressPay(tabs);
        waitForAlert("Order Complete!");
        JSONObject order = backend.state.getJSONObject("orders").getJSONObject(backend.state.getJSONObject("orders").keys().next());
        // The order keeps the program price of 12.00 as its amount, while the card charge is 12.00
        // minus 5.00, or 7.00.
        assertEquals("12.00", order.getString("orderAmount"));
        assertEquals("7.00", order.getString("chargeAmount"));
    }

    @Test
    public void washOrderSavedAfterLeavingTheScreen() throws Exception {

        RealexPaymentsSwitch.answerPaid(true);
        signIn("sam@example.com");
        backend.account("sam@example.com").put("balance", "0.00");
        // The order is saved a moment after the user left
        backend.handle("/ws/mobile/saveorderdetails.php", request -> {
            Thread.sleep(500);
            return com.gardenix.GardeNix.backend.BackendServer.result(false, null);
        });
        TabsActivity tabs = startTabs();
        show(tabs, "CarWashServicesPaymentRealex", wash("deluxe", "Deluxe Wash", "12.00"));

        pressPay(tabs);
        leave(tabs);
        waitUntil(() -> logged("Web Service Response (Save Order Details)"));
        // Settings is still the last requested fragment after the late response, so it caused no
        // further navigation.
        assertEquals("Settings", requestedFragmentIds().get(requestedFragmentIds().size() - 1));
    }
}
