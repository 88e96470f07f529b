/*
 * Part of the backend stand-in (see BackendServer): the member club. Each account keeps its
 * vehicle plans (accounts.<email>.vehiclePlans, one entry per vehicle with its plan, in the fields
 * getvehiclesplans.php serves), its saved Stripe cards (stripeCustomerId, cards, defaultCardId),
 * its billing ZIP code and its subscription orders. The plans each location offers are in
 * memberPlans.<locationId>, the sales tax rates by ZIP code in salesTaxRates. The content's
 * carwashmembership.purchased follows the account's active plans.
 */
package com.gardenix.GardeNix.backend;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

class MemberClubBackend {

    static void register(final BackendServer server) {

        final JSONObject state = server.state;

        server.addContentDecorator((request, account, content) -> {
            JSONObject carWashMembership = content.optJSONObject("carwashmembership");
            if (carWashMembership != null) {
                carWashMembership.put("purchased", (account != null && activePlanCount(account) > 0) ? "Y" : "N");
            }
        });

        server.handle("/ws/mobile/getvehiclesplans.php", request -> {
            JSONObject account = server.authenticatedAccount(request);
            if (account == null || !AppContentBackend.isKnownApp(state, request.param("appid"))) {
                return error("Not authorized");
            }
            JSONArray vehiclePlans = account.optJSONArray("vehiclePlans");
            return vehiclePlans == null ? new JSONArray() : BackendServer.copy(vehiclePlans);
        });

        server.handle("/ws/mobile/getcarwashmemberplans.php", request -> {
            if (server.authenticatedAccount(request) == null || !AppContentBackend.isKnownApp(state, request.param("appid"))) {
                return error("Not authorized");
            }
            // Members adding a further vehicle are offered the discounted plans, others the full-price ones
            String discountPlan = request.param("discount").equals("Y") ? "Y" : "N";
            JSONArray plans = new JSONArray();
            JSONArray locationPlans = state.getJSONObject("memberPlans").optJSONArray(request.param("locationid"));
            for (int index = 0; locationPlans != null && index < locationPlans.length(); index++) {
                if (locationPlans.getJSONObject(index).optString("discountPlan", "N").equals(discountPlan)) {
                    plans.put(BackendServer.copy(locationPlans.getJSONObject(index)));
                }
            }
            return plans;
        });

        server.handle("/ws/mobile/processbillingzipcodemissing.php", request -> {
            JSONObject account = server.authenticatedAccount(request);
            if (account == null) {
                return error("Not authorized");
            }
            if (!request.param("zipcode").matches("[0-9]{5}")) {
                return error("Please enter a valid 5 digit ZIP code.");
            }
            if (vehiclePlanWithPlan(account, request.param("planid")) == null) {
                return error("No membership plan was found for this account.");
            }
            account.put("billingZipCode", request.param("zipcode"));
            return BackendServer.result(false, null);
        });

        // The tax is the rate of the ZIP code times the plan's monthly price (or the amount sent)
        server.handle("/ws/mobile/processbillingzipcode.php", request -> {
            JSONObject account = server.authenticatedAccount(request);
            if (account == null) {
                return error("Not authorized");
            }
            JSONObject plan = locationPlan(state, request.param("locationid"), request.param("planid"));
            if (plan == null) {
                return error("This plan is not offered at this location.");
            }
            String salesTaxRate = state.getJSONObject("salesTaxRates").optString(request.param("zipcode"));
            if (salesTaxRate.isEmpty()) {
                return error("We could not find a sales tax rate for ZIP code " + request.param("zipcode") + ". Please check it and try again.");
            }
            String amount = request.param("amount").isEmpty() ? plan.getString("planMonthlyPrice") : request.param("amount");
            double salesTaxAmount = Math.round(Double.parseDouble(amount) * Double.parseDouble(salesTaxRate) * 100) / 100.0;
            account.put("billingZipCode", request.param("zipcode"));
            return BackendServer.result(false, null)
                    .put("salesTaxAmount", String.format(Locale.US, "%.2f", salesTaxAmount))
                    .put("salesTaxRate", salesTaxRate)
                    .put("stripeSubscriptionPlanIdSalesTax", plan.getString("planId") + "-TAX-" + request.param("zipcode"));
        });

        // The account's Stripe customer, in Stripe's own shape, with its saved cards
        server.handle("/ws/mobile/stripegetcustomer.php", request -> {
            JSONObject account = server.account(request.param("email"));
            if (account == null || !account.has("stripeCustomerId")) {
                return error("No Stripe customer for this account");
            }
            JSONArray cards = account.optJSONArray("cards");
            return new JSONObject()
                    .put("id", account.getString("stripeCustomerId"))
                    .put("default_source", account.optString("defaultCardId"))
                    .put("sources", new JSONObject().put("data", cards == null ? new JSONArray() : BackendServer.copy(cards)));
        });

        // The source is one of the customer's saved cards or a new card's token
        server.handle("/ws/mobile/stripesubscribecustomerupdate.php", request -> {
            JSONObject account = server.authenticatedAccount(request);
            if (account == null) {
                return error("Not authorized");
            }
            JSONObject vehiclePlan = vehiclePlan(account, request.param("vehicleplanid"));
            if (vehiclePlan == null || locationPlan(state, request.param("locationid"), request.param("planid")) == null) {
                return error("This plan change could not be found.");
            }
            String source = request.param("source");
            if (!source.startsWith("tok_") && card(account, source) == null) {
                return error("Your card could not be found. Please enter it again.");
            }
            String stripeSubscriptionId = server.nextId("sub_");
            vehiclePlan.put("stripeSubscriptionId", stripeSubscriptionId);
            return BackendServer.result(false, null).put("stripeSubscriptionId", stripeSubscriptionId);
        });

        server.handle("/ws/mobile/savesubscriptiondetailsupdate.php", request -> {
            JSONObject account = server.authenticatedAccount(request);
            if (account == null) {
                return error("Not authorized");
            }
            account.append("subscriptionOrders", new JSONObject()
                    .put("orderId", request.param("orderid"))
                    .put("planId", request.param("planid"))
                    .put("locationId", request.param("locationid"))
                    .put("discount", request.param("discount"))
                    .put("salesTaxRate", request.param("salestaxrate"))
                    .put("salesTaxAmount", request.param("salestaxamount"))
                    .put("billingZipCode", request.param("billingzipcode"))
                    .put("stripeSubscriptionId", request.param("stripesubscriptionid")));
            return BackendServer.result(false, null);
        });

        server.handle("/ws/mobile/updatevehicleplan.php", request -> {
            JSONObject account = server.authenticatedAccount(request);
            if (account == null) {
                return error("Not authorized");
            }
            JSONObject vehiclePlan = vehiclePlan(account, request.param("vehicleplanid"));
            JSONObject plan = locationPlan(state, request.param("locationid"), request.param("planid"));
            if (vehiclePlan == null || !vehiclePlan.optString("vehicleId").equals(request.param("vehicleid")) || plan == null) {
                return error("This vehicle plan could not be found.");
            }
            vehiclePlan.put("planId", plan.getString("planId"))
                    .put("planName", request.param("planname"))
                    .put("discountPlan", plan.optString("discountPlan", "N"));
            return BackendServer.result(false, null);
        });

        server.handle("/ws/mobile/cancelvehicleplan.php", request -> {
            JSONObject account = server.authenticatedAccount(request);
            if (account == null) {
                return error("Not authorized");
            }
            JSONObject vehiclePlan = vehiclePlan(account, request.param("vehicleplanid"));
            if (vehiclePlan == null || !vehiclePlan.optString("vehicleId").equals(request.param("vehicleid")) || !vehiclePlan.optString("planId").equals(request.param("planid"))) {
                return error("This vehicle plan could not be found.");
            }
            if (vehiclePlan.optString("cancelled").equals("Y")) {
                return error("This plan is already cancelled.");
            }
            vehiclePlan.put("cancelled", "Y")
                    .put("cancelledDateTimeUTC", System.currentTimeMillis())
                    .put("nextBillingDateTimeUTC", JSONObject.NULL);
            return BackendServer.result(false, null);
        });
    }

