package com.sysafen.thirdparty.applovin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.applovin.sdk.AppLovinSdk;
import com.sysafen.enhance.Enhance;
import com.sysafen.enhance.StandIns;
import com.sysafen.enhance.unityconnector.FGLUnityConnector;
import com.sysafen.thirdparty.common.CommonBackfillApplovin;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** AppLovin backfill interstitials on "gameover": show, click, complete; a new SDK key takes over after the ad. */
@RunWith(RobolectricTestRunner.class)
public class BackfillInterstitialTest {

    /**
     * Counts exact matches among every message sent to UnityPlayer so far, so an assert can tell
     * one send from a repeat.
     */
    static long count(String message) {
        return UnityPlayer.sentMessages().stream().filter(message::equals).count();
    }

    @Test
    public void anInterstitialShowsOnceClicksCompletesAndANewKeyTakesOverAfterIt() throws Exception {
        String configKey = "Yb7Rk2Lm9Qx4Tz1Wc6Vn3Hp8Jd5Fs0Ga7Ue2Io9Py4Ek1Lr6Mt3Nq8Bw5Cz0Xv7Dh2Sj9Gf4Ka1Wl6Ro3Tu8Ve";
        String newKey = "Zc8Sl3Mn0Ry5Ua2Xd7Wo4Iq9Ke6Gt1Hb8Vf3Jp0Fl5Ns2Ow7Pm4Qi9Rj6Sk1Tl8Um3Vn0Wo5Xp2Yq7Zr4As9Bt";
        StandIns.start();
        FGLUnityConnector.requestInterstitialEvents("Game");
        for (String callback : new String[]{"Showing", "Clicked", "Complete"}) {
            // Calls setOnShowingCallback, setOnClickedCallback and setOnCompleteCallback by
            // reflection, each with the receiver "Ads", which is the prefix of the showing and
            // clicked messages expected below.
            FGLUnityConnector.class.getMethod("setOn" + callback + "Callback", String.class).invoke(null, "Ads");
        }
        StandIns.boot();
        assertTrue(StandIns.idleUntil(() -> Enhance.isWaterfallManaged() && FGLUnityConnector.isInterstitialReady("gameover")));
        // After boot the backfill holds the SDK instance of configKey.
        assertSame(AppLovinSdk.getInstance(configKey, null, null), CommonBackfillApplovin.getInstance().getApplovinSdk());

        FGLUnityConnector.showInterstitialAd("gameover");
        String showing = "Ads.EnhanceOnAdShowing(\"gameover{;;}interstitial{;;}backfill_applovin\")";
        assertTrue(StandIns.idleUntil(() -> count(showing) == 1));
        // The key changes while the ad is still on screen, and the SDK in use is checked only
        // after the close.
        FGLUnityConnector.setSdkConfiguration("sdkKey", newKey, "backfill_applovin");
        assertTrue(StandIns.tap("AppLovin interstitial"));
        assertTrue(StandIns.tap("Close"));
        assertTrue(StandIns.idleUntil(() -> count("Game.EnhanceOnInterstitialCompleted(\"\")") == 1));
        // Still one, because closing the ad sends no second showing message.
        assertEquals(1, count(showing));
        assertEquals(1, count("Ads.EnhanceOnAdClicked(\"gameover{;;}interstitial{;;}backfill_applovin\")"));

        assertSame(AppLovinSdk.getInstance(newKey, null, null), CommonBackfillApplovin.getInstance().getApplovinSdk());
        assertTrue(StandIns.idleUntil(() -> FGLUnityConnector.isInterstitialReady("gameover")));
    }
}
