/*
 * Blocks fill for one AdMob ad unit and boots without StandIns.start. It watches app events for
 * admob_mediation interstitials until sdkOnUnavailable arrives with no sdkOnReady. Then fill is
 * restored and Enhance.networkIsConnected is called, after which a load must succeed and
 * sdkOnReady must arrive.
 */
package com.sysafen.thirdparty.admob;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.google.android.gms.ads.StandInAds;
import com.sysafen.enhance.Enhance;
import com.sysafen.enhance.StandIns;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A failed AdMob load is tried again when the network comes back. */
@RunWith(RobolectricTestRunner.class)
public class AdmobRetryTest {

    static boolean admobInterstitial(List<Intent> events, String type) {
        // The event list grows as events arrive, so it is locked while it is streamed.
        synchronized (events) {
            return events.stream().anyMatch(e -> type.equals(e.getStringExtra("type"))
                    && "admob_mediation".equals(e.getStringExtra("sdkId")) && "InterstitialAd".equals(e.getStringExtra("sdkType")));
        }
    }

    @Test
    public void aFailedLoadIsRetriedWhenTheNetworkConnects() throws Exception {
        String unit = "ca-app-pub-1234567890123456/2000000001";
        StandInAds.noFillAdUnits.add(unit);
        List<Intent> events = StandIns.appEvents();
        StandIns.boot();
        assertTrue(StandIns.idleUntil(() -> admobInterstitial(events, "sdkOnUnavailable")));
        // No ready event may exist yet, so a later sdkOnReady can only come from a load made after
        // the network call.
        assertFalse(admobInterstitial(events, "sdkOnReady"));

        StandInAds.noFillAdUnits.remove(unit);
        // Fill is restored first, so the load made after the network call can succeed.
        Enhance.networkIsConnected();
        assertTrue(StandIns.idleUntil(() -> admobInterstitial(events, "sdkOnReady")));
    }
}
