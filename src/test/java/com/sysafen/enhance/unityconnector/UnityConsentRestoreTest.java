/*
 * Simulates a restart in a German locale after the player opted out. Before boot the test writes
 * stored consent results into the Enhance preferences file. It then checks that the decision is
 * restored, that Chartboost starts opted out and initialized, and that the game is told no opt-in
 * is needed.
 */
package com.sysafen.enhance.unityconnector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import co.enhance.core.DataConsent;

import com.sysafen.enhance.Enhance;
import com.sysafen.enhance.StandIns;
import com.sysafen.thirdparty.common.CommonChartboost;
import com.unity3d.player.UnityPlayer;

import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A restart after the player opted out: the stored decision is restored and not asked again. */
@RunWith(RobolectricTestRunner.class)
public class UnityConsentRestoreTest {

    @Test
    public void aStoredDecisionIsRestoredAtTheNextStart() throws Exception {
        // Sets the German locale, under which the consent test shows Chartboost waiting for the
        // game's decision.
        Locale.setDefault(Locale.GERMANY);
        // what the previous run stored when the player opted out
        RuntimeEnvironment.getApplication().getSharedPreferences(Enhance.FGL_PREFERENCES_FILE, Context.MODE_PRIVATE).edit()
                .putBoolean("dataConsent_stored", true)
                .putString("dataConsent_result_chartboost", "OPTED_OUT").putString("dataConsent_type_chartboost", "API")
                .putString("dataConsent_result_admob_mediation", "OPTED_OUT").putString("dataConsent_type_admob_mediation", "API")
                .putString("dataConsent_result_backfill_applovin", "OPTED_OUT").putString("dataConsent_type_backfill_applovin", "API")
                .commit();
        // Boots only after the commit, so the stored results are already in the file when the
        // start reads them.
        StandIns.boot();

        assertTrue(Enhance.isDataConsentRestored());
        assertEquals(DataConsent.Status.OPTED_OUT, CommonChartboost.getInstance().getDataConsentStatus());
        // An opt-out is still a decision, so Chartboost is initialized.
        assertTrue(CommonChartboost.getInstance().isSdkInitialized());
        FGLUnityConnector.requiresDataConsentOptIn("Game");
        // Idles until exactly one message has been sent, which is the answer to the question
        // above.
        StandIns.idleUntil(() -> UnityPlayer.sentMessages().size() == 1);
        assertEquals("[Game.EnhanceOnUserOptInNotRequired(\"\")]", UnityPlayer.sentMessages().toString());
    }
}
