/*
 * Waits for a rewarded ad on "bonus", shows it and checks the showing message names
 * admob_mediation. It then advances the main looper by AdScreen.VIDEO_MILLIS so the video runs
 * out, taps Close, and checks that the grant reaches "Game".
 */
package com.sysafen.thirdparty.admob;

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

/** AdMob rewarded ads on the "bonus" placement, whose waterfall starts with AdMob. */
@RunWith(RobolectricTestRunner.class)
public class AdmobRewardedTest {

    @Test
    public void aWatchedRewardedAdGrantsTheReward() throws Exception {
        StandIns.start();
        FGLUnityConnector.setOnShowingCallback("Ads");
        StandIns.boot();
        assertTrue(StandIns.idleUntil(() -> FGLUnityConnector.isRewardedAdReady("bonus")));

        FGLUnityConnector.showRewardedAd("bonus", "Game");
        assertTrue(StandIns.idleUntil(() -> UnityPlayer.sentMessages().contains("Ads.EnhanceOnAdShowing(\"bonus{;;}rewarded{;;}admob_mediation\")")));
        // Advancing the clock by the full video length is what makes closing count as watched, so
        // the reward is granted rather than declined.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(AdScreen.VIDEO_MILLIS));
        assertTrue(StandIns.tap("Close"));
        assertTrue(StandIns.idleUntil(() -> UnityPlayer.sentMessages().contains("Game.EnhanceOnItemRewardGranted(\"\")")));
    }
}
