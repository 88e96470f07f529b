/*
 * Part of the backend stand-in (see BackendServer): member club washes. Whether a member's
 * program and extras can go on at the car wash the member checked in at (memberWashLocations:
 * the activation method, the member programs and the extras prices of each location; the POS type
 * is the location's carWashPosTypes entry), member wash codes (memberWashes), the member's vehicle
 * details (from accounts.<email>.vehiclePlans) and member activations of the washBays
 * (memberBayActivations). A pre-authorised member wash code and a bay trigger open a transaction
 * in the shape the shared status polls read (transactions); a triggered member wash is kept as an
 * order the bay redeems once it starts.
 */
package com.gardenix.GardeNix.backend;

import java.util.ArrayList;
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
            String locationName = AccountBackend.locationName(state, request.param("locationid"));
            result.put("activationMethod", location.getString("activationMethod")).put("posType", state.getJSONObject("carWashPosTypes").optString(request.param("locationid")));
            if (!location.getJSONObject("programs").has(request.param("programid"))) {
                return result.put("responseMessage", "Your selected wash is not offered at " + locationName + ". Please choose another wash.");
            }
            // Each selected extra is "id|price|tax"; it goes on at this location's own price
            List<String> locationExtras = new ArrayList<String>();
            boolean priceAdjustment = false;
            for (String extra : request.param("extras").isEmpty() ? new String[0] : request.param("extras").split(",")) {
                String[] extraDetails = extra.split("\\|");
                String locationExtra = location.getJSONObject("extras").optString(extraDetails[0]);
                if (locationExtra.isEmpty()) {
                    return result.put("responseMessage", "One of your selected extras is not offered at " + locationName + ". Please choose your extras again.");
                }
                if (extraDetails.length < 2 || Double.parseDouble(extraDetails[1]) != Double.parseDouble(locationExtra.split("\\|")[0])) {
                    priceAdjustment = true;
                }
                locationExtras.add(extraDetails[0] + "|" + locationExtra);
            }
            String responseMessage = priceAdjustment ? "The prices of your extras at " + locationName + " differ from your selection and have been updated." : "Your selection is available at " + locationName + ".";
            return result.put("canProceed", true).put("priceAdjustment", priceAdjustment).put("extras", String.join(",", locationExtras)).put("responseMessage", responseMessage);
        });

        server.handle("/ws/mobile/getcarwashcodemember.php", request -> {
            String refusal = memberWashRefusal(server, request);
            if (refusal != null) {
                return BackendServer.result(true, null).put("errorMessage", refusal);
            }
            String washCode = String.format(Locale.US, "%06d", Integer.parseInt(server.nextId("")) * 7919 % 1000000);
            String transactionId = "";
            if (request.param("preauthamount").matches("[0-9]+(\\.[0-9]+)?")) {
                transactionId = server.nextId("member-preauth-");
                state.getJSONObject("transactions").put(transactionId, WashBackend.preauthorization(request, request.param("preauthamount")));
            }
            JSONObject memberWash = new JSONObject(request.query);
            memberWash.put("washCode", washCode).put("barcodeValue", "SM" + washCode).put("transactionId", transactionId);
            state.getJSONArray("memberWashes").put(memberWash);
            AccountBackend.recordCarWashUsage(server, request.param("email"), state.getJSONObject("memberWashLocations").getJSONObject(request.param("locationid")).getJSONObject("programs").getString(request.param("programid")), "MEMBER", request.param("locationid"), "");
            return BackendServer.result(false, null).put("washCode", washCode).put("barcodeValue", memberWash.getString("barcodeValue")).put("transactionId", transactionId);
        });

        server.handle("/ws/mobile/getvehicledetails.php", request -> {
            JSONObject account = server.accountWithAccessToken(request.header("X-Beacon-Mobile-Access-Token"));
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

        // Synchronous bay activation: the device answers at once
        for (String path : new String[] {"/ws/tunneldevice/processrequestmember.php", "/ws/washddi/automaticwashactivation/processrequestmember.php", "/ws/iotdevice/automaticwashactivation/processrequestmember.php"}) {
            server.handle(path, request -> {
                String refusal = bayActivationRefusal(server, request);
                if (refusal != null) {
                    return BackendServer.result(true, null).put("responseMessage", refusal);
                }
                recordBayActivation(state, request, "");
                return BackendServer.result(false, null).put("responseMessage", "Your member wash is starting at " + state.getJSONObject("washBays").getJSONObject(request.param("qrcodeid")).getString("bayName") + ". Please pull forward.");
            });
        }

        // Asynchronous bay activation: a trigger, then the shared status polls until the bay starts
        for (final String posType : new String[] {"exacta", "unitec"}) {
            server.handle("/ws/" + posType + "/washbaytriggermember.php", request -> {
                String refusal = bayActivationRefusal(server, request);
                if (refusal != null) {
                    return BackendServer.result(true, null).put("responseMessage", refusal);
                }
                String orderId = server.nextId("member-");
                state.getJSONObject("orders").put(orderId, new JSONObject()
                        .put("email", request.param("email").toLowerCase())
                        .put("locationId", request.param("locationid"))
                        .put("chargeAmount", "0.00")
                        .put("orderAmount", "0.00")
                        .put("itemCount", 1)
                        .put("description", "Member wash, plan " + request.param("planid") + ", vehicle " + request.param("vehicleid"))
                        .put("orderItems", new JSONArray())
                        .put("redeemed", false));
                String transactionId = server.nextId(posType + "-");
                state.getJSONObject("transactions").put(transactionId, new JSONObject()
                        .put("type", "washbay")
                        .put("posType", posType)
                        .put("email", request.param("email").toLowerCase())
                        .put("orderId", orderId)
                        .put("programId", request.param("programid"))
                        .put("qrCodeId", request.param("qrcodeid"))
                        .put("polls", 0)
                        .put("complete", false));
                recordBayActivation(state, request, transactionId);
                return BackendServer.result(false, null).put("responseMessage", "Sending your member wash to " + state.getJSONObject("washBays").getJSONObject(request.param("qrcodeid")).getString("bayName") + "...").put("transactionId", transactionId);
            });
        }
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
     * Why the signed-in member may not wash with this request's plan, vehicle and program here;
     * null when the member may.
     */
    static String memberWashRefusal(BackendServer server, BackendServer.Request request) throws Exception {

        JSONObject account = server.authenticatedAccount(request);
        if (account == null) {
            return "Your session has expired. Please sign in again.";
        }
        if (vehiclePlan(account, request.param("vehicleid"), request.param("planid")) == null) {
            return "We could not find an active member plan for this vehicle.";
        }
        JSONObject location = server.state.getJSONObject("memberWashLocations").optJSONObject(request.param("locationid"));
        if (location == null || !location.getJSONObject("programs").has(request.param("programid"))) {
            return "Your selected wash is not offered at this car wash.";
        }
        return null;
    }

    static String bayActivationRefusal(BackendServer server, BackendServer.Request request) throws Exception {

        String refusal = memberWashRefusal(server, request);
        JSONObject bay = server.state.getJSONObject("washBays").optJSONObject(request.param("qrcodeid"));
        if (refusal == null && (bay == null || !bay.getString("locationId").equals(request.param("locationid")))) {
            refusal = "This QR code does not belong to a wash bay at this location. Please scan the code on the bay.";
        }
        return refusal;
    }

    static void recordBayActivation(JSONObject state, BackendServer.Request request, String transactionId) throws Exception {

        JSONObject bayActivation = new JSONObject(request.body.toString());
        bayActivation.put("path", request.path).put("transactionId", transactionId);
        state.getJSONArray("memberBayActivations").put(bayActivation);
    }
}
