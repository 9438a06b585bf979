/*
 * Runs one interstitial flow that meets three rules in order. With a rating period of 2 and one
 * interstitial counted earlier, the next show first brings up a rating prompt, which the test
 * answers "Later". Chartboost is given no fill, so the waterfall's second level serves. An
 * immediate second show is then refused by the minimum interval, and no new Unity message is sent.
 */
package com.sysafen.thirdparty;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.chartboost.sdk.Chartboost;
import com.sysafen.enhance.Enhance;
import com.sysafen.enhance.StandIns;
import com.sysafen.enhance.unityconnector.FGLUnityConnector;
import com.unity3d.player.UnityPlayer;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rating prompt, the fall back to the next network, and the minimum interval between interstitials. */
@RunWith(RobolectricTestRunner.class)
public class AdRulesTest {

    @Test
    public void theRatingPromptComesFirstThenTheNextNetworkServesThenTheIntervalRefuses() throws Exception {
        // The metadata and the stored count are set before start and boot so startup reads them.
        StandIns.metaData().putInt("fgl.enhance.rating_period", 2);
        // one interstitial was shown in an earlier session
        RuntimeEnvironment.getApplication().getSharedPreferences(Enhance.FGL_PREFERENCES_FILE, Context.MODE_PRIVATE)
                .edit().putLong("interstitials_for_rating", 1).commit();
        // Chartboost returns no ad for its "Default" location, which forces the waterfall past its
        // first level.
        Chartboost.noFillLocations.add("Default");
        StandIns.start();
        FGLUnityConnector.setOnShowingCallback("Ads");
        StandIns.boot();
        assertTrue(StandIns.idleUntil(() -> Enhance.isWaterfallManaged() && FGLUnityConnector.isInterstitialReady()));

        FGLUnityConnector.showInterstitialAd();
        assertTrue(StandIns.idleUntil(() -> StandIns.tap("Later")));
        // Chartboost, the first level, has no ad: the second level serves
        assertTrue(StandIns.idleUntil(() -> !StandIns.tracked("e_waterfall_success").isEmpty()));
        Map<String, String> success = StandIns.tracked("e_waterfall_success").get(0);
        // int1 carries the level that served, here 2, and string2 must name a network other than
        // chartboost.
        assertEquals("2", success.get("int1"));
        assertFalse("chartboost".equals(success.get("string2")));
        // Only the prefix is matched, because the serving network's id after the last separator is
        // left open.
        assertTrue(StandIns.idleUntil(() -> UnityPlayer.sentMessages().stream().anyMatch(m -> m.startsWith("Ads.EnhanceOnAdShowing(\"DEFAULT{;;}interstitial{;;}"))));

        // Snapshot of the message count: if the refused show sent anything to Unity, the count
        // would grow.
        int shown = UnityPlayer.sentMessages().size();
        FGLUnityConnector.showInterstitialAd();
        assertTrue(StandIns.idleUntil(() -> !StandIns.tracked("e_waterfall_failed_interval").isEmpty()));
        assertEquals(shown, UnityPlayer.sentMessages().size());
    }
}
