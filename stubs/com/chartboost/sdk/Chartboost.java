/*
 * Stand-in for the Chartboost SDK (com.chartboost.sdk.Chartboost): starts for an app id, caches
 * one interstitial and one rewarded video per location, answers availability from that cache and
 * shows a cached ad as an ad screen, calling the delegate as the SDK does; a rewarded video
 * completes only when watched to its end. After an ad closes its location is cached again, as
 * the SDK's auto-cache does. Callbacks come on the main thread.
 */
package com.chartboost.sdk;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.chartboost.sdk.Model.CBError;
import com.sysafen.enhance.Enhance;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import standin.AdScreen;

public class Chartboost {

    /** Reward of a completed rewarded video. */
    public static int rewardAmount = 10;
    /** Locations that have no fill; a test may add to it. */
    public static final Set<String> noFillLocations = new HashSet<>();

    static final List<Object> dataUseConsents = new ArrayList<>();
    static final Set<String> cachedInterstitials = new HashSet<>();
    static final Set<String> cachedRewardedVideos = new HashSet<>();
    static ChartboostDelegate delegate;
    static String appId;
    static Dialog showing;
    static final Handler main = new Handler(Looper.getMainLooper());

    public static String getSDKVersion() {
        return "8.2.1";
    }

    public static void addDataUseConsent(Context context, Object consent) {
        dataUseConsents.add(consent);
    }

    public static void setDelegate(ChartboostDelegate chartboostDelegate) {
        delegate = chartboostDelegate;
    }

    public static void startWithAppId(Context context, String id, String signature) {
        if (id == null || id.isEmpty() || signature == null || signature.isEmpty()) {
            throw new IllegalArgumentException("app id and signature are required");
        }
        appId = id;
        main.post(() -> delegate.didInitialize());
    }

    public static void cacheInterstitial(final String location) {
        if (appId == null || !delegate.shouldRequestInterstitial(location)) return;
        main.post(() -> {
            if (noFillLocations.contains(location)) {
                delegate.didFailToLoadInterstitial(location, CBError.CBImpressionError.NO_AD_FOUND);
            } else {
                cachedInterstitials.add(location);
                delegate.didCacheInterstitial(location);
            }
        });
    }

    public static void cacheRewardedVideo(final String location) {
        if (appId == null) return;
        main.post(() -> {
            if (noFillLocations.contains(location)) {
                delegate.didFailToLoadRewardedVideo(location, CBError.CBImpressionError.NO_AD_FOUND);
            } else {
                cachedRewardedVideos.add(location);
                delegate.didCacheRewardedVideo(location);
            }
        });
    }

    public static boolean hasInterstitial(String location) {
        return cachedInterstitials.contains(location);
    }

    public static boolean hasRewardedVideo(String location) {
        return cachedRewardedVideos.contains(location);
    }

    public static void showInterstitial(final String location) {
        Activity activity = Enhance.getForegroundActivity();
        if (activity == null || showing != null || !delegate.shouldDisplayInterstitial(location)) return;
        if (!cachedInterstitials.remove(location)) {
            delegate.didFailToLoadInterstitial(location, CBError.CBImpressionError.NO_AD_FOUND);
            return;
        }
        showing = AdScreen.show(activity, "Chartboost interstitial", () -> delegate.didClickInterstitial(location), watched -> {
            showing = null;
            delegate.didDismissInterstitial(location);
            delegate.didCloseInterstitial(location);
            cacheInterstitial(location);
        });
        delegate.didDisplayInterstitial(location);
    }

    public static void showRewardedVideo(final String location) {
        Activity activity = Enhance.getForegroundActivity();
        if (activity == null || showing != null || !delegate.shouldDisplayRewardedVideo(location)) return;
        if (!cachedRewardedVideos.remove(location)) {
            delegate.didFailToLoadRewardedVideo(location, CBError.CBImpressionError.NO_AD_FOUND);
            return;
        }
        delegate.willDisplayVideo(location);
        showing = AdScreen.show(activity, "Chartboost rewarded video", () -> delegate.didClickRewardedVideo(location), watched -> {
            showing = null;
            // The reward is the static rewardAmount here; Chartboost passes the amount set for the
            // app on its dashboard.
            if (watched) delegate.didCompleteRewardedVideo(location, rewardAmount);
            delegate.didDismissRewardedVideo(location);
            delegate.didCloseRewardedVideo(location);
            cacheRewardedVideo(location);
        });
        delegate.didDisplayRewardedVideo(location);
    }

    /** Closes a showing ad; true when there was one. */
    public static boolean onBackPressed() {
        if (showing == null) return false;
        showing.dismiss();
        return true;
    }
}
