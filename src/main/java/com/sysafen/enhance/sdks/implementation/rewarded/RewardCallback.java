package com.sysafen.enhance.sdks.implementation.rewarded;

/** Receives the outcome of one rewarded ad. */
public interface RewardCallback {
    /**
     * Only a granted reward carries a value and type; declined and unavailable carry nothing.
     */
    void onRewardGranted(int rewardValue, RewardType rewardType);

    void onRewardDeclined();

    void onRewardUnavailable();
}
