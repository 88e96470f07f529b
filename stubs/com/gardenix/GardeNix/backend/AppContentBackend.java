/*
 * Part of the backend stand-in (see BackendServer): the app's content, menu items, devices,
 * access log, locations and account balance.
 */
package com.gardenix.GardeNix.backend;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

class AppContentBackend {

    static void register(final BackendServer server) {

        final JSONObject state = server.state;

        server.handle("/ws/mobile/getnetworkappcontent.php", request -> request.param("networkappid").isEmpty() ? BackendServer.result(true, "Missing network app") : BackendServer.copy(state.getJSONObject("networkAppContent")));

        server.handle("/ws/mobile/getappcontent.php", request -> {
            if (!isKnownApp(state, request.param("appid"))) {
                return BackendServer.result(true, "Unknown app");
            }
            JSONObject content = BackendServer.copy(state.getJSONObject("appContent"));
            JSONObject account = server.account(request.param("email"));
            if (account != null) {
                content.getJSONObject("balance").put("balanceAmount", account.optString("balance", "0.00"));
            }
            for (BackendServer.ContentDecorator contentDecorator : server.getContentDecorators()) {
                contentDecorator.decorate(request, account, content);
            }
            return content;
        });

        // Each car wash has its own menu; an unknown car wash has none
        server.handle("/ws/mobile/getmenuitems.php", request -> isKnownApp(state, request.param("appid")) && state.getJSONObject("menuItems").has(request.param("locationid")) ? BackendServer.copy(state.getJSONObject("menuItems").getJSONArray(request.param("locationid"))) : new JSONArray());

        server.handle("/ws/mobile/getpushnotificationhistory.php", request -> BackendServer.copy(state.getJSONArray("pushNotificationHistory")));

        server.handle("/ws/mobile/createappuserdevice.php", request -> {
            if (!isKnownApp(state, request.param("appid"))) {
                return BackendServer.result(true, "Unknown app");
            }
            String deviceId = server.nextId("device-");
            JSONObject device = new JSONObject(request.body.toString());
            state.getJSONObject("devices").put(deviceId, device);
            return BackendServer.result(false, null).put("deviceId", deviceId);
        });

        server.handle("/ws/mobile/logaccess.php", request -> {
            if (device(state, request) == null) {
                return BackendServer.result(true, "Unknown device");
            }
            state.getJSONArray("accessLog").put(new JSONObject().put("deviceid", request.param("deviceid")).put("appid", request.param("appid")).put("appversion", request.param("appversion")));
            return BackendServer.result(false, null);
        });

        server.handle("/ws/mobile/savelocationid.php", request -> {
            JSONObject device = device(state, request);
            if (device == null) {
                return BackendServer.result(true, "Unknown device");
            }
            device.put("locationId", request.param("locationid"));
            return BackendServer.result(false, null);
        });

        server.handle("/ws/mobile/savedevicetokenplayerid.php", request -> {
            JSONObject device = device(state, request);
            if (device == null) {
                return BackendServer.result(true, "Unknown device");
            }
            device.put("deviceToken", request.param("devicetoken")).put("playerId", request.param("playerid"));
            return BackendServer.result(false, null);
        });

        server.handle("/ws/mobile/senddebugmessage.php", request -> {
            state.append("debugMessages", request.param("debugmessage"));
            return BackendServer.result(false, null);
        });

        server.handle("/ws/mobile/stripecreatecustomerid.php", request -> {
            JSONObject account = server.account(request.param("email"));
            if (account == null) {
                return BackendServer.result(true, "Unknown account");
            }
            if (!account.has("stripeCustomerId")) {
                account.put("stripeCustomerId", server.nextId("cus_"));
            }
            return BackendServer.result(false, null).put("customerId", account.getString("stripeCustomerId"));
        });

        // The app signs each balance change with HmacSHA256, keyed with the app ID, over
        // "deviceId.appId.email.1.0.amount"; the amount is the new balance.
        server.handle("/ws/mobile/updatebalance.php", request -> {
            JSONObject account = server.account(request.param("email"));
            String blueprint = request.param("deviceid") + "." + request.param("appid") + "." + request.param("email") + ".1.0." + request.param("amount");
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(request.param("appid").getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            String hash = Base64.getEncoder().encodeToString(mac.doFinal(blueprint.getBytes(StandardCharsets.UTF_8)));
            if (account == null || !hash.equals(request.param("hash"))) {
                return BackendServer.result(true, "Balance update refused");
            }
            account.put("balance", String.format(java.util.Locale.US, "%.2f", Double.parseDouble(request.param("amount"))));
            return BackendServer.result(false, null);
        });
    }

    static boolean isKnownApp(JSONObject state, String appId) throws Exception {

        JSONArray locations = state.getJSONObject("networkAppContent").getJSONArray("locations");
        for (int index = 0; index < locations.length(); index++) {
            if (locations.getJSONObject(index).getString("appId").equals(appId)) {
                return true;
            }
        }
        return false;
    }

    static JSONObject device(JSONObject state, BackendServer.Request request) throws Exception {

        return state.getJSONObject("devices").optJSONObject(request.param("deviceid"));
    }
}
