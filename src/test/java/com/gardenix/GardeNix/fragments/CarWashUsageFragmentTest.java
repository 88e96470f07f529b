/*
 * Checks the car wash usage list against records written into the fake backend by
 * AccountBackend.recordCarWashUsage, which takes an e-mail, program name, usage type, location id
 * and amount. Each test signs in, shows the CarWashUsage screen and, because the history loads
 * asynchronously, waits on the list adapter, the info message or a log line before asserting.
 */
package com.gardenix.GardeNix.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.gardenix.GardeNix.AppTest;
import com.gardenix.GardeNix.R;
import com.gardenix.GardeNix.backend.AccountBackend;
import com.gardenix.GardeNix.utilities.AppManager;

import org.junit.Test;

public class CarWashUsageFragmentTest extends AppTest {

    @Test
    public void listsTheWashesTheBackendRecordedForTheUser() throws Exception {

        AccountBackend.recordCarWashUsage(backend, "sam@example.com", "Ultimate Wash", "MEMBER", "102", "");
        // The record for another account must not be listed, so sam's two are the only rows
        // expected.
        AccountBackend.recordCarWashUsage(backend, "alex@example.com", "Express Wash", "FLEET", "101", "");
        AccountBackend.recordCarWashUsage(backend, "sam@example.com", "Basic Wash", "PURCHASE", "101", "9.99");
        signIn("sam@example.com");
        View view = show(startTabs(), "CarWashUsage", null).getView();

        ListView listView = (ListView) view.findViewById(R.id.listview_car_wash_usage);
        waitUntil(() -> listView.getAdapter() != null);
        assertEquals(2, listView.getAdapter().getCount());
        String newest = texts(listView.getAdapter().getView(0, null, listView));
        // Row 0 is sam's last record: PURCHASE is shown as One-Time Purchase with its amount in
        // parentheses, and location 101 shows its name.
        assertTrue(newest, newest.startsWith("Basic Wash\nSparkle Wash Downtown\nOne-Time Purchase ($9.99)\n"));
        // The date and time come from when the record was made, so they are matched by pattern:
        // day, short month and four-digit year, then hour:minute with AM or PM.
        assertTrue(newest, newest.matches("(?s).*\\n\\d{1,2} \\w{3} \\d{4}\\n\\d{1,2}:\\d{2} (AM|PM)\\n"));
        assertTrue(texts(listView.getAdapter().getView(1, null, listView)).startsWith("Ultimate Wash\nSparkle Wash Riverside\nMembership Use\n"));
    }

    @Test
    public void anEmptyHistoryShowsTheEmptyMessage() throws Exception {

        signIn("sam@example.com");
        View view = show(startTabs(), "CarWashUsage", null).getView();

        TextView infoMessage = (TextView) view.findViewById(R.id.text_car_wash_usage_info_message);
        // Loading... is the text shown before an answer arrives, so any other text means the
        // request has finished.
        waitUntil(() -> !infoMessage.getText().toString().equals("Loading..."));
        assertEquals(AppManager.getLocalizedString("com.gardenix.GardeNix.STRING_NO_USAGE_YET"), infoMessage.getText().toString());
    }

    @Test
    public void aRefusedAccessTokenShowsAnErrorInsteadOfLoading() throws Exception {

        AccountBackend.recordCarWashUsage(backend, "sam@example.com", "Basic Wash", "PURCHASE", "101", "9.99");
        signIn("sam@example.com");
        // Another account's access token makes the backend refuse the request, so an error message
        // replaces Loading... instead of rows.
        preferences().edit().putString("com.gardenix.GardeNix.KEY_ACCESS_TOKEN", "token-alex").commit();
        View view = show(startTabs(), "CarWashUsage", null).getView();

        waitUntil(() -> logged("Error in Web Service Response (Get Car Wash Usage)"));
        assertEquals("An unexpected error occurred when retrieving your usage history. Please try again or contact support if the error continues.", ((TextView) view.findViewById(R.id.text_car_wash_usage_info_message)).getText().toString());
    }
}
