/*
 * Stand-in for the Unity player (com.unity3d.player.UnityPlayer), the host engine that runs the
 * game's scripts: UnitySendMessage records and prints each message sent to a script; the player
 * view keeps the game's system-UI visibility flags through its controller (d) and, when it gets
 * the window focus back, re-applies them and takes the focus (UnityPlayer$15, UnityPlayer15Task).
 */
package com.unity3d.player;

import android.app.Activity;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class UnityPlayer extends FrameLayout {

    /** Full-screen immersive mode, as games run. */
    static final int GAME_UI_FLAGS = View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

    static final List<String> sentMessages = Collections.synchronizedList(new ArrayList<>());

    final d systemUi = new d();

    public UnityPlayer(Activity activity) {
        super(activity);
        setFocusableInTouchMode(true);
        systemUi.a(this, GAME_UI_FLAGS);
    }

    /** Sends a message to the method of a script on a game object. */
    public static void UnitySendMessage(String gameObject, String methodName, String message) {
        // Unlike Unity, which delivers the message to the script on that game object, this stub
        // only records and prints it.
        String line = gameObject + "." + methodName + "(\"" + message + "\")";
        sentMessages.add(line);
        System.out.println("UnitySendMessage " + line);
    }

    /** The messages sent so far, as object.method("text"), oldest first. */
    public static List<String> sentMessages() {
        synchronized (sentMessages) {
            return new ArrayList<>(sentMessages);
        }
    }

    static d c(UnityPlayer player) {
        return player.systemUi;
    }

    static void d(UnityPlayer player) {
        player.requestFocus();
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        if (hasWindowFocus) post(new UnityPlayer15Task(new UnityPlayer$15(this)));
    }
}
