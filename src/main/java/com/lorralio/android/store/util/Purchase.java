/*
 * Parses the purchase JSON once, at construction, into order id, product id, developer payload and
 * token, keeping the raw JSON and the signature beside them.
 */
package com.lorralio.android.store.util;

import org.json.JSONException;
import org.json.JSONObject;

// A purchase as the store reports it, with the store's signature over its JSON.
public class Purchase {
    String mOrderId;
    String mSku;
    String mDeveloperPayload;
    String mToken;
    String mOriginalJson;
    String mSignature;

    public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
        mOriginalJson = jsonPurchaseInfo;
        // Malformed JSON throws JSONException here; optString then yields an empty string for any
        // missing key instead of throwing.
        JSONObject o = new JSONObject(mOriginalJson);
        mOrderId = o.optString("orderId");
        mSku = o.optString("productId");
        mDeveloperPayload = o.optString("developerPayload");
        // The token is what consumeAsync sends to consume this purchase.
        mToken = o.optString("purchaseToken");
        mSignature = signature;
    }

    public String getOrderId() { return mOrderId; }
    public String getSku() { return mSku; }
    public String getDeveloperPayload() { return mDeveloperPayload; }
    public String getToken() { return mToken; }
    public String getOriginalJson() { return mOriginalJson; }
}
