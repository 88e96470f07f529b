/*
 * Tests the settings screen: account header, push notification switch, fonts, sign out and contact
 * support. Push tests first register a device and wait for its ID, because the switch saves its
 * value against that device record on the backend. Assertions read the app content, backend.state,
 * saved preferences and view visibility after clicks. Tests that leave the screen wait for the
 * logged web service response before checking what was stored.
 */
package com.gardenix.GardeNix.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.Switch;
import android.widget.TextView;

import com.gardenix.GardeNix.AppTest;
import com.gardenix.GardeNix.R;
import com.gardenix.GardeNix.activities.TabsActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class SettingsFragmentTest extends AppTest {

    /**
     * createAppUserDevice registers the device asynchronously; waiting for a non-empty ID ensures
     * the backend has a device record for the push setting.
     */
    private TabsActivity startTabsWithDevice() {

        TabsActivity tabs = startTabs();
        tabs.createAppUserDevice();
        waitUntil(() -> !app.getAppUserDeviceId().isEmpty());
        return tabs;
    }

    @Test
    public void showsTheAccountAndSavesThePushSetting() throws Exception {

        signIn("sam@example.com");
        View view = show(startTabsWithDevice(), "Settings", null).getView();

        // The collected texts double as the failure message, so a mismatch shows the full screen
        // text.
        assertTrue(texts(view), texts(view).startsWith("Settings\nSam\nsam@example.com\n"));
        Switch pushNotifications = (Switch) view.findViewById(R.id.switch_settings_row_push_notifications);
        assertTrue(pushNotifications.isChecked());

        pushNotifications.performClick();
        // Switching off saves "N" both in the app's settings content and on the backend device;
        // the local copy is awaited because the save is asynchronous.
        waitUntil(() -> "N".equals(app.appContent.getJSONObject("settings").getString("enablePushNotifications")));
        assertEquals("N", backend.state.getJSONObject("devices").getJSONObject(app.getAppUserDeviceId()).getString("enablePushNotifications"));
    }

    @Test
    public void theStylesFontsAreLoadedFromTheAssets() {

        View view = show(startTabs(), "Settings", null).getView();

        // A plain TextView gives the default typeface, so any difference shows that a custom font
        // was applied.
        Typeface defaultTypeface = new TextView(app).getTypeface();
        assertNotEquals(defaultTypeface, ((TextView) view.findViewById(R.id.top_toolbar_settings_title)).getTypeface());
        assertNotEquals(defaultTypeface, ((Button) view.findViewById(R.id.button_settings_sign_out)).getTypeface());
    }

    @Test
    public void thePushSettingSavedAfterTheScreenWasLeftIsKept() throws Exception {

        signIn("sam@example.com");
        TabsActivity tabs = startTabsWithDevice();
        View view = show(tabs, "Settings", null).getView();

        ((Switch) view.findViewById(R.id.switch_settings_row_push_notifications)).performClick();
        // Leaving before the response arrives checks that the save completes even with the screen
        // gone.
        leave(tabs);
        waitUntil(() -> logged("Web Service Response (Update Push Notification Setting)"));
        assertEquals("N", backend.state.getJSONObject("devices").getJSONObject(app.getAppUserDeviceId()).getString("enablePushNotifications"));
    }

    @Test
    public void aPushSettingWithoutASignedInTokenIsRefused() throws Exception {

        // No account is signed in here, so the backend refuses the change. The device never gets
        // the key, and the switch ends unchecked.
        View view = show(startTabsWithDevice(), "Settings", null).getView();

        ((Switch) view.findViewById(R.id.switch_settings_row_push_notifications)).performClick();
        waitUntil(() -> logged("Web Service Response (Update Push Notification Setting)"));
        assertFalse(backend.state.getJSONObject("devices").getJSONObject(app.getAppUserDeviceId()).has("enablePushNotifications"));
        assertFalse(((Switch) view.findViewById(R.id.switch_settings_row_push_notifications)).isChecked());
    }

    @Test
    public void signOutConfirmedClearsTheSignInAndShowsTheSignedOutRows() throws Exception {

        signIn("sam@example.com");
        View view = show(startTabs(), "Settings", null).getView();

        view.findViewById(R.id.button_settings_sign_out).performClick();
        AlertDialog signOutDialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Sign Out?", shadowOf(signOutDialog).getTitle().toString());
        // Sign out asks for confirmation first; the positive button confirms and idling runs its
        // handler.
        signOutDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // The defaults are chosen so that a removed key would fail: true for the flag and null for
        // the strings. Passing therefore proves the false and empty values were actually written.
        assertFalse(preferences().getBoolean("com.gardenix.GardeNix.KEY_USER_LOGGED_IN", true));
        assertEquals("", preferences().getString("com.gardenix.GardeNix.KEY_USER_EMAIL_ADDRESS", null));
        assertEquals("", preferences().getString("com.gardenix.GardeNix.KEY_USER_FIRST_NAME", null));
        // After sign-out, the account header, change password row and sign-out button are hidden
        // and the sign-up or sign-in row is shown.
        assertEquals(View.GONE, view.findViewById(R.id.settings_account_header_container).getVisibility());
        assertEquals(View.VISIBLE, view.findViewById(R.id.settings_row_account_sign_up_sign_in).getVisibility());
        assertEquals(View.GONE, view.findViewById(R.id.settings_row_change_password).getVisibility());
        assertEquals(View.GONE, view.findViewById(R.id.button_settings_sign_out).getVisibility());
    }

    @Test
    public void contactSupportOpensTheSupportUrlOrElseAnEmail() throws Exception {

        TabsActivity tabs = startTabs();
        View view = show(tabs, "Settings", null).getView();

        view.findViewById(R.id.settings_row_contact_support).performClick();
        Intent opened = shadowOf(tabs).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://www.appbackend.example/support", opened.getDataString());

        // Emptying the support URL in the styles makes the same row fall back to an email chooser
        // aimed at the support address.
        app.appContent.getJSONObject("styles").put("settingsContactSupportUrl", "");
        view.findViewById(R.id.settings_row_contact_support).performClick();
        Intent email = shadowOf(tabs).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, email.getAction());
        assertEquals("info@support.example", email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
    }
}
