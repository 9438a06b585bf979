package com.sysafen.enhance.sdks.implementation.inapppayment;

/** Receives the result of one purchase attempt. */
public interface InAppPaymentPurchaseCallback {
    /**
     * Neither result carries details of the purchase or the failure.
     */
    void onPurchaseSuccess();

    void onPurchaseFailed();
}
