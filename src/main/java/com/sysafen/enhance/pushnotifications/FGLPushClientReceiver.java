package com.sysafen.enhance.pushnotifications;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import androidx.legacy.content.WakefulBroadcastReceiver;

/**
 * This {@code WakefulBroadcastReceiver} takes care of creating and managing a
 * partial wake lock for your app. It passes off the work of processing the GCM
 * message to an {@code IntentService}, while ensuring that the device does not
 * go back to sleep in the transition.
 * <p>
 * This is the class that will get called by the Google Services infrastructure.
 */
public class FGLPushClientReceiver extends WakefulBroadcastReceiver {
	private static final String TAG = "enhance.sdk.pushnotifications.FGLPushClientReceiver";

	/**
	 * The broadcast is redirected explicitly to the service in this package. The wake lock taken
	 * here is released only when that service calls completeWakefulIntent.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		// Explicitly specify that FGLPushClientIntentService will handle the intent.
		ComponentName comp = new ComponentName(context.getPackageName(), FGLPushClientIntentService.class.getName());
		// Start the service, keeping the device awake while it is launching.
		startWakefulService(context, (intent.setComponent(comp)));
		// RESULT_OK reports the ordered broadcast as handled.
		setResultCode(Activity.RESULT_OK);
	}

}
