package com.sysafen.enhance;

import com.sysafen.enhance.injection.ActivityInjectionTemplate;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import standin.server.StandInServer;

/**
 * The start: Robolectric plays the device. With the stand-in servers up it builds the manifest's
 * Application and launcher Activity, resumes it, runs the main looper past the SDK init delay
 * until the config has arrived and the session is tracked, pauses it, and prints the log and the
 * events that reached the stand-in collector.
 * Run with: mvn -q test -Dtest=GameExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class GameExample {

    @Test
    public void start() throws Exception {
        ShadowLog.stream = System.out;
        StandIns.start();
        ActivityController<ActivityInjectionTemplate> game = StandIns.boot();
        StandIns.idleUntil(() -> Enhance.isWaterfallManaged() && !StandIns.tracked("active_month").isEmpty());

        System.out.println("SDKs: " + Enhance.getAllSdkIds());
        game.pause().stop().destroy();
        System.out.println("Events tracked by the stand-in collector:");
        for (Map<String, String> event : StandInServer.events()) {
            System.out.println("  " + event.get("eventId") + " " + event.get("eventType") + " parent=" + event.get("parent")
                    + " string1=" + event.get("string1") + " string2=" + event.get("string2"));
        }
    }
}
