package com.sysafen.enhance.tracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.chartboost.sdk.Chartboost;
import com.sysafen.enhance.Enhance;
import com.sysafen.enhance.StandIns;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.AdvertisingIdService;

/** The tracking job: the session's events reach the collector, each child carrying its parent. */
@RunWith(RobolectricTestRunner.class)
public class TrackingTest {

    @Test
    public void sessionEventsReachTheCollectorChainedOnTheirParents() throws Exception {
        StandIns.start();
        StandIns.boot();
        // Waits until the monthly activity event is tracked before reading the earlier events of
        // the chain.
        assertTrue(StandIns.idleUntil(() -> !StandIns.tracked("active_month").isEmpty()));

        Map<String, String> boot = StandIns.tracked("e_boot").get(0);
        assertEquals(new AdvertisingIdService(RuntimeEnvironment.getApplication()).getId(), boot.get("userId"));
        assertEquals("com.sysafen.game", boot.get("packageName"));
        assertEquals("sysafen-game-1", boot.get("enhanceId"));
        String root = boot.get("eventId");
        assertEquals(root, StandIns.tracked("e_install").get(0).get("parent"));
        Map<String, String> session = StandIns.tracked("e_session_start").get(0);
        assertEquals(root, session.get("parent"));
        assertEquals(session.get("eventId"), StandIns.tracked("active_day").get(0).get("parent"));
        assertEquals(session.get("eventId"), StandIns.tracked("active_month").get(0).get("parent"));

        // a command's waterfall event is a child of the session
        assertTrue(StandIns.idleUntil(() -> Enhance.isWaterfallManaged() && Chartboost.hasInterstitial("Default")));
        // The showAd command can succeed only once the waterfall is managed and Chartboost has a
        // Default interstitial, hence the wait above. The intent has no action; its command extra
        // alone selects what runs.
        Enhance.emulateBroadcastReceive(Enhance.getForegroundActivity(), new Intent().putExtra("command", "showAd"));
        assertTrue(StandIns.idleUntil(() -> !StandIns.tracked("e_waterfall_success").isEmpty()));
        Map<String, String> success = StandIns.tracked("e_waterfall_success").get(0);
        assertEquals(session.get("eventId"), success.get("parent"));
        // string1 carries the ad type and string2 the SDK that served it. int1 is "1" in this run.
        assertEquals("interstitialAd", success.get("string1"));
        assertEquals("chartboost", success.get("string2"));
        assertEquals("1", success.get("int1"));

        // the install is tracked once
        EnhanceEvent.getInstance().initialize("another-id");
        // Initializing again with another id sends a second boot event. Waiting for a nonzero
        // session event id lets that restart finish before install events are counted.
        assertTrue(StandIns.idleUntil(() -> StandIns.tracked("e_boot").size() == 2 && SessionTracker.getInstance().eventId != 0));
        assertEquals(1, StandIns.tracked("e_install").size());
    }
}
