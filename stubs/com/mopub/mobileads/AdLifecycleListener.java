/* Stand-in for MoPub's listeners of a custom event's load and of its shown ad. */
package com.mopub.mobileads;

import com.mopub.common.MoPubReward;

public interface AdLifecycleListener {

    interface LoadListener {
        void onAdLoaded();

        void onAdLoadFailed(MoPubErrorCode errorCode);
    }

    interface InteractionListener {
        void onAdShown();

        void onAdDismissed();

        void onAdFailed(MoPubErrorCode errorCode);

        void onAdImpression();

        void onAdComplete(MoPubReward reward);

        void onAdClicked();
    }
}
