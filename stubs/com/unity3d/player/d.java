/*
 * Stand-in for the Unity player's system-UI controller: keeps the visibility flags the game wants
 * for its view, applies them, and when the system changes them (d$1) applies them again (d$2).
 */
package com.unity3d.player;

import android.view.View;

final class d {

    /** How long the system bars may stay before the game's flags come back. */
    static final long REAPPLY_DELAY_MILLIS = 1000;

    int flags;
    View view;

    /** Applies the flags to the view and watches it for changes. */
    void a(View target, int visibilityFlags) {
        view = target;
        flags = visibilityFlags;
        target.setSystemUiVisibility(visibilityFlags);
        target.setOnSystemUiVisibilityChangeListener(new d$1(this, target));
    }

    static int a(d controller) {
        return controller.flags;
    }

    /** The system changed the view's flags: the game's come back after a moment. */
    static void a(d controller, View target) {
        if (target.getSystemUiVisibility() != controller.flags) {
            target.postDelayed(new d$2(controller, target), REAPPLY_DELAY_MILLIS);
        }
    }

    /** Applies the kept flags again. */
    void d() {
        if (view != null) a(view, flags);
    }
}
