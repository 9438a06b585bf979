/*
 * Makes the config host unresponsive and checks what download falls back to. A local server socket
 * on port 443 accepts connections but never replies. With nothing stored, the built-in config is
 * used: an empty server config and chartboost first. After a last_good_waterfall preference is
 * written, that payload's _config and interstitial list are used instead.
 */
package com.sysafen.enhance.waterfall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sysafen.enhance.Enhance;
import com.sysafen.enhance.StandIns;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A config host that does not answer: the last good payload is used, else the built-in one. */
@RunWith(RobolectricTestRunner.class)
public class WaterfallTimeoutTest {

    /**
     * Returns two objects. The first is the server config handed to the listener; the second wraps
     * the client's interstitialAd waterfall, so one call checks both sources.
     */
    static JSONObject[] download() throws Exception {
        WaterfallClient client = new WaterfallClient();
        final JSONObject[] result = new JSONObject[1];
        client.setListener(new WaterfallClient.Listener() {
            @Override
            public void onWaterfallDownloaded(JSONObject serverConfig, JSONObject app) {
                result[0] = serverConfig;
            }
        });
        client.download();
        assertTrue(StandIns.idleUntil(() -> result[0] != null));
        return new JSONObject[]{result[0], new JSONObject().put("interstitialAd", client.getWaterfallData("interstitialAd"))};
    }

    @Test
    public void aTimedOutDownloadFallsBackToTheLastGoodPayloadElseTheBuiltInOne() throws Exception {
        // the config host accepts connections and never answers
        List<Socket> held = new ArrayList<>();
        // Closing the server socket at the end of the try block makes accept throw, which ends the
        // accepting thread's loop.
        try (ServerSocket silent = new ServerSocket(443, 50, InetAddress.getByName("127.0.0.1"))) {
            Thread accept = new Thread(() -> {
                try {
                    while (true) held.add(silent.accept());
                } catch (Exception closed) {
                }
            });
            // As a daemon, the accepting thread cannot keep the JVM running after the test.
            accept.setDaemon(true);
            accept.start();

            JSONObject[] builtIn = download();
            // With no stored payload, the built-in server config is empty.
            assertEquals(0, builtIn[0].length());
            assertEquals("{\"chartboost\":1}", builtIn[1].getJSONArray("interstitialAd").get(0).toString());

            // commit writes synchronously, so the stored payload is present before the second
            // download falls back to it. Its _config section is what the listener receives as the
            // server config.
            Enhance.getEnhancePreferences().edit().putString("last_good_waterfall",
                    "{\"interstitialAd\": [{\"webview\": 1}], \"_config\": {\"managed\": true}}").commit();
            JSONObject[] lastGood = download();
            assertTrue(lastGood[0].getBoolean("managed"));
            assertEquals("{\"webview\":1}", lastGood[1].getJSONArray("interstitialAd").get(0).toString());
        }
    }
}
