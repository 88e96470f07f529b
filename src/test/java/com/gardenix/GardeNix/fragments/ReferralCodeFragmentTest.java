/*
 * Tests the referral code screen for a signed-in account. The first test waits for the
 * backend-assigned code to replace the app content's placeholder. It then taps the code to copy
 * it, and presses each share button in turn, reading the started intents in order. The second test
 * registers a fake SMS compose activity and feeds the fragment a granted permission result
 * directly, then checks the SMS intent it starts.
 */
package com.gardenix.GardeNix.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Fragment;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.gardenix.GardeNix.AppTest;
import com.gardenix.GardeNix.R;
import com.gardenix.GardeNix.activities.TabsActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class ReferralCodeFragmentTest extends AppTest {

    @Test
    public void showsTheAssignedCodeCopiesItAndSharesIt() throws Exception {

        signIn("sam@example.com");
        TabsActivity tabs = startTabs();
        // Before the screen is shown, the app content still holds its placeholder code, so the
        // later wait shows the fetched value replacing it.
        assertEquals(".....", app.appContent.getJSONObject("referralcode").getString("referralCode"));
        View view = show(tabs, "ReferralCode", null).getView();

        // The code is read from the backend account, and the view fills it in asynchronously,
        // hence the wait on the text view.
        String assignedCode = backend.account("sam@example.com").getString("referralCode");
        TextView referralCode = (TextView) view.findViewById(R.id.text_referral_code);
        waitUntil(() -> referralCode.getText().toString().equals(assignedCode));
        assertTrue(texts(view).contains("Give your friends a FREE $5 credit"));

        referralCode.performClick();
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        // Tapping the code copies it to the clipboard as the first clip item and shows a
        // confirming toast.
        assertEquals(assignedCode, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("Copied Referral Code to Clipboard!", ShadowToast.getTextOfLatestToast());

        view.findViewById(R.id.button_referral_email_invite).performClick();
        // The email invite starts a chooser, so the real send intent is the chooser's
        // EXTRA_INTENT. Each getNextStartedActivity call consumes one started intent, so every
        // button's check sees its own.
        Intent email = shadowOf(tabs).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, email.getAction());
        assertTrue(email.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().contains("'" + assignedCode + "'"));

        view.findViewById(R.id.button_referral_facebook_invite).performClick();
        assertTrue(shadowOf(tabs).getNextStartedActivity().getDataString().startsWith("https://www.facebook.com/sharer/sharer.php?u="));

        view.findViewById(R.id.button_referral_twitter_invite).performClick();
        Uri tweet = shadowOf(tabs).getNextStartedActivity().getData();
        assertEquals("twitter.com", tweet.getHost());
        // The share text embeds the code in single quotes, which is what the contains checks
        // search for.
        assertTrue(tweet.getQueryParameter("text").contains("Just enter '" + assignedCode + "' as your referral code"));

        view.findViewById(R.id.button_referral_whatsapp_invite).performClick();
        Uri whatsApp = shadowOf(tabs).getNextStartedActivity().getData();
        assertEquals("wa.me", whatsApp.getHost());
        assertTrue(whatsApp.getQueryParameter("text").contains("'" + assignedCode + "'"));
    }

    @Test
    public void grantedSmsPermissionOpensTheSmsInvite() throws Exception {

        signIn("sam@example.com");
        TabsActivity tabs = startTabs();
        Fragment screen = show(tabs, "ReferralCode", null);
        // Registers an activity that handles SENDTO with the smsto scheme, so an SMS intent from
        // the fragment can resolve in the test package manager.
        ComponentName smsApp = new ComponentName("com.example.sms", "com.example.sms.ComposeActivity");
        IntentFilter smsFilter = new IntentFilter(Intent.ACTION_SENDTO);
        smsFilter.addCategory(Intent.CATEGORY_DEFAULT);
        smsFilter.addDataScheme("smsto");
        shadowOf(tabs.getPackageManager()).addActivityIfNotPresent(smsApp);
        shadowOf(tabs.getPackageManager()).addIntentFilterForActivity(smsApp, smsFilter);

        // Calls the permission callback directly with request code 40000 and a grant, in place of
        // the system dialog; the fragment answers it by starting the SMS invite.
        screen.onRequestPermissionsResult(40000, new String[] {Manifest.permission.SEND_SMS}, new int[] {PackageManager.PERMISSION_GRANTED});

        Intent sms = shadowOf(tabs).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("smsto:", sms.getDataString());
        assertTrue(sms.getStringExtra("sms_body").startsWith("Here is a FREE $5 credit on "));
    }
}
