package com.sysafen.enhance.pushnotifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import com.sysafen.enhance.StandIns;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The push backend asks for a new token: the game registers with GCM and sends the id to the backend. */
@RunWith(RobolectricTestRunner.class)
public class PushRegistrationTest {

    @Test
    public void aDeviceTheBackendAsksATokenOfRegistersWithGcmAndTheBackend() throws Exception {
        StandIns.start();
        Application application = RuntimeEnvironment.getApplication();
        String device = Fudi.get(application);
        // the backend knows this device's subscription but has no registration id for it
        StandIns.post("http://notifications.push-host.example/subscribe", "package=com.sysafen.game&channel=puzzle&device=" + device);
        StandIns.boot();

        // Record 0 is the seeded post, so a size of 2 means one new subscribe went out.
        assertTrue(StandIns.idleUntil(() -> StandIns.records("push").size() == 2));
        Map<String, String> subscription = StandIns.records("push").get(1);
        assertEquals("subscribe", subscription.get("action"));
        assertEquals("notifications.push-host.example", subscription.get("backend"));
        assertEquals("puzzle", subscription.get("channel"));
        assertEquals(device, subscription.get("device"));
        // GCM registration ids start with "APA91".
        assertTrue(subscription.get("registration"), subscription.get("registration").startsWith("APA91"));
        // A successful subscribe also stores the local opt-in flag.
        assertTrue(application.getSharedPreferences("com.sysafen.enhance.settings", Context.MODE_PRIVATE).getBoolean("adsorb_optin_pushnotif", false));
        assertEquals("SUBSCRIBED", FGLPushClientRegister.checkIfSignedUp(application, "puzzle"));
        // Sent over https although the backend was seeded with an http URL.
        assertEquals("https", subscription.get("scheme"));

        // the id stored when the game's activity registered is found from the application too
        FGLPushClientRegister.unregister(application, FGLPushManager.GCM_PUSH_PROJECT_ID);
        assertTrue(StandIns.idleUntil(() -> StandIns.records("push").size() == 3));
        assertEquals("UNSUBSCRIBED", FGLPushClientRegister.checkIfSignedUp(application, "puzzle"));
    }
}
