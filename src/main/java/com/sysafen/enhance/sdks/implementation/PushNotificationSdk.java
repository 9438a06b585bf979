package com.sysafen.enhance.sdks.implementation;

import com.sysafen.enhance.sdks.implementation.core.Sdk;

/** Base class of a PushNotification partner SDK */
public abstract class PushNotificationSdk extends Sdk {

    /**
     * Final, so every PushNotification SDK reports the same type string.
     */
    @Override
    public final String getSdkType() { return "PushNotification"; }
}
