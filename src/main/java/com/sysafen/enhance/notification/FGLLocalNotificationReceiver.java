/*
 * Turns a broadcast, such as the alarm that LocalNotification arms, into a posted notification. It
 * reads the title, message, icon, package and activity from fgl_ln_ extras and builds an explicit
 * intent that reopens that activity with the user data and an fgl_ln_is_notification value of 1.
 * The notification is posted on the enhance_notif_channel channel, which is created on Android 8.0
 * and later. Any exception, including a missing activity extra, is logged and no notification is
 * shown.
 */
package com.sysafen.enhance.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.sysafen.enhance.Log;

/**
 * A simple subclass of <code>BroadcastReceiver</code> that is responsible for handling incoming
 * local notification events.
 */
public class FGLLocalNotificationReceiver extends BroadcastReceiver {
	private static final String TAG = "enhance.sdk.FGLLocalNotificationReceiver";

	@Override
    public void onReceive(Context context, Intent intent) {
		String message = intent.getStringExtra("fgl_ln_message");
		try {
			// armLocalNotification adds no fgl_ln_userdata extra, so alarms it arms carry the
			// default 0.
			int userData = intent.getIntExtra("fgl_ln_userdata", 0);
			NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		    Intent notificationIntent = new Intent();
		    
		    String packageName = intent.getStringExtra("fgl_ln_package");
		    String activityName = intent.getStringExtra("fgl_ln_activity");
		    // A name without a dot is treated as local to the package and gets the package as a
		    // prefix. For example, com.example.game with MainActivity becomes
		    // com.example.game.MainActivity. A null activity extra throws here and is caught
		    // below.
		    if (!activityName.contains(".")) 
		    	activityName = intent.getStringExtra("fgl_ln_package") + "." + activityName; 
		    
		    Log.i(TAG, "received local notification, for package: " + packageName + " and fully qualified activity: " + activityName);

		    notificationIntent.setClassName(packageName, activityName);
		    
		    notificationIntent.putExtra("fgl_ln_userdata", userData);
		    notificationIntent.putExtra("fgl_ln_is_notification", 1);
		    
		    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
		    	// Channels exist only from API 26. Creating a channel with an id that already
		    	// exists does not add a second channel, so repeating this on every receipt is
		    	// harmless.
		    	NotificationChannel mChannel = new NotificationChannel("enhance_notif_channel", "Local Notifications", NotificationManager.IMPORTANCE_DEFAULT);
		    	mChannel.setDescription("Shows local reminder notification");
		    	mChannel.enableLights(true);
		    	mChannel.setLightColor(Color.WHITE);
		    	notificationManager.createNotificationChannel(mChannel);
		    }
		    
		    NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "enhance_notif_channel");
		    builder.setAutoCancel(true);
		    // Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent and overwrites its
		    // extras. As a result, tapping an older notification opens the activity with the
		    // latest user data.
		    builder.setContentIntent(PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
		    builder.setContentTitle(intent.getStringExtra("fgl_ln_title"));
		    builder.setContentText(message);
		    builder.setStyle(new NotificationCompat.BigTextStyle().bigText(message));
		    // The same resource serves as both the small and the large icon. A missing extra
		    // yields 0 for both.
		    builder.setSmallIcon(intent.getIntExtra("fgl_ln_iconresource", 0));
		    
		    Bitmap bigIcon = BitmapFactory.decodeResource(context.getResources(), intent.getIntExtra("fgl_ln_iconresource", 0));
		    builder.setLargeIcon(bigIcon);
		    
		    builder.setTicker(intent.getStringExtra("fgl_ln_title"));
		    builder.setCategory(Notification.CATEGORY_EVENT);
		    builder.setVisibility(Notification.VISIBILITY_PUBLIC);
		    builder.setPriority(NotificationCompat.PRIORITY_HIGH);
		    builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
		    builder.setWhen(System.currentTimeMillis());
		    builder.setShowWhen(true);
		    
		    // The fixed id 0 makes each new notification replace the previous one instead of
		    // stacking.
		    notificationManager.notify(0, builder.build());
		} catch (Throwable t) {
			Log.e(TAG, "error in onReceive(): " + t.toString(), t);
		}
	}
}
