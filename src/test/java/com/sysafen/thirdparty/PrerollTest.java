package com.sysafen.thirdparty;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.sysafen.enhance.StandIns;
import com.sysafen.enhance.injection.ActivityInjectionTemplate;
import com.sysafen.enhance.unityconnector.FGLUnityConnector;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The preroll: a "Loading" blanket covers the game until the first interstitial shows. */
@RunWith(RobolectricTestRunner.class)
public class PrerollTest {

    /**
     * Returns null once the blanket is gone, which the check at 108 relies on.
     */
    static TextView blanket(View content) {
        return StandIns.find(content, TextView.class, v -> "Loading, please wait".contentEquals(v.getText()));
    }

    @Test
    public void theBlanketWaitsForThePrerollInterstitial() throws Exception {
        // Prerolls are switched on through the manifest metadata, set before the activity boots.
        StandIns.metaData().putBoolean("fgl.enhance.prerolls_enable", true);
        FGLUnityConnector.setOnShowingCallback("Ads");
        // the game starts before the config can be reached: the blanket covers it
        ActivityController<ActivityInjectionTemplate> game = StandIns.boot();
        View content = game.get().getWindow().getDecorView();
        assertNotNull(blanket(content));

        // the config host answers once the game comes back
        StandIns.start();
        // start() alone is not enough here; the pause/resume cycle is what makes the game ask
        // again.
        game.pause().resume();

        // Lower-case "default" here, unlike the "DEFAULT" reported when the game shows the default
        // placement itself.
        assertTrue(StandIns.idleUntil(() -> UnityPlayer.sentMessages().contains("Ads.EnhanceOnAdShowing(\"default{;;}interstitial{;;}chartboost\")")));
        // The ad is expected in a dialog, which the Close tap at 109 dismisses.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertNull(blanket(content));
        assertTrue(StandIns.tap("Close"));
    }
}
