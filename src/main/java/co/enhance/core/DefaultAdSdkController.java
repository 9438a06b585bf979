package co.enhance.core;

import com.sysafen.enhance.Log;

import org.json.JSONObject;

/**
 * The default ad SDK from the server config ("defaultAdSdk": {"sdkId", "frequency"}): while it is
 * set, ad waterfalls keep its id out of the server levels and add it as their own level, first
 * on every "frequency"-th ad request, last otherwise.
 */
public class DefaultAdSdkController {

    private static final String TAG = "enhance.sdk.DefaultAdSdk";
    private static DefaultAdSdkController instance;

    private String defaultSdkId;
    private int frequency;
    private int impressions;
    private boolean retryFirst;

    public static synchronized DefaultAdSdkController getInstance() {
        // Lazily created under the class lock.
        if (instance == null) instance = new DefaultAdSdkController();
        return instance;
    }

    public synchronized void setConfigFromJson(JSONObject config) {
        String sdkId = config.optString("sdkId", "");
        // An empty sdkId or "enabled": false turns the default SDK off. "enabled" defaults to
        // true.
        defaultSdkId = sdkId.isEmpty() || !config.optBoolean("enabled", true) ? null : sdkId;
        // Example: frequency 3 puts the default SDK first on requests 3, 6, 9. 1, the default,
        // means every request. Zero or below means it only goes first on retries.
        frequency = config.optInt("frequency", 1);
        // A new config restarts the count and drops any pending retry.
        impressions = 0;
        retryFirst = false;
        Log.d(TAG, "default ad sdk: " + defaultSdkId + ", frequency: " + frequency);
    }

    public synchronized boolean isEnabled() {
        return defaultSdkId != null;
    }

    public synchronized String getDefaultSdkId() {
        return defaultSdkId;
    }

    /**
     * Counts one ad request; true when the default SDK goes first this time, which is every
     * "frequency"-th request, and the next one again after a first try that failed.
     */
    public synchronized boolean takeAdImpression() {
        if (!isEnabled()) return false;
        impressions++;
        boolean first = retryFirst || (frequency > 0 && impressions % frequency == 0);
        // A retry lasts for a single request.
        retryFirst = false;
        return first;
    }

    /** Result of a request on which the default SDK went first. */
    public synchronized void onShowRequestResult(boolean result) {
        // false makes the next takeAdImpression return true.
        retryFirst = !result;
    }
}
