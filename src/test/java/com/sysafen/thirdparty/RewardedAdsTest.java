/*
 * Shows two Chartboost rewarded ads. The first, on PLACEMENT_SUCCESS, runs for
 * AdScreen.VIDEO_MILLIS on the main looper's clock before Close, which grants the reward. The
 * second, on "helper", is closed at once, which declines it. The showing message names the first
 * placement in lower case as "success".
 */
package com.sysafen.thirdparty;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sysafen.enhance.StandIns;
import com.sysafen.enhance.unityconnector.FGLUnityConnector;
import com.unity3d.player.UnityPlayer;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.AdScreen;

/** Rewarded ads through Chartboost: granted when watched to the end, declined when closed early. */
@RunWith(RobolectricTestRunner.class)
public class RewardedAdsTest {

    static boolean sent(String message) {
        return UnityPlayer.sentMessages().contains(message);
    }

    @Test
    public void aWatchedAdGrantsTheRewardAndAnAdClosedEarlyDeclinesIt() throws Exception {
        StandIns.start();
        FGLUnityConnector.setOnShowingCallback("Ads");
        StandIns.boot();
        assertTrue(StandIns.idleUntil(() -> FGLUnityConnector.isRewardedAdReady()));

        FGLUnityConnector.showRewardedAd("PLACEMENT_SUCCESS", "Game");
        assertTrue(StandIns.idleUntil(() -> sent("Ads.EnhanceOnAdShowing(\"success{;;}rewarded{;;}chartboost\")")));
        // idleFor advances the main looper's clock by the video length without real waiting, so
        // the ad counts as watched to the end.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(AdScreen.VIDEO_MILLIS));
        assertTrue(StandIns.tap("Close"));
        assertTrue(StandIns.idleUntil(() -> sent("Game.EnhanceOnItemRewardGranted(\"\")")));
        assertEquals("chartboost", FGLUnityConnector.getSdkIdForLastReward());
        // The first check passes if the grant is already tracked, otherwise the test waits. In
        // both cases exactly one e_reward_grant event is required.
        assertTrue(StandIns.tracked("e_reward_grant").size() == 1 || StandIns.idleUntil(() -> StandIns.tracked("e_reward_grant").size() == 1));

        // The next ad must be cached before the second show, or that show would not reach
        // Chartboost.
        assertTrue(StandIns.idleUntil(() -> FGLUnityConnector.isRewardedAdReady()));
        FGLUnityConnector.showRewardedAd("helper", "Game");
        assertTrue(StandIns.idleUntil(() -> sent("Ads.EnhanceOnAdShowing(\"helper{;;}rewarded{;;}chartboost\")")));
        // Close is tapped before any video time passes, so the reward is declined.
        assertTrue(StandIns.tap("Close"));
        assertTrue(StandIns.idleUntil(() -> sent("Game.EnhanceOnRewardDeclined(\"\")")));
    }
}
