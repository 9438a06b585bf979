/* Stand-in for Facebook Audience Network's settings: the test mode flag. */
package com.facebook.ads;

public class AdSettings {

    static boolean testMode;

    public static void setTestMode(boolean enabled) {
        testMode = enabled;
    }
}
