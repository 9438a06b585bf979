/*
 * Shows an AdMob interstitial on "levelend" and follows its paid-value event to two places. One is
 * a TestAnalytics SDK added after boot; the other is the measurement records kept by StandIns.
 * After close, completion and reload, a rewarded ad on "bonus" sends a second measurement. The
 * count of Volley NetworkDispatcher threads, taken before that show, must be unchanged after it.
 */
package com.sysafen.thirdparty.admob;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.android.volley.NetworkDispatcher;
import com.sysafen.enhance.Enhance;
import com.sysafen.enhance.StandIns;
import com.sysafen.enhance.sdks.SdkManagement;
import com.sysafen.enhance.sdks.implementation.AnalyticsSdk;
import com.sysafen.enhance.unityconnector.FGLUnityConnector;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** AdMob interstitials: load, show, complete, reload, and the paid value reported to analytics and the measurement endpoint. */
@RunWith(RobolectricTestRunner.class)
public class AdmobInterstitialTest {

    /**
     * Analytics SDK that logs events as strings. autoEnable lets it take part without config, and
     * copying the params into a TreeMap prints the keys sorted, so the logged string can be
     * compared exactly.
     */
    static class TestAnalytics extends AnalyticsSdk {
        final List<String> logged = new ArrayList<>();
        @Override protected void initializeSdkImpl() {}
        @Override public String getSdkId() { return "firebase"; }
        @Override public String getSdkName() { return "Test analytics"; }
        @Override public String getSdkVersion() { return "1"; }
        @Override public boolean autoEnable() { return true; }
        @Override public void logCustomEvent(String name) { logged.add(name); }
        @Override public void logCustomEvent(String name, Map<String, String> params) { logged.add(name + new TreeMap<>(params)); }
    }

    @Test
    public void anInterstitialShowsCompletesReloadsAndReportsItsPaidValue() throws Exception {
        StandIns.start();
        FGLUnityConnector.requestInterstitialEvents("Game");
        FGLUnityConnector.setOnShowingCallback("Ads");
        StandIns.boot();
        TestAnalytics analytics = new TestAnalytics();
        // Added after boot; it still receives the paid event sent when the ad shows.
        SdkManagement.analyticsSdks.include(analytics);
        assertTrue(StandIns.idleUntil(() -> Enhance.isWaterfallManaged() && FGLUnityConnector.isInterstitialReady("levelend")));

        FGLUnityConnector.showInterstitialAd("levelend");
        assertTrue(StandIns.idleUntil(() -> UnityPlayer.sentMessages().contains("Ads.EnhanceOnAdShowing(\"levelend{;;}interstitial{;;}admob_mediation\")")));
        // The paid event is logged by the time the showing message is seen, with 1500 micros in
        // USD.
        assertEquals("[admob_paid_event{adValueMicros=1500, adapterClassName=com.google.ads.mediation.admob.AdMobAdapter, currencyCode=USD, precisionType=1}]",
                analytics.logged.toString());
        assertTrue(StandIns.idleUntil(() -> !StandIns.records("measurements").isEmpty()));
        Map<String, String> hit = StandIns.records("measurements").get(0);
        assertEquals("q8Is5YdA4sGr5jQb", hit.get("api_secret"));
        // 1500 micros divided by 1,000,000 gives the reported revenue 0.0015. The body is passed
        // as the failure message so a mismatch shows what was sent.
        assertTrue(hit.get("body"), hit.get("body").contains("\"name\": \"ad_revenue\"") && hit.get("body").contains("\"value\": \"0.0015\""));

        assertTrue(StandIns.tap("Close"));
        assertTrue(StandIns.idleUntil(() -> UnityPlayer.sentMessages().contains("Game.EnhanceOnInterstitialCompleted(\"\")")));
        // the next ad is requested after the close
        assertTrue(StandIns.idleUntil(() -> FGLUnityConnector.isInterstitialReady("levelend")));

        // the next paid event (a rewarded ad's) goes out through the same request queue and threads
        assertTrue(StandIns.idleUntil(() -> FGLUnityConnector.isRewardedAdReady("bonus")));
        // Thread count is taken after the first measurement, so any dispatcher threads started for
        // it are already included.
        long dispatchers = dispatcherThreads();
        FGLUnityConnector.showRewardedAd("bonus", "Game");
        assertTrue(StandIns.idleUntil(() -> StandIns.records("measurements").size() == 2));
        assertEquals(dispatchers, dispatcherThreads());
    }

    static long dispatcherThreads() {
        // Counts live threads that are Volley NetworkDispatcher instances. A second request queue
        // would start more of them.
        return Thread.getAllStackTraces().keySet().stream().filter(thread -> thread instanceof NetworkDispatcher).count();
    }
}
