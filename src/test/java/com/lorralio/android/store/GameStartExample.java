package com.lorralio.android.store;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.lorralio.android.game.PGameHkActivity;
import com.lorralio.android.game.PGameService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

// The start example (mvn -q test -Dtest=GameStartExample): Android, the device's Play Store and the
// game's Unity script, played under Robolectric. The log, with what Unity receives, goes to stdout.
@RunWith(RobolectricTestRunner.class)
public class GameStartExample {

    @Test
    public void play() throws Exception {
        // Every log line, Unity's included, goes to stdout.
        ShadowLog.stream = System.out;
        Application app = RuntimeEnvironment.getApplication();
        // Play must be bindable before the activity is built, or billing is never set up.
        PStoreActivityTest.bindPlay(app);

        // Android launches the launcher activity.
        PStoreActivity game = Robolectric.buildActivity(PGameHkActivity.class).setup().get();
        // Delivers the service connection, so setup is done before the script runs.
        shadowOf(Looper.getMainLooper()).idle();

        // The game's Unity script.
        game.QuerySkuDetails("{\"array\":[\"gold\",\"gems\"]}");
        // Queries run on worker threads; waiting keeps each reply before the next call.
        PStoreActivityTest.awaitTasks();
        game.QueryProduct();
        PStoreActivityTest.awaitTasks();
        game.BuyProduct("gold;level-3");
        // The person on Play's purchase screen backs out of it.
        shadowOf(game).callOnActivityResult(shadowOf(game).getLastIntentSenderRequest().requestCode, Activity.RESULT_CANCELED, null);
        // Nothing is owned, so this consume finds no purchase and queues nothing.
        game.ConsumePurchase("GPA.1234-5678");
        game.startService(new Intent(game, PGameService.class));

        // Android runs the started service.
        Robolectric.buildService(PGameService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
        Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
        System.out.println("Notification 0: " + notification + ", tap opens " + shadowOf(notification.contentIntent).getSavedIntent());
    }
}