    static JSONObject error(String errorMessage) throws Exception {

        return BackendServer.result(true, errorMessage).put("errorMessage", errorMessage);
    }

    static int activePlanCount(JSONObject account) {

        int activePlanCount = 0;
        JSONArray vehiclePlans = account.optJSONArray("vehiclePlans");
        for (int index = 0; vehiclePlans != null && index < vehiclePlans.length(); index++) {
            if (vehiclePlans.optJSONObject(index).optString("cancelled").equals("N")) {
                activePlanCount++;
            }
        }
        return activePlanCount;
    }

    static JSONObject vehiclePlan(JSONObject account, String vehiclePlanId) {

        return find(account.optJSONArray("vehiclePlans"), "vehiclePlanId", vehiclePlanId);
    }

    static JSONObject vehiclePlanWithPlan(JSONObject account, String planId) {

        return find(account.optJSONArray("vehiclePlans"), "planId", planId);
    }

    static JSONObject card(JSONObject account, String cardId) {

        return find(account.optJSONArray("cards"), "id", cardId);
    }

    static JSONObject locationPlan(JSONObject state, String locationId, String planId) throws Exception {

        return find(state.getJSONObject("memberPlans").optJSONArray(locationId), "planId", planId);
    }

    private static JSONObject find(JSONArray array, String key, String value) {

        for (int index = 0; array != null && !value.isEmpty() && index < array.length(); index++) {
            if (array.optJSONObject(index).optString(key).equals(value)) {
                return array.optJSONObject(index);
            }
        }
        return null;
    }
}
