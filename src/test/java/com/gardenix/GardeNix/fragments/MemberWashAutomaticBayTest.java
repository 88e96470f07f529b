/*
 * Exercises the member wash at an automatic bay: the automatic screen stores the pending discount
 * club order in preferences and opens the scanner, and the scan screen turns a detected QR code
 * into a bay activation on the test backend. Each test signs in as the member, shows screens with
 * parameters from automaticParameters, then checks screen text, stored preferences and what the
 * backend recorded in its state. The POS type in those parameters picks the case: with washddi the
 * activation path contains washddi and the result appears without an interim message, with exacta
 * an interim "Sending" message comes first, and with unitec the scanned code is refused. Codes
 * reach the screen through its own detector via reflection, so no camera is involved.
 */
package com.gardenix.GardeNix.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import com.gardenix.GardeNix.R;
import com.gardenix.GardeNix.activities.TabsActivity;

import java.lang.reflect.Field;
import java.util.HashMap;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

public class MemberWashAutomaticBayTest extends MemberWashTest {

    @Test
    public void automaticBayScreenSavesThePendingOrderShowsTheProgramAndScanOpensTheScanner() throws Exception {

        TabsActivity tabs = startMemberTabs();
        // show returns the fragment it displayed, so the cast gives direct access to the screen's
        // fields and view.
        CarWashMemberClubQrCodeAutomaticFragment automatic = (CarWashMemberClubQrCodeAutomaticFragment) show(tabs, "CarWashMemberClubQrCodeAutomatic", automaticParameters("exacta"));

        // The order references are saved as soon as the screen is shown, before any scan; the
        // check-in tests rely on these keys to resume an unfinished automatic order.
        assertEquals("DC-11", preferences().getString("com.gardenix.GardeNix.KEY_QR_CODE_AUTOMATIC_DISCOUNT_CLUB_ORDER_REFERENCE_ID", ""));
        // Three stored values are joined with "|" so one assertion reports all of them when any
        // one differs.
        assertEquals("Basic Wash|exacta|VEH-301", preferences().getString("com.gardenix.GardeNix.KEY_QR_CODE_AUTOMATIC_DISCOUNT_CLUB_PROGRAM_NAME", "") + "|" + preferences().getString("com.gardenix.GardeNix.KEY_QR_CODE_AUTOMATIC_DISCOUNT_CLUB_POS_TYPE", "") + "|" + preferences().getString("com.gardenix.GardeNix.KEY_QR_CODE_AUTOMATIC_DISCOUNT_CLUB_VEHICLE_ID", ""));
        assertEquals("EX-12", preferences().getString("com.gardenix.GardeNix.KEY_QR_CODE_AUTOMATIC_MEMBER_EXTRAS_ORDER_REFERENCE_ID", ""));
        assertTrue(texts(automatic.getView()).contains("Basic Wash"));

        automatic.getView().findViewById(R.id.button_car_wash_member_club_scan_qr_code).performClick();
        // The click only posts the fragment change, so the main looper is idled before the current
        // fragment is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(currentFragment(tabs) instanceof CarWashMemberClubQrCodeAutomaticScanFragment);
        String parameters = requestedParameters("CarWashMemberClubQrCodeAutomaticScan");
        // The extras order reference must be passed on to the scanner, because the bay activation
        // sends it as extrasorderid.
        assertTrue(parameters, parameters.contains("KEY_CAR_WASH_MEMBER_EXTRAS_ORDER_REFERENCE_ID=EX-12"));
    }

