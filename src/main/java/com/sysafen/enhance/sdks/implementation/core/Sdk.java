/*
 * Holds the state that Enhance keeps for each partner SDK: whether it has started, its data
 * consent status and how that consent was given, its configuration map, and a one-shot listener
 * for its own consent dialog. canInitializeSdk gates start-up on consent and the waterfall config.
 * initializeSdk runs initializeSdkImpl at most once and logs an exception or error instead of
 * throwing it. Configuration from setSdkConfiguration or onWaterfallSdkConfigReceived reaches
 * subclasses as a copy, followed by an invalidate. Lifecycle hooks are empty for subclasses to
 * override, and the protected onSdk* methods send app events tagged with the SDK's id, type and
 * version.
 */
package com.sysafen.enhance.sdks.implementation.core;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

import co.enhance.core.DataConsent;
import co.enhance.core.EnhanceHelper;
import co.enhance.core.metrics.AdLifecycleMetrics;

import com.sysafen.enhance.Enhance;
import com.sysafen.enhance.Log;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONObject;

/**
 * Base class of every partner SDK. Enhance forwards the activity and application lifecycle to
 * it, decides when it may initialize (data consent, waterfall SDK config), keeps its consent
 * decision and its configuration, and turns its ad events into app events.
 */
public abstract class Sdk {

    /** Why an SDK is asked to reread its state. */
    public enum InvalidateReason {
        /**
         * The only reason; it follows each configuration update.
         */
        CHANGED_IDENTIFIERS
    }

    /**
     * Set before initializeSdkImpl runs, so a start that threw still counts as initialized and is
     * not retried.
     */
    private boolean sdkInitialized;
    /**
     * True once onWaterfallSdkConfigReceived has run, whether the download succeeded or not.
     */
    private boolean waterfallSdkConfigReceived;
    /**
     * Stays UNKNOWN until a decision or a waiting dialog is set; canInitializeSdk holds back a
     * consent-requiring SDK while it is UNKNOWN.
     */
    private DataConsent.Status dataConsentStatus = DataConsent.Status.UNKNOWN;
    /**
     * Remains API unless a decision ends an SDK_DIALOG_WAITING status or setDataConsentGivenType
     * changes it.
     */
    private DataConsent.Type dataConsentGivenType = DataConsent.Type.API;
    private EnhanceHelper.OnDataConsentOptInComplete dataConsentOptInCompleteListener;
    /**
     * The game's values and the downloaded waterfall values share this map, and a later put
     * overwrites an earlier one with the same key.
     */
    private final HashMap<String, String> sdkConfiguration = new HashMap<>();

    public abstract String getSdkType();

    public abstract String getSdkId();

    public abstract String getSdkName();

    public abstract String getSdkVersion();

    /** Starts the partner SDK; runs once, from initializeSdk. */
    protected abstract void initializeSdkImpl();

    /** Whether SdkCollection enables this SDK as soon as it is included. */
    public boolean autoEnable() {
        return false;
    }

    public void enable() {
        // Enabling only hands this object to Enhance.registerSdk; nothing here starts the partner
        // SDK.
        Enhance.registerSdk(this);
    }

    public boolean isSdkInitialized() {
        return sdkInitialized;
    }

    /**
     * An SDK that requires data consent waits for a consent status other than UNKNOWN; one that
     * requires its waterfall SDK config waits until the download has answered.
     */
    public boolean canInitializeSdk() {
        // SDK_DIALOG_WAITING is not UNKNOWN, so an SDK may initialize while its own dialog is
        // still open.
        if (requiresDataConsent() && getDataConsentStatus() == DataConsent.Status.UNKNOWN) {
            return false;
        }
        // For example, an SDK that requires the waterfall config and has none yet gets false even
        // with consent given; either check alone can hold initialization back.
        return !requiresWaterfallSdkConfigToInit() || waterfallSdkConfigReceived;
    }

