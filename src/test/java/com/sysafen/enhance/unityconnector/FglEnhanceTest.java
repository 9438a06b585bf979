/*
 * Checks the Java connector classes FglEnhance and FglEnhancePlus against the sample game's
 * manifest and its broadcast events. The first test reads config variables, market and version
 * after a boot. The second initializes the connector first with null and then with the game's
 * activity. It then expects a locally broadcast reward event to reach the connector and a
 * setSdkValue call to reach the webview SDK.
 */
package com.sysafen.enhance.unityconnector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.sysafen.enhance.StandIns;
import com.sysafen.enhance.connector.FglEnhance;
import com.sysafen.enhance.connector.FglEnhancePlus;
import com.sysafen.enhance.sdks.SdkManagement;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The Java connector's own answers: the game's variables, market and version. */
@RunWith(RobolectricTestRunner.class)
public class FglEnhanceTest {

    @Test
    public void configVariablesMarketAndVersionComeFromTheManifest() {
        StandIns.boot();
        assertTrue(FglEnhance.isEnhanced());
        assertEquals("normal", FglEnhancePlus.getConfigVariable("difficulty"));
        assertEquals("100", FglEnhancePlus.getConfigVariable("startCoins"));
        // A variable the manifest does not define yields null rather than an empty string.
        assertNull(FglEnhancePlus.getConfigVariable("lives"));
        assertEquals("googleplay", FglEnhancePlus.getMarket());
        assertEquals("1.0", FglEnhancePlus.getAppVersionName());
        assertEquals(1, FglEnhancePlus.getAppVersionCode());
    }

    @Test
    public void initializedFirstWithoutAnActivityTheConnectorStillHearsEventsOnceItHasOne() throws Exception {
        Activity game = StandIns.boot().get();
        // A first call without an activity must not keep the later call with the activity from
        // taking effect.
        FglEnhance.initialize(null);
        FglEnhance.initialize(game);
        LocalBroadcastManager.getInstance(game).sendBroadcast(new Intent("com.sysafen.ADSORB_EVENT")
                .putExtra("type", "onRewardGranted").putExtra("sdkId", "chartboost"));
        // The reward event is handled asynchronously, so the test idles until chartboost is
        // recorded as the SDK of the last reward.
        assertTrue(StandIns.idleUntil(() -> "chartboost".equals(FglEnhancePlus.getSdkIdForLastReward())));
        // and its commands go out through that activity
        FglEnhancePlus.setSdkValue("webview", "campaign", "spring");
        // Here setSdkValue takes the SDK id first, then key and value.
        // FGLUnityConnector.setSdkValue takes the SDK id last.
        assertEquals("spring", SdkManagement.interstitialAdSdks.get("webview").getSdkConfiguration("campaign"));
    }
}
