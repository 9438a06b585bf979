package com.sysafen.enhance;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.sysafen.enhance.injection.ActivityInjectionTemplate;
import com.sysafen.enhance.pushnotifications.PushSignupView;
import com.sysafen.enhance.unityconnector.FGLUnityConnector;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;

import standin.server.StandInServer;

/**
 * The start: Robolectric plays the device. With the stand-in servers up it builds the manifest's
 * Application and launcher Activity, resumes it, runs the main looper past the SDK init delay
 * until the config has arrived and the session is tracked, then plays the game's Unity calls from
 * a file (-Dcalls=..., default src/test/resources/unity-calls.txt) on the main thread, pauses the
 * game, fires the alarms it armed, and prints their notifications and the events that reached the
 * stand-in collector. The log and every
 * UnitySendMessage are printed as they happen.
 * Run with: mvn -q test -Dtest=GameExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GameExample {

    static ActivityController<ActivityInjectionTemplate> game;
    /** An activity that the game started (a WebView page) and the intent that started it. */
    static Activity onTop;
    static Intent onTopIntent;

    @Test
    public void start() throws Exception {
        ShadowLog.stream = System.out;
        StandIns.start();
        game = StandIns.boot();
        StandIns.idleUntil(() -> Enhance.isWaterfallManaged() && !StandIns.tracked("active_month").isEmpty());
        System.out.println("SDKs: " + Enhance.getAllSdkIds());

        String calls = System.getProperty("calls", "src/test/resources/unity-calls.txt");
        for (String line : Files.readAllLines(Paths.get(calls), StandardCharsets.UTF_8)) {
            if (line.trim().isEmpty() || line.startsWith("#")) continue;
            play(line.trim().split("\\|", -1));
        }

        game.pause();
        // the system's part: the alarms armed while the game is away fire, and their notifications show
        Application application = RuntimeEnvironment.getApplication();
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((AlarmManager) application.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            System.out.println("Alarm in " + (alarm.getTriggerAtMs() - System.currentTimeMillis()) / 1000 + " s: " + intent.getComponent().getClassName());
            StandIns.deliverToManifestReceivers(intent);
        }
        printNotifications();
        game.stop().destroy();
        System.out.println("Events tracked by the stand-in collector:");
        for (Map<String, String> event : StandInServer.events()) {
            System.out.println("  " + event.get("eventId") + " " + event.get("eventType") + " parent=" + event.get("parent")
                    + " string1=" + event.get("string1") + " string2=" + event.get("string2"));
        }
        System.out.println("Measurement hits recorded by the stand-in: " + StandInServer.records("measurements"));
        System.out.println("Push subscriptions recorded by the stand-in: " + StandInServer.records("push"));
    }

    /**
     * One line: an FGLUnityConnector method and its arguments, or the player's "wait|seconds",
     * "closeAd", "tapPushView", "closePushView", or the system's "receivePush|title|message|url".
     */
    static void play(String[] call) throws Exception {
        System.out.println("> " + String.join("|", call));
        if (call[0].equals("tapPushView") || call[0].equals("closePushView")) {
            View view = StandIns.find(game.get().getWindow().getDecorView(), PushSignupView.class, v -> true);
            if (view == null) {
                System.out.println("  no push sign-up view on screen");
            } else {
                // the close button is the view's top right corner; elsewhere toggles the opt-in
                float x = call[0].equals("closePushView") ? view.getWidth() - 1 : 1;
                float y = call[0].equals("closePushView") ? 1 : view.getHeight() - 1;
                long now = SystemClock.uptimeMillis();
                view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
                view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
            }
            idle(1500);
            return;
        }
        if (call[0].equals("receivePush")) {
            StandIns.deliverToManifestReceivers(new Intent("com.google.android.c2dm.intent.RECEIVE")
                    .setPackage(game.get().getPackageName()).putExtra("intent", "url").putExtra("thumb", "dg")
                    .putExtra("title", call[1]).putExtra("message", call[2]).putExtra("URL", call[3]));
            StandIns.runSystem();
            printNotifications();
            return;
        }
        if (call[0].equals("wait")) {
            idle(Long.parseLong(call[1]) * 1000);
            return;
        }
        if (call[0].equals("closeAd")) {
            if (onTop != null) {
                System.out.println("  the player closes " + onTop.getClass().getSimpleName());
                StandIns.find(onTop.getWindow().getDecorView(), ImageView.class, v -> true).performClick();
                shadowOf(game.get()).receiveResult(onTopIntent, Activity.RESULT_CANCELED, null);
                onTop = null;
            } else {
                System.out.println(StandIns.tap("Close") ? "  the player closes the ad" : "  no ad on screen");
            }
            idle(500);
            return;
        }
        for (Method method : FGLUnityConnector.class.getMethods()) {
            if (!method.getName().equals(call[0]) || !Modifier.isStatic(method.getModifiers())
                    || method.getParameterCount() != call.length - 1) continue;
            Object[] args = new Object[call.length - 1];
            Class<?>[] types = method.getParameterTypes();
            for (int i = 0; i < args.length; i++) {
                String text = call[i + 1];
                args[i] = text.equals("null") ? null
                        : types[i] == int.class ? Integer.valueOf(text)
                        : types[i] == boolean.class ? Boolean.valueOf(text) : text;
            }
            Object result = method.invoke(null, args);
            if (method.getReturnType() != void.class) System.out.println("  = " + result);
            idle(500);
            ShadowActivity.IntentForResult started = shadowOf(game.get()).getNextStartedActivityForResult();
            if (started != null) {
                // the system's part: the activity the game started comes to the front
                onTopIntent = started.intent;
                onTop = Robolectric.buildActivity(Class.forName(started.intent.getComponent().getClassName()).asSubclass(Activity.class), started.intent).setup().get();
                System.out.println("  started activity " + onTop.getClass().getSimpleName() + " " + started.intent.getExtras());
            }
            return;
        }
        System.out.println("  no such FGLUnityConnector method");
    }

    static void printNotifications() {
        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification notification : shadowOf(notifications).getAllNotifications()) {
            Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
            System.out.println("Notification: " + notification.extras.getString(Notification.EXTRA_TITLE) + " / "
                    + notification.extras.getString(Notification.EXTRA_TEXT) + ", opens "
                    + (opens.getComponent() != null ? opens.getComponent().getClassName() : opens.getDataString()));
        }
    }

    static void idle(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        StandIns.idleUntil(() -> System.currentTimeMillis() >= end);
    }
}