    public void initializeSdk() {
        // The guard, together with setting the flag before the impl call, makes this idempotent,
        // even if initializeSdkImpl calls back into it.
        if (sdkInitialized) return;
        sdkInitialized = true;
        logDebug("initialize");
        try {
            initializeSdkImpl();
        } catch (Exception e) {
            logError("exception initializing SDK: " + e.toString(), e);
        } catch (Error e) {
            // Catching Error as well covers linkage failures such as NoClassDefFoundError, which
            // are not Exceptions.
            logError("error initializing SDK: " + e.toString(), e);
        }
    }

    // -------------------------------------------------
    // Data consent
    // -------------------------------------------------

    public boolean requiresDataConsent() {
        return false;
    }

    public boolean autoConfirmDataConsentOptIn() {
        return false;
    }

    public DataConsent.Type getRecommendedDataConsentType() {
        return DataConsent.Type.API;
    }

    public DataConsent.Status getDataConsentStatus() {
        return dataConsentStatus;
    }

    public DataConsent.Type getDataConsentGivenType() {
        return dataConsentGivenType;
    }

    public void setDataConsentGivenType(DataConsent.Type type) {
        dataConsentGivenType = type;
    }

    public boolean isDataConsentOptedIn() {
        return getDataConsentStatus() == DataConsent.Status.OPTED_IN;
    }

    /**
     * A decision (opted in or out) is stored for the next run; one that ends a waiting SDK dialog
     * counts as given through that dialog.
     */
    public void setDataConsentStatus(DataConsent.Status status) {
        DataConsent.Status oldStatus = dataConsentStatus;
        // Setting the same status again does nothing: no store, no log and no hook call.
        if (oldStatus == status) return;
        dataConsentStatus = status;

        // Only a final decision is persisted; moving to UNKNOWN or SDK_DIALOG_WAITING changes the
        // field but stores nothing.
        if (status == DataConsent.Status.OPTED_IN || status == DataConsent.Status.OPTED_OUT) {
            // SDK_DIALOG_WAITING to OPTED_IN marks the consent as given through the SDK's dialog,
            // while UNKNOWN to OPTED_IN leaves the given type unchanged.
            if (oldStatus == DataConsent.Status.SDK_DIALOG_WAITING) {
                dataConsentGivenType = DataConsent.Type.SDK_DIALOG;
            }
            // Called after both the status and the given type are set, so anything reading this
            // object during the store sees the new values.
            Enhance.storeSdkDataConsentResult(this);
        }
        logDebug("data consent: " + oldStatus + " -> " + status);
        // The subclass hook runs last, after any store.
        onDataConsentStatusChange(oldStatus, status);
    }

    protected void onDataConsentStatusChange(DataConsent.Status oldStatus, DataConsent.Status newStatus) {
    }

    public void setDataConsentOptInCompleteListener(EnhanceHelper.OnDataConsentOptInComplete listener) {
        dataConsentOptInCompleteListener = listener;
    }

    /** Called by the SDK when its own consent dialog has closed. */
    protected void onSdkDialogDataConsentClose() {
        // The listener is cleared before it is called, so a second close, or a listener that
        // reopens the dialog, does not fire the old listener again.
        EnhanceHelper.OnDataConsentOptInComplete listener = dataConsentOptInCompleteListener;
        dataConsentOptInCompleteListener = null;
        if (listener != null) {
            listener.onDialogComplete();
        }
    }

    // -------------------------------------------------
    // Configuration
    // -------------------------------------------------

    public boolean requiresWaterfallSdkConfigToInit() {
        return false;
    }

    public String getSdkConfiguration(String key) {
        return sdkConfiguration.get(key);
    }

    public void setSdkConfiguration(String key, String value) {
        // Every single put triggers a full change notification and an invalidate.
        sdkConfiguration.put(key, value);
        onSdkConfigurationUpdated();
    }

    /**
     * The downloaded "sdks.&lt;id&gt;" object fills the configuration; an SDK that waited for it
     * initializes now.
     */
    public void onWaterfallSdkConfigReceived(boolean success, JSONObject config) {
        // Set first, even on failure or a null config, so a failed download does not hold a
        // waiting SDK back forever.
        waterfallSdkConfigReceived = true;
        if (config != null) {
            Iterator<String> keys = config.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // optString turns each value into text, so a number 5 becomes "5"; downloaded keys
                // overwrite game values that share a key.
                sdkConfiguration.put(key, config.optString(key));
            }
        }

