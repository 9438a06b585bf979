/*
 * Tests FGLUnityConnector's own bookkeeping without a full boot. The @Before step creates and
 * starts the game activity, and the event helper feeds events to the app through
 * Enhance.dispatchEventToApp as if the core had sent them. The tests cover how rewarded placement
 * names are mapped, one callback per pending request, readiness kept per placement with a fallback
 * to the overall state, and a product list parsed from cached JSON.
 */
package com.sysafen.enhance.unityconnector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.sysafen.enhance.Enhance;
import com.sysafen.enhance.StandIns;
import com.sysafen.enhance.injection.ActivityInjectionTemplate;
import com.sysafen.enhance.sdks.SdkManagement;
import com.sysafen.enhance.sdks.implementation.RewardedAdSdk;
import com.sysafen.enhance.sdks.implementation.rewarded.Placement;
import com.sysafen.enhance.sdks.implementation.rewarded.RewardCallback;
import com.sysafen.enhance.waterfall.WaterfallClient;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The facade's rules: placement names, one callback per request, per-placement readiness, the product list. */
@RunWith(RobolectricTestRunner.class)
public class UnityRulesTest {

    /** A rewarded network that has no ad and records the placements it is asked for. */
    static class RecordingRewarded extends RewardedAdSdk {
        /**
         * Static and shared by all instances. The placement test compares its full contents.
         */
        static final List<Placement> asked = new ArrayList<>();
        @Override protected void initializeSdkImpl() {}
        @Override public String getSdkId() { return "chartboost"; }
        @Override public String getSdkName() { return "recording"; }
        @Override public String getSdkVersion() { return "1"; }
        /**
         * Records each placement it is asked about and answers that it has no ad.
         */
        @Override public boolean isAvailable(Placement placement) { asked.add(placement); return false; }
        @Override public void showRewardedAd(RewardCallback callbacks, Placement placement) {}
        @Override public void forceHide() {}
    }

    @Before
    public void gameStarted() {
        // created and started: the connector has the game's activity; no SDK is registered
        Robolectric.buildActivity(ActivityInjectionTemplate.class).create().start();
    }

    /**
     * Extras are read in pairs of key then value, so event("x", "placement", "levelend") puts
     * placement=levelend into the bundle. The helper expects an even number of extras.
     */
    static void event(String type, String... extras) {
        Bundle bundle = new Bundle();
        for (int i = 0; i < extras.length; i += 2) bundle.putString(extras[i], extras[i + 1]);
        Enhance.dispatchEventToApp(type, bundle);
    }

    @Test
    public void rewardedPlacementsReachTheCommandInTheFormItMatches() throws Exception {
        StandIns.start();
        // Downloads the waterfall config without booting and waits for it, so the rewarded SDK
        // included next is asked about each placement.
        WaterfallClient.getInstance().download();
        assertTrue(StandIns.idleUntil(() -> WaterfallClient.getInstance().isWaterfallDownloaded()));
        SdkManagement.rewardedAdSdks.include(new RecordingRewarded());

        // PLACEMENT_SUCCESS and success both map to SUCCESS, so the prefix and the case make no
        // difference. helper becomes HELPER.
        FGLUnityConnector.showRewardedAd("PLACEMENT_SUCCESS", "Game");
        FGLUnityConnector.showRewardedAd("success", "Game");
        FGLUnityConnector.showRewardedAd("helper", "Game");
        FGLUnityConnector.showRewardedAd("PLACEMENT_NEUTRAL", "Game");
        assertEquals("[SUCCESS, SUCCESS, HELPER, NEUTRAL]", RecordingRewarded.asked.toString());
    }

    @Test
    public void eachRequestGetsOneCallback() throws Exception {
        // Only messages sent after this count are compared below.
        int before = UnityPlayer.sentMessages().size();
        FGLUnityConnector.showRewardedAd("PLACEMENT_NEUTRAL", "Game");
        event("onRewardUnavailable");
        event("onRewardUnavailable");
        FGLUnityConnector.attemptPurchase("coins_100", "Shop");
        event("onIAPPurchaseSuccess");
        event("onIAPPurchaseFailed");
        // The condition never holds, so this just idles for the given time and lets the queued
        // events run.
        StandIns.idleUntil(() -> false, 300);
        // the core answers each request itself (no SDK can serve it); the repeated events find no request
        assertEquals("[Game.EnhanceOnRewardUnavailable(\"\"), Shop.EnhanceOnPurchaseFailed(\"\")]", UnityPlayer.sentMessages().subList(before, UnityPlayer.sentMessages().size()).toString());
    }

    @Test
    public void placementsWithTheirOwnEventsAnswerFromThemOthersFromTheOverallState() throws Exception {
        // First an overall ready event, then unavailable for levelend and ready for success, each
        // for its own placement.
        event("onInterstitialReady");
        event("onInterstitialUnavailableForPlacement", "placement", "levelend");
        event("onRewardAdReceivedForPlacement", "placement", "success");
        StandIns.idleUntil(() -> false, 300);

        assertTrue(FGLUnityConnector.isInterstitialReady("DEFAULT"));
        assertFalse(FGLUnityConnector.isInterstitialReady("levelend"));
        // menu has no event of its own, so it falls back to the overall interstitial state, which
        // is ready.
        assertTrue(FGLUnityConnector.isInterstitialReady("menu"));
        assertTrue(FGLUnityConnector.isRewardedAdReady("PLACEMENT_SUCCESS"));
        // With no placement named, rewarded readiness uses the overall state, which no event has
        // set.
        assertFalse(FGLUnityConnector.isRewardedAdReady());
    }

    @Test
    public void theProductListAnswersPricesTitlesAndOwnership() throws Exception {
        // Marks purchasing as available before the product list arrives.
        event("onIAPAvailable");
        event("onIAPAllProductsCache", "sdkId", "googleiap", "allProductsCache",
                "{\"productList\":[{\"clientSku\":\"coins_100\",\"title\":\"100 coins\",\"description\":\"A bag of coins\","
                        + "\"localisedPrice\":\"0,99 €\",\"priceAmountMicros\":990000,\"itemCount\":2},"
                        + "{\"clientSku\":\"no_ads\",\"title\":\"No ads\",\"itemCount\":0}]}");
        // A second cache from another SDK, holding text that is not JSON, must leave the parsed
        // list intact.
        event("onIAPAllProductsCache", "sdkId", "other", "allProductsCache", "not json");
        StandIns.idleUntil(() -> false, 300);

        assertTrue(FGLUnityConnector.isPurchasingSupported());
        assertEquals("0,99 €", FGLUnityConnector.getPurchaseDisplayPrice("default", "coins_100"));
        assertEquals("100 coins", FGLUnityConnector.getDisplayTitle("default", "coins_100"));
        assertEquals("A bag of coins", FGLUnityConnector.getDisplayDescription("default", "coins_100"));
        // itemCount is the owned count: 2 means coins_100 is owned, and 0 means no_ads is not.
        assertEquals(2, FGLUnityConnector.getOwnedItemCount("coins_100"));
        assertTrue(FGLUnityConnector.isPurchaseItemOwned("coins_100"));
        assertFalse(FGLUnityConnector.isPurchaseItemOwned("no_ads"));
        // A SKU missing from the list gives null.
        assertNull(FGLUnityConnector.getPurchaseDisplayPrice("default", "gems"));
    }
}
