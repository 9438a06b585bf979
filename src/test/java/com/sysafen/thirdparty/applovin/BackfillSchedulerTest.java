package com.sysafen.thirdparty.applovin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import com.applovin.sdk.AppLovinSdk;
import com.sysafen.enhance.StandIns;
import com.sysafen.enhance.injection.ActivityInjectionTemplate;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Loads that fail are retried after 2, 4, 8, 16 and 32 seconds, and then no more. */
@RunWith(RobolectricTestRunner.class)
public class BackfillSchedulerTest {

    @Test
    public void failedLoadsAreRetriedWithGrowingDelaysUpToTheLimit() throws Exception {
        AppLovinSdk.noFill = true;
        StandIns.start();
        // when (device clock) the backfill interstitial starts each load
        final List<Long> loads = Collections.synchronizedList(new ArrayList<>());
        // Registered before the activity is built so that the first load is caught.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if ("sdkOnLoading".equals(intent.getStringExtra("type")) && "backfill_applovin".equals(intent.getStringExtra("sdkId"))
                        && "InterstitialAd".equals(intent.getStringExtra("sdkType"))) {
                    // SystemClock under Robolectric moves only when the looper is advanced, so the
                    // gaps come out as exact multiples.
                    loads.add(SystemClock.uptimeMillis());
                }
            }
        }, new IntentFilter("com.sysafen.ADSORB_EVENT"));
        // Built directly instead of through StandIns.boot().
        Robolectric.buildActivity(ActivityInjectionTemplate.class).setup();
        // wait on the real clock only (the device's clock stands still) for the first load
        long end = System.currentTimeMillis() + 20000;
        while (loads.isEmpty() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // 600 steps of 1 s is ten minutes of device time, far past the 2+4+8+16+32 = 62 s of
        // retries, so a sixth retry would show up.
        for (int i = 0; i < 600; i++) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        // the last loads are the five retries (no more came in the ten minutes); the first waits
        // 2 s from the failure, which comes just after the load starts
        assertTrue(loads.toString(), loads.size() >= 6);
        List<Long> gaps = new ArrayList<>();
        // The gaps between the last five loads, e.g. loads at 2000, 6000, 14000, 30000 and 62000
        // ms give the expected list.
        for (int i = loads.size() - 4; i < loads.size(); i++) gaps.add(loads.get(i) - loads.get(i - 1));
        assertEquals("[4000, 8000, 16000, 32000]", gaps.toString());
        // Measured from the load before it, not from the failure, hence the 2000 to 2500 window at
        // 653.
        long first = loads.get(loads.size() - 5) - loads.get(loads.size() - 6);
        assertTrue(loads.toString(), first >= 2000 && first < 2500);
    }
}
