/*
 * Turns incoming GCM broadcasts into a system notification that opens a link.
 * FGLPushClientReceiver starts this service while holding a wake lock. onHandleIntent runs on the
 * IntentService worker thread, sorts each message by its GCM type, hands data messages to
 * sendNotification, and then releases the wake lock through completeWakefulIntent.
 * sendNotification checks the payload keys, picks icons from the thumb value with app-level
 * overrides, and posts the notification under a fixed id.
 */
package com.sysafen.enhance.pushnotifications;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;

import com.sysafen.enhance.Log;
import com.google.android.gms.gcm.GoogleCloudMessaging;

public class FGLPushClientIntentService extends IntentService {
	
	private static final String TAG = "enhance.sdk.pushnotifications.FGLPushClientIntentService";

	/**
	 * The name passed to super labels the worker thread that IntentService creates to run
	 * onHandleIntent.
	 */
	public FGLPushClientIntentService() {
		super("FGLPushClientIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
        // A null intent is skipped entirely, including the wake-lock release, because
        // completeWakefulIntent has no intent to act on.
        if (intent != null) {
            try {
                Bundle extras = intent.getExtras();
                GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
                String messageType = gcm.getMessageType(intent);

                // Send-error and deleted notices are only logged. Any other message type, or an
                // empty extras bundle, produces nothing.
                if (!extras.isEmpty()) {
                    if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
                        Log.d(TAG, "Send error: " + extras.toString());
                    } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
                        Log.d(TAG, "Deleted messages on server: " + extras.toString());
                    } else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
                        // The inner catch logs a failure in building the notification with its own
                        // message, so it does not reach the outer handlers.
                        try {
                            Log.i(TAG, "Received: " + extras.toString());
                            sendNotification(extras);
                        } catch (Exception e) {
                            Log.e(TAG, "exception calling sendNotification: " + e.toString());
                            e.printStackTrace();
                        }
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "exception in onHandleIntent: " + e.toString());
                e.printStackTrace();
            } catch (Error e) {
                Log.e(TAG, "error in onHandleIntent: " + e.toString());
                e.printStackTrace();
            }
            // Runs after every non-null intent, whether it succeeded or failed, to release the
            // wake lock that startWakefulService took in FGLPushClientReceiver. Without it the
            // device would stay awake.
            FGLPushClientReceiver.completeWakefulIntent(intent);
        }
	}

	// Put the message into a notification and post it.
	@SuppressWarnings("deprecation")
	void sendNotification(Bundle bundle) {
        Log.d(TAG, "received payload: " + bundle);
        try {
            String intentType = bundle.containsKey("intent") ? bundle.getString("intent") : null;
            String link = bundle.containsKey("URL") ? bundle.getString("URL") : null;
            String thumb = bundle.containsKey("thumb") ? bundle.getString("thumb") : null;
            String notificationTitle = bundle.containsKey("title") ? bundle.getString("title") : "Notification";
            String notificationText = bundle.containsKey("message") ? bundle.getString("message") : null;

            // The payload needs all of intent (equal to "url", ignoring case), URL, thumb and
            // message; only title has a default. For example, a payload without thumb is dropped
            // here with just a log line.
            if (intentType == null || !intentType.equalsIgnoreCase("url") || link == null || thumb == null || notificationText == null) {
                Log.e(TAG, "payload is missing intent, url, thumb or message, or intent type isn't supported; ignore");
                return;
            }

            Log.d(TAG, "payload has all the required data, intent type is known, build notification");

            int defaultIcon;
            int defaultBigIcon;

            // getIdentifier returns 0 when no drawable has that name. For example, thumb "how"
            // looks up how_small and how_large, while any unknown thumb such as "abc" falls
            // through to the dragon pair.
            if (thumb.equals("dg")) {
                defaultIcon = getResources().getIdentifier("dg_small", "drawable", getPackageName());
                defaultBigIcon = getResources().getIdentifier("dg_large", "drawable", getPackageName());
            } else if (thumb.equals("how")) {
                defaultIcon = getResources().getIdentifier("how_small", "drawable", getPackageName());
                defaultBigIcon = getResources().getIdentifier("how_large", "drawable", getPackageName());
            } else {
                defaultIcon = getResources().getIdentifier("dragon_small", "drawable", getPackageName());
                defaultBigIcon = getResources().getIdentifier("dragon_large", "drawable", getPackageName());
            }

            Context context = getApplicationContext();
            int icon = defaultIcon;
            int bigIcon = defaultBigIcon;

            // App-level drawables named sm_notification_icon and big_notification_icon take the
            // place of the thumb-based icons, each one only when it exists (id not 0).
            try {
                int customIcon = context.getResources().getIdentifier("sm_notification_icon", "drawable", context.getPackageName());
                if (customIcon != 0) icon = customIcon;
                int customBigIcon = context.getResources().getIdentifier("big_notification_icon", "drawable", context.getPackageName());
                if (customBigIcon != 0) bigIcon = customBigIcon;
            } catch (Exception e) {
                Log.e(TAG, "exception checking for app-specific notification icons: " + e.toString());
                e.printStackTrace();
                // Any small icon already chosen is kept, and the large icon resource id is set to
                // 0.
                bigIcon = 0;
            }

            Intent notificationIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
            NotificationManager notificationMgr = (NotificationManager)context.getSystemService(NOTIFICATION_SERVICE);

            // FLAG_UPDATE_CURRENT updates a matching existing PendingIntent, and FLAG_IMMUTABLE
            // supplies the explicit mutability flag that recent Android releases require. The
            // channel id comes from FGLPushManager, so that channel must be usable on Android
            // versions that require channels.
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, FGLPushManager.notificationChannelId(context))
                    .setAutoCancel(false)
                    .setContentIntent(PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
                    .setContentTitle(notificationTitle)
                    .setContentText(notificationText)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(notificationText))
                    .setDefaults(android.app.Notification.DEFAULT_ALL)
                    .setSmallIcon(icon)
                    .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), bigIcon))
                    .setTicker("Notification")
                    .setWhen(System.currentTimeMillis());

            // Because the id is always 0 and no tag is given, each new notification replaces the
            // one still showing from an earlier message.
            int id = 0;
            notificationMgr.notify(id, notificationBuilder.build());
        } catch(Exception e) {
            Log.e(TAG, "exception parsing payload in sendNotification: " + e.toString());
            e.printStackTrace();
        }
	}
}
