package com.sysafen.enhance.unityconnector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sysafen.enhance.StandIns;
import com.unity3d.player.UnityPlayer;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.AdScreen;

/** Ads from Unity: the ready questions follow the core, and the lifecycle callbacks reach the scripts. */
@RunWith(RobolectricTestRunner.class)
public class UnityAdsTest {

    /**
     * Looks for an exact string of the form Object.Method("argument") among every message recorded
     * so far.
     */
    static boolean sent(String message) {
        return UnityPlayer.sentMessages().contains(message);
    }

    @Test
    public void readinessShowsAndTheLifecycleCallbacksReachTheGame() throws Exception {
        StandIns.start();
        // Registers all seven lifecycle callbacks by reflection, each through its setOn...Callback
        // method, on the same object, Ads.
        for (String callback : new String[]{"Loading", "Ready", "Unavailable", "Showing", "Clicked", "Complete", "FailedToShow"}) {
            FGLUnityConnector.class.getMethod("setOn" + callback + "Callback", String.class).invoke(null, "Ads");
        }
        FGLUnityConnector.requestInterstitialEvents("Game");
        // Before boot no SDK has an ad, so the facade reports the interstitial as not ready.
        assertFalse(FGLUnityConnector.isInterstitialReady());
        StandIns.boot();
        assertTrue(StandIns.idleUntil(() -> FGLUnityConnector.isInterstitialReady() && FGLUnityConnector.isRewardedAdReady()
                && FGLUnityConnector.isInterstitialReady("levelend")));
        // Readiness messages name the placement in lower case as default, while the messages sent
        // during a show use DEFAULT.
        assertTrue(sent("Ads.EnhanceOnLoading(\"default{;;}interstitial{;;}admob_mediation\")"));
        assertTrue(sent("Ads.EnhanceOnAdReady(\"default{;;}interstitial{;;}chartboost\")"));
        assertTrue(sent("Ads.EnhanceOnAdUnavailable(\"default{;;}interstitial{;;}webview\")"));

        FGLUnityConnector.showInterstitialAd();
        // Showing is reported asynchronously, so the test idles until the message for DEFAULT
        // arrives.
        StandIns.idleUntil(() -> sent("Ads.EnhanceOnAdShowing(\"DEFAULT{;;}interstitial{;;}chartboost\")"));
        assertTrue(FGLUnityConnector.isFullscreenAdShowing());
        // Tapping the ad body counts as a click. Tapping Close ends the ad, and then both Ads and
        // Game are told that it completed.
        assertTrue(StandIns.tap("Chartboost interstitial"));
        assertTrue(StandIns.tap("Close"));
        StandIns.idleUntil(() -> sent("Game.EnhanceOnInterstitialCompleted(\"\")"));
        assertTrue(sent("Ads.EnhanceOnAdClicked(\"DEFAULT{;;}interstitial{;;}chartboost\")"));
        assertTrue(sent("Ads.EnhanceOnAdComplete(\"DEFAULT{;;}interstitial{;;}chartboost\")"));
        assertFalse(FGLUnityConnector.isFullscreenAdShowing());

        FGLUnityConnector.showRewardedAd("PLACEMENT_SUCCESS", "Game");
        StandIns.idleUntil(() -> sent("Ads.EnhanceOnAdShowing(\"success{;;}rewarded{;;}chartboost\")"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(AdScreen.VIDEO_MILLIS));
        assertTrue(StandIns.tap("Close"));
        StandIns.idleUntil(() -> sent("Game.EnhanceOnItemRewardGranted(\"\")"));
        List<String> messages = UnityPlayer.sentMessages();
        // The reward must reach Game exactly once.
        assertEquals(1, messages.stream().filter(m -> m.startsWith("Game.EnhanceOnItemRewardGranted")).count());
    }
}
