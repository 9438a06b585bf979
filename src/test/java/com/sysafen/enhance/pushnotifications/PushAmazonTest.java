package com.sysafen.enhance.pushnotifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.sysafen.enhance.StandIns;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** On the Amazon market the same registration goes through ADM and the Amazon push backend. */
@RunWith(RobolectricTestRunner.class)
public class PushAmazonTest {

    @Test
    public void amazonRegistersWithAdmAndItsBackend() throws Exception {
        // Set before start and boot so the game reads the amazon market when it starts.
        StandIns.metaData().putString("fgl.enhance.market", "amazon");
        StandIns.start();
        Application application = RuntimeEnvironment.getApplication();
        // This post is the first push record; the registration the game sends becomes record index
        // 1.
        StandIns.post("http://push-service.example/subscribe", "context=amazon&package=com.sysafen.game&channel=puzzle&device=" + Fudi.get(application));
        StandIns.boot();

        // ADM answers the registration through the app's receiver and handler service
        assertTrue(StandIns.idleUntil(() -> {
            // runSystem throws a checked Exception, which a BooleanSupplier cannot, so it is
            // rethrown unchecked.
            try {
                // Called on every poll, because ADM's answer comes back as broadcasts and intent
                // service starts that only runSystem carries out.
                StandIns.runSystem();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            return StandIns.records("push").size() == 2;
        }));
        Map<String, String> subscription = StandIns.records("push").get(1);
        assertEquals("push-service.example", subscription.get("backend"));
        assertEquals("amazon", subscription.get("context"));
        // The message argument shows the actual registration when the prefix does not match.
        assertTrue(subscription.get("registration"), subscription.get("registration").startsWith("amzn1.adm-registration"));
        assertEquals("https", subscription.get("scheme"));

        // an ADM message is shown on a channel that exists, with an immutable intent
        assertEquals(1, StandIns.receivePush("com.amazon.device.messaging.intent.RECEIVE", "how", "Weekend event", "Double coins all weekend!",
                "https://www.sysafen.example/event"));
        // The notification comes from the ADM receive above and is read under id 0; its channel
        // must exist and its content intent must be immutable.
        NotificationManager manager = (NotificationManager) application.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getNotification(0);
        assertEquals("Weekend event", notification.extras.getString(Notification.EXTRA_TITLE));
        assertNotNull(manager.getNotificationChannel(notification.getChannelId()));
        assertTrue(shadowOf(notification.contentIntent).isImmutable());
    }
}
