/*
 * Checks the rules that decide when an SDK may start, using a CommonSdk subclass that counts its
 * initializations and records its callback events. The rules covered are a consent decision, a
 * wait for the waterfall configuration, and configuration queued from a broadcast command. Each
 * test builds fresh TestSdk instances and drives them through public and protected base-class
 * calls. It then reads back the counter, the events list and the values stored in the Enhance
 * shared preferences. The last test also goes through SdkCollection and the Enhance command path,
 * where the first SDK included under an id is the one kept.
 */
package com.sysafen.enhance.sdks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import co.enhance.core.DataConsent;

import com.sysafen.enhance.Enhance;
import com.sysafen.enhance.sdks.implementation.CommonSdk;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules of the SDK base class that the start rests on: consent, initialization, configuration. */
@RunWith(RobolectricTestRunner.class)
public class SdkTest {

    /**
     * Its flags choose what the base class sees. needsConsent starts true, so a new instance is
     * blocked until a consent decision exists, and needsWaterfallConfig starts false.
     */
    static class TestSdk extends CommonSdk {
        final String id;
        boolean needsConsent = true;
        boolean needsWaterfallConfig;
        /**
         * Counts calls to initializeSdkImpl. isConfigured reports true once this is above zero, so
         * the base class sees the SDK as configured only after it has started.
         */
        int initializations;
        /**
         * Holds consent changes as old->new and configuration changes as "config " plus the map,
         * in arrival order. Tests compare the list's toString directly.
         */
        final List<String> events = new ArrayList<>();

        TestSdk(String id) { this.id = id; }

        @Override protected void initializeSdkImpl() { initializations++; }
        @Override public boolean isConfigured() { return initializations > 0; }
        @Override public String getSdkId() { return id; }
        @Override public String getSdkName() { return id; }
        @Override public String getSdkVersion() { return "1"; }
        @Override public boolean requiresDataConsent() { return needsConsent; }
        @Override public boolean requiresWaterfallSdkConfigToInit() { return needsWaterfallConfig; }
        @Override protected void onDataConsentStatusChange(DataConsent.Status oldStatus, DataConsent.Status newStatus) {
            events.add(oldStatus + "->" + newStatus);
        }
        @Override protected void onSdkConfigurationChanged(HashMap<String, String> configuration) {
            events.add("config " + configuration);
        }
        /**
         * Exposes the protected dialog-close hook so a test can act as if the SDK's own consent
         * dialog had closed.
         */
        void closeDialog() { onSdkDialogDataConsentClose(); }
    }

    @Test
    public void consentGatesInitializationAndADecisionIsStored() {
        TestSdk sdk = new TestSdk("consent");
        // Consent is required and no decision exists yet, so initialization is refused.
        assertFalse(sdk.canInitializeSdk());

        // Opting out is still a decision, so it unblocks the start. The result and the type API
        // are expected under keys ending in the SDK id, here "consent".
        sdk.setDataConsentStatus(DataConsent.Status.OPTED_OUT);
        assertTrue(sdk.canInitializeSdk());
        assertEquals("[UNKNOWN->OPTED_OUT]", sdk.events.toString());
        assertEquals("OPTED_OUT", Enhance.getEnhancePreferences().getString("dataConsent_result_consent", null));
        assertEquals("API", Enhance.getEnhancePreferences().getString("dataConsent_type_consent", null));

        // The second call must leave the counter at 1, because an SDK already configured is not
        // started again.
        sdk.initializeSdk();
        sdk.initializeSdk();
        assertEquals(1, sdk.initializations);

        // An SDK that does not require consent may start with no decision at all.
        TestSdk free = new TestSdk("free");
        free.needsConsent = false;
        assertTrue(free.canInitializeSdk());
    }

    @Test
    public void aClosedSdkDialogCountsAsDialogConsentAndCompletesTheChain() {
        TestSdk sdk = new TestSdk("dialog");
        final int[] completed = {0};
        sdk.setDataConsentOptInCompleteListener(() -> completed[0]++);
        // While the dialog is waiting, no result is stored yet under this SDK's id.
        sdk.setDataConsentStatus(DataConsent.Status.SDK_DIALOG_WAITING);
        assertNull(Enhance.getEnhancePreferences().getString("dataConsent_result_dialog", null));

        sdk.setDataConsentStatus(DataConsent.Status.OPTED_IN);
        // Closing twice after the opt-in must record the type SDK_DIALOG and fire the
        // opt-in-complete listener once. The repeated close adds nothing.
        sdk.closeDialog();
        sdk.closeDialog();

        assertEquals(DataConsent.Type.SDK_DIALOG, sdk.getDataConsentGivenType());
        assertEquals(1, completed[0]);
    }

    @Test
    public void anSdkWaitingForItsWaterfallConfigStartsWhenItArrives() throws Exception {
        TestSdk sdk = new TestSdk("waiting");
        sdk.needsConsent = false;
        sdk.needsWaterfallConfig = true;
        // No consent is needed here, so the missing waterfall config alone blocks the start.
        assertFalse(sdk.canInitializeSdk());

        // Receiving the config both stores its keys as SDK configuration and starts the SDK once.
        sdk.onWaterfallSdkConfigReceived(true, new JSONObject("{\"sdkKey\":\"k1\"}"));
        assertEquals(1, sdk.initializations);
        assertEquals("k1", sdk.getSdkConfiguration("sdkKey"));

        // a later change reaches the started SDK
        sdk.setSdkConfiguration("sdkKey", "k2");
        assertEquals("config {sdkKey=k2}", sdk.events.get(sdk.events.size() - 1));

        TestSdk failed = new TestSdk("failed");
        failed.needsConsent = false;
        failed.needsWaterfallConfig = true;
        // A failed fetch, passed as false with a null object, still starts the SDK, so it does not
        // wait for a config that will not come.
        failed.onWaterfallSdkConfigReceived(false, null);
        assertEquals(1, failed.initializations);
    }

    @Test
    public void configurationIsQueuedUntilTheSdkStartsAndTheFirstIdWins() {
        // Two SDKs share one id. The collection keeps the first, and Enhance lists the id once.
        SdkCollection<CommonSdk> collection = new SdkCollection<>();
        TestSdk first = new TestSdk("queued");
        TestSdk second = new TestSdk("queued");
        collection.include(first);
        collection.include(second);
        assertSame(first, collection.get("queued"));
        assertEquals(1, java.util.Collections.frequency(Enhance.getAllSdkIds(), "queued"));

        Intent intent = new Intent("com.sysafen.INVOKE")
                .putExtra("command", "setSdkConfiguration")
                .putExtra("sdkId", "queued")
                .putExtra("configurationKey", "appKey")
                .putExtra("configurationValue", "abc");
        // A setSdkConfiguration command sent as an intent for an SDK that has not started is held
        // back rather than applied.
        Enhance.emulateBroadcastReceive(null, intent);
        assertNull(first.getSdkConfiguration("appKey"));

        // The API opt-in lets the first SDK start, and the queued value is delivered then. The
        // second SDK was not kept by the collection, so it stays unstarted.
        Enhance.dataConsentApiOptIn(null);
        assertEquals(1, first.initializations);
        assertEquals("abc", first.getSdkConfiguration("appKey"));
        assertEquals(0, second.initializations);
    }
}
