/* Stand-in for AppLovin's interstitial factory: its dialog shows an ad as an ad screen. */
package com.applovin.adview;

import android.app.Activity;
import android.content.Context;

import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdClickListener;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinSdk;

import standin.AdScreen;

public class AppLovinInterstitialAd {

    public static AppLovinInterstitialAdDialog create(AppLovinSdk sdk, final Context context) {
        return new AppLovinInterstitialAdDialog() {
            AppLovinAdDisplayListener displayListener;
            AppLovinAdClickListener clickListener;

            public void setAdDisplayListener(AppLovinAdDisplayListener listener) {
                displayListener = listener;
            }

            public void setAdClickListener(AppLovinAdClickListener listener) {
                clickListener = listener;
            }

            public void showAndRender(final AppLovinAd ad) {
                if (!(context instanceof Activity) || ad == null) return;
                AdScreen.show((Activity) context, "AppLovin interstitial", () -> {
                    if (clickListener != null) clickListener.adClicked(ad);
                }, watched -> {
                    if (displayListener != null) displayListener.adHidden(ad);
                });
                if (displayListener != null) displayListener.adDisplayed(ad);
            }
        };
    }
}
