/*
 * Part of the backend stand-in (see BackendServer): single-wash purchases. It keeps the orders the
 * payment screens save, the wash codes it issues for them, the wash bays it activates (the bay
 * "server that commands other machines" accepts a trigger and reports it complete after a poll or
 * two), pre-authorised transactions, referral credits, and draws barcode and QR images with ZXing.
 */
package com.gardenix.GardeNix.backend;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;

import java.awt.image.BufferedImage;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

class WashBackend {

    /** Polls a bay trigger or a pre-authorised transaction answers "not yet" before it completes. */
    private static final int POLLS_BEFORE_COMPLETE = 2;

    static void register(final BackendServer server) {

        final JSONObject state = server.state;

        // The check-in screen shows each car wash with the image the network app names for it
        server.addContentDecorator((request, account, content) -> {
            JSONArray networkLocations = state.getJSONObject("networkAppContent").getJSONArray("locations");
            JSONArray locations = content.getJSONArray("locations");
            for (int index = 0; index < locations.length(); index++) {
                for (int networkIndex = 0; networkIndex < networkLocations.length(); networkIndex++) {
                    if (networkLocations.getJSONObject(networkIndex).getString("locationId").equals(locations.getJSONObject(index).getString("locationId"))) {
                        locations.getJSONObject(index).put("locationImageUrl", networkLocations.getJSONObject(networkIndex).getString("imageUrl"));
                    }
                }
            }
        });

        // Payment screens save each paid order; the wash code and bay paths redeem it
        server.handle("/ws/mobile/saveorderdetails.php", request -> {
            JSONObject account = server.account(request.param("email"));
            String orderId = request.param("orderid");
            if (!AppContentBackend.isKnownApp(state, request.param("appid")) || account == null) {
                return error("We could not find your account. Please sign in again.");
            }
            if (orderId.isEmpty() || state.getJSONObject("orders").has(orderId)) {
                return error("This order reference ID is missing or was already used.");
            }
            JSONObject order = new JSONObject()
                    .put("email", request.param("email").toLowerCase())
                    .put("locationId", request.param("locationid"))
                    .put("chargeAmount", request.param("chargeamount"))
                    .put("orderAmount", request.param("orderamount"))
                    .put("itemCount", Integer.parseInt(request.param("itemcount")))
                    .put("description", request.param("description"))
                    .put("couponCode", request.param("couponcode"))
                    .put("pickupTimeUtc", request.param("pickuptimeutc"))
                    .put("orderItems", new JSONArray(request.param("orderitems").isEmpty() ? "[]" : request.param("orderitems")))
                    .put("redeemed", false);
            state.getJSONObject("orders").put(orderId, order);
            return BackendServer.result(false, null).put("orderId", orderId);
        });

        server.handle("/ws/mobile/getcarwashcodepurchase.php", request -> {
            JSONObject account = server.authenticatedAccount(request);
            JSONObject order = state.getJSONObject("orders").optJSONObject(request.param("orderid"));
            JSONObject program = state.getJSONObject("carWashPrograms").optJSONObject(request.param("programid"));
            if (account == null) {
                return error("Your session has expired. Please sign in again.");
            }
            if (order == null || !order.getString("email").equalsIgnoreCase(request.param("email"))) {
                return error("We could not find a paid order with reference ID " + request.param("orderid") + ".");
            }
            if (program == null) {
                return error("The selected wash program is not available.");
            }
            if (!order.has("washCode")) {
                JSONObject washCode = issueWashCode(server, request, program);
                washCode.put("orderId", request.param("orderid"));
                order.put("washCode", washCode.getString("washCode"));
            }
            return washCodeAnswer(state, "orderId", request.param("orderid"));
        });

        // The pre-authorisation is registered with its first code request and captured once the
        // POS reports the wash started (after a poll or two)
        server.handle("/ws/mobile/getcarwashcodepurchasepreauthorize.php", request -> {
            JSONObject account = server.authenticatedAccount(request);
            JSONObject program = state.getJSONObject("carWashPrograms").optJSONObject(request.param("programid"));
            String transactionId = request.param("transactionid");
            JSONObject transaction = state.getJSONObject("transactions").optJSONObject(transactionId);
            if (account == null) {
                return error("Your session has expired. Please sign in again.");
            }
            if (program == null || transactionId.isEmpty() || (transaction != null && !"preauthorization".equals(transaction.optString("type")))) {
                return error("We could not find your pre-authorised purchase.");
            }
            if (transaction == null) {
                transaction = preauthorization(request, program.getString("price"));
                state.getJSONObject("transactions").put(transactionId, transaction);
                JSONObject washCode = issueWashCode(server, request, program);
                washCode.put("transactionId", transactionId).remove("freeVacuumCode");
            }
            return washCodeAnswer(state, "transactionId", transactionId);
        });

        server.handle("/ws/exacta/gettransactionstatus.php", request -> {
            JSONObject transaction = state.getJSONObject("transactions").optJSONObject(request.param("id"));
            if (transaction == null || !"preauthorization".equals(transaction.optString("type")) || !ownsTransaction(server, request, transaction)) {
                return error("Transaction not found").put("transactionComplete", "N");
            }
            if (!poll(transaction)) {
                return BackendServer.result(false, null).put("transactionComplete", "N");
            }
            // A card pre-authorisation: the whole price is captured from the card
            String balance = server.account(transaction.getString("email")).optString("balance", "0.00");
            return BackendServer.result(false, null)
                    .put("transactionComplete", "Y")
                    .put("totalAmount", transaction.getString("amount"))
                    .put("chargeAmount", transaction.getString("amount"))
                    .put("accountBalance", balance)
                    .put("accountBalanceUpdated", balance)
                    .put("couponAmount", "0.00");
        });

        server.handle("/ws/app/getcarwashpostype.php", request -> {
            String posType = state.getJSONObject("carWashPosTypes").optString(request.param("locationid"));
            if (!AppContentBackend.isKnownApp(state, request.param("appid")) || posType.isEmpty() || !state.getJSONObject("carWashPrograms").has(request.param("programid"))) {
                return error("No wash equipment is set up for this program at this location.");
            }
            return BackendServer.result(false, null).put("posType", posType);
        });

        // Synchronous bay activation: the device answers at once
        BackendServer.Handler activate = request -> {
            JSONObject bay = redeemableBay(server, request);
            if (bay.optBoolean("error")) {
                return bay;
            }
            redeem(state, request.param("orderid"), bay);
            return BackendServer.result(false, null).put("responseMessage", activatedMessage(state, request.param("programid"), bay));
        };
        server.handle("/ws/tunneldevice/processrequestpurchase.php", activate);
        server.handle("/ws/washddi/automaticwashactivation/processrequestpurchase.php", activate);
        server.handle("/ws/iotdevice/automaticwashactivation/processrequestpurchase.php", activate);

        // Asynchronous bay activation: a trigger, then status polls until the bay reports it started
        for (final String posType : new String[] {"exacta", "unitec"}) {
            server.handle("/ws/" + posType + "/washbaytriggerpurchase.php", request -> {
                JSONObject bay = redeemableBay(server, request);
                if (bay.optBoolean("error")) {
                    return bay;
                }
                String transactionId = server.nextId(posType + "-");
                state.getJSONObject("transactions").put(transactionId, new JSONObject()
                        .put("type", "washbay")
                        .put("posType", posType)
                        .put("email", request.param("email").toLowerCase())
                        .put("orderId", request.param("orderid"))
                        .put("programId", request.param("programid"))
                        .put("qrCodeId", request.param("qrcodeid"))
                        .put("polls", 0)
                        .put("complete", false));
                return BackendServer.result(false, null)
                        .put("responseMessage", "Sending your wash to " + bay.getString("bayName") + "...")
                        .put("transactionId", transactionId);
            });
        }

        BackendServer.Handler bayStatus = request -> {
            String posType = request.path.startsWith("/ws/exacta/") ? "exacta" : "unitec";
            JSONObject transaction = state.getJSONObject("transactions").optJSONObject(request.param("id"));
            if (transaction == null || !posType.equals(transaction.optString("posType")) || !ownsTransaction(server, request, transaction)) {
                return error("We could not find your wash activation.").put("transactionComplete", "Y").put("washActivationSuccess", "N");
            }
            JSONObject bay = state.getJSONObject("washBays").getJSONObject(transaction.getString("qrCodeId"));
            if (!poll(transaction)) {
                return BackendServer.result(false, null).put("transactionComplete", "N").put("responseMessage", "Waiting for " + bay.getString("bayName") + " to start...");
            }
            redeem(state, transaction.getString("orderId"), bay);
            return BackendServer.result(false, null)
                    .put("transactionComplete", "Y")
                    .put("washActivationSuccess", "Y")
                    .put("responseMessage", activatedMessage(state, transaction.getString("programId"), bay));
        };
        server.handle("/ws/exacta/getwashbaytriggertransactionstatus.php", bayStatus);
        server.handle("/ws/unitec/gettransactionstatus.php", bayStatus);

        // A purchase with another customer's referral code credits that customer once per buyer
        server.handle("/ws/mobile/processreferralcodepurchase.php", request -> {
            String buyer = request.param("email").toLowerCase();
            String referrer = null;
            JSONArray emails = state.getJSONObject("accounts").names();
            for (int index = 0; emails != null && index < emails.length(); index++) {
                if (request.param("referralcode").equalsIgnoreCase(state.getJSONObject("accounts").getJSONObject(emails.getString(index)).optString("referralCode"))) {
                    referrer = emails.getString(index);
                }
            }
            if (referrer == null || referrer.equals(buyer) || server.account(buyer) == null) {
                return error("This referral code cannot be used.");
            }
            JSONArray referralPurchases = state.getJSONArray("referralPurchases");
            for (int index = 0; index < referralPurchases.length(); index++) {
                if (referralPurchases.getJSONObject(index).getString("email").equals(buyer)) {
                    return error("You have already used a referral code.");
                }
            }
            JSONObject referrerAccount = server.account(referrer);
            String bonus = state.getString("referralBonusAmount");
            referrerAccount.put("balance", String.format(Locale.US, "%.2f", Double.parseDouble(referrerAccount.optString("balance", "0.00")) + Double.parseDouble(bonus)));
            referralPurchases.put(new JSONObject().put("email", buyer).put("referralCode", request.param("referralcode")).put("referrerEmail", referrer).put("creditAmount", bonus));
            return BackendServer.result(false, null).put("creditAmount", bonus);
        });

        server.handle("/lib/barcode/barcode.php", request -> {
            BarcodeFormat format = "code128".equals(request.param("codetype")) ? BarcodeFormat.CODE_128 : ("code39".equals(request.param("codetype")) ? BarcodeFormat.CODE_39 : null);
            if (format == null || request.param("text").isEmpty()) {
                return null;
            }
            int height = Integer.parseInt(request.param("size"));
            int sizeFactor = Integer.parseInt(request.param("sizefactor"));
            BitMatrix minimal = new MultiFormatWriter().encode(request.param("text"), format, 0, height);
            BufferedImage image = image(new MultiFormatWriter().encode(request.param("text"), format, minimal.getWidth() * sizeFactor, height));
            return BackendServer.png("vertical".equals(request.param("orientation")) ? rotate(image) : image);
        });

        server.handle("/lib/qrcode/getqrcode.php", request -> {
            if (!AppContentBackend.isKnownApp(state, request.param("appid")) || request.param("code").isEmpty()) {
                return null;
            }
            return BackendServer.png(image(new MultiFormatWriter().encode(request.param("code"), BarcodeFormat.QR_CODE, 300, 300)));
        });
    }

