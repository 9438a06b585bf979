package com.sysafen.enhance.pushnotifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.sysafen.enhance.StandIns;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A GCM message becomes a notification that opens its URL. */
@RunWith(RobolectricTestRunner.class)
public class PushReceivedTest {

    @Test
    public void aReceivedPushIsShownAndOpensItsUrl() throws Exception {
        StandIns.boot();
        Application application = RuntimeEnvironment.getApplication();
        // Exactly one manifest receiver must take the GCM receive action; receivePush also runs
        // the follow-on broadcasts and intent services before it returns.
        assertEquals(1, StandIns.receivePush("com.google.android.c2dm.intent.RECEIVE", "dg", "Weekend event", "Double coins all weekend!",
                "https://www.sysafen.example/event"));

        NotificationManager manager = (NotificationManager) application.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getNotification(0);
        assertEquals("Weekend event", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Double coins all weekend!", notification.extras.getString(Notification.EXTRA_TEXT));
        // The content intent is a VIEW whose data is the push's URL extra, unchanged.
        Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_VIEW, opens.getAction());
        assertEquals("https://www.sysafen.example/event", opens.getDataString());
        assertTrue(shadowOf(notification.contentIntent).isImmutable());
        // posted on a channel that exists, as the platform needs from Android 8 on
        assertNotNull(manager.getNotificationChannel(notification.getChannelId()));
    }
}
