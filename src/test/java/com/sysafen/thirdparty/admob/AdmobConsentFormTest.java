/*
 * With a German locale, AdMob starts with consent UNKNOWN. The opt-in dialogs are shown and
 * answered "No". The answer is then checked on the SDK, in the stored preferences, and in Mobile
 * Ads starting with non-personalised requests and a rewarded ad on "bonus" becoming ready.
 */
package com.sysafen.thirdparty.admob;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;

import co.enhance.core.DataConsent;

import com.sysafen.enhance.Enhance;
import com.sysafen.enhance.StandIns;
import com.sysafen.enhance.sdks.SdkManagement;
import com.sysafen.enhance.sdks.implementation.core.Sdk;
import com.sysafen.enhance.unityconnector.FGLUnityConnector;
import com.unity3d.player.UnityPlayer;

import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Consent through Google's form: the player's choice starts AdMob, with non-personalised ads after a "No". */
@RunWith(RobolectricTestRunner.class)
public class AdmobConsentFormTest {

    @Test
    public void theFormsAnswerStartsAdmob() throws Exception {
        // The locale is set before start so the consent rules for Germany apply from the first
        // config.
        Locale.setDefault(Locale.GERMANY);
        StandIns.start();
        StandIns.boot();
        Sdk admob = SdkManagement.commonSdks.get("admob_mediation");
        assertEquals(DataConsent.Status.UNKNOWN, admob.getDataConsentStatus());

        FGLUnityConnector.showServiceOptInDialogs(null, "Game");
        assertTrue(StandIns.idleUntil(() -> StandIns.tap("No")));
        assertTrue(StandIns.idleUntil(() -> UnityPlayer.sentMessages().contains("Game.EnhanceOnDialogComplete(\"\")")));
        assertEquals(DataConsent.Status.OPTED_OUT, admob.getDataConsentStatus());
        // SDK_DIALOG records that the answer came from the form, not from the game.
        assertEquals(DataConsent.Type.SDK_DIALOG, admob.getDataConsentGivenType());
        // The stored result is the value a later session restores the consent from.
        assertEquals("OPTED_OUT", Enhance.getEnhancePreferences().getString("dataConsent_result_admob_mediation", null));

        // Mobile Ads starts and the requests are non-personalised
        assertTrue(StandIns.idleUntil(() -> PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getInt("gad_rdp", 0) == 1));
        assertTrue(StandIns.idleUntil(() -> FGLUnityConnector.isRewardedAdReady("bonus")));
    }
}
