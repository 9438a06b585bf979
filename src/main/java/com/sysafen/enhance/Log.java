package com.sysafen.enhance;

/**
 * Logging for Enhance: a thin wrapper around android.util.Log, so every class of the SDK logs
 * through one place.
 */
public class Log {

    /**
     * Only records that initialize ran. The log methods below write whether or not it did.
     */
    private static boolean initialized = false;

    public static void initialize() {
        initialized = true;
    }

    public static boolean isInitialized() {
        return initialized;
    }

    /**
     * Every level goes straight to android.util.Log with the caller's tag.
     */
    public static void d(String tag, String message) {
        android.util.Log.d(tag, message);
    }

    public static void d(String tag, String message, Throwable throwable) {
        android.util.Log.d(tag, message, throwable);
    }

    public static void i(String tag, String message) {
        android.util.Log.i(tag, message);
    }

    public static void e(String tag, String message) {
        android.util.Log.e(tag, message);
    }

    public static void e(String tag, String message, Throwable throwable) {
        android.util.Log.e(tag, message, throwable);
    }
}
