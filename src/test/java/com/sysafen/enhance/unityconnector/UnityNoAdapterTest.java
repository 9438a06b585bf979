/*
 * Boots the game, which has no banner, special offer, offerwall or purchase adapter, and calls
 * each of those FGLUnityConnector entries. Readiness queries answer false, null or zero at once.
 * Some show and purchase requests are answered by messages to the named objects. The test waits
 * for five messages and checks their order.
 */
package com.sysafen.enhance.unityconnector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.sysafen.enhance.StandIns;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Banners, special offers, offerwalls and purchases, which this build has no adapter for. */
@RunWith(RobolectricTestRunner.class)
public class UnityNoAdapterTest {

    @Test
    public void theyReportWhatTheCoreReports() throws Exception {
        // Registered before boot so that the offerwall failure reaches Ads.
        FGLUnityConnector.setOnFailedToShowCallback("Ads");
        StandIns.boot();

        assertFalse(FGLUnityConnector.isBannerAdReady("default"));
        FGLUnityConnector.showBannerAd("default", "bottom");
        // The banner and special offer calls are expected to add none of the five messages. Only
        // the offerwall show reports a failure.
        FGLUnityConnector.hideBannerAd();
        assertFalse(FGLUnityConnector.isSpecialOfferReady("default"));
        FGLUnityConnector.showSpecialOffer("default");
        assertFalse(FGLUnityConnector.isOfferwallReady("default"));
        FGLUnityConnector.showOfferwall("default");

        assertFalse(FGLUnityConnector.isPurchasingSupported());
        FGLUnityConnector.attemptPurchase("coins_100", "Shop");
        FGLUnityConnector.consumePurchase("coins_100", "Shop");
        // manuallyRestorePurchases is answered by the core with a failure. restorePurchases below
        // answers success at once, which is why its message comes first.
        FGLUnityConnector.manuallyRestorePurchases("Shop");
        FGLUnityConnector.restorePurchases("Shop");
        assertNull(FGLUnityConnector.getPurchaseDisplayPrice("default", "coins_100"));
        assertFalse(FGLUnityConnector.isPurchaseItemOwned("coins_100"));
        assertEquals(0, FGLUnityConnector.getOwnedItemCount("coins_100"));

        // Five messages in all. Their order follows from the one immediate answer and the four
        // that the core sends back later.
        StandIns.idleUntil(() -> UnityPlayer.sentMessages().size() == 5);
        // restorePurchases answers at once; the others come back from the core
        assertEquals("[Shop.EnhanceOnRestoreSuccess(\"\"), Ads.EnhanceOnFailedToShow(\"default{;;}offerwall{;;}any\"), "
                + "Shop.EnhanceOnPurchaseFailed(\"\"), Shop.EnhanceOnConsumeFailed(\"\"), Shop.EnhanceOnRestorePurchasesFailed(\"\")]",
                UnityPlayer.sentMessages().toString());
    }
}
