/*
 * Robolectric tests for the two balance-reload screens, one per payment route. Each test signs a
 * user in, or deliberately does not, starts the tabs activity and shows a balance fragment by id.
 * It then checks the balance text, the reload buttons and the screen a button press asks for,
 * using the last entry of requestedFragmentIds. Receiver log lines show that the screen's
 * background refresh arrived, and tests that only wait for them pass as long as the refresh is
 * handled.
 */
package com.gardenix.GardeNix.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gardenix.GardeNix.AppTest;
import com.gardenix.GardeNix.R;
import com.gardenix.GardeNix.activities.TabsActivity;

import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

public class BalanceFragmentsTest extends AppTest {

    @Test
    public void realexBalanceOffersReloadsAndPaysOnTheHostedPage() throws Exception {

        signIn("alex@example.com");
        TabsActivity tabs = startTabs();
        // The balance changes on the backend only after the tabs have started, so the $30.00
        // awaited below can appear only once the screen fetches it. The other tests leave it alone
        // and expect $25.00.
        backend.account("alex@example.com").put("balance", "30.00");
        View view = show(tabs, "BalanceRealex", null).getView();

        TextView balance = (TextView) view.findViewById(R.id.text_virtual_card_balance);
        waitUntil(() -> balance.getText().toString().equals("$30.00"));
        assertEquals("Sparkle Card", ((TextView) view.findViewById(R.id.text_virtual_card_name)).getText().toString());
        LinearLayout reloadButtons = (LinearLayout) view.findViewById(R.id.reload_buttons_container);
        // Each button's texts are joined line by line, so a button without a bonus ends after its
        // amount, e.g. "$10\n", and one with a bonus adds a second line.
        assertEquals(3, reloadButtons.getChildCount());
        assertEquals("$10\n", texts(reloadButtons.getChildAt(0)));
        assertEquals("$25\n+ $5 BONUS\n", texts(reloadButtons.getChildAt(1)));
        Button pay = (Button) view.findViewById(R.id.button_balance_realex_pay);
        TextView summary = (TextView) view.findViewById(R.id.text_balance_realex_payment_amount);
        // Paying stays disabled and the summary shows a prompt until a reload amount is picked.
        assertFalse(pay.isEnabled());
        assertEquals("Select reload amount above", summary.getText().toString());

        // Nothing has been clicked yet, so the credit dialog is raised just by opening the screen
        // for this account.
        AlertDialog creditAlert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Congratulations, Alex!", shadowOf(creditAlert).getTitle().toString());
        assertTrue(shadowOf(creditAlert).getMessage().toString().startsWith("You just earned a FREE $5.00 credit on your Sparkle Card"));

        ((LinearLayout) view.findViewById(R.id.reload_buttons_container)).getChildAt(1).performClick();
        // The summary joins the amount and the bonus label in parentheses: "$25" and "+ $5 BONUS"
        // give "$25 (+ $5 BONUS)".
        assertEquals("$25 (+ $5 BONUS)", summary.getText().toString());
        assertTrue(pay.isEnabled());
        pay.performClick();
        List<String> requested = requestedFragmentIds();
        assertEquals("BalanceRealexHostedPaymentPage", requested.get(requested.size() - 1));

        // The credit alert showed once only, through the refresh and on the next visit
        show(tabs, "BalanceRealex", null);
        // ShadowDialog counts every dialog shown during the test. Two receiver logs (first visit
        // and this revisit) with one dialog mean the credit offer was not shown again.
        waitUntil(() -> ShadowLog.getLogs().stream().filter(logItem -> logItem.msg.startsWith("BalanceRealexFragmentReceiver Got Intent Action")).count() == 2);
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void aSignedOutUserIsSentToAccountOverviewAndTheScreenOutlivesTheRefresh() {

        // No signIn here, so the screen sees a signed-out user.
        show(startTabs(), "BalanceRealex", null);

        List<String> requested = requestedFragmentIds();
        assertEquals("AccountOverview", requested.get(requested.size() - 1));
        // The wait ends only when the receiver logs, so the redirected screen must still handle
        // the refresh without failing.
        waitUntil(() -> logged("BalanceRealexFragmentReceiver Got Intent Action"));
    }

    /**
     * Opens the screen for a signed-in user after taking one value out of the loaded app content.
     */
    private View showWithout(String fragmentId, String section, String key) throws Exception {

        signIn("sam@example.com");
        TabsActivity tabs = startTabs();
        // The key is removed after the tabs have loaded the content and before the fragment is
        // shown, so the fragment reads content without it.
        app.appContent.getJSONObject(section).remove(key);
        return show(tabs, fragmentId, null).getView();
    }

    @Test
    public void monerisBalanceWithoutADownloadCreditShowsTheBalance() throws Exception {

        View view = showWithout("BalanceMoneris", "balance", "downloadCredit");
        assertEquals("$25.00", ((TextView) view.findViewById(R.id.text_virtual_card_balance)).getText().toString());
    }

    @Test
    public void realexBalanceWithoutADownloadCreditShowsTheBalance() throws Exception {

        View view = showWithout("BalanceRealex", "balance", "downloadCredit");
        assertEquals("$25.00", ((TextView) view.findViewById(R.id.text_virtual_card_balance)).getText().toString());
    }

    @Test
    public void monerisBalanceWithoutACardNameOpensAndOutlivesTheRefresh() throws Exception {

        // The receiver log is the only check: reaching it means the screen opened and handled its
        // refresh without a card name.
        showWithout("BalanceMoneris", "balance", "virtualCardName");
        waitUntil(() -> logged("BalanceMonerisFragmentReceiver Got Intent Action"));
    }

    @Test
    public void realexBalanceWithoutACardNameOpensAndOutlivesTheRefresh() throws Exception {

        showWithout("BalanceRealex", "balance", "virtualCardName");
        waitUntil(() -> logged("BalanceRealexFragmentReceiver Got Intent Action"));
    }

    @Test
    public void monerisBalanceFetchesTheCustomerAndOpensPaymentDetails() throws Exception {

        signIn("sam@example.com");
        TabsActivity tabs = startTabs();
        View view = show(tabs, "BalanceMoneris", null).getView();

        // The customer record is filled in asynchronously, so the id comparison must wait until it
        // is set.
        waitUntil(() -> app.monerisCustomer != null);
        assertEquals(backend.account("sam@example.com").getString("monerisCustomerId"), app.monerisCustomer.getString("customerId"));
        assertEquals("$25.00", ((TextView) view.findViewById(R.id.text_virtual_card_balance)).getText().toString());
        // Unlike the Realex visit above, no alert dialog at all is raised for this user on this
        // screen.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        LinearLayout reloadButtons = (LinearLayout) view.findViewById(R.id.reload_buttons_container);
        // The third button uses a FREE label, not BONUS, and the summary below shows it in
        // parentheses the same way.
        assertEquals("$50\n+ $15 FREE\n", texts(reloadButtons.getChildAt(2)));
        Button selectPaymentMethod = (Button) view.findViewById(R.id.button_balance_moneris_select_payment_method);
        assertFalse(selectPaymentMethod.isEnabled());
        reloadButtons.getChildAt(2).performClick();
        assertEquals("$50 (+ $15 FREE)", ((TextView) view.findViewById(R.id.text_balance_moneris_payment_amount)).getText().toString());
        selectPaymentMethod.performClick();
        List<String> requested = requestedFragmentIds();
        assertEquals("BalanceMonerisPayment", requested.get(requested.size() - 1));
    }
}
