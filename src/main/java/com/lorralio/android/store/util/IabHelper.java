/*
 * Wraps Play's bound billing service for in-app products. startSetup binds it and reports through
 * a listener whether billing version 3 is supported, and each later call uses the mService that
 * onServiceConnected set, so setup must have connected first. A purchase spans two calls:
 * launchPurchaseFlow starts Play's buy screen and remembers the request code and listener, and
 * handleActivityResult, fed from the activity's result, checks the signed purchase against the
 * app's public key and reports it. Inventory queries and consumes run their blocking remote calls
 * on a new thread and post the listener call to the main looper. dispose unbinds and drops this
 * state.
 */
package com.lorralio.android.store.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender.SendIntentException;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

// Talks to Google Play's in-app billing service (version 3) for in-app products.
public class IabHelper {

    /**
     * Response codes from the service; 0 is the only success, which IabResult.isSuccess tests
     * against, and other service codes are passed on to listeners unchanged.
     */
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

    // The helper's own error codes
    public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_VERIFICATION_FAILED = -1003;
    public static final int IABHELPER_SEND_INTENT_FAILED = -1004;

    static final String TAG = "IabHelper";
    /**
     * Sent as the first argument of every service call.
     */
    static final int API_VERSION = 3;
    /**
     * Passed as the product type to each service call that takes one, so only one-time in-app
     * products are handled.
     */
    static final String ITEM_TYPE_INAPP = "inapp";

    // Keys of the service's Bundles and of the purchase flow's result
    static final String RESPONSE_CODE = "RESPONSE_CODE";
    static final String RESPONSE_GET_SKU_DETAILS_LIST = "DETAILS_LIST";
    static final String RESPONSE_BUY_INTENT = "BUY_INTENT";
    static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";
    static final String RESPONSE_INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
    static final String RESPONSE_INAPP_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
    static final String GET_SKU_DETAILS_ITEM_LIST = "ITEM_ID_LIST";

    boolean mDebugLog = false;
    /**
     * Taken from the application context, so the helper holds no activity; binding, unbinding and
     * the package name all go through it.
     */
    Context mContext;
    /**
     * Decoded and parsed again on every verifyPurchase call.
     */
    String mSignatureBase64;
    /**
     * Null until onServiceConnected runs, and again after a disconnect or dispose; the purchase,
     * query and consume calls use it directly.
     */
    IInAppBillingService mService;
    /**
     * Kept so dispose can unbind; left null when bindService fails, so dispose then skips
     * unbinding.
     */
    ServiceConnection mServiceConn;
    /**
     * Bound to the main looper, so query and consume results reach their listeners on the main
     * thread, not on the worker thread.
     */
    Handler mHandler = new Handler(Looper.getMainLooper());

    // The pending purchase flow
    int mRequestCode = -1;
    /**
     * Together with mRequestCode, which is -1 when no flow is pending, this is set only once
     * Play's buy screen has started, and handleActivityResult clears both; a second launch before
     * the result replaces the first.
     */
    OnIabPurchaseFinishedListener mPurchaseListener;

    /**
     * The setup listener runs from the service connection callback, or at once if binding fails;
     * the purchase listener runs on the thread that calls launchPurchaseFlow or
     * handleActivityResult.
     */
    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    /**
     * No binding happens here and the key is not checked; a key that can't be read only shows
     * later, when purchases fail verification.
     */
    public IabHelper(Context ctx, String base64PublicKey) {
        mContext = ctx.getApplicationContext();
        mSignatureBase64 = base64PublicKey;
    }

    public void enableDebugLogging(boolean enable) {
        mDebugLog = enable;
    }

