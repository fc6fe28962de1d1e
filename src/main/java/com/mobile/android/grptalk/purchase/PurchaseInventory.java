package com.mobile.android.grptalk.purchase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

// collection of purchases and skuDetails
public class PurchaseInventory {
    /**
     * Both maps are keyed by SKU, so a later entry with the same SKU replaces the earlier one.
     */
    Map<String, SkuDetails> skuDetails = new HashMap<String, SkuDetails>();
    Map<String, Purchase> purchases = new HashMap<String, Purchase>();

    PurchaseInventory() {

    }

    /** Returns purchase information for a given product, or null if there is no purchase. */
    public Purchase getPurchase(String sku) {

        return purchases.get(sku);
    }

    void addSkuDetails(SkuDetails d) {
        skuDetails.put(d.getSku(), d);
    }

    void addPurchase(Purchase p) {
        purchases.put(p.getSku(), p);
    }

    /** Returns a list of all owned product IDs of a given type */
    List<String> getSkusOfType(String itemType) {
        // The type must match exactly and case-sensitively; with no matching purchase the list is
        // empty, not null.
        List<String> result = new ArrayList<String>();
        for (Purchase p : purchases.values()) {
            if (p.getItemType().equals(itemType)) result.add(p.getSku());
        }
        return result;
    }

}
