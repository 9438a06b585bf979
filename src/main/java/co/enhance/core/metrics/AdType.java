package co.enhance.core.metrics;

/** The ad formats whose lifecycle is measured. */
public enum AdType {
    /**
     * Banner also covers overlay SDKs, as AdLifecycleMetrics.onRequest maps them.
     */
    Interstitial, Rewarded, Banner
}
