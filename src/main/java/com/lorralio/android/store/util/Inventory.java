/*
 * Collects query results in two HashMaps keyed by product id, filled by IabHelper's queries;
 * getSkuDetails gives null for an unknown SKU and getAllPurchases returns a new list in no fixed
 * order.
 */
package com.lorralio.android.store.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

// What a query found: product details and owned purchases, each held by SKU.
public class Inventory {
    Map<String, SkuDetails> mSkuMap = new HashMap<String, SkuDetails>();
    Map<String, Purchase> mPurchaseMap = new HashMap<String, Purchase>();

    public SkuDetails getSkuDetails(String sku) {
        return mSkuMap.get(sku);
    }

    public List<Purchase> getAllPurchases() {
        return new ArrayList<Purchase>(mPurchaseMap.values());
    }

    void addSkuDetails(SkuDetails d) {
        mSkuMap.put(d.getSku(), d);
    }

    /**
     * A second purchase with the same SKU replaces the first.
     */
    void addPurchase(Purchase p) {
        mPurchaseMap.put(p.getSku(), p);
    }
}
