package com.sysafen.thirdparty.applovin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.applovin.sdk.AppLovinSdk;
import com.sysafen.enhance.StandIns;
import com.sysafen.enhance.injection.ActivityInjectionTemplate;
import com.sysafen.enhance.sdks.SdkManagement;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Loads that fail are retried after 2, 4, 8, 16 and 32 seconds, and then no more. */
@RunWith(RobolectricTestRunner.class)
public class BackfillSchedulerTest {

    static long loads(List<Intent> events) {
        synchronized (events) {
            return events.stream().filter(e -> "sdkOnLoading".equals(e.getStringExtra("type"))
                    && "backfill_applovin".equals(e.getStringExtra("sdkId")) && "InterstitialAd".equals(e.getStringExtra("sdkType"))).count();
        }
    }

    @Test
    public void failedLoadsAreRetriedWithGrowingDelaysUpToTheLimit() throws Exception {
        AppLovinSdk.noFill = true;
        StandIns.start();
        List<Intent> events = StandIns.appEvents();
        Robolectric.buildActivity(ActivityInjectionTemplate.class).setup();
        // wait, on the real clock only (the device's clock stands still), for the backfill to start and its first load to fail
        long end = System.currentTimeMillis() + 20000;
        while (!(SdkManagement.interstitialAdSdks.get("backfill_applovin").isSdkInitialized() && loads(events) == 1)
                && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertEquals(1, loads(events));

        long[] retries = {2000, 4000, 8000, 16000, 32000};
        for (int i = 0; i < retries.length; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(retries[i] - 1));
            assertEquals(i + 1, loads(events));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
            assertEquals(i + 2, loads(events));
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(10));
        assertEquals(6, loads(events));
    }
}