        // A null config sends no change notification but can still lead to initialization below.
        if (config != null) {
            onSdkConfigurationUpdated();
        }
        // Starts the SDK here only if every gate in canInitializeSdk is now open; a
        // consent-requiring SDK with UNKNOWN status still waits.
        if (!sdkInitialized && canInitializeSdk()) {
            initializeSdk();
        }
    }

    private void onSdkConfigurationUpdated() {
        // A copy is passed, so subclasses cannot change the stored map through it.
        onSdkConfigurationChanged(new HashMap<>(sdkConfiguration));
        // New configuration can change identifiers, so subclasses are asked to reread their state.
        onInvalidate(InvalidateReason.CHANGED_IDENTIFIERS);
    }

    protected void onSdkConfigurationChanged(HashMap<String, String> configuration) {
    }

    protected void onInvalidate(InvalidateReason reason) {
    }

    // -------------------------------------------------
    // Lifecycle
    // -------------------------------------------------

    public void applicationOnStart(Application application) {}

    public void activityOnCreate(Activity activity, Bundle savedInstanceState) {}

    public void activityOnStart(Activity activity) {}

    public void activityOnResume(Activity activity) {}

    public void activityOnPause(Activity activity) {}

    public void activityOnStop(Activity activity) {}

    public void activityOnRestart(Activity activity) {}

    public void activityOnDestroy(Activity activity) {}

    public void activityOnNewIntent(Activity activity, Intent intent) {}

    public void activityOnBackPressed(Activity activity) {}

    public void activityOnSaveInstanceState(Activity activity, Bundle outState) {}

    public void activityOnRestoreInstanceState(Activity activity, Bundle savedInstanceState) {}

    public void activityOnResult(Activity activity, int requestCode, int resultCode, Intent data) {}

    public void advertisingIdObtained(String advertisingId) {}

    public void networkIsConnected() {}

    public void refreshConnectorState() {}

    // -------------------------------------------------
    // Ad events to the app
    // -------------------------------------------------

    protected void onSdkLoading() {
        // Only loading records a request time; AdLifecycleMetrics ignores SDK types that are not
        // ad formats.
        AdLifecycleMetrics.onRequest(getSdkType());
        dispatchSdkEvent("sdkOnLoading");
    }

    protected void onSdkReady() {
        dispatchSdkEvent("sdkOnReady");
    }

    protected void onSdkUnavailable() {
        dispatchSdkEvent("sdkOnUnavailable");
    }

    protected void onSdkShowing() {
        dispatchSdkEvent("sdkOnShowing");
    }

    protected void onSdkClicked() {
        dispatchSdkEvent("sdkOnClicked");
    }

    protected void onSdkCompleted() {
        dispatchSdkEvent("sdkOnCompleted");
    }

    protected void onSdkFailedToShow() {
        dispatchSdkEvent("sdkOnFailedToShow");
    }

    /**
     * Each event carries only id, type and version, with no placement.
     */
    private void dispatchSdkEvent(String eventType) {
        Bundle extras = new Bundle();
        extras.putString("sdkId", getSdkId());
        extras.putString("sdkType", getSdkType());
        extras.putString("sdkVersion", getSdkVersion());
        Enhance.dispatchEventToApp(eventType, extras);
    }

    // -------------------------------------------------
    // Logging
    // -------------------------------------------------

    private String getLogTag() {
        // The tag is built from the SDK's name, not its id.
        return Enhance.PREFIX + getSdkName();
    }

    public void logDebug(String message) {
        Log.d(getLogTag(), message);
    }

    public void logError(String message) {
        Log.e(getLogTag(), message);
    }

    public void logError(String message, Throwable throwable) {
        Log.e(getLogTag(), message, throwable);
    }

    public void logVersionError(String message, Throwable throwable) {
        Log.e(getLogTag(), "can't read version: " + message, throwable);
    }

    @Override
    public String toString() {
        return getSdkId() + " (" + getSdkType() + ")";
    }
}
