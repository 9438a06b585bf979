/*
 * Loads and shows an interstitial through the Presage SDK inside MoPub's BaseAd flow. load checks
 * the context and server extras, builds a PresageInterstitial (with an AdConfig when an ad unit id
 * is given) and starts loading. The anonymous PresageInterstitialCallback turns SDK events into
 * calls on mLoadListener and mInteractionListener. Because wrapEnhanceLoadListener and
 * wrapEnhanceInteractionListener have already run, each of those calls first sends an event to
 * MoPubHelper and then reaches MoPub. show only displays after a successful load, and onInvalidate
 * drops the placement and the callback.
 */
package com.mopub.mobileads.enhance;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.mopub.common.LifecycleListener;
import com.mopub.common.Preconditions;
import com.mopub.common.logging.MoPubLog;
import com.mopub.mobileads.AdData;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.enhance.core.EnhanceCustomInterstitialAd;

import io.presage.common.AdConfig;
import io.presage.interstitial.PresageInterstitial;
import io.presage.interstitial.PresageInterstitialCallback;

import java.util.Map;

public class CustomOguryInterstitial extends EnhanceCustomInterstitialAd {

    /**
     * Returned by both getSdkId and getAdNetworkId, so MoPub logs and the base class's events
     * carry the same id.
     */
    public static String SDK_ID = "ogury";

    private static final String ADAPTER_NAME = CustomOguryInterstitial.class.getSimpleName();

    private String ad_unit = "";
    private PresageInterstitial placement;

    @Override
    protected String getSdkId() {
        return SDK_ID;
    }

    @Override
    public String getAdNetworkId() {
        return SDK_ID;
    }

    @Override
    protected boolean checkAndInitializeSdk(final Activity launcherActivity, final AdData adData) throws Exception {
        // Always reports that nothing was initialized here; SDK setup happens in load through
        // CustomOguryShared.initialize.
        return false;
    }

    @Override
    protected LifecycleListener getLifecycleListener() {
        return null;
    }

    @Override
    protected void load(final Context context, final AdData adData) {
        Preconditions.checkNotNull(context);
        Preconditions.checkNotNull(adData);

        // Automatic tracking is off, so impressions are reported only by onAdDisplayed below.
        setAutomaticImpressionAndClickTracking(false);

        // Wrapping comes before any failure path, so even the early failures below are sent out as
        // ad_nofill events before reaching MoPub.
        wrapEnhanceLoadListener();

        // PresageInterstitial needs an Activity, and the casts further down rely on this check.
        if (!(context instanceof Activity)) {
            MoPubLog.log(MoPubLog.AdapterLogEvent.LOAD_FAILED, ADAPTER_NAME,
                    MoPubErrorCode.ADAPTER_CONFIGURATION_ERROR.getIntCode(),
                    MoPubErrorCode.ADAPTER_CONFIGURATION_ERROR);
            if (mLoadListener != null) {
                mLoadListener.onAdLoadFailed(MoPubErrorCode.ADAPTER_CONFIGURATION_ERROR);
            }
            return;
        }

        // Cleared on each load so an id from an earlier load can't carry over when the extras lack
        // one.
        ad_unit = "";
        final Map<String,String> serverExtras = adData.getExtras();

        //invalid extras
        if ( ! CustomOguryShared.extrasAreValid(serverExtras) ) {
            logDebug("Ogury serverExtras are invalid! Cancel request.");
            if (mLoadListener != null) {
                mLoadListener.onAdLoadFailed(MoPubErrorCode.ADAPTER_CONFIGURATION_ERROR);
            }
            return;
        }

        CustomOguryShared.initialize(serverExtras);

        //valid extra, cache it
        if (serverExtras != null && serverExtras.size() > 1) {
            ad_unit = serverExtras.containsKey("ad_unit_id") ? "" + serverExtras.get("ad_unit_id") : "";
            // Set before reportOnAdLoadingToEnhance so the ad_loading event already carries this
            // id.
            setEnhancePlacementName(ad_unit);
            // With an empty id nothing is loaded and the load fails as misconfigured.
            if(!TextUtils.isEmpty(ad_unit)) {
                placement = new PresageInterstitial((Activity) context, new AdConfig(ad_unit));
                placement.setInterstitialCallback(presageInterstitialCallback);
                // Sent before load() so the loading event comes before any ready or no-fill event
                // from the callback.
                reportOnAdLoadingToEnhance();
                placement.load();
            } else if (mLoadListener != null) {
                mLoadListener.onAdLoadFailed(MoPubErrorCode.ADAPTER_CONFIGURATION_ERROR);
            }
        } else {
            placement = new PresageInterstitial((Activity) context);
            placement.setInterstitialCallback(presageInterstitialCallback);
            reportOnAdLoadingToEnhance();
            placement.load();
        }
    }

