package com.sysafen.enhance.sdks.implementation;

import com.sysafen.enhance.sdks.implementation.core.Sdk;

/** Base class of a Zerocode partner SDK */
public abstract class ZerocodeSdk extends Sdk {

    /**
     * Final, so every Zerocode SDK reports the same type string.
     */
    @Override
    public final String getSdkType() { return "Zerocode"; }
}
