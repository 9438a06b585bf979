/*
 * Creates the Ogury interstitial and rewarded custom events by class name, then loads and shows
 * them through MoPub's internalLoad and internalShow. The test checks two streams: the listener
 * calls recorded in the mopub list, and the Unity messages whose payload names ogury. Connector
 * callbacks are pointed at "Ads" before StandIns.boot, so every message reads Ads.EnhanceOn….
 * After the two full shows, the test covers a load that skips internalLoad, a disabled network and
 * two misconfigured extras. StandIns.idleUntil runs the looper until a condition holds.
 */
package com.mopub.mobileads.enhance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.mopub.common.MoPubReward;
import com.mopub.mobileads.AdData;
import com.mopub.mobileads.AdLifecycleListener;
import com.mopub.mobileads.BaseAd;
import com.mopub.mobileads.MoPubErrorCode;
import com.sysafen.enhance.Enhance;
import com.sysafen.enhance.StandIns;
import com.sysafen.enhance.unityconnector.FGLUnityConnector;
import com.unity3d.player.UnityPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.AdScreen;

/** MoPub loads the Ogury custom events by class name: MoPub's listeners and the game both hear of the ads. */
@RunWith(RobolectricTestRunner.class)
public class OguryCustomEventsTest {

    /**
     * Listener calls in arrival order, shared by both listeners; it is cleared between cases so
     * each assertion sees one case only.
     */
    final List<String> mopub = new ArrayList<>();

    AdLifecycleListener.LoadListener load = new AdLifecycleListener.LoadListener() {
        public void onAdLoaded() { mopub.add("loaded"); }
        public void onAdLoadFailed(MoPubErrorCode errorCode) { mopub.add("load failed " + errorCode); }
    };

    AdLifecycleListener.InteractionListener interaction = new AdLifecycleListener.InteractionListener() {
        public void onAdShown() { mopub.add("shown"); }
        public void onAdDismissed() { mopub.add("dismissed"); }
        public void onAdFailed(MoPubErrorCode errorCode) { mopub.add("failed " + errorCode); }
        public void onAdImpression() { mopub.add("impression"); }
        public void onAdComplete(MoPubReward reward) { mopub.add("reward " + reward.getAmount() + " " + reward.getLabel()); }
        public void onAdClicked() { mopub.add("clicked"); }
    };

    /**
     * Keeps only messages with "{;;}ogury", so messages from other SDKs do not shift the counts
     * and indexes used below.
     */
    static List<String> ogury() {
        List<String> messages = new ArrayList<>();
        for (String message : UnityPlayer.sentMessages()) if (message.contains("{;;}ogury")) messages.add(message);
        return messages;
    }

    /**
     * Requires a public no-argument constructor, which is also what creation by class name from
     * server data needs.
     */
    static BaseAd create(String className) throws Exception {
        return (BaseAd) Class.forName(className).getDeclaredConstructor().newInstance();
    }

