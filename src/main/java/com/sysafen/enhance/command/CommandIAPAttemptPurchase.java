/*
 * Runs an in-app purchase for the client SKU in the intent's "sku" extra. It tries each payment
 * SDK in the "inAppPayment" waterfall. If that waterfall is empty and "googleiap" is registered,
 * it first loads a one-entry default waterfall. An SDK qualifies when it is available and holds
 * the service SKU mapped from the client SKU. The iterator then records true and the purchase
 * starts. Success and failure come back later through the callback. If no SDK qualifies,
 * "onIAPPurchaseFailed" is dispatched at once.
 */
package com.sysafen.enhance.command;

import android.app.Activity;
import android.content.Intent;

import com.sysafen.enhance.Enhance;
import com.sysafen.enhance.Log;
import com.sysafen.enhance.sdks.SdkManagement;
import com.sysafen.enhance.sdks.implementation.InAppPaymentSdk;
import com.sysafen.enhance.sdks.implementation.inapppayment.InAppPaymentPurchaseCallback;
import com.sysafen.enhance.tracking.EnhanceEvent;
import com.sysafen.enhance.waterfall.EnhanceWaterfall;
import com.sysafen.enhance.waterfall.WaterfallData;
import com.sysafen.enhance.waterfall.WaterfallIterator;

public class CommandIAPAttemptPurchase extends Command {

    private static final String TAG = "enhance.sdk." + CommandIAPAttemptPurchase.class.getSimpleName();

    @Override
    public String getCommandName() {
        return "IAPAttemptPurchase";
    }

    @Override
    public void execute(Activity activity, Intent intent) {
        String clientSku = null;
        try {
            // If the intent has no extras, the exception is swallowed and clientSku stays null,
            // and the null is still passed on to each SDK's lookup.
            clientSku = intent.getExtras().getString("sku");
        } catch (Exception e) {
        }
        Log.d(TAG, "attempt iap with clientSku " + clientSku);


        EnhanceWaterfall<InAppPaymentSdk> sdkWaterfall = new EnhanceWaterfall<>(SdkManagement.inAppPaymentSdks, "inAppPayment");
        WaterfallData waterfallData = new WaterfallData(sdkWaterfall);

        WaterfallIterator<InAppPaymentSdk> waterfall = sdkWaterfall.getSdkWaterfall();
        // The iterator is rebuilt after setAsDefault, because the one already taken came from the
        // empty configuration.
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
            // Unavailable SDKs skip the lookup, leaving serviceSku null.
            if (sdk.isAvailable()) {
                serviceSku = sdk.findServiceSkuByClientSku(finalClientSku);
            }
            if (sdk.isAvailable() && sdk.hasSku(serviceSku)) {
                // The result is recorded before the asynchronous purchase starts, so getSdkResult
                // reflects only that an SDK qualified, not that the purchase succeeded.
                waterfall.storeResult(true);
                // Each callback logs a session event tagged with this SDK's id before notifying
                // the app, so the event shows which provider handled the purchase.
                sdk.attemptPurchase(new InAppPaymentPurchaseCallback() {
                    @Override
                    public void onPurchaseSuccess() {
                        Log.d(TAG, "onPurchaseSuccess");
                        EnhanceEvent.getInstance().logSessionEvent("e_iap_purchase_success", sdk.getSdkId());
                        Enhance.dispatchEventToApp("onIAPPurchaseSuccess");
                    }

                    @Override
                    public void onPurchaseFailed() {
                        Log.d(TAG, "onPurchaseFailed");
                        EnhanceEvent.getInstance().logSessionEvent("e_iap_purchase_failed", sdk.getSdkId());
                        Enhance.dispatchEventToApp("onIAPPurchaseFailed");
                    }
                }, serviceSku);
            } else {
                waterfall.storeResult(false);
            }
        }

        // When this check passes, the failure event is sent right away. Otherwise the app hears
        // only through the purchase callback.
        if (!waterfall.getSdkResult()) {
            Log.d(TAG, "no inapp is ready to use");
            Enhance.dispatchEventToApp("onIAPPurchaseFailed");
        }
    }
}
