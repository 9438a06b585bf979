package com.sysafen.enhance.sdks.implementation.inapppayment;

/** Receives the result of one consume attempt. */
public interface InAppPaymentConsumeCallback {
    /**
     * Neither result carries details of the purchase or the failure.
     */
    void onConsumeSuccess();

    void onConsumeFailed();
}
