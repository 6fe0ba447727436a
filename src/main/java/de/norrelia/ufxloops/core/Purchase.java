package de.norrelia.ufxloops.core;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One in-app purchase as the billing service reports it: its item type and the fields of its
 * signed JSON.
 */
public final class Purchase {
    /**
     * Taken as passed, not from the JSON.
     */
    String itemType;
    public String orderId;
    public String sku;
    public String payload;
    String token;
    String json;

    /**
     * Missing JSON fields become empty strings, except orderId, which stays null. Only malformed
     * JSON throws.
     */
    public Purchase(String itemType, String jsonPurchaseInfo) throws JSONException {
        this.itemType = itemType;
        this.json = jsonPurchaseInfo;
        JSONObject o = new JSONObject(json);
        orderId = o.optString("orderId", null);
        sku = o.optString("productId");
        payload = o.optString("developerPayload");
        // Read from "token", else "purchaseToken", and empty when neither is present.
        token = o.optString("token", o.optString("purchaseToken"));
    }

    @Override
    public final String toString() {
        // Prints the raw JSON as received.
        return "PurchaseInfo(type:" + itemType + "):" + json;
    }
}