    /**
     * The answer the app reads when a request fails: "error", and the text under both names the
     * screens read ("errorMessage" for purchases, "responseMessage" for wash bays).
     */
    private static JSONObject error(String message) throws Exception {

        return BackendServer.result(true, message).put("errorMessage", message).put("responseMessage", message);
    }

    /**
     * A card pre-authorisation for the request's e-mail and program, which the status poll
     * completes.
     */
    static JSONObject preauthorization(BackendServer.Request request, String amount) throws Exception {

        return new JSONObject()
                .put("type", "preauthorization")
                .put("email", request.param("email").toLowerCase())
                .put("programId", request.param("programid"))
                .put("amount", amount)
                .put("polls", 0)
                .put("complete", false);
    }

    private static boolean ownsTransaction(BackendServer server, BackendServer.Request request, JSONObject transaction) throws Exception {

        JSONObject account = server.account(transaction.getString("email"));
        return account != null && account.getString("accessToken").equals(request.header("X-Beacon-Mobile-Access-Token"));
    }

    /**
     * Counts one status poll; true once the transaction has completed.
     */
    private static boolean poll(JSONObject transaction) throws Exception {

        transaction.put("polls", transaction.getInt("polls") + 1);
        if (transaction.getInt("polls") >= POLLS_BEFORE_COMPLETE) {
            transaction.put("complete", true);
        }
        return transaction.getBoolean("complete");
    }

