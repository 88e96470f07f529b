package com.gardenix.GardeNix.fragments;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;

import com.gardenix.GardeNix.AppTest;
import com.gardenix.GardeNix.activities.TabsActivity;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * What the member club tests share: the member of the seed (Dana, with an active plan on her
 * Toyota and a cancelled one on her Honda, and a saved Visa card) and the alerts the screens show.
 */
abstract class MemberClubTest extends AppTest {

    static final String MEMBER = "dana@example.com";

    protected TabsActivity startTabsAs(String emailAddress) throws Exception {

        signIn(emailAddress);
        return startTabs();
    }

    protected JSONObject memberVehiclePlan(String vehiclePlanId) throws Exception {

        JSONArray vehiclePlans = backend.account(MEMBER).getJSONArray("vehiclePlans");
        for (int index = 0; index < vehiclePlans.length(); index++) {
            if (vehiclePlans.getJSONObject(index).getString("vehiclePlanId").equals(vehiclePlanId)) {
                return vehiclePlans.getJSONObject(index);
            }
        }
        return null;
    }

    /**
     * The parameters the summary's Change Plan passes for the member's Toyota.
     */
    protected static HashMap<String, String> toyotaPlanParameters() {

        HashMap<String, String> parameters = new HashMap<String, String>();
        parameters.put("com.gardenix.GardeNix.KEY_VEHICLE_PLAN_ID", "VP-201");
        parameters.put("com.gardenix.GardeNix.KEY_VEHICLE_ID", "VEH-301");
        parameters.put("com.gardenix.GardeNix.KEY_VEHICLE_MAKE", "Toyota");
        parameters.put("com.gardenix.GardeNix.KEY_VEHICLE_MODEL", "Camry");
        parameters.put("com.gardenix.GardeNix.KEY_VEHICLE_COLOR", "Blue");
        parameters.put("com.gardenix.GardeNix.KEY_LICENSE_PLATE_NUMBER", "ABC123");
        parameters.put("com.gardenix.GardeNix.KEY_SELECTED_PLAN_ID", "PLAN-BASIC");
        parameters.put("com.gardenix.GardeNix.KEY_SELECTED_PLAN_NAME", "Basic Wash Club");
        parameters.put("com.gardenix.GardeNix.KEY_DISCOUNTED_PLANS", "N");
        return parameters;
    }

    /**
     * Waits for an alert with the title and returns it.
     */
    protected static AlertDialog alertTitled(String title) {

        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && title.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    protected static String message(AlertDialog alertDialog) {

        return String.valueOf(shadowOf(alertDialog).getMessage());
    }

    protected static void click(View view) {

        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
