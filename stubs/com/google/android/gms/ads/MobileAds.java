/*
 * Stand-in for Google Mobile Ads' entry point (com.google.android.gms.ads.MobileAds): initializes
 * once and reports each mediation adapter ready; keeps the request configuration.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.initialization.AdapterStatus;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import java.util.LinkedHashMap;
import java.util.Map;

public class MobileAds {

    static boolean initialized;
    static RequestConfiguration requestConfiguration;

    public static void setRequestConfiguration(RequestConfiguration configuration) {
        requestConfiguration = configuration;
    }

    public static void initialize(Context context, final OnInitializationCompleteListener listener) {
        final long start = System.currentTimeMillis();
        new Handler(Looper.getMainLooper()).post(() -> {
            initialized = true;
            final int latency = (int) (System.currentTimeMillis() - start);
            final Map<String, AdapterStatus> map = new LinkedHashMap<>();
            // These two adapters are always reported ready, whatever the app bundles; the SDK
            // reports the adapters it finds, each with its real state.
            for (String adapter : new String[]{"com.google.android.gms.ads.MobileAds",
                    "com.google.ads.mediation.adcolony.AdColonyMediationAdapter"}) {
                map.put(adapter, new AdapterStatus() {
                    public String getDescription() { return "Ready"; }
                    public int getLatency() { return latency; }
                });
            }
            if (listener != null) listener.onInitializationComplete(() -> map);
        });
    }
}
