/* Stand-in for Chartboost's error types (com.chartboost.sdk.Model.CBError): only what the adapters use. */
package com.chartboost.sdk.Model;

public class CBError {
    public enum CBImpressionError {
        NO_AD_FOUND, INTERNAL
    }

    public enum CBClickError {
        INTERNAL
    }
}
