/*
 * Runs two interstitials in one session. The default placement is served by Chartboost and closed
 * with its Close button. After the server's minimum interval, the "news" placement is served by
 * the WebView SDK as a WebViewActivity started for a result. Showing messages go to "Ads" and
 * completion messages to "Game", which asks for interstitial events before boot.
 */
package com.sysafen.thirdparty;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ImageView;

import com.sysafen.enhance.Enhance;
import com.sysafen.enhance.StandIns;
import com.sysafen.enhance.injection.ActivityInjectionTemplate;
import com.sysafen.enhance.unityconnector.FGLUnityConnector;
import com.sysafen.enhance.webview.WebViewActivity;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Interstitials: Chartboost on the default placement, the WebView interstitial on "news". */
@RunWith(RobolectricTestRunner.class)
public class InterstitialAdsTest {

    /**
     * Exact match against the whole message text.
     */
    static boolean sent(String message) {
        return UnityPlayer.sentMessages().contains(message);
    }

    @Test
    public void readyShowCompletedOnTheDefaultAndANamedPlacement() throws Exception {
        StandIns.start();
        FGLUnityConnector.requestInterstitialEvents("Game");
        FGLUnityConnector.setOnShowingCallback("Ads");
        ActivityController<ActivityInjectionTemplate> game = StandIns.boot();
        // Both the default and the "news" placement must be ready before either is shown.
        assertTrue(StandIns.idleUntil(() -> Enhance.isWaterfallManaged() && FGLUnityConnector.isInterstitialReady()
                && FGLUnityConnector.isInterstitialReady("news")));

        FGLUnityConnector.showInterstitialAd();
        // Showing messages carry placement, ad type and SDK id separated by "{;;}"; the default
        // placement appears as "DEFAULT".
        assertTrue(StandIns.idleUntil(() -> sent("Ads.EnhanceOnAdShowing(\"DEFAULT{;;}interstitial{;;}chartboost\")")));
        assertTrue(StandIns.tap("Close"));
        assertTrue(StandIns.idleUntil(() -> sent("Game.EnhanceOnInterstitialCompleted(\"\")")));
        // Chartboost caches the next ad by itself
        assertTrue(StandIns.idleUntil(() -> FGLUnityConnector.isInterstitialReady()));

        // after the minimum interval, the "news" placement shows the WebView page
        Thread.sleep(Enhance.getServerConfigInt("minMillisBetweenInterstitials", 0));
        // The sleep above waits minMillisBetweenInterstitials, or not at all if the key is
        // missing. Without it, the interval rule could refuse this show.
        FGLUnityConnector.showInterstitialAd("news");
        // The WebView interstitial is started for a result from the game activity, with the
        // configured page address in the "url" extra.
        Intent started = shadowOf(game.get()).getNextStartedActivityForResult().intent;
        assertEquals(WebViewActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("https://www.sysafen.example/news", started.getStringExtra("url"));
        assertTrue(StandIns.idleUntil(() -> sent("Ads.EnhanceOnAdShowing(\"news{;;}interstitial{;;}webview\")")));

        // Robolectric only records the start, so the test builds the page activity itself from the
        // same intent.
        Activity page = Robolectric.buildActivity(WebViewActivity.class, started).setup().get();
        // The predicate accepts any ImageView, so the first one found is clicked as the close
        // control.
        StandIns.find(page.getWindow().getDecorView(), ImageView.class, v -> true).performClick();
        assertTrue(page.isFinishing());
        // The activity result is delivered by hand. The second completed message is only expected
        // after it reaches the game.
        shadowOf(game.get()).receiveResult(started, Activity.RESULT_CANCELED, null);
        assertTrue(StandIns.idleUntil(() -> UnityPlayer.sentMessages().stream().filter(m -> m.equals("Game.EnhanceOnInterstitialCompleted(\"\")")).count() == 2));
    }
}
