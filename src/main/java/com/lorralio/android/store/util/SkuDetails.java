/*
 * Keeps a product's raw JSON and reads its productId once, which Inventory uses as its map key; a
 * missing productId gives an empty string.
 */
package com.lorralio.android.store.util;

import org.json.JSONException;
import org.json.JSONObject;

// A product's details as the store lists them.
public class SkuDetails {
    String mSku;
    String mJson;

    public SkuDetails(String jsonSkuDetails) throws JSONException {
        mJson = jsonSkuDetails;
        mSku = new JSONObject(mJson).optString("productId");
    }

    public String getSku() { return mSku; }
    public String getOriginalJson() { return mJson; }
}
