/*
 * Sets webview configuration from Unity while the game activity is only created and started,
 * before any SDK exists. It then resumes the activity and expects both values to arrive once the
 * webview SDK is registered and its interstitial is ready.
 */
package com.sysafen.enhance.unityconnector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sysafen.enhance.StandIns;
import com.sysafen.enhance.injection.ActivityInjectionTemplate;
import com.sysafen.enhance.sdks.SdkManagement;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** SDK configuration from Unity: a value set before the SDKs exist waits for them. */
@RunWith(RobolectricTestRunner.class)
public class UnitySdkConfigurationTest {

    @Test
    public void valuesSetBeforeTheSdksExistAreDeliveredOnceTheyDo() throws Exception {
        ActivityController<ActivityInjectionTemplate> game = Robolectric.buildActivity(ActivityInjectionTemplate.class).create().start();
        // The arguments are key, value and SDK id. No webview SDK is registered yet, so the values
        // must be held until one is.
        FGLUnityConnector.setSdkConfiguration("url", "https://www.sysafen.example/sale", "webview");
        FGLUnityConnector.setSdkValue("campaign", "spring", "webview");
        assertTrue(SdkManagement.interstitialAdSdks.get("webview") == null);

        // Resuming lets the start continue. Two seconds of idle time on the main looper let
        // delayed work run before readiness is polled.
        game.resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        StandIns.idleUntil(() -> FGLUnityConnector.isInterstitialReady());
        assertEquals("https://www.sysafen.example/sale", SdkManagement.interstitialAdSdks.get("webview").getSdkConfiguration("url"));
        assertEquals("spring", SdkManagement.interstitialAdSdks.get("webview").getSdkConfiguration("campaign"));
        assertTrue(FGLUnityConnector.isInterstitialReady());
    }
}
