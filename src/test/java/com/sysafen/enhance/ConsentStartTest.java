package com.sysafen.enhance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import co.enhance.core.DataConsent;

import com.sysafen.enhance.sdks.SdkManagement;
import com.sysafen.thirdparty.common.CommonChartboost;

import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The start where consent law applies: SDKs that need consent wait for the game's decision. */
@RunWith(RobolectricTestRunner.class)
public class ConsentStartTest {

    @Test
    public void sdksThatNeedConsentWaitForTheDecision() {
        Locale.setDefault(Locale.GERMANY);
        StandIns.boot();

        assertTrue(Enhance.getGdprApplies());
        assertTrue(Enhance.anySdkRequiresDataConsent());
        CommonChartboost chartboost = CommonChartboost.getInstance();
        assertFalse(chartboost.isSdkInitialized());
        // the WebView interstitial needs no consent and starts at once
        assertTrue(SdkManagement.interstitialAdSdks.get("webview").isSdkInitialized());

        Enhance.dataConsentOptOut();
        assertEquals(DataConsent.Status.OPTED_OUT, chartboost.getDataConsentStatus());
        assertTrue(chartboost.isSdkInitialized());
        assertTrue(chartboost.isConfigured());
        assertFalse(Enhance.anySdkRequiresDataConsent());
    }
}
