/*
 * Seeds the Enhance preferences with a stored OPTED_IN answer of type SDK_DIALOG for
 * admob_mediation before startup. It then checks that CommonAdMobMediation becomes configured
 * without any dialog being answered.
 */
package com.sysafen.thirdparty.admob;

import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.sysafen.enhance.Enhance;
import com.sysafen.enhance.StandIns;
import com.sysafen.thirdparty.common.CommonAdMobMediation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Consent given earlier through Google's form, outside the EEA: AdMob starts without asking again. */
@RunWith(RobolectricTestRunner.class)
public class AdmobDialogConsentRestoredTest {

    @Test
    public void admobStartsOutsideTheEea() throws Exception {
        // commit writes synchronously, so the stored answers exist when start and boot read them.
        // dataConsent_stored marks that answers were saved.
        RuntimeEnvironment.getApplication().getSharedPreferences(Enhance.FGL_PREFERENCES_FILE, Context.MODE_PRIVATE).edit()
                .putBoolean("dataConsent_stored", true)
                .putString("dataConsent_result_admob_mediation", "OPTED_IN").putString("dataConsent_type_admob_mediation", "SDK_DIALOG")
                .commit();
        StandIns.start();
        StandIns.boot();
        assertTrue(StandIns.idleUntil(() -> CommonAdMobMediation.getInstance().isConfigured()));
    }
}
