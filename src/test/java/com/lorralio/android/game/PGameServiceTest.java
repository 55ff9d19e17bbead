/*
 * Launches the game activity under Robolectric, then creates and starts PGameService, and checks
 * the toast text, that exactly one notification is posted, that it cancels itself when tapped, and
 * that its tap intent opens PGameHkActivity.
 */
package com.lorralio.android.game;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PGameServiceTest {

    @Test
    public void startingTheServiceToastsAndPostsANotificationThatOpensTheGame() throws Exception {
        Robolectric.buildActivity(PGameHkActivity.class).setup();
        Robolectric.buildService(PGameService.class).create().startCommand(0, 1);

        assertEquals("server starting", ShadowToast.getTextOfLatestToast());
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(manager).size());
        Notification notification = shadowOf(manager).getNotification(0);
        // Masking tests only the auto-cancel bit, so other notification flags may also be set.
        assertEquals(Notification.FLAG_AUTO_CANCEL, notification.flags & Notification.FLAG_AUTO_CANCEL);
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(PGameHkActivity.class.getName(), tap.getComponent().getClassName());
        // Flags are compared exactly, so any further flag on the tap intent fails the test.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP, tap.getFlags());
    }
}
