package com.sysafen.enhance.sdks.implementation;

import com.sysafen.enhance.sdks.implementation.core.Sdk;

/** Base class of a CrashReporting partner SDK */
public abstract class CrashReportingSdk extends Sdk {

    /**
     * Final, so every CrashReporting SDK reports the same type string.
     */
    @Override
    public final String getSdkType() { return "CrashReporting"; }
}
