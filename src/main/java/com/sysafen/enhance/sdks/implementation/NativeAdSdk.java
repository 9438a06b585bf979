package com.sysafen.enhance.sdks.implementation;

import co.enhance.nativeads.NativeAdData;
import co.enhance.nativeads.NativeAdsController;

import com.sysafen.enhance.Enhance;
import com.sysafen.enhance.sdks.implementation.core.Sdk;

/**
 * Base for native ad SDKs; subclasses fetch ads and report each loaded ad through
 * onNativeAdLoaded.
 */
public abstract class NativeAdSdk extends Sdk {
    @Override
    public String getSdkType() {
        return "NativeAd";
    }

    @Override
    public boolean autoEnable() {
        return true;
    }

    /**
     * Implemented by derived SDK to fetch ads.
     */
    public abstract void fetchAds(int count);

    /**
     * Called when a native ad is loaded; its assets are loaded before the controller is notified.
     */
    protected final void onNativeAdLoaded(final NativeAdData nativeAd) {
        // Assets load before the controller hears of the ad, so the controller only receives ads
        // whose assets are loaded; an ad whose assets never finish loading is never reported.
        nativeAd.loadAssets(Enhance.getForegroundActivity(), new NativeAdData.AssetsListener() {
            @Override
            public void onAssetsLoaded() {
                NativeAdsController.getInstance().onNativeAdLoaded(NativeAdSdk.this, nativeAd);
            }
        });
    }

    /**
     * Called when fetching a native ad fails.
     */
    protected final void onNativeAdUnavailable() {

    }

    /**
     * Every instance registers itself with the shared controller on construction, so creating a
     * subclass instance is enough to make it a native ad source.
     */
    public NativeAdSdk() {
        super();
        //Register the native ad sdk to the controller
        NativeAdsController.getInstance().registerNativeAdSdk(this);
    }

    /**
     * Native ads are offered only on touchscreen devices; the metadata helpers below return false,
     * null or 0 when this is false.
     */
    public static boolean canShow() {
        return Enhance.hasTouchscreen();
    }

    public static boolean getBooleanMetadata(String key) {
        return canShow() ? Enhance.getBooleanMetadata(key) : false;
    }

    public static String getStringMetadata(String key) { return canShow() ? Enhance.getStringMetadata(key) : null; }

    public static int getIntMetadata(String key) {
        return canShow() ? Enhance.getIntMetadata(key) : 0;
    }

    public static long getLongMetadataFromPrefixedString(String key) {
        return canShow() ? Enhance.getLongMetadataFromPrefixedString(key) : 0;
    }
}