    @Test
    public void scannedBayIsActivatedSynchronouslyAndSuccessClearsTheStoredOrder() throws Exception {

        TabsActivity tabs = startMemberTabs();
        // The automatic screen is shown first so its order keys exist in preferences; a successful
        // activation is expected to clear them.
        show(tabs, "CarWashMemberClubQrCodeAutomatic", automaticParameters("washddi"));
        CarWashMemberClubQrCodeAutomaticScanFragment scan = (CarWashMemberClubQrCodeAutomaticScanFragment) show(tabs, "CarWashMemberClubQrCodeAutomaticScan", automaticParameters("washddi"));

        // The scanned text is a full URL that ends in the bay code, and the backend records only
        // the trailing code as qrcodeid, so the scan accepts this form as well as a bare code.
        detect(scan, "https://www.service-host.example/carwashqrcode_2002");
        // The close button becoming visible marks the end of processing, whether it succeeded or
        // failed.
        waitUntil(() -> scan.closeDialogButton != null && scan.closeDialogButton.getVisibility() == View.VISIBLE);

        assertEquals("Your member wash is starting at Bay 2. Please pull forward.", scan.responseMessage.getText().toString());
        JSONObject bayActivation = backend.state.getJSONArray("memberBayActivations").getJSONObject(0);
        assertEquals("/ws/washddi/automaticwashactivation/processrequestmember.php|2002|PLAN-BASIC|VEH-301|EX-12", bayActivation.getString("path") + "|" + bayActivation.getString("qrcodeid") + "|" + bayActivation.getString("planid") + "|" + bayActivation.getString("vehicleid") + "|" + bayActivation.getString("extrasorderid"));
        // The default "x" only comes back when the key is absent, so expecting "" shows the
        // reference is reset to an empty string rather than removed.
        assertEquals("", preferences().getString("com.gardenix.GardeNix.KEY_QR_CODE_AUTOMATIC_DISCOUNT_CLUB_ORDER_REFERENCE_ID", "x"));
        scan.closeDialogButton.performClick();
        assertLastRequested("CarWashMemberClubSummary");
    }

    @Test
    public void scannedBayIsTriggeredAndPolledUntilItStarts() throws Exception {

        TabsActivity tabs = startMemberTabs();
        CarWashMemberClubQrCodeAutomaticScanFragment scan = (CarWashMemberClubQrCodeAutomaticScanFragment) show(tabs, "CarWashMemberClubQrCodeAutomaticScan", automaticParameters("exacta"));

        // A bare code, with no URL around it, is handed over here.
        detect(scan, "2001");
        // The interim message is checked first so the test proves the bay was triggered before the
        // final status was polled.
        waitUntil(() -> scan.responseMessage != null && scan.responseMessage.getText().toString().startsWith("Sending your member wash to Bay 1"));
        waitUntil(() -> scan.closeDialogButton.getVisibility() == View.VISIBLE);

        assertEquals("Your wash is starting at Bay 1. Please pull forward.", scan.responseMessage.getText().toString());
        String transactionId = backend.state.getJSONArray("memberBayActivations").getJSONObject(0).getString("transactionId");
        // The activation's transactionId leads to the backend transaction and from there to its
        // order, which must be marked redeemed.
        JSONObject order = backend.state.getJSONObject("orders").getJSONObject(backend.state.getJSONObject("transactions").getJSONObject(transactionId).getString("orderId"));
        assertTrue(order.getBoolean("redeemed"));
        assertTrue(scan.washActivationSuccess);
    }

    @Test
    public void aBayOfAnotherCarWashIsRefusedAndCloseReturnsToTheAutomaticScreen() throws Exception {

        TabsActivity tabs = startMemberTabs();
        show(tabs, "CarWashMemberClubQrCodeAutomatic", automaticParameters("unitec"));
        CarWashMemberClubQrCodeAutomaticScanFragment scan = (CarWashMemberClubQrCodeAutomaticScanFragment) show(tabs, "CarWashMemberClubQrCodeAutomaticScan", automaticParameters("unitec"));

        // A code refused for this POS type must not create an activation, and the stored order
        // reference stays DC-11 so the member can scan again.
        detect(scan, "3001");
        waitUntil(() -> scan.closeDialogButton != null && scan.closeDialogButton.getVisibility() == View.VISIBLE);

        assertEquals("This QR code does not belong to a wash bay at this location. Please scan the code on the bay.", scan.responseMessage.getText().toString());
        assertEquals(0, backend.state.getJSONArray("memberBayActivations").length());
        assertEquals("DC-11", preferences().getString("com.gardenix.GardeNix.KEY_QR_CODE_AUTOMATIC_DISCOUNT_CLUB_ORDER_REFERENCE_ID", ""));
        scan.closeDialogButton.performClick();
        // After a refusal, close returns to the automatic screen instead of the summary.
        assertLastRequested("CarWashMemberClubQrCodeAutomatic");
    }

