/*
 * Consumes a purchased item for the client SKU in the intent's "sku" extra. It runs the
 * "inAppPayment" waterfall of payment SDKs, falling back to a single "googleiap" entry when the
 * configured waterfall is empty and that SDK is registered. Each available SDK that holds the
 * mapped service SKU is marked as a success and told to consume it. The outcome is reported
 * through the callback's session event and app event. If no SDK qualifies, "onIAPConsumeFailed" is
 * dispatched at once.
 */
package com.sysafen.enhance.command;

import android.app.Activity;
import android.content.Intent;

import com.sysafen.enhance.Enhance;
import com.sysafen.enhance.Log;
import com.sysafen.enhance.sdks.SdkManagement;
import com.sysafen.enhance.sdks.implementation.InAppPaymentSdk;
import com.sysafen.enhance.sdks.implementation.inapppayment.InAppPaymentConsumeCallback;
import com.sysafen.enhance.tracking.EnhanceEvent;
import com.sysafen.enhance.waterfall.EnhanceWaterfall;
import com.sysafen.enhance.waterfall.WaterfallData;
import com.sysafen.enhance.waterfall.WaterfallIterator;

public class CommandIAPConsume extends Command {

    private static final String TAG = "enhance.sdk." + CommandIAPConsume.class.getSimpleName();

    @Override
    public String getCommandName() {
        return "IAPConsume";
    }

    @Override
    public void execute(Activity activity, Intent intent) {
        String clientSku = null;
        try {
            // A missing extras bundle throws, and the swallowed exception leaves clientSku null.
            clientSku = intent.getExtras().getString("sku");
        } catch (Exception e) {
        }
        Log.d(TAG, "attempt iap with clientSku " + clientSku);


        EnhanceWaterfall<InAppPaymentSdk> sdkWaterfall = new EnhanceWaterfall<>(SdkManagement.inAppPaymentSdks, "inAppPayment");
        WaterfallData waterfallData = new WaterfallData(sdkWaterfall);

        WaterfallIterator<InAppPaymentSdk> waterfall = sdkWaterfall.getSdkWaterfall();
        // Loading the default entry alone does not change the existing iterator, so a fresh one is
        // fetched from the same waterfall.
        if (!waterfall.hasNextSdk() && SdkManagement.inAppPaymentSdks.has("googleiap")) {
            waterfallData.loadFromJson("[{googleiap: 1}]");
            waterfallData.setAsDefault();
            waterfall = sdkWaterfall.getSdkWaterfall();
        }
        final String finalClientSku = clientSku;
        while (waterfall.hasNextSdk()) {
            final InAppPaymentSdk sdk = waterfall.nextSdk();
            Log.d(TAG, "IAP available for " + sdk.getSdkName());
            String serviceSku = null;
            // serviceSku remains null for unavailable SDKs; the availability check is repeated
            // below before hasSku is consulted.
            if (sdk.isAvailable()) {
                serviceSku = sdk.findServiceSkuByClientSku(finalClientSku);
            }
            if (sdk.isAvailable() && sdk.hasSku(serviceSku)) {
                // true marks only that consumption was started. The success or failure of the
                // consume itself arrives later via the callback.
                waterfall.storeResult(true);
                // The callback holds the final sdk reference, so each logged event carries the id
                // of the SDK that ran the consume.
                sdk.consume(new InAppPaymentConsumeCallback() {
                    @Override
                    public void onConsumeSuccess() {
                        Log.d(TAG, "onConsumeSuccess");
                        EnhanceEvent.getInstance().logSessionEvent("e_iap_consume_success", sdk.getSdkId());
                        Enhance.dispatchEventToApp("onIAPConsumeSuccess");
                    }

                    @Override
                    public void onConsumeFailed() {
                        Log.d(TAG, "onConsumeFailed");
                        EnhanceEvent.getInstance().logSessionEvent("e_iap_consume_failed", sdk.getSdkId());
                        Enhance.dispatchEventToApp("onIAPConsumeFailed");
                    }
                }, serviceSku);
            } else {
                waterfall.storeResult(false);
            }
        }

        // Runs synchronously after the loop; it fires only when no SDK recorded true.
        if (!waterfall.getSdkResult()) {
            Log.d(TAG, "no inapp is ready to use");
            Enhance.dispatchEventToApp("onIAPConsumeFailed");
        }
    }
}
