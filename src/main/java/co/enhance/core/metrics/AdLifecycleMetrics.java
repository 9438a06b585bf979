package co.enhance.core.metrics;

import java.util.Date;
import java.util.EnumMap;
import java.util.Map;

/** When ads of each format were last requested from a network. */
public class AdLifecycleMetrics {

    /**
     * One time per format: each request replaces the previous one, so only the latest is kept.
     */
    private static final Map<AdType, Date> latestRequestEventTimes = new EnumMap<>(AdType.class);

    /** Records a request (load) of an SDK of the given SDK type, if that type is an ad format. */
    public static synchronized void onRequest(String sdkType) {
        AdType adType = null;
        // Only these three SDK type strings map to a format. Any other type, or null, records
        // nothing, and "Overlay" counts as Banner.
        if ("InterstitialAd".equals(sdkType)) adType = AdType.Interstitial;
        else if ("RewardedAd".equals(sdkType)) adType = AdType.Rewarded;
        else if ("Overlay".equals(sdkType)) adType = AdType.Banner;
        if (adType != null) latestRequestEventTimes.put(adType, new Date());
    }

    /** The time of the latest request of that format, or null if there was none. */
    public static synchronized Date getLatestRequestEventTime(AdType adType) {
        return latestRequestEventTimes.get(adType);
    }
}
