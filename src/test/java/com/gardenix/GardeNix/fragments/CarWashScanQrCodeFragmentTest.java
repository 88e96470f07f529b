/*
 * Tests the scan QR code screen. The welcome and instructions show straight away, while the user
 * id and QR image arrive from the backend afterwards, and the screen is set to full brightness.
 * The second test swaps in a QR handler that records each request's email parameter, to check that
 * the signed-in address is sent unchanged.
 */
package com.gardenix.GardeNix.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.gardenix.GardeNix.AppTest;
import com.gardenix.GardeNix.R;
import com.gardenix.GardeNix.activities.TabsActivity;
import com.gardenix.GardeNix.backend.BackendServer;

import java.awt.Color;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.Test;

public class CarWashScanQrCodeFragmentTest extends AppTest {

    @Test
    public void showsTheWelcomeTheQrAndTheUserIdOnceTheBackendSendsIt() throws Exception {

        signIn("sam@example.com");
        TabsActivity tabs = startTabs();
        // The content holds no user id yet, so the id shown later must come from the backend.
        assertTrue(app.appContent.getJSONObject("settings").isNull("userId"));
        View view = show(tabs, "CarWashScanQrCode", null).getView();

        assertEquals("Welcome, Sam!", ((TextView) view.findViewById(R.id.text_car_wash_scan_qr_code_welcome)).getText().toString());
        assertEquals("Show this code to the attendant to start your wash.", ((TextView) view.findViewById(R.id.text_car_wash_scan_qr_code_instructions)).getText().toString());
        String userId = backend.account("sam@example.com").getString("userId");
        TextView userIdText = (TextView) view.findViewById(R.id.text_car_wash_scan_qr_code_id);
        waitUntil(() -> userIdText.getText().toString().equals(userId));
        ImageView qrCode = (ImageView) view.findViewById(R.id.img_car_wash_scan_qr_code);
        waitUntil(() -> qrCode.getDrawable() != null);
        // Window brightness is raised to full, 1.0, while the code is shown.
        assertEquals(1f, tabs.getWindow().getAttributes().screenBrightness, 0f);
    }

    @Test
    public void qrCodeIsAskedForTheSignedInEmailAsItIs() throws Exception {

        // A plus sign in the address must reach the backend exactly as typed.
        backend.state.getJSONObject("accounts").put("sam+car@example.com", new JSONObject().put("firstName", "Sam").put("accessToken", "TOKEN-SAM-CAR"));
        List<String> askedEmails = new CopyOnWriteArrayList<String>();
        backend.handle("/ws/mobile/getqrcode.php", request -> {
            askedEmails.add(request.param("email"));
            // Answers with a plain 64-pixel white PNG, so the screen still gets an image.
            return BackendServer.placeholderPng(64, Color.WHITE);
        });
        signIn("sam+car@example.com");
        TabsActivity tabs = startTabs();
        show(tabs, "CarWashScanQrCode", null);
        waitUntil(() -> !askedEmails.isEmpty());

        assertEquals("sam+car@example.com", askedEmails.get(0));
    }
}
