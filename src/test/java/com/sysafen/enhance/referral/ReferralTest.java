package com.sysafen.enhance.referral;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import com.sysafen.enhance.StandIns;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The install referral job: the store's referrer broadcast is kept and tracked at the next session stop. */
@RunWith(RobolectricTestRunner.class)
public class ReferralTest {

    @Test
    public void referrerIsStoredAndTrackedWhenTheSessionStops() throws Exception {
        StandIns.start();
        ActivityController<?> game = StandIns.boot();
        // Waits until the collector has the session start before any referrer arrives.
        assertTrue(StandIns.idleUntil(() -> !StandIns.tracked("e_session_start").isEmpty()));

        Application application = RuntimeEnvironment.getApplication();
        // The referrer is percent-encoded; its decoded utm_source comes back under the key "tag"
        // and utm_campaign under its own name.
        assertEquals(1, StandIns.deliverToManifestReceivers(new Intent("com.android.vending.INSTALL_REFERRER")
                .setPackage(application.getPackageName())
                .putExtra("referrer", "utm_source%3Dnewsletter%26utm_campaign%3Dspring")));
        assertEquals("newsletter", ReferralReceiver.retrieveReferral(application).get("tag"));
        assertEquals("spring", ReferralReceiver.retrieveReferral(application).get("utm_campaign"));

        // Pausing stops the session, at which point the stored referrer is tracked with its source
        // in string1.
        game.pause();
        assertTrue(StandIns.idleUntil(() -> !StandIns.tracked("e_referrer").isEmpty()));
        Map<String, String> referrer = StandIns.tracked("e_referrer").get(0);
        assertEquals("newsletter", referrer.get("string1"));
        assertEquals(StandIns.tracked("e_boot").get(0).get("eventId"), referrer.get("parent"));

        // a referrer with a literal '%' is kept as it came
        assertEquals(1, StandIns.deliverToManifestReceivers(new Intent("com.android.vending.INSTALL_REFERRER")
                .setPackage(application.getPackageName()).putExtra("referrer", "utm_source=flyer&discount=50%")));
        assertEquals("flyer", ReferralReceiver.retrieveReferral(application).get("tag"));
        assertEquals("50%", ReferralReceiver.retrieveReferral(application).get("discount"));
    }
}
