package com.android.vending.billing;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the app store's in-app billing service, which cannot be had here. It takes no payment: a purchase
 * flow ends without a purchase and the inventory holds none, unless a test itself marks a product as paid with
 * {@link #setPaidForTest}. A paid purchase stays owned until it is consumed.
 */
public class InAppBillingService {
    public static final int RESULT_OK = 0;
    public static final int RESULT_ITEM_NOT_OWNED = 8;

    private static final InAppBillingService INSTANCE = new InAppBillingService();
    private final Map<String, String> owned = new LinkedHashMap<>();
    private String paidSku;

    public static InAppBillingService getInstance() {
        return INSTANCE;
    }

    public int isBillingSupported(String packageName) {
        return RESULT_OK;
    }

    /** The store's purchase screen: the purchase's JSON when the product was paid, else null. */
    public synchronized String purchase(String packageName, String sku, String developerPayload) throws JSONException {
        if (!sku.equals(paidSku)) {
            return null;
        }
        paidSku = null;
        String token = UUID.randomUUID().toString();
        JSONObject json = new JSONObject()
                .put("orderId", "GPA." + token.substring(0, 8))
                .put("packageName", packageName)
                .put("productId", sku)
                .put("purchaseTime", System.currentTimeMillis())
                .put("purchaseState", 0)
                .put("developerPayload", developerPayload)
                .put("purchaseToken", token);
        owned.put(token, json.toString());
        return json.toString();
    }

    public synchronized List<String> getPurchases(String packageName) {
        return new ArrayList<>(owned.values());
    }

    public synchronized int consumePurchase(String packageName, String purchaseToken) {
        return owned.remove(purchaseToken) != null ? RESULT_OK : RESULT_ITEM_NOT_OWNED;
    }

    /** For tests only: the next purchase flow of this product is paid. */
    public synchronized void setPaidForTest(String sku) {
        paidSku = sku;
    }
}