    @Override
    protected void show() {
        MoPubLog.log(getAdNetworkId(), MoPubLog.AdapterLogEvent.SHOW_ATTEMPTED, ADAPTER_NAME);

        // Wrapped at show time so the callback's shown, dismissed and failed events go through the
        // base class's reporting.
        wrapEnhanceInteractionListener();

        try {
            // If there is no placement or it hasn't finished loading, the result is
            // NETWORK_NO_FILL on the interaction listener, which the wrapper reports as ad_error.
            if(placement != null && placement.isLoaded()) {
                placement.show();
            }
            else {
                if (mInteractionListener != null) {
                    mInteractionListener.onAdFailed(MoPubErrorCode.NETWORK_NO_FILL);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            mInteractionListener.onAdFailed(MoPubErrorCode.FULLSCREEN_SHOW_ERROR);
        }
    }

    private String getAdUnitId() {
        return (ad_unit != null && !ad_unit.isEmpty()) ? ad_unit
                : "ogury_id";
    }

    @Override
    protected void onInvalidate() {
        // After this a new load is needed before show can display anything.
        placement = null;
        presageInterstitialCallback = null;
    }

    /** Listener section **/
    private PresageInterstitialCallback presageInterstitialCallback = new PresageInterstitialCallback() {
        // Availability alone isn't reported; only onAdLoaded signals success to MoPub.
        @Override
        public void onAdAvailable() {
        }

        @Override
        public void onAdNotAvailable() {
            // Both the not-available and not-loaded outcomes map to the same NETWORK_NO_FILL load
            // failure.
            if (mLoadListener != null) {
                mLoadListener.onAdLoadFailed(MoPubErrorCode.NETWORK_NO_FILL);
            }
        }

        @Override
        public void onAdLoaded() {
            if (mLoadListener != null) {
                mLoadListener.onAdLoaded();
            }
        }

        @Override
        public void onAdNotLoaded() {
            if (mLoadListener != null) {
                mLoadListener.onAdLoadFailed(MoPubErrorCode.NETWORK_NO_FILL);
            }
        }

        @Override
        public void onAdDisplayed() {
            // Reports both shown and impression because automatic impression tracking was turned
            // off in load.
            if (mInteractionListener != null) {
                mInteractionListener.onAdShown();
                mInteractionListener.onAdImpression();
            }
        }

        @Override
        public void onAdClosed() {
            if (mInteractionListener != null) {
                mInteractionListener.onAdDismissed();
            }
        }

        @Override
        public void onAdError(int errorCode) {
            // Once show has wrapped the listeners, mInteractionListener is the non-null wrapper,
            // so later errors always count as show failures. Earlier errors fall back to the load
            // listener.
            logDebug("Ogury onAdError [errorCode: " + errorCode + "]");

            if (mInteractionListener != null) {
                mInteractionListener.onAdFailed(MoPubErrorCode.NO_FILL);
            } else if (mLoadListener != null) {
                mLoadListener.onAdLoadFailed(MoPubErrorCode.NO_FILL);
            }
        }
    };
}
