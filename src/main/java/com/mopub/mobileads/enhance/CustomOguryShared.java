package com.mopub.mobileads.enhance;

import android.util.Log;

import java.util.Map;

/** What Ogury's custom events share: the check of MoPub's server extras and Ogury's start. */
public class CustomOguryShared {

    private static String assetKey;

    /** Ogury needs its asset key from MoPub's server extras. */
    public static boolean extrasAreValid(Map<String, String> serverExtras) {
        // Null extras, a missing key and an empty key are all invalid.
        return serverExtras != null && serverExtras.get("asset_key") != null && !serverExtras.get("asset_key").isEmpty();
    }

    /** Starts Ogury for the asset key; once per process. */
    public static void initialize(Map<String, String> serverExtras) {
        // The first key wins, and later calls change nothing. If the extras held no key, assetKey
        // stays null and a later call tries again.
        if (assetKey != null) return;
        assetKey = serverExtras.get("asset_key");
        Log.d("MoPub::ogury", "Ogury started with asset key " + assetKey);
    }
}
