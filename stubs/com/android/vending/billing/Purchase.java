/*
 * Stand-in for the in-app billing helper's purchase (com.android.vending.billing; not served as a
 * jar): the values of the store's purchase JSON.
 */
package com.android.vending.billing;

import org.json.JSONException;
import org.json.JSONObject;

public class Purchase {
    private final JSONObject json;

    public Purchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException {
        this.json = new JSONObject(jsonPurchaseInfo);
    }

    public String getSku() {
        return json.optString("productId");
    }

    public String getOrderId() {
        return json.optString("orderId");
    }

    public long getPurchaseTime() {
        return json.optLong("purchaseTime");
    }

    public String getDeveloperPayload() {
        return json.optString("developerPayload");
    }

    public String getToken() {
        return json.optString("token", json.optString("purchaseToken"));
    }
}
