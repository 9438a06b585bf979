package com.sysafen.enhance;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sysafen.enhance.injection.ActivityInjectionTemplate;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import standin.AdvertisingIdService;
import standin.server.StandInServer;

/** The host's part for the start and the tests: the stand-in servers, Play services' id service, the boot. */
public class StandIns {

    /** Starts the stand-in server and binds the advertising id service stand-in. */
    public static void start() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        // Binding the Play services advertising-id action in the gms package reaches this
        // AdvertisingIdService instance.
        shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.google.android.gms.ads.identifier.service.START").setPackage("com.google.android.gms"),
                new ComponentName("com.google.android.gms", AdvertisingIdService.class.getName()),
                new AdvertisingIdService(application));
        StandInServer.start();
    }

    /** The app's manifest meta-data, which a test may change before the game starts. */
    public static Bundle metaData() {
        Application application = RuntimeEnvironment.getApplication();
        // This is the live bundle the package manager hands out, so changes made before boot are
        // what the app reads.
        return shadowOf(application.getPackageManager()).getInternalMutablePackageInfo(application.getPackageName()).applicationInfo.metaData;
    }

    /** The game starts: its launcher Activity is created and resumed, and the SDK init delay passes. */
    public static ActivityController<ActivityInjectionTemplate> boot() {
        // setup creates, starts and resumes the activity; the 2 s of looper time that follow pass
        // without any real waiting.
        ActivityController<ActivityInjectionTemplate> game = Robolectric.buildActivity(ActivityInjectionTemplate.class).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        return game;
    }

    /**
     * The system's part of a broadcast to the app's manifest receivers, which Robolectric does
     * not deliver: each receiver the package manager resolves for the intent gets it.
     */
    public static int deliverToManifestReceivers(Intent intent) throws Exception {
        return deliverToManifestReceivers(intent, false);
    }

    /** The same, as an ordered broadcast (GCM's RECEIVE is one) when ordered is true. */
    public static int deliverToManifestReceivers(Intent intent, boolean ordered) throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        List<ResolveInfo> receivers = application.getPackageManager().queryBroadcastReceivers(intent, 0);
        for (ResolveInfo receiver : receivers) {
            // Each receiver gets a fresh instance from its no-argument constructor, one per
            // delivery.
            BroadcastReceiver instance = (BroadcastReceiver) Class.forName(receiver.activityInfo.name).getDeclaredConstructor().newInstance();
            // Gives goAsync and the result calls a pending result to work on; the ordered flag
            // tells the receiver which kind of broadcast it is.
            instance.setPendingResult(new BroadcastReceiver.PendingResult(0, null, null, 0, ordered, false, null, 0, 0));
            // Each receiver gets its own copy, so extras changed by one receiver do not reach the
            // next.
            instance.onReceive(application, new Intent(intent));
        }
        // The count of resolved receivers: 0 when none matches.
        return receivers.size();
    }

    /**
     * A push message that opens a URL, as GCM or ADM (their receive action) delivers it, handled
     * to its end; answers how many receivers got it.
     */
    public static int receivePush(String action, String thumb, String title, String message, String url) throws Exception {
        Intent push = new Intent(action).setPackage(RuntimeEnvironment.getApplication().getPackageName())
                .putExtra("intent", "url").putExtra("thumb", thumb).putExtra("title", title).putExtra("message", message).putExtra("URL", url);
        int receivers = deliverToManifestReceivers(push, true);
        runSystem();
        return receivers;
    }

    /**
     * Index of the next sent broadcast still to deliver. It is static, so it outlives a single
     * test.
     */
    static int broadcastsDelivered;

    /**
     * The rest of the system's part: the broadcasts the app sent reach its manifest receivers, and
     * the intent services it started handle their intents, until nothing is left to do.
     */
    public static void runSystem() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        boolean busy = true;
        while (busy) {
            busy = false;
            List<Intent> sent = shadowOf(application).getBroadcastIntents();
            // A shorter list means a fresh application, so counting starts over.
            if (broadcastsDelivered > sent.size()) broadcastsDelivered = 0;
            while (broadcastsDelivered < sent.size()) {
                // A delivered broadcast may send more; the outer loop runs again until one pass
                // delivers nothing and starts no service.
                deliverToManifestReceivers(sent.get(broadcastsDelivered++));
                busy = true;
            }
            Intent service;
            while ((service = shadowOf(application).getNextStartedService()) != null) {
                if (service.getComponent() == null) continue; // a binding, not a start
                Class<?> serviceClass = Class.forName(service.getComponent().getClassName());
                // The started class must extend IntentService; its intent is handled
                // synchronously.
                Robolectric.buildIntentService(serviceClass.asSubclass(IntentService.class), service).create().handleIntent();
                busy = true;
            }
            // Idling runs work the receivers and services posted, which may send more broadcasts
            // or start more services.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The player taps the view showing that text in the dialog on top (an ad screen, a prompt); false if none. */
    public static boolean tap(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Only the latest dialog is searched, and only while it is showing; the text must match
        // exactly.
        View view = dialog == null || !dialog.isShowing() ? null
                : find(dialog.getWindow().getDecorView(), TextView.class, v -> text.contentEquals(v.getText()));
        if (view == null) return false;
        view.performClick();
        return true;
    }

    /** Posts a form to one of the stand-in servers, as another of its clients would; answers the reply. */
    public static String post(String url, String form) throws IOException {
        java.net.HttpURLConnection connection = (java.net.HttpURLConnection) new java.net.URL(url).openConnection();
        connection.setDoOutput(true);
        connection.getOutputStream().write(form.getBytes(java.nio.charset.StandardCharsets.UTF_8));
        // getInputStream throws IOException on an error status; the reply is read as UTF-8.
        return new String(connection.getInputStream().readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
    }

    /** The first view of that type in the tree that passes the test, or null. */
    public static <T extends View> T find(View view, Class<T> type, java.util.function.Predicate<T> test) {
        // Depth-first, parent before children, children in index order.
        if (type.isInstance(view) && test.test(type.cast(view))) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type, test);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Records the events that the core sends to the game. */
    public static List<Intent> appEvents() {
        // Synchronized because appEvent reads the list while receivers add to it; only events sent
        // after this call are recorded.
        final List<Intent> events = Collections.synchronizedList(new ArrayList<>());
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                events.add(intent);
            }
        }, new IntentFilter("com.sysafen.ADSORB_EVENT"));
        return events;
    }

    /** The first app event of that type, or null. */
    public static Intent appEvent(List<Intent> events, String type) {
        // Iteration holds the list's lock so an add cannot interleave with the loop.
        synchronized (events) {
            for (Intent event : events) {
                if (type.equals(event.getStringExtra("type"))) return event;
            }
        }
        return null;
    }

    /** The events of that type that the stand-in collector recorded. */
    public static List<Map<String, String>> tracked(String eventType) {
        List<Map<String, String>> found = new ArrayList<>();
        // An unreachable server yields no records, so this answers an empty list rather than
        // failing.
        for (Map<String, String> event : records("events")) {
            if (eventType.equals(event.get("eventType"))) found.add(event);
        }
        return found;
    }

    /** What the stand-in server recorded of one kind ("events", "measurements", "push"); none while it is not reachable. */
    public static List<Map<String, String>> records(String kind) {
        try {
            return StandInServer.records(kind);
        } catch (IOException e) {
            return new ArrayList<>();
        }
    }

    /** Runs the main looper, and lets background work (downloads) go on, until the condition holds or 25 s pass. */
    public static boolean idleUntil(BooleanSupplier condition) throws InterruptedException {
        return idleUntil(condition, 25000);
    }

    public static boolean idleUntil(BooleanSupplier condition, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        // Each pass advances the looper 20 ms, checks, then sleeps 20 ms, so 25000 ms allows at
        // most 1250 passes. A condition already true still costs one 20 ms step.
        while (System.currentTimeMillis() < end) {
            // the device's clock runs along with the real one
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) return true;
            Thread.sleep(20);
        }
        return false;
    }
}
