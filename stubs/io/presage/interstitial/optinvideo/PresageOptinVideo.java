/*
 * Stand-in for Ogury's rewarded ad (opt-in video): as the interstitial stand-in, and a video
 * watched to its end grants the reward before the ad closes.
 */
package io.presage.interstitial.optinvideo;

import android.app.Activity;

import io.presage.common.AdConfig;
import io.presage.common.network.models.RewardItem;
import io.presage.interstitial.PresageInterstitial;
import io.presage.interstitial.PresageInterstitialCallback;

public class PresageOptinVideo extends PresageInterstitial {

    /** Reward of a watched video. */
    public static int rewardAmount = 10;

    PresageOptinVideoCallback optinVideoCallback;

    public PresageOptinVideo(Activity activity, AdConfig config) {
        super(activity, config);
    }

    public void setOptinVideoCallback(PresageOptinVideoCallback callback) {
        optinVideoCallback = callback;
    }

    @Override
    protected PresageInterstitialCallback callback() {
        return optinVideoCallback;
    }

    @Override
    protected void onClosed(boolean watchedToEnd) {
        if (optinVideoCallback == null) return;
        // The reward here is always "coins" with rewardAmount; Ogury's SDK gives the reward set
        // for the ad unit.
        if (watchedToEnd) optinVideoCallback.onAdRewarded(new RewardItem("coins", String.valueOf(rewardAmount)));
        optinVideoCallback.onAdClosed();
    }
}
