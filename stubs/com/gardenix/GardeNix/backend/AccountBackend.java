/*
 * Part of the backend stand-in (see BackendServer): the signed-in user's account as the app
 * content reports it (balance, referral code, settings), the Moneris customer, the car wash
 * usage, the push-notification and text-message settings, and the QR image of the e-mail.
 */
package com.gardenix.GardeNix.backend;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.qrcode.QRCodeWriter;


import org.json.JSONArray;
import org.json.JSONObject;

public class AccountBackend {

    static void register(final BackendServer server) {

        final JSONObject state = server.state;

        // The backend assigns a new user's unique id and referral code a moment after sign-up:
        // content asked for before that reports them pending (null and "....."), later content
        // the assigned values.
        server.addContentDecorator((request, account, content) -> {
            JSONObject settings = content.getJSONObject("settings");
            JSONObject device = AppContentBackend.device(state, request);
            if (device != null && device.has("enablePushNotifications")) {
                settings.put("enablePushNotifications", device.getString("enablePushNotifications"));
            }
            if (account == null) {
                return;
            }
            content.getJSONObject("balance").put("downloadCredit", account.optString("downloadCredit", "0"));
            content.getJSONObject("referralcode").put("referralCode", account.optString("referralCode", "....."));
            settings.put("userId", account.has("userId") ? account.getString("userId") : JSONObject.NULL);
            settings.put("phoneNumber", account.optString("phoneNumber", ""));
            if (!account.has("referralCode")) {
                account.put("referralCode", server.nextId(account.getString("firstName").toUpperCase()));
            }
            if (!account.has("userId")) {
                account.put("userId", server.nextId("U"));
            }
        });

        server.handle("/ws/mobile/monerisgetcustomer.php", request -> {
            JSONObject account = server.account(request.param("email"));
            if (account == null) {
                return BackendServer.result(true, "Unknown account");
            }
            if (!account.has("monerisCustomerId")) {
                account.put("monerisCustomerId", server.nextId("moneris-"));
            }
            return BackendServer.result(false, null).put("customerId", account.getString("monerisCustomerId")).put("emailAddress", request.param("email")).put("firstName", account.getString("firstName")).put("lastName", account.getString("lastName"));
        });

        // Newest first; the location is named from the app content's locations.
        server.handle("/ws/mobile/getcarwashusage.php", request -> {
            if (!AppContentBackend.isKnownApp(state, request.param("appid")) || server.authenticatedAccount(request) == null) {
                return BackendServer.result(true, "Not signed in");
            }
            JSONArray usage = new JSONArray();
            JSONArray recorded = state.getJSONArray("carWashUsage");
            for (int index = recorded.length() - 1; index >= 0; index--) {
                JSONObject wash = recorded.getJSONObject(index);
                if (wash.getString("email").equalsIgnoreCase(request.param("email"))) {
                    usage.put(new JSONObject()
                            .put("programName", wash.getString("programName"))
                            .put("source", wash.getString("source"))
                            .put("locationName", locationName(state, wash.getString("locationId")))
                            .put("price", wash.getString("price"))
                            .put("createDateTimeUTC", wash.getString("createDateTimeUTC")));
                }
            }
            return usage;
        });

        server.handle("/ws/mobile/updatepushnotificationsetting.php", request -> {
            JSONObject device = AppContentBackend.device(state, request);
            if (device == null || server.accountWithAccessToken(request.header("X-Beacon-Mobile-Access-Token")) == null) {
                return BackendServer.result(true, "Setting not saved");
            }
            device.put("enablePushNotifications", request.param("enabled"));
            return BackendServer.result(false, null);
        });

        server.handle("/ws/mobile/updatetextmessagesetting.php", request -> {
            JSONObject account = server.authenticatedAccount(request);
            if (account == null) {
                return BackendServer.result(true, "Setting not saved");
            }
            account.put("enableTextMessages", request.param("enabled"));
            return BackendServer.result(false, null);
        });

        server.handle("/ws/mobile/getqrcode.php", request -> {
            if (!AppContentBackend.isKnownApp(state, request.param("appid")) || request.param("email").isEmpty()) {
                return null;
            }
            return BackendServer.png(WashBackend.image(new QRCodeWriter().encode(request.param("email"), BarcodeFormat.QR_CODE, 240, 240)));
        });
    }

    /**
     * Records a wash for the e-mail, as every path that issues a wash code does, so that
     * getcarwashusage reports it. The source is "MEMBER", "FLEET" or a one-time purchase (price
     * set).
     */
    public static void recordCarWashUsage(BackendServer server, String emailAddress, String programName, String source, String locationId, String price) throws Exception {

        synchronized (server) {
            server.state.getJSONArray("carWashUsage").put(new JSONObject()
                    .put("email", emailAddress.toLowerCase())
                    .put("programName", programName)
                    .put("source", source)
                    .put("locationId", locationId)
                    .put("price", price)
                    .put("createDateTimeUTC", String.valueOf(System.currentTimeMillis())));
        }
    }

    static String locationName(JSONObject state, String locationId) throws Exception {

        JSONArray locations = state.getJSONObject("appContent").getJSONArray("locations");
        for (int index = 0; index < locations.length(); index++) {
            if (locations.getJSONObject(index).getString("locationId").equals(locationId)) {
                return locations.getJSONObject(index).getString("locationName");
            }
        }
        return "";
    }
}
