/*
 * Stand-in for Google Mobile Ads' interstitial (com.google.android.gms.ads.InterstitialAd): loads
 * for its ad unit, shows a loaded ad as an ad screen and calls the listeners as the SDK does.
 */
package com.google.android.gms.ads;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import standin.AdScreen;

public class InterstitialAd {

    final Context context;
    String adUnitId;
    AdListener adListener = new AdListener() {};
    OnPaidEventListener paidEventListener;
    AdRequest loadedRequest;
    ResponseInfo responseInfo;

    public InterstitialAd(Context context) {
        this.context = context;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener listener) {
        adListener = listener;
    }

    public void setOnPaidEventListener(OnPaidEventListener listener) {
        paidEventListener = listener;
    }

    public ResponseInfo getResponseInfo() {
        return responseInfo;
    }

    public void loadAd(final AdRequest request) {
        // An unset ad unit id is reported as an invalid request through the listener here, while
        // the SDK throws when loadAd runs before setAdUnitId.
        new Handler(Looper.getMainLooper()).post(() -> {
            int error = StandInAds.loadError(adUnitId, request);
            if (error != 0) {
                adListener.onAdFailedToLoad(error);
                return;
            }
            loadedRequest = request;
            responseInfo = StandInAds.responseInfo();
            adListener.onAdLoaded();
        });
    }

    public void show() {
        if (loadedRequest == null || !(context instanceof Activity)) return;
        final AdRequest request = loadedRequest;
        loadedRequest = null;
        AdScreen.show((Activity) context, "AdMob interstitial", () -> adListener.onAdLeftApplication(), watched -> adListener.onAdClosed());
        adListener.onAdOpened();
        if (paidEventListener != null) paidEventListener.onPaidEvent(StandInAds.paidValue(request));
    }
}