    /**
     * Reads alternating keys and values; an odd count throws ArrayIndexOutOfBoundsException on the
     * last key.
     */
    static Map<String, String> extras(String... pairs) {
        Map<String, String> extras = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) extras.put(pairs[i], pairs[i + 1]);
        return extras;
    }

    @Test
    public void interstitialAndRewardedLoadShowAndTellTheGameAndDisabledOrInvalidOnesDoNot() throws Exception {
        // Calls setOnLoadingCallback, setOnReadyCallback, setOnShowingCallback and
        // setOnCompleteCallback with "Ads" by reflection. These run before boot, so every message
        // below is addressed to Ads.
        for (String callback : new String[]{"Loading", "Ready", "Showing", "Complete"}) {
            FGLUnityConnector.class.getMethod("setOn" + callback + "Callback", String.class).invoke(null, "Ads");
        }
        StandIns.boot();
        Activity activity = Enhance.getForegroundActivity();

        BaseAd interstitial = create("com.mopub.mobileads.enhance.CustomOguryInterstitial");
        interstitial.internalLoad(activity, new AdData(extras("asset_key", "OGY-7F2A91", "ad_unit_id", "main_interstitial")), load);
        // idleUntil returns whether the condition came true; loading is asynchronous, so the show
        // follows only a confirmed load.
        assertTrue(StandIns.idleUntil(() -> mopub.contains("loaded")));
        interstitial.internalShow(interaction);
        assertTrue(StandIns.tap("Close"));
        // The completion message is the fourth and can arrive after the tap returns, so the looper
        // runs until four are heard.
        StandIns.idleUntil(() -> ogury().size() >= 4);
        assertEquals("[loaded, shown, impression, dismissed]", mopub.toString());
        // Each payload joins the ad unit id, the ad type and the network with "{;;}".
        assertEquals("[Ads.EnhanceOnLoading(\"main_interstitial{;;}interstitial{;;}ogury\"), Ads.EnhanceOnAdReady(\"main_interstitial{;;}interstitial{;;}ogury\"), "
                + "Ads.EnhanceOnAdShowing(\"main_interstitial{;;}interstitial{;;}ogury\"), Ads.EnhanceOnAdComplete(\"main_interstitial{;;}interstitial{;;}ogury\")]",
                ogury().toString());

        mopub.clear();
        BaseAd rewarded = create("com.mopub.mobileads.enhance.CustomOguryRewarded");
        rewarded.internalLoad(activity, new AdData(extras("asset_key", "OGY-7F2A91", "ad_unit_id", "main_rewarded")), load);
        assertTrue(StandIns.idleUntil(() -> mopub.contains("loaded")));
        rewarded.internalShow(interaction);
        // Advances the main looper by AdScreen.VIDEO_MILLIS before Close is tapped; the expected
        // list then has "reward 10 coins" between impression and dismissed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(AdScreen.VIDEO_MILLIS));
        assertTrue(StandIns.tap("Close"));
        StandIns.idleUntil(() -> UnityPlayer.sentMessages().contains("Ads.EnhanceOnAdComplete(\"main_rewarded{;;}rewarded{;;}ogury\")"));
        assertEquals("[loaded, shown, impression, reward 10 coins, dismissed]", mopub.toString());

        // loaded without the setup step, the rewarded event creates its video itself
        int heard = ogury().size();
        ((CustomOguryRewarded) create("com.mopub.mobileads.enhance.CustomOguryRewarded"))
                .load(activity, new AdData(extras("asset_key", "OGY-7F2A91", "ad_unit_id", "level_rewarded")));
        // Calling load directly skips internalLoad; exactly two new ogury messages follow, and the
        // second is a ready message whose ad unit part before the first "{;;}" is empty.
        assertTrue(StandIns.idleUntil(() -> ogury().size() == heard + 2));
        assertEquals("Ads.EnhanceOnAdReady(\"{;;}rewarded{;;}ogury\")", ogury().get(heard + 1));

        // a network disabled on MoPub's server is refused; extras without Ogury's asset key or
        // with an empty ad unit fail as misconfigured
        mopub.clear();
        create("com.mopub.mobileads.enhance.CustomOguryRewarded")
                .internalLoad(activity, new AdData(extras("asset_key", "OGY-7F2A91", "ad_unit_id", "main_rewarded", "disabled", "true")), load);
        // The condition never holds, so this idles for the whole period given, letting late
        // callbacks land before the check.
        StandIns.idleUntil(() -> false, 300);
        // With "disabled" set to "true", the load fails with NETWORK_NO_FILL and never reports
        // loaded.
        assertTrue(mopub.contains("load failed NETWORK_NO_FILL") && !mopub.contains("loaded"));
        mopub.clear();
        create("com.mopub.mobileads.enhance.CustomOguryInterstitial")
                .internalLoad(activity, new AdData(extras("ad_unit_id", "main_interstitial", "network", "ogury")), load);
        create("com.mopub.mobileads.enhance.CustomOguryInterstitial")
                .internalLoad(activity, new AdData(extras("asset_key", "OGY-7F2A91", "ad_unit_id", "")), load);
        StandIns.idleUntil(() -> false, 300);
        // The load without asset_key and the load with an empty ad_unit_id each fail with
        // ADAPTER_CONFIGURATION_ERROR, in call order.
        assertEquals("[load failed ADAPTER_CONFIGURATION_ERROR, load failed ADAPTER_CONFIGURATION_ERROR]", mopub.toString());
    }
}
