package com.mobile.android.grptalk.purchase;

/**
 * A product the store offers, known by its SKU.
 */
public class SkuDetails {
    String sku;

    public String getSku() {
        return sku;
    }
}
