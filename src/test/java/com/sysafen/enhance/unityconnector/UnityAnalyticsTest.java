package com.sysafen.enhance.unityconnector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sysafen.enhance.Enhance;
import com.sysafen.enhance.StandIns;
import com.sysafen.enhance.sdks.SdkManagement;
import com.sysafen.enhance.sdks.implementation.AnalyticsSdk;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Analytics from Unity reach the analytics SDKs of the config's waterfall. */
@RunWith(RobolectricTestRunner.class)
public class UnityAnalyticsTest {

    /** An analytics network; this build includes none. */
    static class TestAnalytics extends AnalyticsSdk {
        /**
         * Holds event names in call order. Parameters are copied into a TreeMap so their keys
         * print sorted, which keeps the expected string stable.
         */
        final List<String> logged = new ArrayList<>();
        @Override protected void initializeSdkImpl() {}
        @Override public String getSdkId() { return "firebase"; }
        @Override public String getSdkName() { return "Test analytics"; }
        @Override public String getSdkVersion() { return "1"; }
        @Override public boolean autoEnable() { return true; }
        @Override public void logCustomEvent(String name) { logged.add(name); }
        @Override public void logCustomEvent(String name, Map<String, String> params) { logged.add(name + new TreeMap<>(params)); }
    }

    @Test
    public void eventsWithAndWithoutParametersReachTheAnalyticsSdks() throws Exception {
        StandIns.start();
        StandIns.boot();
        TestAnalytics analytics = new TestAnalytics();
        // The SDK is included after boot. The wait below lets the waterfall take over before any
        // event is sent.
        SdkManagement.analyticsSdks.include(analytics);
        assertTrue(StandIns.idleUntil(() -> Enhance.isWaterfallManaged()));

        // A null key and value give an event without parameters.
        FGLUnityConnector.logEvent("tutorial_done", null, null);
        FGLUnityConnector.logEvent("level_complete", "level", "3");
        // JSON numbers arrive as strings, so 4 becomes level=4.
        FGLUnityConnector.logEventWithParameters("level_start", "{\"level\": 4, \"mode\": \"hard\"}");
        // Text that is not JSON logs no event, and the call must not throw.
        FGLUnityConnector.logEventWithParameters("broken", "not json");
        FGLUnityConnector.setCurrentScreen("shop");

        assertEquals("[tutorial_done, level_complete{level=3}, level_start{level=4, mode=hard}]", analytics.logged.toString());
    }
}
