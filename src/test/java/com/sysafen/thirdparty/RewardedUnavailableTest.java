/*
 * Turns off fill for Chartboost's default location, one AdMob ad unit and AppLovin before startup.
 * It then checks that no rewarded ad is ready and that a show reports EnhanceOnRewardUnavailable
 * to "Game".
 */
package com.sysafen.thirdparty;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.applovin.sdk.AppLovinSdk;
import com.chartboost.sdk.Chartboost;
import com.google.android.gms.ads.StandInAds;
import com.sysafen.enhance.Enhance;
import com.sysafen.enhance.StandIns;
import com.sysafen.enhance.unityconnector.FGLUnityConnector;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** No network has a rewarded ad: the game hears the reward is unavailable. */
@RunWith(RobolectricTestRunner.class)
public class RewardedUnavailableTest {

    @Test
    public void nothingCachedMeansUnavailable() throws Exception {
        Chartboost.noFillLocations.add("Default");
        StandInAds.noFillAdUnits.add("ca-app-pub-1234567890123456/3000000001");
        AppLovinSdk.noFill = true;
        StandIns.start();
        StandIns.boot();
        // Waiting for the managed waterfall means the ads are unavailable through no-fill, not
        // because the config has not arrived.
        assertTrue(StandIns.idleUntil(() -> Enhance.isWaterfallManaged()));
        assertFalse(FGLUnityConnector.isRewardedAdReady());

        FGLUnityConnector.showRewardedAd("PLACEMENT_NEUTRAL", "Game");
        assertTrue(StandIns.idleUntil(() -> UnityPlayer.sentMessages().contains("Game.EnhanceOnRewardUnavailable(\"\")")));
    }
}
