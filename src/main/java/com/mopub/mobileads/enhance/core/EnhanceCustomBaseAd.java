/*
 * Base class for Enhance MoPub adapters. It sits between the listeners MoPub sets and
 * MoPubHelper.dispatchAdEvent. wrapEnhanceLoadListener and wrapEnhanceInteractionListener swap the
 * MoPub listeners for wrappers. Each wrapper first sends a named event (such as ad_ready,
 * ad_nofill, ad_showing, ad_complete, ad_error, ad_rewarded or ad_clicked), tagged with the SDK
 * id, ad type and mEnhancePlacementName, and then forwards the call to the saved original
 * listener. Subclasses provide the id, ad type and log tag, set the placement name before
 * reporting loading, and must wrap before SDK callbacks fire so that events are recorded.
 */
package com.mopub.mobileads.enhance.core;

import android.util.Log;

import com.mopub.common.MoPubReward;
import com.mopub.mobileads.AdData;
import com.mopub.mobileads.AdLifecycleListener;
import com.mopub.mobileads.BaseAd;
import com.mopub.mobileads.MoPubErrorCode;

import java.util.HashMap;
import java.util.Map;

abstract public class EnhanceCustomBaseAd extends BaseAd {

    /**
     * getSdkId runs while this base class is being built, before subclass instance fields are set.
     * It must therefore rely on static state only, as both subclasses do by returning the static
     * SDK_ID.
     */
    protected String TAG = "MoPub::" + getSdkId() + ":BaseAd";

    private Map<String,String> m_serverExtras;
    private Map<String,Object> m_localExtras;

    protected abstract String getAdapterEnhanceAdType();
    protected abstract String getSdkId();
    protected abstract String getLogTag();

    /**
     * Tags every event sent to MoPubHelper. Stays "" until a subclass sets it.
     */
    protected String mEnhancePlacementName = "";
    protected AdLifecycleListener.LoadListener mOriginalLoadListener;
    /**
     * Each event is dispatched before the original listener is called, so MoPubHelper sees it
     * ahead of MoPub.
     */
    protected AdLifecycleListener.LoadListener mEnhanceLoadListener = new AdLifecycleListener.LoadListener() {

        @Override
        public void onAdLoaded() {
            onAdReady(mEnhancePlacementName);
            if (mOriginalLoadListener != null) {
                mOriginalLoadListener.onAdLoaded();
            }
        }

        @Override
        public void onAdLoadFailed(MoPubErrorCode errorCode) {
            onAdUnavailable(mEnhancePlacementName);
            if (mOriginalLoadListener != null) {
                mOriginalLoadListener.onAdLoadFailed(errorCode);
            }
        }
    };

    protected void wrapEnhanceLoadListener() {
        // Without this guard, a second call would save the wrapper as the original listener, and
        // onAdLoaded would then call itself with no end.
        if (mLoadListener == mEnhanceLoadListener) { // already wrapped
            return;
        }
        mOriginalLoadListener = mLoadListener;
        mLoadListener = mEnhanceLoadListener;
    }

    protected AdLifecycleListener.InteractionListener mOriginalInteractionListener;
    protected AdLifecycleListener.InteractionListener mEnhanceInteractionListener = new AdLifecycleListener.InteractionListener() {

        @Override
        public void onAdShown() {
            onAdShowing(mEnhancePlacementName);
            if (mOriginalInteractionListener != null) {
                mOriginalInteractionListener.onAdShown();
            }
        }

        @Override
        public void onAdDismissed() {
            // Qualified because, inside the listener, the unqualified name would find the
            // listener's own onAdComplete(MoPubReward). A dismissal is reported as ad_complete.
            EnhanceCustomBaseAd.this.onAdComplete(mEnhancePlacementName);
            if (mOriginalInteractionListener != null) {
                mOriginalInteractionListener.onAdDismissed();
            }
        }

        @Override
        public void onAdFailed(MoPubErrorCode errorCode) {
            // The error code's text becomes the reason field of the ad_error event.
            onAdError(mEnhancePlacementName, errorCode.toString());
            if (mOriginalInteractionListener != null) {
                mOriginalInteractionListener.onAdFailed(errorCode);
            }
        }

        @Override
        public void onAdImpression() {
            // Impressions are forwarded only, with no Enhance event.
            if (mOriginalInteractionListener != null) {
                mOriginalInteractionListener.onAdImpression();
            }
        }

        @Override
        public void onAdComplete(MoPubReward moPubReward) {
            // An integer amount goes through the overload below, so for example 5 is sent as "5".
            onAdRewarded(mEnhancePlacementName, moPubReward.getLabel(), moPubReward.getAmount());
            if (mOriginalInteractionListener != null) {
                mOriginalInteractionListener.onAdComplete(moPubReward);
            }
        }

        @Override
        public void onAdClicked() {
            EnhanceCustomBaseAd.this.onAdClicked(mEnhancePlacementName);
            if (mOriginalInteractionListener != null) {
                mOriginalInteractionListener.onAdClicked();
            }
        }
    };