    private static JSONObject issueWashCode(BackendServer server, BackendServer.Request request, JSONObject program) throws Exception {

        String washCode = server.nextId("4");
        JSONObject issued = new JSONObject()
                .put("washCode", washCode)
                .put("freeVacuumCode", server.nextId("8"))
                .put("barcodeValue", "SW" + washCode)
                .put("email", request.param("email").toLowerCase())
                .put("locationId", request.param("locationid"))
                .put("programId", request.param("programid"))
                .put("programName", program.getString("programName"))
                .put("date", request.param("localtime"));
        server.state.getJSONArray("washCodes").put(issued);
        AccountBackend.recordCarWashUsage(server, request.param("email"), program.getString("programName"), "PURCHASE", request.param("locationid"), program.getString("price"));
        return issued;
    }

    private static JSONObject washCodeAnswer(JSONObject state, String key, String value) throws Exception {

        JSONArray washCodes = state.getJSONArray("washCodes");
        for (int index = 0; index < washCodes.length(); index++) {
            JSONObject washCode = washCodes.getJSONObject(index);
            if (value.equals(washCode.optString(key))) {
                JSONObject answer = BackendServer.result(false, null).put("washCode", washCode.getString("washCode")).put("barcodeValue", washCode.getString("barcodeValue"));
                return washCode.has("freeVacuumCode") ? answer.put("freeVacuumCode", washCode.getString("freeVacuumCode")) : answer;
            }
        }
        return error("No wash code was issued for " + value + ".");
    }

