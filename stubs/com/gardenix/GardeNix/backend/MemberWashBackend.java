/*
 * Part of the backend stand-in (see BackendServer): member club washes. Whether a member's
 * program and extras can go on at the car wash the member checked in at, member wash codes, the
 * member's vehicle details and member activations of automatic wash bays. The bay triggers open a
 * transaction that the shared status polls report complete.
 */
package com.gardenix.GardeNix.backend;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

class MemberWashBackend {

    static void register(final BackendServer server) {

        final JSONObject state = server.state;

        server.handle("/ws/mobile/processcarwashmenulocationchangeextras.php", request -> {
            JSONObject location = state.getJSONObject("memberWashLocations").optJSONObject(request.param("locationid"));
            JSONObject result = BackendServer.result(false, null).put("canProceed", false).put("priceAdjustment", false).put("extras", "").put("activationMethod", "").put("posType", "");
            if (location == null || !AppContentBackend.isKnownApp(state, request.param("appid"))) {
                return result.put("error", true).put("responseMessage", "We could not find this car wash. Please try again or contact support if the error continues.");
            }
            result.put("activationMethod", location.getString("activationMethod")).put("posType", location.getString("posType"));
            if (!location.getJSONObject("programs").has(request.param("programid"))) {
                return result.put("responseMessage", "Your selected wash is not offered at " + location.getString("locationName") + ". Please choose another wash.");
            }
            // Each selected extra is "id|price|tax"; it goes on at this location's own price
            List<String> locationExtras = new ArrayList<String>();
            boolean priceAdjustment = false;
            for (String extra : request.param("extras").isEmpty() ? new String[0] : request.param("extras").split(",")) {
                String[] extraDetails = extra.split("\\|");
                String locationExtra = location.getJSONObject("extras").optString(extraDetails[0]);
                if (locationExtra.isEmpty()) {
                    return result.put("responseMessage", "One of your selected extras is not offered at " + location.getString("locationName") + ". Please choose your extras again.");
                }
                String[] locationExtraDetails = locationExtra.split("\\|");
                if (extraDetails.length < 2 || Double.parseDouble(extraDetails[1]) != Double.parseDouble(locationExtraDetails[0])) {
                    priceAdjustment = true;
                }
                locationExtras.add(extraDetails[0] + "|" + locationExtra);
            }
            String responseMessage = priceAdjustment ? "The prices of your extras at " + location.getString("locationName") + " are: " + String.join(", ", locationExtras) + "." : "Your selection is available at " + location.getString("locationName") + ".";
            return result.put("canProceed", true).put("priceAdjustment", priceAdjustment).put("extras", String.join(",", locationExtras)).put("responseMessage", responseMessage);
        });

        server.handle("/ws/mobile/getcarwashcodemember.php", request -> {
            JSONObject account = signedInAccount(server, request);
            String refusal = memberWashRefusal(state, account, request);
            if (refusal != null) {
                return BackendServer.result(true, null).put("errorMessage", refusal);
            }
            String washCode = String.format(Locale.US, "%06d", Integer.parseInt(server.nextId("")) * 7919 % 1000000);
            String transactionId = "";
            if (request.param("preauthamount").matches("[0-9]+(\\.[0-9]+)?")) {
                transactionId = openTransaction(server, "Member wash pre-authorised for " + request.param("preauthamount"));
            }
            JSONObject memberWash = new JSONObject(request.query);
            memberWash.put("washCode", washCode).put("barcodeValue", request.param("locationid") + washCode).put("transactionId", transactionId);
            state.getJSONArray("memberWashes").put(memberWash);
            return BackendServer.result(false, null).put("washCode", washCode).put("barcodeValue", memberWash.getString("barcodeValue")).put("transactionId", transactionId);
        });

        server.handle("/ws/mobile/getvehicledetails.php", request -> {
            JSONObject account = accountWithToken(state, request.header("X-Beacon-Mobile-Access-Token"));
            JSONObject vehiclePlan = account == null ? null : vehiclePlan(account, request.param("id"), null);
            if (vehiclePlan == null) {
                return BackendServer.result(true, "Unknown vehicle");
            }
            JSONObject vehicle = BackendServer.result(false, null);
            for (String name : new String[] {"make", "model", "color", "licensePlateNumber", "licensePlateStateCode"}) {
                vehicle.put(name, vehiclePlan.optString(name));
            }
            return vehicle;
        });

        for (String path : new String[] {"/ws/tunneldevice/processrequestmember.php", "/ws/washddi/automaticwashactivation/processrequestmember.php", "/ws/iotdevice/automaticwashactivation/processrequestmember.php"}) {
            server.handle(path, request -> {
                String refusal = bayActivationRefusal(state, signedInAccount(server, request), request);
                if (refusal != null) {
                    return BackendServer.result(true, null).put("responseMessage", refusal);
                }
                recordBayActivation(state, request, "");
                return BackendServer.result(false, null).put("responseMessage", "Your wash is starting at bay " + request.param("qrcodeid") + ". Please pull forward slowly.");
            });
        }

        for (String path : new String[] {"/ws/exacta/washbaytriggermember.php", "/ws/unitec/washbaytriggermember.php"}) {
            server.handle(path, request -> {
                String refusal = bayActivationRefusal(state, signedInAccount(server, request), request);
                if (refusal != null) {
                    return BackendServer.result(true, null).put("responseMessage", refusal);
                }
                String transactionId = openTransaction(server, "Your wash is starting at bay " + request.param("qrcodeid") + ". Please pull forward slowly.");
                recordBayActivation(state, request, transactionId);
                return BackendServer.result(false, null).put("responseMessage", "Contacting the wash bay...").put("transactionId", transactionId);
            });
        }
    }

