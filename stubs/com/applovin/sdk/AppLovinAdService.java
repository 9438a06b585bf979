/* Stand-in for AppLovin's ad service: loads the next ad of a size for the SDK's key. */
package com.applovin.sdk;

import android.os.Handler;
import android.os.Looper;

public class AppLovinAdService {

    /** AppLovin's "no fill" error code. */
    public static final int NO_FILL = 204;
    public static final int INVALID_KEY = -300;

    final AppLovinSdk sdk;

    AppLovinAdService(AppLovinSdk sdk) {
        this.sdk = sdk;
    }

    public void loadNextAd(final AppLovinAdSize size, final AppLovinAdLoadListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> {
            int error = sdk.loadError();
            if (error != 0) {
                listener.failedToReceiveAd(error);
                return;
            }
            listener.adReceived(new AppLovinAd(sdk.sdkKey));
        });
    }
}
