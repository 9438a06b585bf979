package com.sysafen.enhance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import co.enhance.core.DataConsent;

import com.sysafen.enhance.injection.ActivityInjectionTemplate;
import com.sysafen.enhance.sdks.SdkManagement;
import com.sysafen.thirdparty.common.CommonChartboost;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The start job: the game's Application and Activity boot Enhance with this build's SDKs. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void bootRegistersIncludedSdksAnswersConsentAndInitializesThem() {
        // Boots without StandIns.start, so no advertising-id binding and no server are set up for
        // this test.
        ActivityController<ActivityInjectionTemplate> game = StandIns.boot();

        assertTrue(Enhance.getAllSdkIds().containsAll(Arrays.asList("chartboost", "webview", "admob_mediation", "backfill_applovin")));
        // outside the consent countries every SDK is opted in and started
        assertFalse(Enhance.getGdprApplies());
        assertEquals("US", Enhance.getDataLocationInfo().getCountryCode());
        CommonChartboost chartboost = CommonChartboost.getInstance();
        assertEquals(DataConsent.Status.OPTED_IN, chartboost.getDataConsentStatus());
        assertTrue(chartboost.isSdkInitialized());
        assertTrue(chartboost.isConfigured());
        assertTrue(SdkManagement.interstitialAdSdks.get("chartboost").isSdkInitialized());
        assertTrue(SdkManagement.rewardedAdSdks.get("backfill_applovin").isSdkInitialized());

        // the game's own broadcasts pass through the injected sendBroadcast, one without an action too
        Intent own = new Intent().setClassName("com.sysafen.game", "com.sysafen.game.ScoreReceiver");
        game.get().sendBroadcast(own);
        // Intent does not override equals, so contains holds only if this very instance was
        // recorded.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().contains(own));
    }
}