    protected void wrapEnhanceInteractionListener() {
        if (mInteractionListener == mEnhanceInteractionListener) { // already wrapped
            return;
        }
        mOriginalInteractionListener = mInteractionListener;
        mInteractionListener = mEnhanceInteractionListener;
    }

    protected void setEnhancePlacementName(String placementName) {
        // Null becomes "" so events never carry a null placement.
        mEnhancePlacementName = null != placementName ? placementName : "";
    }

    protected void reportOnAdLoadingToEnhance() {
        onAdLoading(mEnhancePlacementName);
    }

    protected boolean isAdNetworkEnabled() {
        return ! MoPubHelper.isAdNetworkDisabled(this.getSdkId(), m_serverExtras);
    }

    /**
     * A missing adData or missing extras counts as enabled; otherwise MoPubHelper decides from the
     * extras.
     */
    protected boolean isAdNetworkEnabled(AdData adData) {
        boolean result = true;

        if ((adData != null) && adData.getExtras() != null ) {
            final Map<String,String> serverExtras = adData.getExtras();
            if (MoPubHelper.isAdNetworkDisabled(this.getSdkId(), serverExtras)) {
                return false;
            }
        }
        return result;
    }

    /**
     * Any exception thrown by the listener is caught and printed, so the disabled path never
     * throws to the caller.
     */
    protected void onAdNetworkDisabled() {
        if (mLoadListener != null) {
            try {
                mLoadListener.onAdLoadFailed(MoPubErrorCode.NETWORK_NO_FILL);
                logDebug("Inform MoPub about disabled " + this.getSdkId() + " network.");
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        logDebug("network is disabled on MoPub server or by the 'setSdkConfiguration' call.");
    }

    protected void onAdLoading(String placement) {
        logDebug("onAdLoading [placement: " + placement + "]");
        dispatchAdEvent("ad_loading", placement);
    }

    protected void onAdShowing(String placement) {
        logDebug("onAdShowing [placement: " + placement + "]");
        dispatchAdEvent("ad_showing", placement);
    }

    protected void onAdReady(String placement) {
        logDebug("onAdReady [placement: " + placement + "]");
        dispatchAdEvent("ad_ready", placement);
    }

    protected void onAdUnavailable(String placement) {
        logDebug("onAdUnavailable [placement: " + placement + "]");
        dispatchAdEvent("ad_nofill", placement);
    }

    protected void onAdComplete(String placement) {
        logDebug("onAdComplete [placement: " + placement + "]");
        dispatchAdEvent("ad_complete", placement);
    }

    protected void onAdClicked(String placement) {
        logDebug("onAdClicked [placement: " + placement + "]");
        dispatchAdEvent("ad_clicked", placement);
    }

    protected void onAdError(String placement, String reason) {
        logDebug("onAdError [placement: " + placement + ", reason: " + reason + "]");
        // Calls MoPubHelper directly instead of the private helper because this event carries a
        // reason.
        MoPubHelper.dispatchAdEvent(this.getSdkId(), this.getAdapterEnhanceAdType(), placement, "ad_error", reason, null);
    }

    protected void onAdRewarded(String placement, String rewardLabel, String rewardAmount) {
        logDebug("onAdRewarded [placement: " + placement + ", rewardLabel: " + rewardLabel + ", rewardAmount: " + rewardAmount +"]");
        Map<String,String> extra = new HashMap<>();
        extra.put("reward_label", rewardLabel);
        extra.put("reward_amount", rewardAmount);

        // Uses the fixed "RewardedAd" type rather than getAdapterEnhanceAdType, with label and
        // amount passed as extras.
        MoPubHelper.dispatchAdEvent(this.getSdkId(), "RewardedAd", placement, "ad_rewarded", null, extra);
    }

    protected void onAdRewarded(String placement, String rewardLabel, int rewardAmount) {
        onAdRewarded(placement, rewardLabel, "" + rewardAmount);
    }

    /**
     * Shared by the plain events, which carry neither a reason nor extras.
     */
    private void dispatchAdEvent(String eventName, String placement) {
        MoPubHelper.dispatchAdEvent(this.getSdkId(), this.getAdapterEnhanceAdType(), placement, eventName, null, null);
    }

    /**
     * Logs under getLogTag, not the TAG field.
     */
    protected final void logDebug(String message) {
        Log.d(this.getLogTag(), message);
    }
}
