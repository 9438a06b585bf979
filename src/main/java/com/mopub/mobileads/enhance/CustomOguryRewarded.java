/*
 * Serves rewarded video through the Presage opt-in video SDK, with the class itself acting as the
 * SDK callback. checkAndInitializeSdk checks that the network is enabled and the extras are valid,
 * stores the Activity, initializes the shared SDK state, and creates the PresageOptinVideo from
 * ad_unit_id. load creates it only if setup did not, then starts loading. Callbacks forward to the
 * listeners that the base class has wrapped, and the SDK reward is converted into a MoPubReward.
 * show displays only once the video reports it is loaded.
 */
package com.mopub.mobileads.enhance;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.mopub.common.LifecycleListener;
import com.mopub.common.MoPubReward;
import com.mopub.common.Preconditions;
import com.mopub.common.logging.MoPubLog;
import com.mopub.mobileads.AdData;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.enhance.core.EnhanceCustomRewardedAd;

import io.presage.common.AdConfig;
import io.presage.common.network.models.RewardItem;
import io.presage.interstitial.optinvideo.PresageOptinVideo;
import io.presage.interstitial.optinvideo.PresageOptinVideoCallback;

import java.util.Map;

public class CustomOguryRewarded extends EnhanceCustomRewardedAd implements PresageOptinVideoCallback {


    public static String SDK_ID = "ogury";

    private Activity referenceActivity;
    private PresageOptinVideo presageOptinVideo;
    private static String m_zoneId;
    private String ad_unit = "";

    private static final String ADAPTER_NAME = CustomOguryRewarded.class.getSimpleName();
    private static final String DEFAULT_ZONE = "";

    @Override
    protected String getSdkId() {
        return SDK_ID;
    }

    /**
     * Returns false when ad_unit_id is missing or empty. The video is bound to referenceActivity
     * rather than the passed context, so both callers set referenceActivity first.
     */
    private boolean createOptinVideo(Context applicationContext,
                                     Map<String, String> jsonObjectNetworkCustomObj )
    {
        if (!jsonObjectNetworkCustomObj.containsKey("ad_unit_id") ||
                (jsonObjectNetworkCustomObj.containsKey("ad_unit_id") && jsonObjectNetworkCustomObj.get("ad_unit_id").isEmpty())) {
            return false;
        }

        ad_unit = jsonObjectNetworkCustomObj.get("ad_unit_id");
        if(TextUtils.isEmpty(ad_unit)) return false;

        presageOptinVideo = new PresageOptinVideo(referenceActivity, new AdConfig(ad_unit));
        presageOptinVideo.setOptinVideoCallback(this);

        return true;
    }

    @Override
    public boolean checkAndInitializeSdk(Activity launcherActivity, AdData adData) {
        // This check runs before wrapping, so the NETWORK_NO_FILL from onAdNetworkDisabled reaches
        // the unwrapped listener without an ad_nofill event.
        if ( ! isAdNetworkEnabled(adData) ) {
            onAdNetworkDisabled();
            return false;
        }

        wrapEnhanceLoadListener();

        MoPubLog.d("Initializing Ogury rewarded video...");

        final Map<String,String> serverExtras = adData.getExtras();
        //1. Do we have extras at all?
        if ( ! CustomOguryShared.extrasAreValid(serverExtras) ) {
            logDebug("Can't initialize Ogury Sdk, because serverExtras is invalid.");
            return false;
        }

        // Must be assigned before createOptinVideo, which builds the video from this field.
        this.referenceActivity = launcherActivity;
        //2. Initialize Ogury SDK from serverExtras
        CustomOguryShared.initialize(serverExtras);

        //3. Need to initialize adverts
        if(!createOptinVideo(launcherActivity.getApplicationContext(), serverExtras)) {
            logDebug("Can't find rewarded ad_unit_id serverExtras.");
            return false;
        }

        return true;
    }

    @Override
    protected LifecycleListener getLifecycleListener() {
        return null;
    }


    /**
     * As in setup, a disabled network is rejected before the listener is wrapped.
     */
    @Override
    protected void load(Context context, AdData adData) {
        if ( ! isAdNetworkEnabled(adData) ) {
            onAdNetworkDisabled();
            return;
        }

        Preconditions.checkNotNull(context);
        Preconditions.checkNotNull(adData);
        setAutomaticImpressionAndClickTracking(false);

        wrapEnhanceLoadListener();

        final Map<String,String> serverExtras = adData.getExtras();

        // The context must be an Activity here, because of this cast.
        referenceActivity = (Activity) context;
        //init when the setup step did not create the video
        if(presageOptinVideo == null) {
            createOptinVideo(referenceActivity.getApplicationContext(), serverExtras);
        }

        if (presageOptinVideo != null) {
            reportOnAdLoadingToEnhance();
            presageOptinVideo.load();
        }
    }

    @Override
    public void show() {
        MoPubLog.log(getAdNetworkId(), MoPubLog.AdapterLogEvent.SHOW_ATTEMPTED, ADAPTER_NAME);

        wrapEnhanceInteractionListener();

        // If there is no video or it isn't loaded yet, this reports NETWORK_NO_FILL through the
        // wrapped interaction listener.
        if(presageOptinVideo != null && presageOptinVideo.isLoaded()) {
            presageOptinVideo.show();
        } else {
            if (mInteractionListener != null) {
                mInteractionListener.onAdFailed(MoPubErrorCode.NETWORK_NO_FILL);
            }
        }
    }

    /**
     * Unlike the interstitial, this returns the stored ad unit id, falling back to the literal
     * "ogury_id" until one is set.
     */
    @Override
    protected String getAdNetworkId() {
        return getAdUnitId();
    }

    private String getAdUnitId() {
        return (ad_unit!= null && !ad_unit.isEmpty()) ? ad_unit
                : "ogury_id";
    }


    @Override
    public void onAdRewarded(RewardItem item) {
        MoPubReward reward;
        try {
            // If converting the reward value throws, the reward keeps its name with amount 0, so a
            // reward is still delivered.
            reward = MoPubReward.success(item.getName(), Integer.valueOf(item.getValue()));
        } catch (Exception e) {
            reward = MoPubReward.success(item.getName(), 0);
        }
        if (mInteractionListener != null) {
            // The base wrapper turns this into an ad_rewarded event with the label and amount,
            // then forwards it to MoPub.
            mInteractionListener.onAdComplete(reward);
        }
    }

    @Override
    public void onAdNotAvailable() {
        if (mLoadListener != null) {
            mLoadListener.onAdLoadFailed(MoPubErrorCode.NETWORK_NO_FILL);
        }
    }

    @Override
    public void onAdAvailable() {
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

    /**
     * Goes to the interaction listener when one is set, which is always true after show has
     * wrapped it. Otherwise it is a load failure.
     */
    @Override
    public void onAdError(int errorCode) {
        logDebug("Ogury onAdError [errorCode: " + errorCode + "]");

        if (mInteractionListener != null) {
            mInteractionListener.onAdFailed(MoPubErrorCode.NO_FILL);
        } else if (mLoadListener != null) {
            mLoadListener.onAdLoadFailed(MoPubErrorCode.NO_FILL);
        }
    }

    /**
     * Nothing is released, so the video and activity stay in place and a later load reuses them.
     */
    @Override
    protected void onInvalidate() {
    }
}
