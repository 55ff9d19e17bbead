/*
 * Tests PStoreActivity through PGameHkActivity under Robolectric. bindPlay registers
 * PlayBillingService as the binder for Play's bind intent, launch creates the activity and idles
 * the main looper so setup completes, and each test calls the activity's Unity-facing methods and
 * reads the replies back from log lines under UnityPlayer.TAG. PStoreActivity.taskQueue is static,
 * so awaitTasks polls it and tearDown empties it between tests.
 */
package com.lorralio.android.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.android.vending.billing.PlayBillingService;
import com.lorralio.android.game.PGameHkActivity;
import com.lorralio.android.store.util.IabHelper;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class PStoreActivityTest {

    /**
     * Prefixes of the messages Unity receives; the bare prefix with nothing after it is the empty
     * receipt.
     */
    static final String RECEIPT = "PStoreHelper ProductReceiptData ";
    static final String DETAILS = "PStoreHelper ProductReceiptDetailData ";

    Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        // The static queue outlives each test, so leftovers would otherwise reach the next test.
        PStoreActivity.taskQueue.clear();
    }

    // Makes Play's billing service bindable, with two products listed, as on a device.
    static void bindPlay(Application app) throws Exception {
        // Only gold and gems are listed, so any other SKU, such as silver, is unknown to this
        // store.
        PlayBillingService play = new PlayBillingService(app);
        play.addProduct("gold", "Gold", "$0.99");
        play.addProduct("gems", "Gems", "$1.99");
        // The shadow hands this binder to bindService only for an intent equal to the one
        // IabHelper builds, with the same action and package.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
                new ComponentName("com.android.vending", "InAppBillingService"), play);
    }

    <T extends PStoreActivity> ActivityController<T> launch(Class<T> type) {
        ActivityController<T> controller = Robolectric.buildActivity(type).setup();
        // Idling delivers the queued service connection, so billing setup has finished when launch
        // returns.
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    static List<String> unity() {
        List<String> messages = new ArrayList<String>();
        // Collects, in order, the messages logged under UnityPlayer.TAG.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(UnityPlayer.TAG)) {
            messages.add(item.msg);
        }
        return messages;
    }

    // Lets the main looper run until every queued task is over.
    static void awaitTasks() throws InterruptedException {
        // Up to 500 rounds of 10 ms, about five seconds: sleeping lets worker threads finish and
        // idling runs the callbacks they posted.
        for (int i = 0; i < 500 && !PStoreActivity.taskQueue.isEmpty(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("tasks still queued", PStoreActivity.taskQueue.isEmpty());
    }

    @Test
    public void gameStartMakesTheActivityCurrentAndSetsBillingUp() throws Exception {
        bindPlay(app);
        PStoreActivity game = launch(PGameHkActivity.class).get();

        // Launching makes the activity UnityPlayer's current activity, and setup succeeds against
        // the bound store.
        assertSame(game, UnityPlayer.currentActivity);
        assertTrue(game.isSupportedIAB);
        assertTrue(game.isHelperSetup);
    }

    @Test
    public void querySkuDetailsAnswersListedProductsOnly() throws Exception {
        bindPlay(app);
        PStoreActivity game = launch(PGameHkActivity.class).get();

        // silver is not listed, so only gold's details come back, as one message.
        game.QuerySkuDetails("{\"array\":[\"gold\",\"silver\"]}");
        awaitTasks();

        List<String> messages = unity();
        assertEquals(1, messages.size());
        assertTrue(messages.get(0), messages.get(0).startsWith(DETAILS + "{\"productId\":\"gold\""));
    }

    @Test
    public void queryProductAnswersNoReceiptWhileNothingIsPaid() throws Exception {
        bindPlay(app);
        PStoreActivity game = launch(PGameHkActivity.class).get();

        game.QueryProduct();
        awaitTasks();

        // The store reports no purchases, so no receipt is sent.
        assertEquals(new ArrayList<String>(), unity());
    }

    @Test
    public void queuedQueriesRunOneAtATime() throws Exception {
        bindPlay(app);
        PStoreActivity game = launch(PGameHkActivity.class).get();

        game.QuerySkuDetails("{\"array\":[\"gold\"]}");
        game.QueryProduct();
        // Both tasks are queued, but the log line shows only the first has started until
        // awaitTasks lets it finish.
        assertEquals(2, PStoreActivity.taskQueue.size());
        assertEquals(1, ShadowLog.getLogsForTag(PStoreActivity.TAG).stream()
                .filter(item -> item.msg.equals("Runnable Query Inventor Async!")).count());

        awaitTasks();
        assertEquals(2, ShadowLog.getLogsForTag(PStoreActivity.TAG).stream()
                .filter(item -> item.msg.equals("Runnable Query Inventor Async!")).count());
    }

    @Test
    public void buyAnswersAnEmptyReceiptWhenCancelledOrUnverified() throws Exception {
        bindPlay(app);
        PStoreActivity game = launch(PGameHkActivity.class).get();

        game.BuyProduct("gold;payload");
        // The buy screen was started with PStoreActivity.RC_REQUEST as its request code.
        assertEquals(PStoreActivity.RC_REQUEST, shadowOf(game).getLastIntentSenderRequest().requestCode);
        shadowOf(game).callOnActivityResult(PStoreActivity.RC_REQUEST, Activity.RESULT_CANCELED, null);

        // Purchase data that Play did not sign for this app's key is refused by the check.
        game.BuyProduct("gold;payload");
        // Play's answer looks successful, but the signature does not verify against the app's key,
        // so the purchase is refused.
        shadowOf(game).callOnActivityResult(PStoreActivity.RC_REQUEST, Activity.RESULT_OK, new Intent()
                .putExtra("RESPONSE_CODE", IabHelper.BILLING_RESPONSE_RESULT_OK)
                .putExtra("INAPP_PURCHASE_DATA", "{\"orderId\":\"o1\",\"productId\":\"gold\",\"purchaseToken\":\"t1\"}")
                .putExtra("INAPP_DATA_SIGNATURE", "c2lnbmF0dXJl"));

        // Both the cancel and the refused purchase end as a bare receipt, and nothing is recorded
        // as bought.
        assertEquals(List.of(RECEIPT, RECEIPT), unity());
        assertTrue(game._purchaseMap.isEmpty());
    }

    @Test
    public void buyAnswersAnEmptyReceiptAtOnceWhenItCannotStart() throws Exception {
        // Launched before bindPlay, so this activity gets no billing service from the store.
        PStoreActivity unbound = launch(PGameHkActivity.class).get();
        unbound.BuyProduct("gold;payload");

        bindPlay(app);
        PStoreActivity game = launch(PGameHkActivity.class).get();
        // An argument with no ';' part also gets an empty receipt straight away, as the assertion
        // shows.
        game.BuyProduct("gold");
        // silver is not listed, so the store refuses its buy intent.
        game.BuyProduct("silver;payload");

        assertEquals(List.of(RECEIPT, RECEIPT, RECEIPT), unity());
    }

    @Test
    public void consumeOfAnUnknownOrderQueuesNothing() throws Exception {
        bindPlay(app);
        PStoreActivity game = launch(PGameHkActivity.class).get();

        // No purchase with this order id is known, so nothing is queued.
        game.ConsumePurchase("unknown-order");

        assertTrue(PStoreActivity.taskQueue.isEmpty());
    }

    /**
     * Records the request code of results that PStoreActivity does not handle itself.
     */
    static class RecordingGame extends PGameHkActivity {
        int otherRequestCode;

        @Override
        protected void onActivityOtherResult(int requestCode, int resultCode, Intent data) {
            otherRequestCode = requestCode;
        }
    }

    @Test
    public void otherActivityResultsReachOnActivityOtherResult() throws Exception {
        bindPlay(app);
        RecordingGame game = launch(RecordingGame.class).get();

        game.BuyProduct("gold;payload");
        // Code 7 is not the pending purchase's code, so the result is passed to
        // onActivityOtherResult and Unity hears nothing.
        shadowOf(game).callOnActivityResult(7, Activity.RESULT_OK, null);

        assertEquals(7, game.otherRequestCode);
        assertEquals(new ArrayList<String>(), unity());
    }

    @Test
    public void closeUnbindsBilling() throws Exception {
        bindPlay(app);
        // Destroying the activity unbinds the billing connection, which the shadow records.
        launch(PGameHkActivity.class).destroy();

        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
    }
}
