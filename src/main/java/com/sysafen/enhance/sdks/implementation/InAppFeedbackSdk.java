package com.sysafen.enhance.sdks.implementation;

import com.sysafen.enhance.sdks.implementation.core.Sdk;

/** Interface to control an in-app feedback partner SDK */
public abstract class InAppFeedbackSdk extends Sdk {

    @Override
    public final String getSdkType() { return "InAppFeedback"; }

    /** Displays the in app feedback ui */
    public abstract void showUi();

    /** Forces the in app feedback ui to hide */
    public abstract void forceHideUi();
}
