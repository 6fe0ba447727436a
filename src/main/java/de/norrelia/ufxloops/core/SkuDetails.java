/*
 * Parses an in-app product listing from its JSON text and keeps the raw JSON and signature beside
 * the parsed fields.
 */
package de.norrelia.ufxloops.core;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents an In-app Product's listing details.
 */
public final class SkuDetails {
    String productId;
    String type;
    public String price;
    public String title;
    public String description;
    String json;
    String signature;

    public SkuDetails(String signature, String theJson) throws JSONException {
        this.signature = signature;
        this.json = theJson;
        // Invalid JSON makes the constructor throw JSONException; a missing field becomes an empty
        // string through optString.
        JSONObject o = new JSONObject(json);
        productId = o.optString("productId");
        type = o.optString("type");
        price = o.optString("price");
        title = o.optString("title");
        description = o.optString("description");
    }

    @Override
    public final String toString() {
        // Shows the raw JSON, not the parsed fields.
        return "SkuDetails:" + json;
    }
}
