/*
 * Handles the "IAPRestorePurchases" command by calling refreshConnectorState on each available
 * payment SDK in the "inAppPayment" waterfall. When that waterfall is empty and "googleiap" is
 * registered, it first uses a one-entry default. It then dispatches one app event: success if any
 * SDK recorded true, failure otherwise.
 */
package com.sysafen.enhance.command;

import android.app.Activity;
import android.content.Intent;

import com.sysafen.enhance.Enhance;
import com.sysafen.enhance.Log;
import com.sysafen.enhance.sdks.SdkManagement;
import com.sysafen.enhance.sdks.implementation.InAppPaymentSdk;
import com.sysafen.enhance.waterfall.EnhanceWaterfall;
import com.sysafen.enhance.waterfall.WaterfallData;
import com.sysafen.enhance.waterfall.WaterfallIterator;

public class CommandIAPRestorePurchases extends Command {

    private static final String TAG = "enhance.sdk.CommandIAPIAPRestorePurchases";

    @Override
    public String getCommandName() {
        return "IAPRestorePurchases";
    }

    @Override
    public void execute(Activity activity, Intent intent) {
        Log.d(TAG, "IAPRestorePurchases Command");

        EnhanceWaterfall<InAppPaymentSdk> sdkWaterfall = new EnhanceWaterfall<>(SdkManagement.inAppPaymentSdks, "inAppPayment");
        WaterfallData waterfallData = new WaterfallData(sdkWaterfall);
        WaterfallIterator<InAppPaymentSdk> waterfall = sdkWaterfall.getSdkWaterfall();
        // The default waterfall is loaded and saved, then the iterator is fetched again so it sees
        // the new entry.
        if (!waterfall.hasNextSdk() && SdkManagement.inAppPaymentSdks.has("googleiap")) {
            waterfallData.loadFromJson("[{googleiap: 1}]");
            waterfallData.setAsDefault();
            waterfall = sdkWaterfall.getSdkWaterfall();
        }
        while (waterfall.hasNextSdk()) {
            final InAppPaymentSdk sdk = waterfall.nextSdk();
            Log.d(TAG, "Restore for: " + sdk.getSdkName());

            // Only availability is checked here; no SKU is needed to restore.
            if (sdk.isAvailable()) {
                waterfall.storeResult(true);
                sdk.refreshConnectorState();
            } else {
                waterfall.storeResult(false);
            }
        }

        if (!waterfall.getSdkResult()) {
            Log.d(TAG, "no inapp is ready to use");
            Enhance.dispatchEventToApp("onIAPRestorePurchasesFailed");
        } else {
            // Sent as soon as the refresh calls return. It means at least one SDK was refreshed,
            // not that any purchase was actually restored.
            Enhance.dispatchEventToApp("onIAPRestorePurchasesSuccess");
        }
    }
}
