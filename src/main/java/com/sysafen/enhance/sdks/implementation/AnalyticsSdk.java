package com.sysafen.enhance.sdks.implementation;

import com.sysafen.enhance.sdks.implementation.core.Sdk;

import java.util.HashMap;
import java.util.Map;

/** Interface to control an analytics partner SDK */
public abstract class AnalyticsSdk extends Sdk {

    /**
     * Key names for entries in the extraParams map passed to logPurchaseEvent.
     */
    public final static String IAP_EXTRA_QUANTITY = "quantity";
    public final static String IAP_EXTRA_GOOGLE_PURCHASE_DATA = "purchaseData";
    public final static String IAP_EXTRA_GOOGLE_DATA_SIGNATURE = "dataSignature";

    public AnalyticsSdk() {}

    @Override
    public final String getSdkType() { return "Analytics"; }

    /** Start (keep alive) analytics SDKs if needed
     *  Eg to capture certain analytics events such as screen transitions and purchases
     */
    public void beginSession() {}

    /** Start (keep alive) analytics SDKs if needed.
     *
     * An empty Map argument is an allowable parameter.
     *
     * @param params Map of key-value pairs to be sent to analytics platform
     *
     */
    public void beginSession(Map<String, String> params) {}

    /** Stop analytics SDKs if desired.
     */
    public void endSession() {}

    /** Stop analytics SDKs if desired.
     *
     *  See beginSession(Map) for general advice and formatting instructions.
     */
    public void endSession(Map<String, String> params) {}

    /**
     * Every analytics SDK must handle custom events; the session and purchase methods default to
     * doing nothing.
     */
    public abstract void logCustomEvent(String name);

    public abstract void logCustomEvent(String name, Map<String, String> params);

    /** Redirect the purchase event to analytics.
     *
     *  If the analytics partner does not handle purchase events, the default implementation does nothing.
     */
    public void logPurchaseEvent(String productId, String currencyCode, double price, HashMap<String, String> extraParams) {

    }
}
