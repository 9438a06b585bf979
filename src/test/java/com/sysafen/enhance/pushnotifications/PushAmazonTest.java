package com.sysafen.enhance.pushnotifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.sysafen.enhance.StandIns;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** On the Amazon market the same registration goes through ADM and the Amazon push backend. */
@RunWith(RobolectricTestRunner.class)
public class PushAmazonTest {

    @Test
    public void amazonRegistersWithAdmAndItsBackend() throws Exception {
        StandIns.metaData().putString("fgl.enhance.market", "amazon");
        StandIns.start();
        Application application = RuntimeEnvironment.getApplication();
        StandIns.post("http://push-service.example/subscribe", "context=amazon&package=com.sysafen.game&channel=puzzle&device=" + Fudi.get(application));
        StandIns.boot();

        // ADM answers the registration through the app's receiver and handler service
        assertTrue(StandIns.idleUntil(() -> {
            try {
                StandIns.runSystem();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            return StandIns.records("push").size() == 2;
        }));
        Map<String, String> subscription = StandIns.records("push").get(1);
        assertEquals("push-service.example", subscription.get("backend"));
        assertEquals("amazon", subscription.get("context"));
        assertTrue(subscription.get("registration"), subscription.get("registration").startsWith("amzn1.adm-registration"));
    }
}
