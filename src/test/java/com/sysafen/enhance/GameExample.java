package com.sysafen.enhance;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.applovin.impl.mediation.debugger.a.b.b;
import com.applovin.impl.mediation.debugger.ui.c.a;
import com.applovin.impl.sdk.l;
import com.applovin.sdk.R;
import com.mopub.common.MoPubReward;
import com.mopub.mobileads.AdData;
import com.mopub.mobileads.AdLifecycleListener;
import com.mopub.mobileads.BaseAd;
import com.mopub.mobileads.MoPubErrorCode;

import com.sysafen.enhance.injection.ActivityInjectionTemplate;
import com.sysafen.enhance.pushnotifications.PushSignupView;
import com.sysafen.enhance.unityconnector.FGLUnityConnector;
import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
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
import org.robolectric.shadows.ShadowDialog;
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

    /**
     * Set by start before any line is played; play, act and playMoPub all read game.get(), so they
     * cannot run before the boot.
     */
    static ActivityController<ActivityInjectionTemplate> game;
    /** An activity that the game started (a WebView page) and the intent that started it. */
    static Activity onTop;
    static Intent onTopIntent;

    @Test
    public void start() throws Exception {
        // Set first so that the log written during StandIns.start and the boot is printed as well.
        ShadowLog.stream = System.out;
        StandIns.start();
        // the host's part: Unity's activity makes the Unity player its content when it is created
        RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                // Only the game's activity gets a Unity player; WebView pages and debugger screens
                // started later keep their own content.
                if (!(activity instanceof ActivityInjectionTemplate)) return;
                UnityPlayer player = new UnityPlayer(activity);
                activity.setContentView(player);
                player.requestFocus();
            }
            public void onActivityStarted(Activity activity) {}
            public void onActivityResumed(Activity activity) {}
            public void onActivityPaused(Activity activity) {}
            public void onActivityStopped(Activity activity) {}
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}
            public void onActivityDestroyed(Activity activity) {}
        });
        game = StandIns.boot();
        // The boolean from idleUntil is ignored, so after 25 s without the config or the session
        // event, the run goes on anyway.
        StandIns.idleUntil(() -> Enhance.isWaterfallManaged() && !StandIns.tracked("active_month").isEmpty());
        System.out.println("SDKs: " + Enhance.getAllSdkIds());

        // The default path is relative to the working directory the test runs in.
        String calls = System.getProperty("calls", "src/test/resources/unity-calls.txt");
        for (String line : Files.readAllLines(Paths.get(calls), StandardCharsets.UTF_8)) {
            // The "#" test looks at the untrimmed line, so a line with spaces before its "#" is
            // still played.
            if (line.trim().isEmpty() || line.startsWith("#")) continue;
            // The -1 limit keeps trailing empty fields: "tap|" gives ["tap", ""], so an empty last
            // argument still counts toward the parameter count.
            play(line.trim().split("\\|", -1));
        }

        // The game is paused before the alarms fire, and 2 s pass so that its pause work can arm
        // them.
        game.pause();
        idle(2000);
        // the system's part: the alarms armed while the game is away fire, and their notifications show
        Application application = RuntimeEnvironment.getApplication();
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((AlarmManager) application.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            // Integer division truncates: a trigger 90500 ms away prints 90 s, and an alarm
            // already due prints 0 or a negative number.
            System.out.println("Alarm in " + (alarm.getTriggerAtMs() - System.currentTimeMillis()) / 1000 + " s: " + intent.getComponent().getClassName());
            // Every scheduled alarm is delivered once, in list order, whatever its trigger time.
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
     * One line, then the system's part: the broadcasts the app sent reach its manifest receivers,
     * the services it started run, a dialog it opened is printed and the activities it started
     * come to the front.
     */
    static void play(String[] call) throws Exception {
        System.out.println("> " + String.join("|", call));
        act(call);
        StandIns.runSystem();
        // lastDialog keeps a dialog that stays on top from being printed again after every later
        // line.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != lastDialog && dialog instanceof AlertDialog && dialog.isShowing()) {
            System.out.println("  dialog \"" + shadowOf((AlertDialog) dialog).getTitle() + "\": " + shadowOf((AlertDialog) dialog).getMessage());
        }
        lastDialog = dialog;
        ShadowActivity.IntentForResult started;
        // This drains every activity started since the previous line, not just the last one.
        while ((started = shadowOf(game.get()).getNextStartedActivityForResult()) != null) {
            if (started.intent.getComponent() == null) {
                // another app's activity (the store page): only its intent is seen here
                System.out.println("  started activity " + started.intent.toUri(0));
                continue;
            }
            // The started class must be on the test classpath; setup brings it up to resumed with
            // the very intent it was started with.
            Activity activity = Robolectric.buildActivity(Class.forName(started.intent.getComponent().getClassName()).asSubclass(Activity.class), started.intent).setup().get();
            System.out.println("  started activity " + activity.getClass().getSimpleName() + " \"" + activity.getTitle() + "\" " + started.intent.getExtras());
            // A plain startActivity records a request code of -1. Only one onTop is kept, so a
            // later one replaces an earlier one that was never closed.
            if (started.requestCode >= 0) {
                // the game's startActivityForResult: the result goes back when the player closes it
                onTop = activity;
                onTopIntent = started.intent;
            }
        }
    }

    static Dialog lastDialog;
    /** The AppLovin SDK that runs the mediation debugger, and the rows of its network screen on top. */
    static l appLovin;
    static ListAdapter networkRows;

    /**
     * The game's FGLUnityConnector calls; the player's "wait|seconds", "closeAd", "tap|text",
     * "tapPushView", "closePushView"; the system's "receivePush|title|message|url",
     * "installReferrer|referrer", "systemUi|flags"; the hosts' "mopub|class|key=value;...",
     * "debugger|network|version|status", "debuggerTap|row".
     */
    static void act(String[] call) throws Exception {
        // The fixed words are checked before the reflective lookup below, so a FGLUnityConnector
        // method with one of these names can never be called.
        if (call[0].equals("tap")) {
            System.out.println(StandIns.tap(call[1]) ? "  the player taps \"" + call[1] + "\"" : "  nothing shows \"" + call[1] + "\"");
            idle(500);
            return;
        }
        if (call[0].equals("installReferrer")) {
            StandIns.deliverToManifestReceivers(new Intent("com.android.vending.INSTALL_REFERRER")
                    .setPackage(game.get().getPackageName()).putExtra("referrer", call[1]));
            return;
        }
        if (call[0].equals("systemUi")) {
            // the system changes the Unity player's system-UI flags (0: the player swiped the bars in)
            UnityPlayer player = StandIns.find(game.get().getWindow().getDecorView(), UnityPlayer.class, v -> true);
            // Integer.decode takes decimal or "0x" hex, so "0x4" and "4" give the same flags.
            int flags = Integer.decode(call[1]);
            // The flags are set on the view and the change is dispatched too, so both the view's
            // state and its listener see it.
            player.setSystemUiVisibility(flags);
            player.dispatchSystemUiVisibilityChanged(flags);
            System.out.println("  system UI flags: 0x" + Integer.toHexString(player.getSystemUiVisibility()));
            idle(1500);
            System.out.println("  after the re-apply delay: 0x" + Integer.toHexString(player.getSystemUiVisibility()));
            game.windowFocusChanged(true);
            idle(500);
            System.out.println("  after the window's focus is back: 0x" + Integer.toHexString(player.getSystemUiVisibility()) + ", player focused " + player.isFocused());
            return;
        }
        if (call[0].equals("mopub")) {
            playMoPub(call);
            return;
        }
        if (call[0].equals("debugger")) {
            // AppLovin's mediation debugger opens the screen of one network, its data handed over before it is created
            if (appLovin == null) appLovin = new l(RuntimeEnvironment.getApplication());
            b network = new b(appLovin, call[1], call[2], b.b_2.valueOf(call[3]), "Check the " + call[1] + " adapter's settings on the AppLovin dashboard.");
            ActivityController<a> controller = Robolectric.buildActivity(a.class);
            controller.get().initialize(network);
            a screen = controller.setup().get();
            // Kept for debuggerTap. A debuggerTap before any debugger line, or with a row outside
            // the adapter's count, fails.
            networkRows = ((ListView) screen.findViewById(R.id.listView)).getAdapter();
            System.out.println("  screen \"" + screen.getTitle() + "\"");
            for (int i = 0; i < networkRows.getCount(); i++) {
                System.out.println("  row " + i + ": " + ((TextView) networkRows.getView(i, null, null)).getText());
            }
            return;
        }
        if (call[0].equals("debuggerTap")) {
            networkRows.getView(Integer.parseInt(call[1]), null, null).performClick();
            idle(500);
            return;
        }
        if (call[0].equals("tapPushView") || call[0].equals("closePushView")) {
            View view = StandIns.find(game.get().getWindow().getDecorView(), PushSignupView.class, v -> true);
            if (view == null) {
                System.out.println("  no push sign-up view on screen");
            } else {
                // the close button is the view's top right corner; elsewhere toggles the opt-in
                float x = call[0].equals("closePushView") ? view.getWidth() - 1 : 1;
                // On a 300×100 view the close tap lands at (299, 1) and the toggle tap at (1, 99).
                float y = call[0].equals("closePushView") ? 1 : view.getHeight() - 1;
                long now = SystemClock.uptimeMillis();
                // DOWN and UP share one timestamp, so the view sees a tap and not a long press.
                view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
                view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
            }
            idle(1500);
            return;
        }
        if (call[0].equals("receivePush")) {
            StandIns.receivePush("com.google.android.c2dm.intent.RECEIVE", "dg", call[1], call[2], call[3]);
            printNotifications();
            return;
        }
        if (call[0].equals("wait")) {
            // Seconds are turned into milliseconds: "wait|3" idles 3000 ms.
            idle(Long.parseLong(call[1]) * 1000);
            return;
        }
        if (call[0].equals("closeAd")) {
            // An activity the game started for a result is closed before any dialog; the game then
            // gets RESULT_CANCELED for that same intent.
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
        // getMethods also lists inherited public methods. The first static one whose name and
        // parameter count match is called, so overloads with equal counts are picked by the order
        // getMethods returns them in.
        for (Method method : FGLUnityConnector.class.getMethods()) {
            if (!method.getName().equals(call[0]) || !Modifier.isStatic(method.getModifiers())
                    || method.getParameterCount() != call.length - 1) continue;
            Object[] args = new Object[call.length - 1];
            Class<?>[] types = method.getParameterTypes();
            for (int i = 0; i < args.length; i++) {
                String text = call[i + 1];
                // Only int, boolean and String parameters can be filled. "null" passes null, which
                // fails on an int. Boolean.valueOf reads anything but "true" (in any case) as
                // false, and Integer.valueOf throws on text that is not a number.
                args[i] = text.equals("null") ? null
                        : types[i] == int.class ? Integer.valueOf(text)
                        : types[i] == boolean.class ? Boolean.valueOf(text) : text;
            }
            Object result = method.invoke(null, args);
            // Void methods print nothing; any other return value is printed, null included.
            if (method.getReturnType() != void.class) System.out.println("  = " + result);
            idle(500);
            return;
        }
        // Reached for an unknown word, or when no static method takes that many arguments.
        System.out.println("  no such FGLUnityConnector method");
    }

    /**
     * MoPub's part: it creates the custom event by class name, loads it on the game's activity
     * with the server extras, and shows it once loaded; its listeners print what they hear.
     */
    static void playMoPub(String[] call) throws Exception {
        Map<String, String> extras = new HashMap<>();
        // Pairs split at their first "=", so "a=1;b=x=y" gives a→1 and b→"x=y". Pairs without "="
        // are dropped, and a repeated key keeps its last value.
        for (String pair : call[2].split(";")) {
            if (pair.contains("=")) extras.put(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
        }
        // The class must have a no-argument constructor.
        BaseAd ad = (BaseAd) Class.forName(call[1]).getDeclaredConstructor().newInstance();
        AdLifecycleListener.InteractionListener interaction = new AdLifecycleListener.InteractionListener() {
            public void onAdShown() { heard("shown"); }
            public void onAdDismissed() { heard("dismissed"); }
            public void onAdFailed(MoPubErrorCode errorCode) { heard("failed " + errorCode); }
            public void onAdImpression() { heard("impression"); }
            public void onAdComplete(MoPubReward reward) { heard("reward " + reward.getAmount() + " " + reward.getLabel()); }
            public void onAdClicked() { heard("clicked"); }
        };
        ad.internalLoad(game.get(), new AdData(extras), new AdLifecycleListener.LoadListener() {
            public void onAdLoaded() {
                heard("loaded");
                // Shown only from the load callback, so an ad that never loads is never shown.
                ad.internalShow(interaction);
            }
            public void onAdLoadFailed(MoPubErrorCode errorCode) { heard("load failed " + errorCode); }
        });
        // Only one second is allowed; a load that finishes later is heard during a later line's
        // idling.
        idle(1000);
    }

    static void heard(String what) {
        System.out.println("  MoPub heard: " + what);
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
        // The wait runs on wall-clock time while idleUntil advances the looper, so millis is
        // roughly real time on both clocks.
        long end = System.currentTimeMillis() + millis;
        StandIns.idleUntil(() -> System.currentTimeMillis() >= end);
    }
}
