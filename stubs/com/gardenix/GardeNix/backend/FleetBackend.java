/*
 * Part of the backend stand-in (see BackendServer): fleet accounts (wash codes charged to the
 * company's account; a time charge is a pre-authorised transaction that the status poll completes
 * after a poll or two), membership wash codes, rain-check wash codes and food & drink plan
 * cancellation.
 */
package com.gardenix.GardeNix.backend;

import org.json.JSONArray;
import org.json.JSONObject;

class FleetBackend {

    static void register(final BackendServer server) {

        final JSONObject state = server.state;

        // The fleet screens name the company whose account the signed-in user washes on
        server.addContentDecorator((request, account, content) -> {
            JSONObject fleetAccount = state.getJSONObject("fleetAccounts").optJSONObject(request.param("email").toLowerCase());
            if (account != null && fleetAccount != null) {
                content.getJSONObject("carwashfleet").put("companyName", fleetAccount.getString("companyName"));
            }
        });

        server.handle("/ws/mobile/getcarwashcodefleet.php", request -> {
            JSONObject account = server.authenticatedAccount(request);
            if (account == null || !AppContentBackend.isKnownApp(state, request.param("appid"))) {
                return error("Your session has expired. Please sign in again.");
            }
            JSONObject fleetAccount = state.getJSONObject("fleetAccounts").optJSONObject(request.param("email").toLowerCase());
            if (fleetAccount == null) {
                return error("Your account is not linked to a fleet account. Please contact your fleet manager.");
            }
            JSONObject program = fleetAccount.getJSONObject("programs").optJSONObject(request.param("programid"));
            if (program == null) {
                return error("The selected program is not covered by your company's fleet account.");
            }
            String washCode = server.nextId("5");
            JSONObject charge = new JSONObject()
                    .put("washCode", washCode)
                    .put("programId", request.param("programid"))
                    .put("serviceId", request.param("serviceid"))
                    .put("locationId", request.param("locationid"))
                    .put("localTime", request.param("localtime"))
                    .put("amount", program.getString("price"))
                    .put("transactionId", "");
            // A time charge comes with a pre-authorisation amount: the account is charged for the
            // wash time once the POS reports the transaction complete
            if (!request.param("preauthamount").isEmpty()) {
                String transactionId = server.nextId("fleet-");
                state.getJSONObject("transactions").put(transactionId, WashBackend.preauthorization(request, program.getString("price")));
                charge.put("transactionId", transactionId);
            }
            fleetAccount.getJSONArray("charges").put(charge);
            AccountBackend.recordCarWashUsage(server, request.param("email"), program.getString("programName"), "FLEET", request.param("locationid"), "");
            return BackendServer.result(false, null)
                    .put("washCode", washCode)
                    .put("barcodeValue", "FL" + washCode)
                    .put("transactionId", charge.getString("transactionId"));
        });

        // Members (an account with an active vehicle plan) get a code for a program of their
        // membership at the location
        server.handle("/ws/mobile/getcarwashcode.php", request -> {
            JSONObject account = server.account(request.param("email"));
            if (account == null || !AppContentBackend.isKnownApp(state, request.param("appid"))) {
                return error("We could not find your account. Please sign in again.");
            }
            if (!hasActiveMembership(account)) {
                return error("You do not have an active membership. Please purchase a membership to get a member wash code.");
            }
            JSONObject locationPrograms = state.getJSONObject("membershipPrograms").optJSONObject(request.param("locationid"));
            if (locationPrograms == null || !locationPrograms.has(request.param("programid"))) {
                return error("The selected program is not part of your membership at this car wash.");
            }
            String washCode = server.nextId("6");
            state.getJSONArray("membershipWashCodes").put(new JSONObject()
                    .put("washCode", washCode)
                    .put("email", request.param("email").toLowerCase())
                    .put("locationId", request.param("locationid"))
                    .put("programId", request.param("programid"))
                    .put("serviceId", request.param("serviceid"))
                    .put("localTime", request.param("localtime")));
            AccountBackend.recordCarWashUsage(server, request.param("email"), locationPrograms.getString(request.param("programid")), "MEMBER", request.param("locationid"), "");
            return BackendServer.result(false, null).put("washCode", washCode).put("barcodeValue", "MB" + washCode);
        });

        // A rain check is redeemed once: its code is issued on the first request
        server.handle("/ws/mobile/getcarwashcoderaincheck.php", request -> {
            JSONObject account = server.authenticatedAccount(request);
            if (account == null || !AppContentBackend.isKnownApp(state, request.param("appid"))) {
                return error("Your session has expired. Please sign in again.");
            }
            JSONObject rainCheck = state.getJSONObject("rainChecks").optJSONObject(request.param("raincheckwashid"));
            if (rainCheck == null || !rainCheck.getString("email").equalsIgnoreCase(request.param("email"))) {
                return error("We could not find this rain check on your account.");
            }
            if (rainCheck.has("washCode")) {
                return error("This rain check was already redeemed with wash code " + rainCheck.getString("washCode") + ".");
            }
            String washCode = server.nextId("7");
            rainCheck.put("washCode", washCode).put("locationId", request.param("locationid"));
            AccountBackend.recordCarWashUsage(server, request.param("email"), rainCheck.getString("packageName"), "PURCHASE", request.param("locationid"), "");
            return BackendServer.result(false, null).put("washCode", washCode).put("barcodeValue", "RC" + washCode);
        });

        server.handle("/ws/mobile/cancelfooddrinkplan.php", request -> {
            JSONObject account = server.authenticatedAccount(request);
            if (account == null || !AppContentBackend.isKnownApp(state, request.param("appid"))) {
                return error("Your session has expired. Please sign in again.");
            }
            JSONArray plans = state.getJSONObject("foodDrinkPlans").optJSONArray(request.param("email").toLowerCase());
            for (int index = 0; plans != null && index < plans.length(); index++) {
                JSONObject plan = plans.getJSONObject(index);
                if (plan.getString("planId").equals(request.param("planid")) && plan.getString("foodDrinkPlanId").equals(request.param("fooddrinkplanid"))) {
                    if (plan.getString("cancelled").equals("Y")) {
                        return error("Your " + plan.getString("planName") + " plan is already cancelled.");
                    }
                    plan.put("cancelled", "Y");
                    return BackendServer.result(false, null);
                }
            }
            return error("We could not find this food & drink plan on your account.");
        });
    }

    private static JSONObject error(String errorMessage) throws Exception {

        return BackendServer.result(true, null).put("errorMessage", errorMessage);
    }

    private static boolean hasActiveMembership(JSONObject account) throws Exception {

        JSONArray vehiclePlans = account.optJSONArray("vehiclePlans");
        for (int index = 0; vehiclePlans != null && index < vehiclePlans.length(); index++) {
            if (!vehiclePlans.getJSONObject(index).optString("cancelled").equals("Y")) {
                return true;
            }
        }
        return false;
    }
}
