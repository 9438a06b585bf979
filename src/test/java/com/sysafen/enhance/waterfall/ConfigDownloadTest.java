/*
 * Boots the app and checks that one downloaded config spreads three ways. The app section arrives
 * as an onAppConfigReceived event, server values reach Enhance, and per-SDK settings land on the
 * registered interstitial and rewarded SDKs. The event list is taken before boot so events sent
 * during startup are captured.
 */
package com.sysafen.enhance.waterfall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.sysafen.enhance.Enhance;
import com.sysafen.enhance.StandIns;
import com.sysafen.enhance.sdks.SdkManagement;
import com.sysafen.enhance.sdks.implementation.core.Sdk;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The config job: the download from the config host reaches the core, the SDKs and the game. */
@RunWith(RobolectricTestRunner.class)
public class ConfigDownloadTest {

    @Test
    public void downloadedConfigReachesTheSdksAndTheGame() throws Exception {
        StandIns.start();
        List<Intent> events = StandIns.appEvents();
        StandIns.boot();
        // idleUntil returns whether the condition became true, so assertTrue fails the test if the
        // config event never arrives.
        assertTrue(StandIns.idleUntil(() -> StandIns.appEvent(events, "onAppConfigReceived") != null));

        JSONObject app = new JSONObject(StandIns.appEvent(events, "onAppConfigReceived").getStringExtra("config"));
        assertEquals(25, app.getInt("coinsPerLevel"));
        assertTrue(Enhance.isWaterfallManaged());
        // The default of 0 makes a missing key fail the comparison with 15000 instead of passing
        // silently.
        assertEquals(15000, Enhance.getServerConfigInt("prerollMaxMillis", 0));

        Sdk webview = SdkManagement.interstitialAdSdks.get("webview");
        assertEquals("https://www.sysafen.example/news", webview.getSdkConfiguration("url"));
        Intent ready = StandIns.appEvent(events, "onInterstitialReady");
        // The ready event is only looked up, not waited for, so it must already have been sent
        // once the config arrived.
        assertNotNull(ready);

        Sdk backfill = SdkManagement.rewardedAdSdks.get("backfill_applovin");
        assertEquals(86, backfill.getSdkConfiguration("sdkKey").length());
        // SDK configuration values come back as strings, so the flag is compared with "true" and
        // not with a boolean.
        assertEquals("true", backfill.getSdkConfiguration("rewardedEnabled"));
        assertTrue(backfill.isSdkInitialized());
    }
}
