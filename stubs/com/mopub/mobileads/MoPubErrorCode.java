/* Stand-in for MoPub's error codes: those the custom events report. */
package com.mopub.mobileads;

public enum MoPubErrorCode {
    NO_FILL(0), NETWORK_NO_FILL(1), ADAPTER_CONFIGURATION_ERROR(2), FULLSCREEN_SHOW_ERROR(3);

    final int code;

    MoPubErrorCode(int code) {
        this.code = code;
    }

    public int getIntCode() {
        return code;
    }
}
