package com.mopub.mobileads.enhance.core;

import android.os.Bundle;

import com.sysafen.enhance.Enhance;

import java.util.Map;

/**
 * Joins MoPub's custom events to Enhance: whether MoPub's server disabled a network, and their ad
 * events sent to the game as Enhance's ad events.
 */
public class MoPubHelper {

    /** A network is disabled when its server extras say "disabled": "true". */
    public static boolean isAdNetworkDisabled(String sdkId, Map<String, String> serverExtras) {
        // sdkId is not consulted. Only a "disabled" extra of "true", in any letter case, disables,
        // and null extras mean enabled.
        return serverExtras != null && "true".equalsIgnoreCase(serverExtras.get("disabled"));
    }

    /**
     * "ad_loading", "ad_ready", "ad_nofill", "ad_showing", "ad_complete", "ad_clicked" and
     * "ad_error" reach the game's ad lifecycle callbacks; "ad_rewarded" is a granted reward.
     */
    public static void dispatchAdEvent(String sdkId, String adType, String placement, String eventName, String reason, Map<String, String> extras) {
        Bundle bundle = new Bundle();
        bundle.putString("sdkId", sdkId);
        bundle.putString("sdkType", adType);
        // Holds the fixed "mopub" rather than a version number.
        bundle.putString("sdkVersion", "mopub");
        bundle.putString("placement", placement);
        if (reason != null) bundle.putString("reason", reason);
        String type;
        switch (eventName) {
            case "ad_loading": type = "sdkOnLoading"; break;
            case "ad_ready": type = "sdkOnReady"; break;
            case "ad_nofill": type = "sdkOnUnavailable"; break;
            case "ad_showing": type = "sdkOnShowing"; break;
            case "ad_complete": type = "sdkOnCompleted"; break;
            case "ad_clicked": type = "sdkOnClicked"; break;
            // An ad error is reported to the game as a failure to show, not to load.
            case "ad_error": type = "sdkOnFailedToShow"; break;
            case "ad_rewarded":
                type = "onRewardGranted";
                // Missing extras, a missing amount or a non-integer amount all give 0; for example
                // "10" gives 10 and "ten" gives 0.
                bundle.putInt("rewardValue", parseAmount(extras == null ? null : extras.get("reward_amount")));
                // "coins" in any case gives COINS; any other label, or none, gives ITEM.
                bundle.putString("rewardType", extras != null && "coins".equalsIgnoreCase(extras.get("reward_label")) ? "COINS" : "ITEM");
                break;
            // Unknown event names dispatch nothing.
            default: return;
        }
        Enhance.dispatchEventToApp(type, bundle);
    }

    static int parseAmount(String amount) {
        try {
            return Integer.parseInt(amount);
        } catch (Exception e) {
            return 0;
        }
    }
}
