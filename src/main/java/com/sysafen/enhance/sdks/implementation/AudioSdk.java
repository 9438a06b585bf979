package com.sysafen.enhance.sdks.implementation;

import com.sysafen.enhance.sdks.implementation.core.Sdk;

/** Base class of a Audio partner SDK */
public abstract class AudioSdk extends Sdk {

    /**
     * Final, so every Audio SDK reports the same type string.
     */
    @Override
    public final String getSdkType() { return "Audio"; }
}
