/*
 * Tests the billing step of changing a member vehicle's plan. showBilling opens the screen with
 * the chosen plan's id, name, monthly price and sales-tax flag, and each test then drives it
 * through clicks and dialogs and checks both the screen's text and the backend state. A saved card
 * updates the plan straight away. A plan flagged for sales tax asks for a ZIP code, whose tax the
 * backend either computes or refuses. A newly typed card goes through StripePaidSwitch, which
 * refuses payment until it is set to paid, and the @After method resets that switch after every
 * test.
 */
package com.gardenix.GardeNix.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.gardenix.GardeNix.R;
import com.gardenix.GardeNix.activities.TabsActivity;
import com.stripe.android.StripePaidSwitch;
import com.stripe.android.view.CardInputWidget;

import java.util.HashMap;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class CarWashMemberClubUpdateBillingStripeFragmentTest extends MemberClubTest {

    /**
     * Opens billing for the member's Toyota as the update-plan screen's Continue does, with the
     * chosen plan.
     */
    private Fragment showBilling(TabsActivity tabs, String planId, String planName, String price, String applySalesTax) {

        // Starts from the Toyota's plan parameters and adds the four KEY_UPDATED_PLAN_* entries
        // that describe the new plan; applySalesTax is "Y" or "N" in these tests.
        HashMap<String, String> parameters = toyotaPlanParameters();
        parameters.put("com.gardenix.GardeNix.KEY_UPDATED_PLAN_ID", planId);
        parameters.put("com.gardenix.GardeNix.KEY_UPDATED_PLAN_NAME", planName);
        parameters.put("com.gardenix.GardeNix.KEY_UPDATED_PLAN_MONTHLY_PRICE", price);
        parameters.put("com.gardenix.GardeNix.KEY_UPDATED_PLAN_APPLY_SALES_TAX", applySalesTax);
        Fragment billing = show(tabs, "CarWashMemberClubUpdateBillingStripe", parameters);
        // Returns only once the app holds a Stripe customer, so callers read the screen after its
        // customer load rather than racing it.
        waitUntil(() -> app.stripeCustomer != null);
        return billing;
    }

    private static AlertDialog enterZipCode(String zipCode) {

        // The latest dialog can be null, or a different dialog, until the ZIP prompt appears, so
        // the wait checks for the ZIP field itself before typing into it.
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.input_zip_code) != null);
        AlertDialog zipDialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) zipDialog.findViewById(R.id.input_zip_code)).setText(zipCode);
        click(zipDialog.findViewById(R.id.button_zip_code_done));
        return zipDialog;
    }

    @After
    public void switchStripeBackToUnpaid() {

        // setPaid is a static call, so the paid state outlives a test; switching back to unpaid
        // stops a test that turned it on from changing the next test's outcome.
        StripePaidSwitch.setPaid(false);
    }

    @Test
    public void savedCardUpdatesThePlanAndTheSummaryShowsTheNewPlan() throws Exception {

        TabsActivity tabs = startTabsAs(MEMBER);
        Fragment billing = showBilling(tabs, "PLAN-DELUXE", "Deluxe Wash Club", "35.00", "N");
        View updateButton = billing.getView().findViewById(R.id.button_car_wash_member_club_register);
        // Update is enabled only once the screen has filled in, so the test waits for it before
        // reading the summary.
        waitUntil(updateButton::isEnabled);
        String texts = texts(billing.getView());
        // The texts output separates labels and values with newlines, so this checks card,
        // vehicle, plan and total in that order; the price "35.00" is shown as "$35 Per Month".
        assertTrue(texts, texts.contains("CARD\nVisa (**** 4242)\nVEHICLE\nToyota Camry Blue (ABC123)\nPLAN\nDeluxe Wash Club\nTOTAL\n$35 Per Month\nUpdate Plan"));

        click(updateButton);
        AlertDialog complete = alertTitled("Update Complete!");
        assertTrue(message(complete), message(complete).contains("you are now subscribed to Deluxe Wash Club"));
        // The backend may write the plan switch and the new subscription order after the dialog
        // appears, so the test waits for both before comparing them.
        waitUntil(() -> memberVehiclePlan("VP-201").getString("planId").equals("PLAN-DELUXE") && backend.account(MEMBER).has("subscriptionOrders"));
        // The first subscription order must carry the same Stripe subscription id that vehicle
        // plan VP-201 now holds.
        assertEquals(memberVehiclePlan("VP-201").getString("stripeSubscriptionId"), backend.account(MEMBER).getJSONArray("subscriptionOrders").getJSONObject(0).getString("stripeSubscriptionId"));

        // The completion dialog's neutral button moves on to the member club summary, which then
        // shows the Toyota with its new plan.
        click(complete.getButton(AlertDialog.BUTTON_NEUTRAL));
        Fragment summary = currentFragment(tabs);
        assertTrue(summary instanceof CarWashMemberClubSummaryFragment);
        waitUntil(() -> texts(summary.getView()).contains("Toyota Camry Blue\nPlate # ABC123 (IL)\nDeluxe Wash Club"));
    }

    @Test
    public void taxedPlanAsksTheZipAndShowsTheTaxTheBackendComputes() throws Exception {

        Fragment billing = showBilling(startTabsAs(MEMBER), "PLAN-ULTIMATE", "Ultimate Wash Club", "45.00", "Y");
        View updateButton = billing.getView().findViewById(R.id.button_car_wash_member_club_register);

        // A plan with applySalesTax "Y" makes the screen prompt for a billing ZIP code.
        enterZipCode("62701");

        TextView amount = (TextView) billing.getView().findViewById(R.id.text_car_wash_membership_plan_amount);
        // The tax amount comes from the backend, so the test waits for the label to show it next
        // to the monthly price.
        waitUntil(() -> amount.getText().toString().equals("$45 Per Month (+ $3.26 Sales Tax)"));
        assertTrue(updateButton.isEnabled());
        // The entered ZIP is kept in two places, on the backend account and in the app
        // preferences.
        assertEquals("62701", backend.account(MEMBER).getString("billingZipCode"));
        assertEquals("62701", preferences().getString("com.gardenix.GardeNix.KEY_BILLING_ZIP_CODE", ""));
    }

    @Test
    public void zipWithoutTaxRateShowsTheBackendsErrorAndKeepsUpdateDisabled() throws Exception {

        Fragment billing = showBilling(startTabsAs(MEMBER), "PLAN-ULTIMATE", "Ultimate Wash Club", "45.00", "Y");

        // The backend has no tax rate for this ZIP, so an Error alert carries its message and
        // Update stays disabled.
        enterZipCode("99999");

        assertTrue(message(alertTitled("Error")).startsWith("We could not find a sales tax rate for ZIP code 99999."));
        assertFalse(billing.getView().findViewById(R.id.button_car_wash_member_club_register).isEnabled());
    }

    @Test
    public void typedCardGoesToStripeWhichAnswersUnpaidUnlessSwitchedToPaid() throws Exception {

        Fragment billing = showBilling(startTabsAs(MEMBER), "PLAN-DELUXE", "Deluxe Wash Club", "35.00", "N");
        // Tapping the payment method opens the card input widget for typing a new card.
        click(billing.getView().findViewById(R.id.text_car_wash_membership_payment_method));
        // The widget's first three children are filled as card number, expiry and CVC, so the test
        // depends on that child order.
        CardInputWidget cardInputWidget = (CardInputWidget) billing.getView().findViewById(R.id.card_input_widget);
        ((EditText) cardInputWidget.getChildAt(0)).setText("5555 5555 5555 4444");
        ((EditText) cardInputWidget.getChildAt(1)).setText("12/30");
        ((EditText) cardInputWidget.getChildAt(2)).setText("123");
        TextView saveCard = (TextView) billing.getView().findViewById(R.id.text_stripe_card_widget_done);
        assertEquals("Save Card", saveCard.getText().toString());
        click(saveCard);
        View updateButton = billing.getView().findViewById(R.id.button_car_wash_member_club_register);
        // After Save Card, the payment line shows the typed card's brand and last four digits.
        assertTrue(texts(billing.getView()), texts(billing.getView()).contains("MasterCard (**** 4444)"));

        click(updateButton);
        // While the switch is unpaid, the update is refused with an Error alert and the vehicle
        // plan stays PLAN-BASIC.
        assertTrue(message(alertTitled("Error")).contains("Card payments are not available in this build"));
        assertEquals("PLAN-BASIC", memberVehiclePlan("VP-201").getString("planId"));

        StripePaidSwitch.setPaid(true);
        // Update becomes enabled again after the refusal, so a second attempt can follow once
        // payment is switched to paid.
        waitUntil(updateButton::isEnabled);
        click(updateButton);
        alertTitled("Update Complete!");
        waitUntil(() -> memberVehiclePlan("VP-201").getString("planId").equals("PLAN-DELUXE"));
    }
}
