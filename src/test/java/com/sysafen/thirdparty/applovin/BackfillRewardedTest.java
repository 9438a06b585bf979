/*
 * Shows two backfill AppLovin rewarded ads on "continue" through the Unity connector and reads the
 * outcome from the messages sent to UnityPlayer. The first ad is closed after the main looper's
 * clock has moved on by the video length, and it must grant the reward. The second is shown once
 * the backfill has had time to load again and is closed at once, so it must be declined, leaving a
 * single grant.
 */
package com.sysafen.thirdparty.applovin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sysafen.enhance.Enhance;
import com.sysafen.enhance.StandIns;
import com.sysafen.enhance.unityconnector.FGLUnityConnector;
import com.unity3d.player.UnityPlayer;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.AdScreen;

/** AppLovin backfill rewarded ads on "continue": granted when watched, declined when closed early. */
@RunWith(RobolectricTestRunner.class)
public class BackfillRewardedTest {

    static long count(String message) {
        return UnityPlayer.sentMessages().stream().filter(message::equals).count();
    }

    @Test
    public void aWatchedAdGrantsTheRewardAndAnAdClosedEarlyDeclinesIt() throws Exception {
        StandIns.start();
        FGLUnityConnector.setOnShowingCallback("Ads");
        StandIns.boot();
        String showing = "Ads.EnhanceOnAdShowing(\"continue{;;}rewarded{;;}backfill_applovin\")";
        assertTrue(StandIns.idleUntil(() -> Enhance.isWaterfallManaged() && FGLUnityConnector.isRewardedAdReady()));

        FGLUnityConnector.showRewardedAd("continue", "Game");
        assertTrue(StandIns.idleUntil(() -> count(showing) == 1));
        // Moves the main looper's clock on by AdScreen.VIDEO_MILLIS so this close comes after the
        // video time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(AdScreen.VIDEO_MILLIS));
        assertTrue(StandIns.tap("Close"));
        assertTrue(StandIns.idleUntil(() -> count("Game.EnhanceOnItemRewardGranted(\"\")") == 1));

        // the backfill loads its next ad after the close
        Thread.sleep(100);
        // The condition never holds, so idleUntil idles until its limit of 500 runs out, giving
        // the backfill time to load; its result is not checked.
        StandIns.idleUntil(() -> false, 500);
        FGLUnityConnector.showRewardedAd("continue", "Game");
        assertTrue(StandIns.idleUntil(() -> count(showing) == 2));
        // Closed without moving the clock on, so the close comes before the video time.
        assertTrue(StandIns.tap("Close"));
        assertTrue(StandIns.idleUntil(() -> count("Game.EnhanceOnRewardDeclined(\"\")") == 1));
        assertEquals(1, count("Game.EnhanceOnItemRewardGranted(\"\")"));
    }
}
