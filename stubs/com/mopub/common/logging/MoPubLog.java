/* Stand-in for MoPub's log: writes adapter events and messages to the Android log. */
package com.mopub.common.logging;

import android.util.Log;

import java.util.Arrays;

public class MoPubLog {

    public enum AdapterLogEvent {
        LOAD_FAILED, SHOW_ATTEMPTED
    }

    public static void log(Object... parts) {
        Log.d("MoPub", Arrays.toString(parts));
    }

    public static void d(String message) {
        Log.d("MoPub", message);
    }
}
