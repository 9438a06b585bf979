/*
 * Stand-in for Google Mobile Ads' rewarded ad (com.google.android.gms.ads.rewarded.RewardedAd):
 * loads for its ad unit, shows a loaded ad as an ad screen and earns the reward when the user
 * watched it to its end.
 */
package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.OnPaidEventListener;
import com.google.android.gms.ads.ResponseInfo;
import com.google.android.gms.ads.StandInAds;

import standin.AdScreen;

public class RewardedAd {

    /** Reward of a watched ad. */
    public static int rewardAmount = 10;

    final String adUnitId;
    OnPaidEventListener paidEventListener;
    AdRequest loadedRequest;
    ResponseInfo responseInfo;

    public RewardedAd(Context context, String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setOnPaidEventListener(OnPaidEventListener listener) {
        paidEventListener = listener;
    }

    public ResponseInfo getResponseInfo() {
        return responseInfo;
    }

    public void loadAd(final AdRequest request, final RewardedAdLoadCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> {
            int error = StandInAds.loadError(adUnitId, request);
            if (error != 0) {
                callback.onRewardedAdFailedToLoad(error);
                return;
            }
            loadedRequest = request;
            responseInfo = StandInAds.responseInfo();
            callback.onRewardedAdLoaded();
        });
    }

    public void show(Activity activity, final RewardedAdCallback callback) {
        if (loadedRequest == null) {
            // A second show of one load is also reported as not ready, while the SDK reports an ad
            // shown twice as reused.
            callback.onRewardedAdFailedToShow(StandInAds.ERROR_CODE_NOT_READY);
            return;
        }
        final AdRequest request = loadedRequest;
        loadedRequest = null;
        AdScreen.show(activity, "AdMob rewarded ad", null, watched -> {
            if (watched) {
                callback.onUserEarnedReward(new RewardItem() {
                    // The reward type is fixed here, while the SDK takes type and amount from the
                    // ad unit's settings.
                    public String getType() { return "coins"; }
                    public int getAmount() { return rewardAmount; }
                });
            }
            callback.onRewardedAdClosed();
        });
        callback.onRewardedAdOpened();
        if (paidEventListener != null) paidEventListener.onPaidEvent(StandInAds.paidValue(request));
    }
}
