// Stand-in for Google Play's in-app billing service (version 3), which is not rebuilt here:
// Play's side, answering as a store where nothing is paid. It holds no store key and signs nothing.
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PlayBillingService extends IInAppBillingService.Stub {
    static final int RESULT_OK = 0;
    static final int RESULT_ITEM_UNAVAILABLE = 4;
    static final int RESULT_ITEM_NOT_OWNED = 8;

    private final Context context;
    private final Map<String, String> products = new HashMap<String, String>();

    public PlayBillingService(Context context) {
        this.context = context;
    }

    // Lists one product in the store, as the store's console would.
    public void addProduct(String productId, String title, String price) throws JSONException {
        products.put(productId, new JSONObject().put("productId", productId).put("type", "inapp")
                .put("title", title).put("price", price).toString());
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        // Always 0 in this stub; Google Play answers 3 when billing is unavailable for the version
        // or type asked.
        return RESULT_OK;
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<String>();
        for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
            if (products.containsKey(sku)) {
                details.add(products.get(sku));
            }
        }
        Bundle bundle = response(RESULT_OK);
        bundle.putStringArrayList("DETAILS_LIST", details);
        return bundle;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        if (!products.containsKey(sku)) {
            return response(RESULT_ITEM_UNAVAILABLE);
        }
        // Play's own purchase screen, which is not rebuilt.
        Intent purchaseScreen = new Intent("com.android.vending.billing.PURCHASE").setPackage("com.android.vending");
        Bundle bundle = response(RESULT_OK);
        bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, purchaseScreen, PendingIntent.FLAG_IMMUTABLE));
        return bundle;
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        // Always empty lists in this stub; Google Play lists each owned in-app item with its
        // signature.
        Bundle bundle = response(RESULT_OK);
        bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>());
        bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>());
        return bundle;
    }

    @Override
    public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        // Always 8 in this stub; Google Play consumes an owned purchase's token and answers 0.
        return RESULT_ITEM_NOT_OWNED;
    }

    private static Bundle response(int code) {
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", code);
        return bundle;
    }
}
