/* Stand-in for AppLovin's ad sizes: only those the adapters load. */
package com.applovin.sdk;

public enum AppLovinAdSize {
    INTERSTITIAL
}
