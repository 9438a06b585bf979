package com.mopub.mobileads.enhance.core;

/** Base of the Enhance rewarded custom events that MoPub loads. */
public abstract class EnhanceCustomRewardedAd extends EnhanceCustomBaseAd {

    @Override
    protected String getAdapterEnhanceAdType() {
        // Must equal the "RewardedAd" type that AdLifecycleMetrics maps to a format.
        return "RewardedAd";
    }

    @Override
    protected String getLogTag() {
        return "MoPub::" + getSdkId() + ":Rewarded";
    }
}
