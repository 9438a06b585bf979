package com.sysafen.enhance.connector;

/**
 * JNI bridge to a native (C++) game: FglEnhance passes Enhance events to it when JNI is enabled.
 * The native side belongs to the game.
 */
public class fglenhancejni {

    /**
     * Calling this before the game's native library is loaded throws UnsatisfiedLinkError.
     */
    public static native void onEnhanceEvent(int eventType, String data, int value1, int value2, int value3);
}
