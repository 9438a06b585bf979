/*
 * Runs the data consent flow from Unity in a German locale, where Chartboost waits for consent
 * after boot while the webview SDK starts at once. The game asks whether opt-in is required, opts
 * in for Chartboost only, shows the dialogs, opts out and asks again, and finally opts in with no
 * SDK named. Each step checks SDK statuses, initialization, stored results and the messages sent
 * to Game.
 */
package com.sysafen.enhance.unityconnector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import co.enhance.core.DataConsent;

import com.sysafen.enhance.Enhance;
import com.sysafen.enhance.StandIns;
import com.sysafen.enhance.sdks.SdkManagement;
import com.sysafen.thirdparty.common.CommonChartboost;
import com.unity3d.player.UnityPlayer;

import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The data consent job from Unity, where consent law applies: SDKs that need it wait for the game. */
@RunWith(RobolectricTestRunner.class)
public class UnityConsentTest {

    @Test
    public void theGameAsksOptsInForSomeShowsDialogsAndOptsOut() throws Exception {
        Locale.setDefault(Locale.GERMANY);
        StandIns.boot();
        CommonChartboost chartboost = CommonChartboost.getInstance();
        assertFalse(chartboost.isSdkInitialized());
        // The webview SDK starts without any consent decision.
        assertTrue(SdkManagement.interstitialAdSdks.get("webview").isSdkInitialized());

        FGLUnityConnector.requiresDataConsentOptIn("Game");
        StandIns.idleUntil(() -> UnityPlayer.sentMessages().size() == 1);
        assertEquals("[Game.EnhanceOnUserOptInRequired(\"\")]", UnityPlayer.sentMessages().toString());

        // Opting in by id affects only that SDK, so admob_mediation stays UNKNOWN.
        FGLUnityConnector.serviceTermsOptIn("chartboost");
        assertEquals(DataConsent.Status.OPTED_IN, chartboost.getDataConsentStatus());
        assertTrue(chartboost.isSdkInitialized());
        assertEquals(DataConsent.Status.UNKNOWN, SdkManagement.commonSdks.get("admob_mediation").getDataConsentStatus());

        // Passes null as the first argument. Game is expected to receive a dialog-complete
        // message.
        FGLUnityConnector.showServiceOptInDialogs(null, "Game");
        // The general opt-out decides for the remaining SDKs, so admob_mediation starts. Opt-out
        // results are stored, including for chartboost, which had opted in.
        FGLUnityConnector.serviceTermsOptOut();
        FGLUnityConnector.requiresDataConsentOptIn("Game");
        // Three messages in all: the first answer, the dialog completion, and the new answer that
        // opt-in is no longer required.
        StandIns.idleUntil(() -> UnityPlayer.sentMessages().size() == 3);
        assertEquals("Game.EnhanceOnDialogComplete(\"\")", UnityPlayer.sentMessages().get(1));
        assertEquals("Game.EnhanceOnUserOptInNotRequired(\"\")", UnityPlayer.sentMessages().get(2));
        assertTrue(SdkManagement.commonSdks.get("admob_mediation").isSdkInitialized());
        assertEquals("OPTED_OUT", Enhance.getEnhancePreferences().getString("dataConsent_result_chartboost", null));
        assertEquals("OPTED_OUT", Enhance.getEnhancePreferences().getString("dataConsent_result_backfill_applovin", null));

        // A null id opts in beyond a single SDK, as backfill_applovin moving to OPTED_IN shows.
        FGLUnityConnector.serviceTermsOptIn(null);
        assertEquals(DataConsent.Status.OPTED_IN, SdkManagement.commonSdks.get("backfill_applovin").getDataConsentStatus());
    }
}
