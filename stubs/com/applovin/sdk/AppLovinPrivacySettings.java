/* Stand-in for AppLovin's privacy settings: the user's consent, kept per process. */
package com.applovin.sdk;

import android.content.Context;

public class AppLovinPrivacySettings {

    static Boolean hasUserConsent;

    public static void setHasUserConsent(boolean consent, Context context) {
        hasUserConsent = consent;
    }
}
