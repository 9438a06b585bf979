/*
 * Stand-in for MoPub's custom event base (com.mopub.mobileads.BaseAd). The MoPub SDK creates a
 * custom event by class name, initializes its network, loads it with the server extras and shows
 * it; internalLoad and internalShow are those steps, with the SDK's listeners.
 */
package com.mopub.mobileads;

import android.app.Activity;
import android.content.Context;

import com.mopub.common.LifecycleListener;

public abstract class BaseAd {

    protected AdLifecycleListener.LoadListener mLoadListener;
    protected AdLifecycleListener.InteractionListener mInteractionListener;
    boolean automaticImpressionAndClickTracking = true;

    protected abstract boolean checkAndInitializeSdk(Activity launcherActivity, AdData adData) throws Exception;

    protected abstract LifecycleListener getLifecycleListener();

    protected abstract String getAdNetworkId();

    protected abstract void load(Context context, AdData adData) throws Exception;

    protected abstract void show();

    protected abstract void onInvalidate();

    /**
     * Only stored here; in MoPub, false leaves impression and click tracking to the ad's listener
     * calls.
     */
    public void setAutomaticImpressionAndClickTracking(boolean enabled) {
        automaticImpressionAndClickTracking = enabled;
    }

    /** What the MoPub SDK does to load a custom event: initialize the network, then load. */
    public void internalLoad(Activity activity, AdData adData, AdLifecycleListener.LoadListener listener) throws Exception {
        mLoadListener = listener;
        checkAndInitializeSdk(activity, adData);
        load(activity, adData);
    }

    /** What the MoPub SDK does to show a loaded custom event. */
    public void internalShow(AdLifecycleListener.InteractionListener listener) {
        mInteractionListener = listener;
        show();
    }

    /** The MoPub SDK is done with the custom event. */
    public void internalInvalidate() {
        onInvalidate();
    }
}
