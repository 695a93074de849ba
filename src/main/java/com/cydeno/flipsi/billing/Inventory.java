/*
 * Two maps keyed by SKU, filled by BillingHelper during its query and then read by callers. A
 * second entry for the same SKU replaces the first.
 */
package com.cydeno.flipsi.billing;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The owned purchases and the SKU details found by BillingHelper.queryInventoryAsync, by SKU.
 */
public class Inventory {
    Map<String, SkuDetails> skuMap = new HashMap<String, SkuDetails>();
    Map<String, Purchase> purchaseMap = new HashMap<String, Purchase>();

    /**
     * Null when the store gave no details for this SKU.
     */
    public SkuDetails getSkuDetails(String sku) {
        return skuMap.get(sku);
    }

    /**
     * Null when this SKU is not owned.
     */
    public Purchase getPurchase(String sku) {
        return purchaseMap.get(sku);
    }

    List<String> getAllOwnedSkus() {
        // Returns a new list, so the caller may change it without touching the map.
        return new ArrayList<String>(purchaseMap.keySet());
    }

    void addSkuDetails(SkuDetails details) {
        skuMap.put(details.getProductId(), details);
    }

    void addPurchase(Purchase purchase) {
        purchaseMap.put(purchase.getSku(), purchase);
    }
}
