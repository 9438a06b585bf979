/*
 * Stand-in for AppLovin's rewarded ad: preloads one ad, shows it as an ad screen; closing it
 * after the video ended verifies the reward, closing it earlier declines it.
 */
package com.applovin.adview;

import android.app.Activity;

import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdClickListener;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinAdRewardListener;
import com.applovin.sdk.AppLovinAdSize;
import com.applovin.sdk.AppLovinAdVideoPlaybackListener;
import com.applovin.sdk.AppLovinSdk;

import java.util.HashMap;
import java.util.Map;

import standin.AdScreen;

public class AppLovinIncentivizedInterstitial {

    /** Reward of a watched ad. */
    public static int rewardAmount = 10;

    final AppLovinSdk sdk;
    AppLovinAd preloadedAd;

    AppLovinIncentivizedInterstitial(AppLovinSdk sdk) {
        this.sdk = sdk;
    }

    public static AppLovinIncentivizedInterstitial create(AppLovinSdk sdk) {
        return new AppLovinIncentivizedInterstitial(sdk);
    }

    public void preload(final AppLovinAdLoadListener listener) {
        sdk.getAdService().loadNextAd(AppLovinAdSize.INTERSTITIAL, new AppLovinAdLoadListener() {
            public void adReceived(AppLovinAd ad) {
                preloadedAd = ad;
                if (listener != null) listener.adReceived(ad);
            }

            public void failedToReceiveAd(int errorCode) {
                if (listener != null) listener.failedToReceiveAd(errorCode);
            }
        });
    }

    public void show(Activity activity, final AppLovinAdRewardListener rewardListener,
                     final AppLovinAdVideoPlaybackListener videoListener,
                     final AppLovinAdDisplayListener displayListener,
                     final AppLovinAdClickListener clickListener) {
        final AppLovinAd ad = preloadedAd;
        if (ad == null) return;
        preloadedAd = null;
        AdScreen.show(activity, "AppLovin rewarded video", () -> {
            if (clickListener != null) clickListener.adClicked(ad);
        }, watched -> {
            // Reports a fixed 100 or 0 percent viewed, where the real SDK reports the share of the
            // video actually played.
            if (videoListener != null) videoListener.videoPlaybackEnded(ad, watched ? 100 : 0, watched);
            if (rewardListener != null) {
                if (watched) {
                    // The currency "coins" and rewardAmount are fixed here, while the real SDK
                    // takes the reward from the response of AppLovin's server.
                    Map<String, String> response = new HashMap<>();
                    response.put("currency", "coins");
                    response.put("amount", String.valueOf(rewardAmount));
                    rewardListener.userRewardVerified(ad, response);
                } else {
                    rewardListener.userDeclinedToViewAd(ad);
                }
            }
            if (displayListener != null) displayListener.adHidden(ad);
        });
        if (displayListener != null) displayListener.adDisplayed(ad);
        if (videoListener != null) videoListener.videoPlaybackBegan(ad);
    }
}
