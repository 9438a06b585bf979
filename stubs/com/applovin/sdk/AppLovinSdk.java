/*
 * Stand-in for the AppLovin SDK (com.applovin.sdk.AppLovinSdk): one instance per SDK key, whose
 * ad service loads ads for that key. A key of 86 characters or more is valid (as AppLovin's are);
 * ads fill unless a test sets noFill.
 */
package com.applovin.sdk;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class AppLovinSdk {

    public static boolean noFill;

    static final Map<String, AppLovinSdk> instances = new HashMap<>();
    static boolean initialized;

    final String sdkKey;
    final AppLovinAdService adService;

    AppLovinSdk(String sdkKey) {
        this.sdkKey = sdkKey;
        adService = new AppLovinAdService(this);
    }

    public static synchronized AppLovinSdk getInstance(String sdkKey, AppLovinSdkSettings settings, Context context) {
        AppLovinSdk sdk = instances.get(sdkKey);
        if (sdk == null) {
            sdk = new AppLovinSdk(sdkKey);
            instances.put(sdkKey, sdk);
        }
        return sdk;
    }

    public static void initializeSdk(Context context) {
        initialized = true;
    }

    public AppLovinAdService getAdService() {
        return adService;
    }

    int loadError() {
        if (sdkKey == null || sdkKey.length() < 86) return AppLovinAdService.INVALID_KEY;
        return noFill ? AppLovinAdService.NO_FILL : 0;
    }
}
