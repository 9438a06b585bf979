package co.enhance.nativeads;

import com.sysafen.enhance.Log;
import com.sysafen.enhance.sdks.implementation.NativeAdSdk;

import java.util.ArrayList;
import java.util.List;

/** Collects the native ad SDKs, asks them for ads when started and keeps the ads they load. */
public class NativeAdsController {

    private static final String TAG = "enhance.sdk.NativeAdsController";
    /**
     * Created lazily by getInstance, under the class lock.
     */
    private static NativeAdsController instance;

    private final List<NativeAdSdk> sdks = new ArrayList<>();
    private final List<NativeAdData> loadedAds = new ArrayList<>();
    private boolean started;

    public static synchronized NativeAdsController getInstance() {
        if (instance == null) instance = new NativeAdsController();
        return instance;
    }

    /** True when some native ad SDK is registered. */
    public static boolean isAvailable() {
        return !getInstance().sdks.isEmpty();
    }

    /** Asks each registered SDK for one ad; runs once. */
    public static void start() {
        NativeAdsController controller = getInstance();
        // Calls after the first return at once, even if more SDKs registered since.
        if (controller.started) return;
        controller.started = true;
        for (NativeAdSdk sdk : controller.sdks) {
            Log.d(TAG, "fetch native ads from " + sdk.getSdkId());
            // Each registered SDK is asked for exactly one ad.
            sdk.fetchAds(1);
        }
    }

    public void registerNativeAdSdk(NativeAdSdk sdk) {
        // Registering an equal SDK again keeps a single entry, so it is not asked for ads twice.
        if (!sdks.contains(sdk)) sdks.add(sdk);
    }

    public void onNativeAdLoaded(NativeAdSdk sdk, NativeAdData nativeAd) {
        Log.d(TAG, "native ad loaded by " + sdk.getSdkId());
        // Ads are kept in the order they loaded, from any SDK.
        loadedAds.add(nativeAd);
    }
}
