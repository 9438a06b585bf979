/* Stand-in for an AppLovin ad: the key of the SDK instance that loaded it. */
package com.applovin.sdk;

public class AppLovinAd {

    final String sdkKey;

    AppLovinAd(String sdkKey) {
        this.sdkKey = sdkKey;
    }

    @Override
    public String toString() {
        return "AppLovinAd for " + sdkKey;
    }
}
