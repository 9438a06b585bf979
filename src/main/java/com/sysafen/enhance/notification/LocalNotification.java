/*
 * Stores one reminder notification's title, message, delay and enabled flag in Enhance's shared
 * preferences and turns them into an AlarmManager alarm. enable and disable only write
 * preferences. onSessionStopped arms an alarm that fires FGLLocalNotificationReceiver after the
 * stored delay, and onSessionStarted cancels it, so the reminder fires only if no new session
 * starts first. Both alarm paths build the receiver intent with request code 0, and pending-intent
 * matching ignores extras, which lets the cancel find the armed alarm. Errors are caught and
 * logged, not thrown.
 */
package com.sysafen.enhance.notification;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.sysafen.enhance.Enhance;
import com.sysafen.enhance.Log;

import java.util.Calendar;

/**
 * Schedules a local reminder notification while the app's session is stopped.
 */
public class LocalNotification {
	private static final String TAG = "enhance.sdk.LocalNotification";
	
	private static LocalNotification m_instance = null;
	
	/**
	 * The instance is created on the first call and returned on every later call.
	 */
	public static LocalNotification getInstance() {
		if (m_instance == null)
			m_instance = new LocalNotification();
		return m_instance;
	}
	
	/**
	 * delaySeconds is in seconds. The values are written synchronously with commit but take effect
	 * only at the next onSessionStopped.
	 */
	public void enable(String title, String message, int delaySeconds) {
		try {
			Log.d(TAG, "enable");
			Enhance.getEnhancePreferences().edit()
									   .putString("local_notif_title", title)
			   						   .putString("local_notif_message", message)
			   						   .putInt("local_notif_delay", delaySeconds)
			   						   .putBoolean("local_notif_enabled", true)
			   						   .commit();
		} catch (Throwable t) {
			Log.e(TAG, "error in enable: " + t.toString(), t);
		}
	}
	
	/**
	 * This only clears the flag and does not cancel an alarm that is already armed.
	 */
	public void disable() {
		try {
			Log.d(TAG, "disable");
			Enhance.getEnhancePreferences().edit().putBoolean("local_notif_enabled", false).commit();
		} catch (Throwable t) {
			Log.e(TAG, "error in enable: " + t.toString(), t);
		}
	}
	
	public void onSessionStarted(Activity activity) {
		try {
			SharedPreferences preferences = Enhance.getEnhancePreferences();
			boolean enabled = false;
			try {
				// If the stored value cannot be read as a boolean, the flag is treated as
				// disabled.
				enabled = preferences.getBoolean("local_notif_enabled", false);
			} catch (Exception ee) {}
			
			Log.d(TAG, "onSessionStarted, notifications enabled: " + enabled);
			
			if (enabled)
				disarmLocalNotification(activity);
		} catch (Throwable t) {
			Log.e(TAG, "error in onSessionStopped: " + t.toString(), t);
		}
	}
	
	public void onSessionStopped(Activity activity) {
		try {
			SharedPreferences preferences = Enhance.getEnhancePreferences();
			boolean enabled = false;
			try {
				enabled = preferences.getBoolean("local_notif_enabled", false);
			} catch (Exception ee) {}
			
			Log.d(TAG, "onSessionStopped, notifications enabled: " + enabled);
			
			if (enabled) {
				// With no stored delay, the default of 24 * 60 * 60 = 86400 seconds arms the
				// reminder one day after the session stops.
				armLocalNotification(activity, preferences.getString("local_notif_title", ""),
												preferences.getString("local_notif_message", ""),
			                                    preferences.getInt("local_notif_delay", 24 * 60 * 60));
			}
		} catch (Throwable t) {
			Log.e(TAG, "error in onSessionStopped: " + t.toString(), t);
		}
	}
	
	private void armLocalNotification(Context context, String title, String message, int delaySeconds) {
		try {
			Log.d(TAG, "armLocalNotification with delay: " + delaySeconds);
			AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			Calendar calendar = Calendar.getInstance();
			// This fallback title is replaced by the app label when it resolves. It is used only
			// if the title argument is null.
			String stitle = "Notification";
			try {
				stitle = context.getString(context.getApplicationInfo().labelRes);
			} catch (Exception ee) {
			}
			int iconRes = 0;

			try {
				iconRes = context.getApplicationInfo().icon;
			} catch (Exception ee) {
			}

			try {
				// getIdentifier returns 0 when no drawable named loc_notification_icon exists,
				// which keeps the app icon.
				int appSpecificIconRes = context.getResources().getIdentifier("loc_notification_icon", "drawable", context.getPackageName());
				if (appSpecificIconRes != 0) {
					iconRes = appSpecificIconRes;
				}
			} catch (Exception e) {
				Log.e(TAG, "exception checking for app-specific local notification icon: " + e.toString());
				e.printStackTrace();
			}

			// The trigger is wall-clock time, now plus the delay. For example, 86400 seconds gives
			// the same clock time tomorrow, and RTC_WAKEUP wakes the device for it.
			calendar.add(Calendar.SECOND, delaySeconds);
			Intent alarmIntent = new Intent(context, FGLLocalNotificationReceiver.class);
			alarmIntent.putExtra("fgl_ln_title", title != null ? title : stitle);
			alarmIntent.putExtra("fgl_ln_message", message);
			String packageName = context.getApplicationContext().getPackageName();

			Log.d(TAG, "local notification will wake activity from package: " + packageName);
			alarmIntent.putExtra("fgl_ln_package", packageName);

			// The cast requires context to be an Activity; otherwise ClassCastException is caught
			// below and nothing is armed. The full class name also holds for an activity in a
			// sub-package, whose local name would still contain a dot.
			String className = ((Activity) context).getComponentName().getClassName();
			Log.d(TAG, "local notification will wake activity named: " + className);
			alarmIntent.putExtra("fgl_ln_activity", className);

			alarmIntent.putExtra("fgl_ln_iconresource", iconRes);

			// FLAG_CANCEL_CURRENT discards any matching pending intent so the new extras take
			// effect. Cancelling before set then replaces any earlier alarm.
			PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, alarmIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
			alarmMgr.cancel(pendingIntent);
			// From API 19, set is inexact, so delivery may come somewhat after the requested time.
			alarmMgr.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
			Log.d(TAG, "local notification armed for time: " + calendar.toString());
		} catch (Exception ee) {
			Log.d(TAG, "exception executing armLocalNotification:" + ee.toString());
		}
	}
	
	private void disarmLocalNotification(Context context) {
		try {
			Log.d(TAG, "disarmLocalNotification");
			AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			Intent alarmIntent = new Intent(context, FGLLocalNotificationReceiver.class);
			// The intent names the same receiver with request code 0 as the armed one, so it
			// matches that alarm despite having no extras. If none exists, the cancel finds
			// nothing to remove.
			alarmMgr.cancel(PendingIntent.getBroadcast(context, 0, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
			Log.d(TAG, "local notification disarmed");
		} catch (Exception ee) {
			Log.d(TAG, "exception executing disarmLocalNotification:" + ee.toString());
		}
	}
}
