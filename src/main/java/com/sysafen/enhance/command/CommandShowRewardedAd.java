/*
 * Shows a rewarded ad for a placement and passes the reward outcome to the app as events. The
 * placement extra is mapped to a Placement enum for the SDK availability check and lowercased for
 * waterfall targeting. Once canShow allows it, each SDK that reports availability is marked a
 * success and its showRewardedAd is posted to the UI thread with a callback that turns grant,
 * decline or unavailability into app events. If no SDK succeeds, the app receives both
 * onRewardUnavailable and sdkOnFailedToShow.
 */
package com.sysafen.enhance.command;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import co.enhance.core.DefaultAdSdkController;

import com.sysafen.enhance.Enhance;
import com.sysafen.enhance.Log;
import com.sysafen.enhance.sdks.SdkManagement;
import com.sysafen.enhance.sdks.implementation.RewardedAdSdk;
import com.sysafen.enhance.sdks.implementation.rewarded.Placement;
import com.sysafen.enhance.sdks.implementation.rewarded.RewardCallback;
import com.sysafen.enhance.sdks.implementation.rewarded.RewardType;
import com.sysafen.enhance.tracking.EnhanceEvent;
import com.sysafen.enhance.waterfall.EnhanceWaterfall;
import com.sysafen.enhance.waterfall.WaterfallData;
import com.sysafen.enhance.waterfall.WaterfallIterator;

public class CommandShowRewardedAd extends Command {

    private static final String TAG = "enhance.sdk.CommandShowRewardedAd";

    public String getCommandName() {
        return "showRewardedAd";
    }

    public void execute(final Activity activity, Intent intent) {

        String placementStr = null;
        try{
            placementStr = intent.getExtras().getString("placement");
        } catch(Exception e) {}

        Placement placement;
        // Matching is exact and case-sensitive, so "success" or a null or unknown string yields
        // NEUTRAL. Example: "SUCCESS" gives Placement.SUCCESS here and "success" for waterfall
        // targeting.
        if (placementStr != null && placementStr.equals("SUCCESS"))
            placement = Placement.SUCCESS;
        else if (placementStr != null && placementStr.equals("HELPER"))
            placement = Placement.HELPER;
        else if (placementStr != null && placementStr.equals("SURVEY_PLACEMENT"))
            placement = Placement.SURVEY_PLACEMENT;
        else
            placement = Placement.NEUTRAL;

        // normalize placement for waterfall targeting
        placementStr = placementStr != null ? placementStr.toLowerCase() : null;

        // When showing is not allowed, the app gets onRewardUnavailable but not sdkOnFailedToShow.
        if (!RewardedAdSdk.canShow()) {
            Log.d(TAG, "not allowed to show rewarded ads");
            Enhance.dispatchEventToApp("onRewardUnavailable");
            Enhance.showDebugToast("Not allowed to show rewarded ads");
            return;
        }

        Log.d(TAG, "show rewarded ad with placement " + placementStr);

        boolean skipDefaultFrequencyChecks = DefaultAdSdkController.getInstance().takeAdImpression();
        EnhanceWaterfall waterfall = new EnhanceWaterfall<RewardedAdSdk>(SdkManagement.rewardedAdSdks, "rewardedAd", skipDefaultFrequencyChecks);
        WaterfallData data = new WaterfallData(waterfall, placementStr);

        WaterfallIterator itr = waterfall.getSdkWaterfall();
        while (itr.hasNextSdk()) {
            final RewardedAdSdk sdk = (RewardedAdSdk)itr.nextSdk();

            // Availability is checked with the enum placement, while the waterfall was built with
            // the lowercased string.
            if (sdk.isAvailable(placement)) {
                Log.d(TAG, "rewarded ad available for " + sdk.getSdkName());
                itr.storeResult(true);
                // The final copy lets the anonymous Runnable capture placement, which is
                // reassigned above and so cannot be captured directly.
                final Placement finalPlacement = placement;
                // The show happens later on the UI thread, so the stored true result reflects
                // availability only, and execute returns before the ad appears.
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        sdk.showRewardedAd(new RewardCallback() {
                            public void onRewardGranted(int rewardValue, RewardType rewardType) {
                                Log.d(TAG, "onRewardGranted, rewardValue: " + rewardValue + ", rewardType: " + rewardType);
                                // The grant is recorded as a session event tagged with the SDK id
                                // before the app is told the value, type and SDK id.
                                EnhanceEvent.getInstance().logSessionEvent("e_reward_grant", sdk.getSdkId());

                                Bundle extras = new Bundle();
                                extras.putInt("rewardValue", rewardValue);
                                extras.putString("rewardType", rewardType.toString());
                                extras.putString("sdkId", sdk.getSdkId());
                                Enhance.dispatchEventToApp("onRewardGranted", extras);
                            }
                            public void onRewardDeclined() {
                                Log.d(TAG, "onRewardDeclined");
                                Enhance.dispatchEventToApp("onRewardDeclined");
                            }
                            public void onRewardUnavailable() {
                                Log.d(TAG, "onRewardUnavailable");
                                Enhance.dispatchEventToApp("onRewardUnavailable");
                            }
                        }, finalPlacement);
                    }
                });
            }
            else {
                itr.storeResult(false);
            }
        }

        // This branch runs when getSdkResult reports no success, for example when no SDK was
        // available or the waterfall yielded none.
        if (!itr.getSdkResult()) {

            Log.d(TAG, "no rewarded ad is ready to show");
            Enhance.dispatchEventToApp("onRewardUnavailable");
            Enhance.showDebugToast("No rewarded ad ready");

            Bundle extras = new Bundle();
            extras.putString("sdkId", "any");
            extras.putString("sdkType", "RewardedAd");
            extras.putString("sdkVersion", "any");
            Enhance.dispatchEventToApp("sdkOnFailedToShow", extras);
        }
    }

}
