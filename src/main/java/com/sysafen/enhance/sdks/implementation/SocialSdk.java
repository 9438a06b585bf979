package com.sysafen.enhance.sdks.implementation;

import com.sysafen.enhance.sdks.implementation.core.Sdk;

/** Base class of a Social partner SDK */
public abstract class SocialSdk extends Sdk {

    /**
     * Final, so every Social SDK reports the same type string.
     */
    @Override
    public final String getSdkType() { return "Social"; }
}