    /**
     * A new wash-bay transaction, in the shape the status polls read: complete after a poll or two,
     * with the message the last poll shows.
     */
    static String openTransaction(BackendServer server, String completeMessage) throws Exception {

        String transactionId = server.nextId("txn-");
        server.state.getJSONObject("transactions").put(transactionId, new JSONObject().put("pollsUntilComplete", 2).put("responseMessage", completeMessage));
        return transactionId;
    }

    /**
     * The account the request's e-mail names, when the request carries that account's access
     * token; else null.
     */
    static JSONObject signedInAccount(BackendServer server, BackendServer.Request request) throws Exception {

        JSONObject account = server.account(request.param("email"));
        if (account == null || !account.optString("accessToken").equals(request.header("X-Beacon-Mobile-Access-Token"))) {
            return null;
        }
        return account;
    }

    static JSONObject accountWithToken(JSONObject state, String accessToken) throws Exception {

        JSONObject accounts = state.getJSONObject("accounts");
        for (Iterator<String> emails = accounts.keys(); emails.hasNext();) {
            JSONObject account = accounts.getJSONObject(emails.next());
            if (!accessToken.isEmpty() && account.optString("accessToken").equals(accessToken)) {
                return account;
            }
        }
        return null;
    }

    /**
     * The account's plan for the vehicle that is not cancelled (and is the named plan, when one is
     * named); else null.
     */
    static JSONObject vehiclePlan(JSONObject account, String vehicleId, String planId) throws Exception {

        JSONArray vehiclePlans = account.optJSONArray("vehiclePlans");
        for (int index = 0; vehiclePlans != null && index < vehiclePlans.length(); index++) {
            JSONObject vehiclePlan = vehiclePlans.getJSONObject(index);
            if (vehiclePlan.optString("vehicleId").equals(vehicleId) && !vehiclePlan.optString("cancelled").equals("Y") && (planId == null || vehiclePlan.optString("planId").equals(planId))) {
                return vehiclePlan;
            }
        }
        return null;
    }

    /**
     * Why the member may not wash with this request's plan, vehicle and program here; null when
     * the member may.
     */
    static String memberWashRefusal(JSONObject state, JSONObject account, BackendServer.Request request) throws Exception {

        if (account == null) {
            return "Your session has expired. Please sign in again.";
        }
        if (vehiclePlan(account, request.param("vehicleid"), request.param("planid")) == null) {
            return "We could not find an active member plan for this vehicle.";
        }
        JSONObject location = state.getJSONObject("memberWashLocations").optJSONObject(request.param("locationid"));
        if (location == null || !location.getJSONObject("programs").has(request.param("programid"))) {
            return "Your selected wash is not offered at this car wash.";
        }
        return null;
    }

    static String bayActivationRefusal(JSONObject state, JSONObject account, BackendServer.Request request) throws Exception {

        String refusal = memberWashRefusal(state, account, request);
        if (refusal == null && !state.getJSONObject("memberWashLocations").getJSONObject(request.param("locationid")).getJSONArray("bays").toString().contains(JSONObject.quote(request.param("qrcodeid")))) {
            refusal = "This QR code does not belong to a wash bay at this car wash. Please scan the code posted at the bay.";
        }
        return refusal;
    }

    static void recordBayActivation(JSONObject state, BackendServer.Request request, String transactionId) throws Exception {

        JSONObject bayActivation = new JSONObject(request.body.toString());
        bayActivation.put("path", request.path).put("transactionId", transactionId);
        state.getJSONArray("memberBayActivations").put(bayActivation);
    }
}
