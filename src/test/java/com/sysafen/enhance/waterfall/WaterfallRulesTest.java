/*
 * Checks how WaterfallData orders the SDKs of an EnhanceWaterfall. It covers a placement key
 * against the type key, dropping unregistered ids, a weighted draw within one level, a default ad
 * SDK that leaves an unrelated waterfall alone, and country waterfalls when location use is on.
 * TestSdk and collection build waterfalls from bare ids, and ids reads the resulting order back as
 * strings.
 */
package com.sysafen.enhance.waterfall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import co.enhance.core.DefaultAdSdkController;

import com.sysafen.enhance.StandIns;
import com.sysafen.enhance.sdks.SdkCollection;
import com.sysafen.enhance.sdks.implementation.CommonSdk;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules the ad waterfalls rest on: placement keys, level order, weights, unknown ids, country. */
@RunWith(RobolectricTestRunner.class)
public class WaterfallRulesTest {

    /**
     * Minimal CommonSdk that always reports itself configured and does nothing on initialization.
     * Any id placed in a collection is therefore eligible to be drawn.
     */
    static class TestSdk extends CommonSdk {
        final String id;
        TestSdk(String id) { this.id = id; }
        @Override protected void initializeSdkImpl() {}
        @Override public boolean isConfigured() { return true; }
        @Override public String getSdkId() { return id; }
        @Override public String getSdkName() { return id; }
        @Override public String getSdkVersion() { return "1"; }
    }

    static SdkCollection<CommonSdk> collection(String... ids) {
        SdkCollection<CommonSdk> collection = new SdkCollection<>();
        for (String id : ids) collection.include(new TestSdk(id));
        return collection;
    }

    /**
     * Reads the order the waterfall ended with, so tests can compare it as a list string.
     */
    static List<String> ids(EnhanceWaterfall<CommonSdk> waterfall) {
        List<String> ids = new ArrayList<>();
        for (CommonSdk sdk : waterfall.getSdkWaterfallList()) ids.add(sdk.getSdkId());
        return ids;
    }

    @Test
    public void placementsUseTheirOwnKeyElseTheTypeAndOnlyRegisteredSdksAreDrawnInLevelOrder() throws Exception {
        StandIns.start();
        WaterfallClient.getInstance().download();
        // The shared client must hold the downloaded config before WaterfallData can read
        // placement or type keys from it.
        assertTrue(StandIns.idleUntil(() -> WaterfallClient.getInstance().isWaterfallDownloaded()));

        // backfill_applovin and webview are in the config but not registered here
        EnhanceWaterfall<CommonSdk> waterfall = new EnhanceWaterfall<>(collection("chartboost", "admob_mediation"), "interstitialAd");
        // The constructor's result is thrown away, because building it already applies the chosen
        // order to the waterfall. The comment above says two more ids in the config drop out,
        // leaving only the two registered SDKs.
        new WaterfallData(waterfall, "levelend");
        assertEquals("[admob_mediation, chartboost]", ids(waterfall).toString());

        EnhanceWaterfall<CommonSdk> fallback = new EnhanceWaterfall<>(collection("chartboost", "admob_mediation"), "interstitialAd");
        // An unknown placement falls back to the type key "interstitialAd". Its order differs from
        // the levelend one, which shows the placement's own list was not used.
        new WaterfallData(fallback, "nosuchplacement");
        assertEquals("[chartboost, admob_mediation]", ids(fallback).toString());
    }

    @Test
    public void aLevelDrawsByWeight() {
        // Heavy has weight 3 and light weight 1, so heavy should lead 3/4 of the time: about 1500
        // of 2000. The accepted window of 1350 to 1650 is about 7 standard deviations wide each
        // side (sd ≈ 19.4), so a correct draw practically never fails it.
        int first = 0;
        for (int i = 0; i < 2000; i++) {
            EnhanceWaterfall<CommonSdk> waterfall = new EnhanceWaterfall<>(collection("heavy", "light"), "test");
            WaterfallData data = new WaterfallData(waterfall);
            // One level holding three weighted ids. "none" is neither registered nor weighted
            // above zero, so only two ids come out.
            data.loadFromJson("[{\"heavy\": 3, \"light\": 1, \"none\": 0}]");
            // loadFromJson only parses. setFromServer applies the parsed levels to the waterfall.
            data.setFromServer();
            List<String> ids = ids(waterfall);
            assertEquals(2, ids.size());
            if (ids.get(0).equals("heavy")) first++;
        }
        assertTrue("heavy first " + first + " of 2000", first > 1350 && first < 1650);
    }

    @Test
    public void aWaterfallWithoutTheDefaultAdSdkKeepsItsIdsWhileTheDefaultIsSet() throws Exception {
        // The default ad SDK lives in a singleton. The finally block resets it to an empty config
        // so later tests do not inherit chartboost.
        DefaultAdSdkController.getInstance().setConfigFromJson(new JSONObject("{\"sdkId\": \"chartboost\"}"));
        try {
            EnhanceWaterfall<CommonSdk> analytics = new EnhanceWaterfall<>(collection("tracker"), "analytics");
            WaterfallData data = new WaterfallData(analytics);
            data.loadFromJson("[{\"tracker\": 1}]");
            data.setFromServer();
            // The analytics waterfall keeps its own id even though the default ad SDK is
            // chartboost.
            assertEquals("[tracker]", ids(analytics).toString());
        } finally {
            DefaultAdSdkController.getInstance().setConfigFromJson(new JSONObject("{}"));
        }
    }

    @Test
    public void withLocationTheCountrysWaterfallsReplaceTheGenericOnes() throws Exception {
        StandIns.start();
        // The location flag is set before the client reads the metadata. The default locale is set
        // to Germany so the German lists are chosen.
        StandIns.metaData().putBoolean("fgl.enhance.use_location", true);
        Locale.setDefault(Locale.GERMANY);

        WaterfallClient client = new WaterfallClient();
        // A one-element array lets the anonymous listener hand the downloaded config back to the
        // test.
        final JSONObject[] config = new JSONObject[1];
        client.setListener(new WaterfallClient.Listener() {
            @Override
            public void onWaterfallDownloaded(JSONObject serverConfig, JSONObject app) {
                config[0] = serverConfig;
            }
        });
        client.download();
        assertTrue(StandIns.idleUntil(() -> config[0] != null));
        // The stored level arrays for each type are compared exactly, so order and weights both
        // count.
        assertEquals("[{\"admob_mediation\":1},{\"chartboost\":1},{\"backfill_applovin\":1}]",
                client.getWaterfallData("interstitialAd").toString());
        assertEquals("[{\"chartboost\":1},{\"admob_mediation\":1},{\"backfill_applovin\":1}]",
                client.getWaterfallData("rewardedAd").toString());
    }
}
