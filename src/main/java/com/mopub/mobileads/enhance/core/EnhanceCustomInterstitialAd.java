package com.mopub.mobileads.enhance.core;

/** Base of the Enhance interstitial custom events that MoPub loads. */
public abstract class EnhanceCustomInterstitialAd extends EnhanceCustomBaseAd {

    @Override
    protected String getAdapterEnhanceAdType() {
        // Must equal the "InterstitialAd" type that AdLifecycleMetrics maps to a format.
        return "InterstitialAd";
    }

    @Override
    protected String getLogTag() {
        return "MoPub::" + getSdkId() + ":Interstitial";
    }
}
