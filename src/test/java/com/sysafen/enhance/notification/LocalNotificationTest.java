/*
 * Tests the local-notification path end to end: the game boots, a reminder is enabled through the
 * Unity connector, the game is paused, and the alarm's saved intent is handed to the manifest
 * receivers through StandIns. This stands in for the alarm firing, since Robolectric does not
 * deliver broadcasts to manifest receivers. Each test reads the scheduled alarm, the posted
 * notification and its content intent, or the messages sent to Unity, through Robolectric shadows.
 * Every alarm lookup comes after game.pause(), the point the tests treat as the game going away.
 */
package com.sysafen.enhance.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.sysafen.enhance.StandIns;
import com.sysafen.enhance.injection.ActivityInjectionTemplate;
import com.sysafen.enhance.unityconnector.FGLUnityConnector;
import com.unity3d.player.UnityPlayer;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

/** Local notifications: a reminder armed while the game is away that opens the game. */
@RunWith(RobolectricTestRunner.class)
public class LocalNotificationTest {

    /**
     * Shadow of the application's alarm manager, through which the tests read what the code under
     * test scheduled.
     */
    static ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE));
    }

    @Test
    public void anEnabledReminderFiresWhileTheGameIsAwayAndOpensIt() throws Exception {
        ActivityController<ActivityInjectionTemplate> game = StandIns.boot();
        FGLUnityConnector.requestLocalNotificationsPermission("Game");
        FGLUnityConnector.enableLocalNotifications("Come back!", "Your crops are ready", 3600);
        // Taken right after enabling, so the expected trigger time is close to now plus the 3600 s
        // delay.
        long now = System.currentTimeMillis();
        game.pause();

        ShadowAlarmManager.ScheduledAlarm alarm = alarms().getNextScheduledAlarm();
        // 3600 * 1000L keeps the product in long; with now = 1,000,000 the trigger must fall
        // strictly between 3,596,000 and 3,606,000 ms.
        assertTrue(Math.abs(alarm.getTriggerAtMs() - (now + 3600 * 1000L)) < 5000);
        // The PendingIntent shadow gives back the intent it wraps, which is what the system would
        // broadcast when the alarm goes off.
        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(1, StandIns.deliverToManifestReceivers(fired));

        Application application = RuntimeEnvironment.getApplication();
        // The reminder is looked up under notification id 0.
        Notification notification = shadowOf((NotificationManager) application.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
        assertEquals("Come back!", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Your crops are ready", notification.extras.getString(Notification.EXTRA_TEXT));
        Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(ActivityInjectionTemplate.class.getName(), opens.getComponent().getClassName());
        // The default of 0 makes a missing extra fail just as a wrong value would.
        assertEquals(1, opens.getIntExtra("fgl_ln_is_notification", 0));
        // Notifications are not turned off here, unlike in the third test, so the permission
        // request made after boot is answered with Granted.
        assertTrue(UnityPlayer.sentMessages().contains("Game.EnhanceOnLocalNotificationPermissionGranted(\"\")"));
    }

    @Test
    public void aReminderArmedFromAnActivityInASubPackageOpensThatActivity() throws Exception {
        ActivityController<ActivityInjectionTemplate> game = StandIns.boot();
        FGLUnityConnector.enableLocalNotifications("Come back!", "Your crops are ready", 60);
        game.pause();
        // A plain Activity whose intent names a class in the com.sysafen.game.screens sub-package;
        // only that component name matters to the reminder.
        Activity screen = Robolectric.buildActivity(Activity.class,
                new Intent().setClassName("com.sysafen.game", "com.sysafen.game.screens.TitleScreen")).create().get();
        // Reporting the session stop from this screen is what must make the notification open
        // TitleScreen rather than the launcher activity.
        LocalNotification.getInstance().onSessionStopped(screen);

        assertEquals(1, StandIns.deliverToManifestReceivers(shadowOf(alarms().getNextScheduledAlarm().operation).getSavedIntent()));
        Notification notification = shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
        assertEquals("com.sysafen.game.screens.TitleScreen", shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void comingBackCancelsTheReminderAndDisablingStopsIt() throws Exception {
        ActivityController<ActivityInjectionTemplate> game = StandIns.boot();
        // With notifications off, the permission request below is answered with Refused, which the
        // last assertion checks.
        shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE))
                .setNotificationsEnabled(false);
        FGLUnityConnector.requestLocalNotificationsPermission("Game");
        // An empty title and text are still armed; the alarm intent carries fgl_ln_title as an
        // empty string, not as a missing extra.
        FGLUnityConnector.enableLocalNotifications("", "", 60);
        game.pause();
        assertEquals(1, alarms().getScheduledAlarms().size());
        assertEquals("", shadowOf(alarms().getNextScheduledAlarm().operation).getSavedIntent().getStringExtra("fgl_ln_title"));

        game.resume();
        // Resuming and letting 2 s of looper time pass must remove the pending alarm.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertNull(alarms().getNextScheduledAlarm());

        FGLUnityConnector.disableLocalNotifications();
        // Once disabled, a later pause arms nothing.
        game.pause();
        assertNull(alarms().getNextScheduledAlarm());
        assertTrue(UnityPlayer.sentMessages().contains("Game.EnhanceOnLocalNotificationPermissionRefused(\"\")"));
    }
}