    /**
     * The bay that the scanned code names, when the signed-in customer holds an unredeemed paid
     * order and the bay stands at the location checked in at; otherwise the error answer.
     */
    private static JSONObject redeemableBay(BackendServer server, BackendServer.Request request) throws Exception {

        JSONObject order = server.state.getJSONObject("orders").optJSONObject(request.param("orderid"));
        JSONObject bay = server.state.getJSONObject("washBays").optJSONObject(request.param("qrcodeid"));
        if (server.authenticatedAccount(request) == null) {
            return error("Your session has expired. Please sign in again.");
        }
        if (order == null || !order.getString("email").equalsIgnoreCase(request.param("email"))) {
            return error("We could not find your paid order " + request.param("orderid") + ".");
        }
        if (order.getBoolean("redeemed")) {
            return error("This wash purchase has already been redeemed.");
        }
        if (bay == null || !bay.getString("locationId").equals(request.param("locationid"))) {
            return error("This QR code does not belong to a wash bay at this location. Please scan the code on the bay.");
        }
        return bay;
    }

    private static void redeem(JSONObject state, String orderId, JSONObject bay) throws Exception {

        state.getJSONObject("orders").getJSONObject(orderId).put("redeemed", true).put("bayName", bay.getString("bayName"));
    }

    private static String activatedMessage(JSONObject state, String programId, JSONObject bay) throws Exception {

        JSONObject program = state.getJSONObject("carWashPrograms").optJSONObject(programId);
        return (program == null ? "Your wash" : program.getString("programName")) + " is starting at " + bay.getString("bayName") + ". Please pull forward.";
    }

    static BufferedImage image(BitMatrix bitMatrix) {

        BufferedImage image = new BufferedImage(bitMatrix.getWidth(), bitMatrix.getHeight(), BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < bitMatrix.getWidth(); x++) {
            for (int y = 0; y < bitMatrix.getHeight(); y++) {
                image.setRGB(x, y, bitMatrix.get(x, y) ? 0x000000 : 0xFFFFFF);
            }
        }
        return image;
    }

    private static BufferedImage rotate(BufferedImage image) {

        BufferedImage rotated = new BufferedImage(image.getHeight(), image.getWidth(), BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < image.getWidth(); x++) {
            for (int y = 0; y < image.getHeight(); y++) {
                rotated.setRGB(image.getHeight() - 1 - y, x, image.getRGB(x, y));
            }
        }
        return rotated;
    }
}
