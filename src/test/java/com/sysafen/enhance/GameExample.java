package com.sysafen.enhance;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sysafen.enhance.injection.ActivityInjectionTemplate;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: Robolectric plays the device. It builds the manifest's Application and launcher
 * Activity, resumes it, runs the main looper past the SDK init delay and prints the log.
 * Run with: mvn -q test -Dtest=GameExample
 */
@RunWith(RobolectricTestRunner.class)
public class GameExample {

    @Test
    public void start() {
        ShadowLog.stream = System.out;
        ActivityController<ActivityInjectionTemplate> game = Robolectric.buildActivity(ActivityInjectionTemplate.class).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        System.out.println("SDKs: " + Enhance.getAllSdkIds());
        game.pause().stop().destroy();
    }
}
