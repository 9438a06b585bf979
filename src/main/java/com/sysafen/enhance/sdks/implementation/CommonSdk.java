/*
 * Serves as the base for SDKs in the common category. It keeps a set of data-consent observers
 * that subclasses notify through dataConsentChangedToObservers, and it turns on auto-enable, so
 * inclusion in a collection enables it immediately.
 */
package com.sysafen.enhance.sdks.implementation;

import co.enhance.core.DataConsent;

import com.sysafen.enhance.sdks.implementation.core.Sdk;

import java.util.HashSet;
import java.util.Set;

/** Base class for SDK management */
public abstract class CommonSdk extends Sdk {

    public interface DataConsentObserver {
        void onStatusChanged(DataConsent.Status status, DataConsent.Status subsystemStatus);
    }

    /** Constructor for CommonSdk */
    public CommonSdk() {}

    /**
     * Being a HashSet, adding the same observer twice registers it once, and the order of
     * notification is unspecified.
     */
    private Set<DataConsentObserver> dataConsentObservers = new HashSet<>();

    public void addDataConsentObserver(DataConsentObserver observer) {
        try {
            dataConsentObservers.add(observer);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void removeDataConsentObserver(DataConsentObserver observer) {
        try {
            if (dataConsentObservers.contains(observer)) {
                dataConsentObservers.remove(observer);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The try wraps the whole loop, so an exception from one observer stops notification of the
     * rest. Adding or removing observers from inside a callback also ends the loop this way.
     */
    protected void dataConsentChangedToObservers(DataConsent.Status status, DataConsent.Status subsystemStatus) {
        try {
            for (DataConsentObserver observer : dataConsentObservers) {
                observer.onStatusChanged(status, subsystemStatus);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Returns true if the SDK has been configured after the call to init() */
    public abstract boolean isConfigured();

    @Override
    public final String getSdkType() { return "CommonSdk"; }

    @Override
    public boolean autoEnable() {
        return true;
    }

}
