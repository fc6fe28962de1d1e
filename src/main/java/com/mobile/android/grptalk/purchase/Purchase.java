/*
 * Parses one purchase JSON string once, at construction, and keeps both the raw text and the
 * product id, token and payload read from it; the getters only return these fields.
 */
package com.mobile.android.grptalk.purchase;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One purchase as the app store reports it: its original JSON and the fields read from it.
 */
public class Purchase {
    String itemType;
    String originalJson;
    String sku;
    String token;
    String developerPayload;

    public Purchase(String itemType, String jsonPurchaseInfo) throws JSONException {
        this.itemType = itemType;
        this.originalJson = jsonPurchaseInfo;
        // Text that is not a JSON object throws JSONException, which IabHelper turns into
        // IabException; a missing key leaves its field as "", since optString falls back to the
        // empty string.
        JSONObject json = new JSONObject(jsonPurchaseInfo);
        sku = json.optString("productId");
        token = json.optString("purchaseToken");
        developerPayload = json.optString("developerPayload");
    }

    public String getItemType() {
        return itemType;
    }

    public String getSku() {
        return sku;
    }

    public String getToken() {
        return token;
    }

    public String getDeveloperPayload() {
        return developerPayload;
    }

    public String getOriginalJson() {
        return originalJson;
    }

    @Override
    public String toString() {
        return "PurchaseInfo(type:" + itemType + "):" + originalJson;
    }
}
