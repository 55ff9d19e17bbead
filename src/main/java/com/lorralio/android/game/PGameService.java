/*
 * Runs as an Android service that shows a toast on each start command and then, through the
 * default onStart path, posts a notification built from the activity Unity currently holds, so
 * tapping it opens PGameHkActivity.
 */
package com.lorralio.android.game;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import com.unity3d.player.UnityPlayer;

public class PGameService extends Service {
	static final String TAG = "GameService";
	
	@Override
	public IBinder onBind(Intent intent) {
		Log.d(TAG, "Bind ...");
		// Returning null means clients cannot bind, so the service is only reachable through
		// startService.
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		Log.d(TAG, "onCreate");
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.d(TAG, "onDestroy");
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Toast.makeText(this, "server starting", Toast.LENGTH_SHORT).show();
		// The default implementation calls onStart, which posts the notification, so dropping this
		// call would stop the notification.
		return super.onStartCommand(intent, flags, startId);
	}
	
	@SuppressWarnings("deprecation")
	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		Log.d(TAG, "onStart");
	
		 Notification notification;
		 NotificationManager notifManager= 
		  (NotificationManager) UnityPlayer.currentActivity.getSystemService(Context.NOTIFICATION_SERVICE);
		 notification = new Notification(android.R.drawable.alert_dark_frame,"****Notification 1---",System.currentTimeMillis() + 100000);
		 notification.flags = Notification.FLAG_AUTO_CANCEL;
		 notification.defaults=Notification.DEFAULT_ALL;
		 // The timestamp is 100000 ms, or 100 seconds, after now.
		 notification.when=System.currentTimeMillis() + 100000;
		 Intent intent2=new Intent(UnityPlayer.currentActivity,PGameHkActivity.class);
		 // Intent to be executed when the user clicks on the notification.
		 intent2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);
		 PendingIntent pIntent=PendingIntent.getActivity(UnityPlayer.currentActivity, 0, intent2,PendingIntent.FLAG_UPDATE_CURRENT);
		 notification.setLatestEventInfo(UnityPlayer.currentActivity, "***Test 2","***Test 3", pIntent);
		 // The fixed ID 0 makes each start replace the earlier notification instead of adding
		 // another.
		 notifManager.notify(0, notification);
	}
}