    /**
     * Reports through the listener later, when the connection arrives, unless bindService refuses
     * at once, in which case it reports code 3 straight away. Example: Play connects and
     * isBillingSupported returns 0, so the listener gets a success result.
     */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        logDebug("Starting in-app billing setup.");
        mServiceConn = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) {
                logDebug("Billing service disconnected.");
                // mService stays null until Android calls onServiceConnected again on this same
                // connection.
                mService = null;
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                logDebug("Billing service connected.");
                mService = IInAppBillingService.Stub.asInterface(service);
                // A null binder yields no interface, which setup reports as code 3 instead of
                // leaving the listener uncalled.
                if (mService == null) {
                    listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device."));
                    return;
                }
                try {
                    // The service's answer becomes the result code as is, so any non-zero value,
                    // such as 3, reaches the listener as a failure.
                    int response = mService.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
                    listener.onIabSetupFinished(new IabResult(response, response == BILLING_RESPONSE_RESULT_OK
                            ? "Setup successful." : "In-app billing v3 is not supported."));
                } catch (RemoteException e) {
                    listener.onIabSetupFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION, "RemoteException while setting up in-app billing."));
                }
            }
        };

        // The action names Play's billing service and setPackage makes the intent explicit, which
        // bindService requires from Android 5.0 on.
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        if (!mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE)) {
            // Cleared so dispose will not unbind a connection that was never bound.
            mServiceConn = null;
            listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device."));
        }
    }

    /**
     * Afterwards the helper holds no service, so startSetup must run again before any other call.
     */
    public void dispose() {
        logDebug("Disposing.");
        if (mServiceConn != null) {
            mContext.unbindService(mServiceConn);
        }
        mServiceConn = null;
        mService = null;
        mPurchaseListener = null;
    }

    public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) {
        try {
            logDebug("Constructing buy intent for " + sku);
            // extraData goes to Play as the developer payload, which comes back in the purchase
            // JSON that Purchase reads as developerPayload.
            Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, extraData);
            int response = buyIntentBundle.getInt(RESPONSE_CODE);
            // A refused buy intent is reported at once with no purchase and leaves no flow
            // pending.
            if (response != BILLING_RESPONSE_RESULT_OK) {
                listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item " + sku), null);
                return;
            }
            PendingIntent pendingIntent = buyIntentBundle.getParcelable(RESPONSE_BUY_INTENT);
            // Play's screen answers through the activity's onActivityResult with this requestCode,
            // which the activity must pass on to handleActivityResult.
            act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
            // Recorded only after the screen started, so a SendIntentException leaves no pending
            // flow.
            mRequestCode = requestCode;
            mPurchaseListener = listener;
        } catch (SendIntentException e) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent."), null);
        } catch (RemoteException e) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow"), null);
        }
    }

    /**
     * Returns false for a request code that is not the pending one, leaving that result to the
     * caller; otherwise it ends the flow and calls its listener once.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != mRequestCode) {
            return false;
        }
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        // Both are cleared before the listener runs, so a listener that starts a new purchase
        // keeps its own pending state.
        mRequestCode = -1;
        mPurchaseListener = null;

        Purchase purchase = null;
        IabResult result;
        // Checks run in order: a result code other than RESULT_OK counts as a cancel (code 1),
        // then missing data, a non-zero service code, missing purchase data or signature, a failed
        // signature and unparsable JSON each give an error. Example: Play's screen closed with
        // RESULT_CANCELED (0) gives code 1 and a null purchase.
        if (resultCode != Activity.RESULT_OK) {
            result = new IabResult(BILLING_RESPONSE_RESULT_USER_CANCELED, "Purchase canceled (result code " + resultCode + ").");
        } else if (data == null) {
            result = new IabResult(IABHELPER_BAD_RESPONSE, "Null data in IAB activity result.");
        } else if (data.getIntExtra(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK) != BILLING_RESPONSE_RESULT_OK) {
            result = new IabResult(data.getIntExtra(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK), "Problem purchasing item.");
        } else {
            String purchaseData = data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA);
            String signature = data.getStringExtra(RESPONSE_INAPP_SIGNATURE);
            if (purchaseData == null || signature == null) {
                result = new IabResult(IABHELPER_BAD_RESPONSE, "IAB returned null purchase data or signature.");
            } else if (!verifyPurchase(purchaseData, signature)) {
                result = new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed.");
            } else {
                try {
                    purchase = new Purchase(purchaseData, signature);
                    result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Success");
                } catch (JSONException e) {
                    result = new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data.");
                }
            }
        }
        // The purchase is non-null only on success.
        listener.onIabPurchaseFinished(result, purchase);
        return true;
    }

    /**
     * Queries owned purchases only; no SKU details are fetched.
     */
    public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
        queryInventoryAsync(null, listener);
    }

    public void queryInventoryAsync(List<String> moreSkus, final QueryInventoryFinishedListener listener) {
        // Copied on the calling thread, so the caller may change its own list once this returns.
        final List<String> skus = moreSkus == null ? null : new ArrayList<String>(moreSkus);
        // Each call starts its own thread, so concurrent queries run in no fixed order and each
        // fills its own Inventory.
        new Thread(new Runnable() {
            public void run() {
                Inventory inv = new Inventory();
                IabResult result;
                try {
                    int response = queryPurchases(inv);
                    // Details are fetched only when the purchase query succeeded and SKUs were
                    // given. Example: getPurchases answering 3 ends the query with code 3 and an
                    // empty Inventory.
                    if (response == BILLING_RESPONSE_RESULT_OK && skus != null) {
                        response = querySkuDetails(inv, skus);
                    }
                    result = new IabResult(response, response == BILLING_RESPONSE_RESULT_OK
                            ? "Inventory refresh successful." : "Error refreshing inventory.");
                } catch (RemoteException e) {
                    result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.");
                } catch (JSONException e) {
                    result = new IabResult(IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.");
                }
                final IabResult result_f = result;
                // The listener gets the Inventory even on failure, holding whatever was added
                // before the error.
                mHandler.post(new Runnable() {
                    public void run() {
                        listener.onQueryInventoryFinished(result_f, inv);
                    }
                });
            }
        }).start();
    }

    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
        new Thread(new Runnable() {
            public void run() {
                IabResult result;
                try {
                    // Consumes by the purchase's token; the SKU only appears in the result
                    // message.
                    int response = mService.consumePurchase(API_VERSION, mContext.getPackageName(), purchase.getToken());
                    result = new IabResult(response, response == BILLING_RESPONSE_RESULT_OK
                            ? "Successful consume of sku " + purchase.getSku() : "Error consuming sku " + purchase.getSku());
                } catch (RemoteException e) {
                    result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming sku " + purchase.getSku());
                }
                final IabResult result_f = result;
                // Posted to the main looper, like query results.
                mHandler.post(new Runnable() {
                    public void run() {
                        listener.onConsumeFinished(purchase, result_f);
                    }
                });
            }
        }).start();
    }

    // Owned in-app purchases; one whose signature does not verify is not owned.
    int queryPurchases(Inventory inv) throws RemoteException, JSONException {
        // A non-OK response is returned before the lists are read.
        Bundle ownedItems = mService.getPurchases(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, null);
        int response = ownedItems.getInt(RESPONSE_CODE);
        if (response != BILLING_RESPONSE_RESULT_OK) {
            return response;
        }
        ArrayList<String> purchaseDataList = ownedItems.getStringArrayList(RESPONSE_INAPP_PURCHASE_DATA_LIST);
        ArrayList<String> signatureList = ownedItems.getStringArrayList(RESPONSE_INAPP_SIGNATURE_LIST);
        // The two lists are read in step by index; a purchase whose signature fails is logged and
        // left out while the rest are kept, and a second purchase of one SKU replaces the first in
        // the Inventory. A JSONException here stops the loop and reaches the caller.
        for (int i = 0; i < purchaseDataList.size(); i++) {
            if (verifyPurchase(purchaseDataList.get(i), signatureList.get(i))) {
                inv.addPurchase(new Purchase(purchaseDataList.get(i), signatureList.get(i)));
            } else {
                Log.w(TAG, "Purchase signature verification FAILED: " + purchaseDataList.get(i));
            }
        }
        return BILLING_RESPONSE_RESULT_OK;
    }

    int querySkuDetails(Inventory inv, List<String> skus) throws RemoteException, JSONException {
        Bundle querySkus = new Bundle();
        // SKUs go under ITEM_ID_LIST in a new list; the Inventory gets one entry per details JSON
        // the service returns, keyed by its productId.
        querySkus.putStringArrayList(GET_SKU_DETAILS_ITEM_LIST, new ArrayList<String>(skus));
        Bundle skuDetails = mService.getSkuDetails(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, querySkus);
        int response = skuDetails.getInt(RESPONSE_CODE);
        if (response != BILLING_RESPONSE_RESULT_OK) {
            return response;
        }
        for (String json : skuDetails.getStringArrayList(RESPONSE_GET_SKU_DETAILS_LIST)) {
            inv.addSkuDetails(new SkuDetails(json));
        }
        return BILLING_RESPONSE_RESULT_OK;
    }

    // The store signs the purchase JSON with SHA1withRSA; the app's key is a Base64 X.509 RSA key.
    // A key that can't be read verifies nothing.
    boolean verifyPurchase(String signedData, String signature) {
        try {
            // Key and verifier are built fresh on each call; any exception, from bad Base64 in the
            // key or signature to an unavailable algorithm, ends as false with an error log line.
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.decode(mSignatureBase64, Base64.DEFAULT))));
            // The data is hashed as the UTF-8 bytes of the JSON string, so it must be the string
            // exactly as delivered.
            sig.update(signedData.getBytes(StandardCharsets.UTF_8));
            return sig.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            Log.e(TAG, "Signature verification failed: " + e);
            return false;
        }
    }

    void logDebug(String msg) {
        // Only debug lines depend on this flag; the helper's warnings and errors are logged
        // regardless.
        if (mDebugLog) {
            Log.d(TAG, msg);
        }
    }
}
