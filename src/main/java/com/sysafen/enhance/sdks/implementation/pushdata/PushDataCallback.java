package com.sysafen.enhance.sdks.implementation.pushdata;

/** Receives the data of a push that a push data SDK got. */
public interface PushDataCallback {
    /**
     * The data arrives as one string; parsing it is up to the receiver.
     */
    void onPushDataReceived(String data);
}
