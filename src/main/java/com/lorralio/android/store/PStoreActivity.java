/*
 * Bridges Google Play in-app billing to a Unity game through an IabHelper created in onCreate,
 * whose asynchronous setup result gates every store call. BuyProduct, ConsumePurchase,
 * QueryProduct and QuerySkuDetails are the entry points. The purchase and inventory listeners
 * store owned purchases in _purchaseMap by order id and send receipts and SKU details to the Unity
 * object PStoreHelper as JSON strings. Inventory queries and consumptions go through a static
 * queue so only one runs at a time: each is enqueued, started on the UI thread when it is alone,
 * and its listener calls ProcessTask(true) to drop it and start the next. Purchases bypass the
 * queue and finish through onActivityResult.
 */
package com.lorralio.android.store;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.lorralio.android.store.util.IabHelper;
import com.lorralio.android.store.util.IabResult;
import com.lorralio.android.store.util.Inventory;
import com.lorralio.android.store.util.Purchase;
import com.lorralio.android.store.util.SkuDetails;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PStoreActivity extends UnityPlayerActivity {

    static final String TAG = "PDE.STORE";
    /**
     * Static, so it is shared by every instance of this activity; its head is the task currently
     * running and stays in the queue until its listener calls ProcessTask(true).
     */
    static LinkedBlockingQueue<Runnable> taskQueue = new LinkedBlockingQueue<Runnable>();

    public static String base64EncodedPublicKey = "";
    public static boolean isDebug = false;

    /**
     * Set only in the setup callback, so until setup finishes every entry point treats the device
     * as unsupported and returns early.
     */
    protected boolean isSupportedIAB = false;
    /**
     * Purchases keyed by order id, filled by the purchase and inventory listeners and read by
     * ConsumePurchase; a repeated order id replaces the earlier entry.
     */
    protected Map<String, Purchase> _purchaseMap = new HashMap<String, Purchase>();
    // IAB Helper
    IabHelper mHelper;
    /**
     * True only after a successful setup while the helper still exists; QueryProduct and
     * QuerySkuDetails check it in addition to isSupportedIAB.
     */
    boolean isHelperSetup = false;
    /**
     * SKU ids last given to QuerySkuDetails; the inventory listener reads this list when a query
     * finishes to decide which SkuDetails to send.
     */
    final List<String> skulist = new ArrayList<String>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.d(TAG, "Creating IAB helper.");
        mHelper = new IabHelper(this, base64EncodedPublicKey);

        // enable debugging only when not in production
        mHelper.enableDebugLogging(isDebug);

        Log.d(TAG, "Starting setup.");
        // Setup completes asynchronously, so calls arriving right after onCreate still see
        // isSupportedIAB as false.
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
                Log.d(TAG, "Setup finished.");

                if (!result.isSuccess()) {
                    // Oh noes, there was a problem.
                    Log.e(TAG, "Problem setting up in-app billing: " + result);
                    isSupportedIAB = false;
                } else {

                    isSupportedIAB = true;

                    if (mHelper != null) {
                        isHelperSetup = true;
                        Log.d(TAG, "Setup successful.");
                    }
                }
            }
        });
    }

    /**
     * Ends a queued consume task whether it succeeded or failed, so the queue advances either way;
     * nothing is sent to Unity from here.
     */
    IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {

        @Override
        public void onConsumeFinished(Purchase purchase, IabResult result) {
            Log.d(TAG, "Consumption finished. Purchase: " + purchase + ", result: " + result);

            if (mHelper != null) {

                if (result.isSuccess()) {
                    Log.d(TAG, "result : " + result.toString());
                    Log.d(TAG, "Consumption successful. Provisioning.");
                } else {
                    Log.e(TAG, "Consumption Error whil consuming : " + result);
                }

                updateUi();
                setWaitScreen(false);
                Log.d(TAG, "End consumption flow.");
                // Removes the finished consume task from the head of the queue and starts the next
                // one, if any.
                ProcessTask(true);
            }
        }
    };

    public void ConsumePurchase(final String orderId) {
        Log.d(TAG, "Android ConsumePurchase");
        if (!isSupportedIAB) {
            Log.d(TAG, "this devices don't support Consume purchase");
            return;
        }
        Log.d(TAG, "ConsumeProduct : " + orderId);

        // Only purchases already recorded by the purchase or inventory listener can be consumed;
        // an unknown order id is logged and nothing is queued.
        if (_purchaseMap.containsKey(orderId)) {

            Runnable task = new Runnable() {

                @Override
                public void run() {

                    Log.d(TAG, "Runnable ConsumeAsync");

                    // The purchase is looked up when the task runs, not when it is queued.
                    Purchase purchase = _purchaseMap.get(orderId);

                    mHelper.consumeAsync(purchase, mConsumeFinishedListener);
                }
            };
            try {
                // This queue is created without a capacity, so put does not wait for space here.
                taskQueue.put(task);
            } catch (Exception e) {
                Log.e(TAG, "Runnable Conuse Put Error", e);
            }
            // Starts the task at once only if it is the sole entry; otherwise it waits for the
            // running task's listener to call ProcessTask(true).
            ProcessTask(false);
        } else {
            Log.e(TAG, "Consume Product Error, don't find orderId " + orderId);
        }
    }

    static final int RC_REQUEST = 10001; // arbitrary request code for the
                                         // purchase flow

    // Callback for when a purchase is finished
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            Log.d(TAG, "Purchase finished: " + result + ", purchase: " + purchase);

            // if we were disposed of in the meantime, quit.
            if (mHelper == null)
                return;

            // Every failure path sends an empty receipt so the caller still gets an answer;
            // success sends the purchase's original JSON instead.
            if (result.isFailure()) {
                sendResult(null);

                complain("Error purchasing: " + result);
                setWaitScreen(false);
                return;
            }
            if (!verifyDeveloperPayload(purchase)) {
                sendResult(null);

                complain("Error purchasing. Authenticity verification failed.");
                setWaitScreen(false);
                return;
            }

            Log.d(TAG, "Purchase successful.");

            // Remembered so a later ConsumePurchase with this order id can find it; the purchase
            // flow is not queued, so no ProcessTask call follows.
            _purchaseMap.put(purchase.getOrderId(), purchase);

            sendResult(purchase);

        }
    };

    public void BuyProduct(final String productId) {

        Log.d(TAG, "Android BuyProduct");

        if (!isSupportedIAB) {
            Log.d(TAG, "this devices don't support buy product");
            sendResult(null);
            return;
        }
        Log.d(TAG, "Buy product ... + " + productId);
        // format is "<productId>;<payload>"
        int  index = productId.indexOf(";");
        if(index != -1){
            String pid = productId.substring(0,index);
            String payload = productId.substring(index + 1);
            Log.d(TAG, "ProductId : " + pid + "; payload : " + payload);
            setWaitScreen(true);
            Log.d(TAG, "Launching purchase flow for product.");
            // The flow's result arrives in onActivityResult with RC_REQUEST and is handed to the
            // helper, which was given mPurchaseFinishedListener here.
            mHelper.launchPurchaseFlow(PStoreActivity.this, pid, RC_REQUEST, mPurchaseFinishedListener, payload);
        }else{
            Log.d(TAG, "parse product id error!");
            sendResult(null);
        }
        
    }

    public void QueryProduct() {
        Log.d(TAG, "Android QueryProduct");

        if (!isSupportedIAB) {
            Log.d(TAG, "this devices don't support queryProduct product");
            return;
        }

        // If setup has not finished, the request is dropped rather than held for later.
        if (isHelperSetup) {
            Runnable task = new Runnable() {
                public void run() {
                    Log.d(TAG, "Runnable Query Inventor Async!");
                    mHelper.queryInventoryAsync(mGotInventoryListener);
                }
            };
            try {
                taskQueue.put(task);
            } catch (Exception e) {
                Log.e(TAG, "Runnable Query put error!", e);
            }
            ProcessTask(false);
        } else {
            Log.e(TAG, "QueryProduct helper is not setup!, we juset mark it up");
        }
    }

    /**
     * Expects an object like {"array":["sku1","sku2"]}; malformed JSON or a missing "array" throws
     * JSONException to the caller before skulist is cleared.
     */
    public void QuerySkuDetails(String jsonstring) throws JSONException
    {
        Log.d(TAG, "Android QuerySkuDetails");

        JSONObject jsonobject = new JSONObject(jsonstring);
        JSONArray jsonarray = jsonobject.getJSONArray("array");
        // The list is replaced even when billing is unsupported or setup is unfinished, so a later
        // QueryProduct's listener still uses it.
        if(skulist.size() > 0)
            skulist.clear();
        for (int i = 0; i < jsonarray.length(); i++) {
            skulist.add(jsonarray.getString(i));
        }

        if (!isSupportedIAB) {
            Log.d(TAG, "this devices don't support queryProduct product");
            return;
        }

        if (isHelperSetup) {
            Runnable task = new Runnable() {
                public void run() {
                    Log.d(TAG, "Runnable Query Inventor Async!");
                    // Passes the SKU list to the query, and the same ids are later looked up with
                    // getSkuDetails in the listener.
                    mHelper.queryInventoryAsync(skulist,mGotInventoryListener);
                }
            };
            try {
                taskQueue.put(task);
            } catch (Exception e) {
                Log.e(TAG, "Runnable Query put error!", e);
            }
            ProcessTask(false);
        } else {
            Log.e(TAG, "QueryProduct helper is not setup!, we juset mark it up");
        }
    }

    // Listener that's called when we finish querying the items and
    // subscriptions we own
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        @Override
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            Log.d(TAG, "Query inventory finished.");

            // if we were disposed of in the meantime, quit.
            if (mHelper == null)
                return;

            // On failure the task is still removed so later queued tasks can run.
            if (result.isFailure()) {
                complain("Failed to query inventory: " + result);
                ProcessTask(true);
                return;
            }

            Log.d(TAG, "Query inventory was successful.");

            List<Purchase> purchaseList = inventory.getAllPurchases();

            Log.d(TAG, "Query inventory count : " + purchaseList.size());

            // Report owned purchases to Unity and remember them for consumption
            for (int i = 0; i < purchaseList.size(); i++) {
                Purchase purchase = purchaseList.get(i);
                // Each non-null purchase that passes verifyDeveloperPayload is stored and reported
                // on its own, giving one ProductReceiptData message per purchase.
                if (purchase != null && verifyDeveloperPayload(purchase)) {

                    Log.d(TAG, "We have product:" + purchase.getSku() + ". Consuming it.");

                    _purchaseMap.put(purchase.getOrderId(), purchase);

                    sendResult(purchase);

                }
            }
            
            Log.d(TAG, "Query sku details : ");

            // Only ids in skulist are looked up; ids without details in the inventory are skipped,
            // and an empty list sends no detail messages.
            for (int i=0;i<skulist.size();i++) {
            	SkuDetails skudetails = inventory.getSkuDetails(skulist.get(i));
                if (skudetails != null) {
                    sendDetails(skudetails);
                }
            }

            updateUi();
            setWaitScreen(false);
            Log.d(TAG, "Initial inventory query finished; enabling main UI.");
            // Ends the query task so the next queued consume or query can start.
            ProcessTask(true);
        }
    };

    public void updateUi() {

    }

    // ========Util========

    void setWaitScreen(boolean set) {
        Log.d(TAG, "wait screen ..." + set);
    }

    void complain(String message) {
        Log.e(TAG, "**** store Error: " + message);
    }

    void alert(String message) {

        AlertDialog.Builder bld = new AlertDialog.Builder(this);
        bld.setMessage(message);
        bld.setNeutralButton("OK", null);
        Log.d(TAG, "Showing alert dialog: " + message);
        bld.create().show();
    }

    boolean verifyDeveloperPayload(Purchase p) {
        String payload = p.getDeveloperPayload();

        // TODO: verify that the developer payload of the purchase is correct.

        return true;
    }

    // We're being destroyed. It's important to dispose of the helper here!
    @Override
    public void onDestroy() {
        super.onDestroy();

        // very important:
        Log.d(TAG, "Destroying helper.");
        if (mHelper != null) {
            // The listeners check mHelper for null, so callbacks arriving after this point return
            // early.
            mHelper.dispose();
            mHelper = null;
        }
    }

    /**
     * A null purchase is sent as an empty string, the same message this class sends for every
     * purchase failure.
     */
    protected void sendResult(Purchase purchase) {

        String jsonString = "";

        if (purchase != null) {
            jsonString = purchase.getOriginalJson();
        }

        UnityPlayer.UnitySendMessage("PStoreHelper", "ProductReceiptData", jsonString);
    }

    /**
     * Same pattern as sendResult but targets ProductReceiptDetailData; the inventory listener only
     * ever passes non-null details.
     */
    protected void sendDetails(SkuDetails skudetails) {
    	
    	String jsonString = "";
    	
    	if(skudetails != null)
    		jsonString = skudetails.getOriginalJson();
    	
    	UnityPlayer.UnitySendMessage("PStoreHelper", "ProductReceiptDetailData", jsonString);
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data);
        if (mHelper == null)
            return;

        // Pass on the activity result to the helper for handling
        if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
            // not handled, so handle it ourselves (here's where you'd
            // perform any handling of activity results not related to in-app
            // billing...
            super.onActivityResult(requestCode, resultCode, data);
            this.onActivityOtherResult(requestCode, resultCode, data);
        } else {
            Log.d(TAG, "onActivityResult handled by IABUtil.");
        }
    }

    // can override
    protected void onActivityOtherResult(int requestCode, int resultCode, Intent data) {
    }

    void loadData() {
    }

    void saveData() {

    }

    /**
     * Runs the one-at-a-time queue. Trace: QueryProduct then ConsumePurchase; the query is put
     * (size 1) and run, the consume is put (size 2) and waits, then the query listener calls
     * ProcessTask(true), take removes the query, size is 1, and the consume runs.
     */
    void ProcessTask(boolean taskOver) {
        if (taskOver) {
            // Remove the first task
            Log.d(TAG, "ProcessTask: the first task over, remove it");
            try {
                taskQueue.take();
            } catch (Exception e) {
                Log.e(TAG, "ProcessTask removefirst Error:", e);
            }
        }

        if (!taskQueue.isEmpty()) // There left some tasks
        {
            // With taskOver false, a size above 1 means the head is already running, so the newly
            // added task only waits.
            if (taskQueue.size() == 1 || taskOver) {
                Log.d(TAG, "Process Task ...");
                try {
                    // element reads the head without removing it, so the running task stays queued
                    // until its listener reports completion.
                    Runnable task = taskQueue.element();
                    this.runOnUiThread(task);
                } catch (Exception e) {
                    Log.e(TAG, "ProcessTask runOnUilThread Error, ", e);
                    // If posting fails, the head is dropped and the next task is tried, so one
                    // failing task does not stall the queue.
                    ProcessTask(true);
                }
            } else {
                Log.d(TAG, "There is processing task!");
            }
        } else {
            Log.d(TAG, "There is not task !");
        }
    }

}