    @Test
    public void aCodeSeenInSeveralFramesActivatesTheBayOnce() throws Exception {

        TabsActivity tabs = startMemberTabs();
        // The scan screen is shown directly, without the automatic screen, since only the number
        // of activations matters here.
        CarWashMemberClubQrCodeAutomaticScanFragment scan = (CarWashMemberClubQrCodeAutomaticScanFragment) show(tabs, "CarWashMemberClubQrCodeAutomaticScan", automaticParameters("washddi"));

        // The camera hands its frames over on its own thread, before the main thread runs
        Thread camera = new Thread(() -> {
            try {
                // Two identical detections in a row stand for the same code seen in consecutive
                // frames.
                detect(scan, "2002");
                detect(scan, "2002");
            } catch (Exception exception) {
                // Runnable cannot throw checked exceptions, so the reflective failure is wrapped
                // in an unchecked one.
                throw new IllegalStateException(exception);
            }
        });
        camera.start();
        // Joining guarantees both detections were handed over before the main looper runs any work
        // they posted.
        camera.join();
        waitUntil(() -> scan.closeDialogButton != null && scan.closeDialogButton.getVisibility() == View.VISIBLE);
        // A second idle lets any duplicate processing still queued run before the log is counted.
        shadowOf(Looper.getMainLooper()).idle();

        // Each processing run logs a line with this prefix, so exactly one such entry means the
        // bay was activated once.
        assertEquals(1, ShadowLog.getLogs().stream().filter(logItem -> logItem.msg.startsWith("Process Automatic Wash QR Code Member")).count());
    }

    /**
     * The parameters post check-in passes on for a discount club order at an automatic bay.
     */
    private static HashMap<String, Object> automaticParameters(String posType) {

        // Copying into a new map means the puts below never touch the map memberPlanParameters
        // returned.
        HashMap<String, Object> parameters = new HashMap<String, Object>(memberPlanParameters());
        parameters.put("com.gardenix.GardeNix.KEY_SELECTED_PROGRAM_ID", "member-basic");
        parameters.put("com.gardenix.GardeNix.KEY_SELECTED_PROGRAM_NAME", "Basic Wash");
        parameters.put("com.gardenix.GardeNix.KEY_POS_TYPE", posType);
        parameters.put("com.gardenix.GardeNix.KEY_CAR_WASH_MEMBER_DISCOUNT_CLUB", "Y");
        // These are the order references the tests expect back in preferences (DC-11) and in the
        // activation request (EX-12).
        parameters.put("com.gardenix.GardeNix.KEY_CAR_WASH_MEMBER_DISCOUNT_CLUB_ORDER_REFERENCE_ID", "DC-11");
        parameters.put("com.gardenix.GardeNix.KEY_CAR_WASH_MEMBER_EXTRAS_ORDER_REFERENCE_ID", "EX-12");
        return parameters;
    }

    /**
     * Hands a detection of the QR code to the processor the screen registered with its detector,
     * as the camera would.
     */
    private static void detect(CarWashMemberClubQrCodeAutomaticScanFragment scan, String qrCode) throws Exception {

        // getDeclaredField reaches the private detector field; if that field is renamed, this
        // throws NoSuchFieldException and every test that scans fails.
        Field detectorField = CarWashMemberClubQrCodeAutomaticScanFragment.class.getDeclaredField("barcodeDetector");
        detectorField.setAccessible(true);
        handDetection(detectorField.get(scan), qrCode);
    }
}
