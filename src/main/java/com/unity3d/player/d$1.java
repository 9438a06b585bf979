/*
 * Calls d.a with the captured controller and view on every system UI visibility change, discarding
 * the new visibility flags.
 */
package com.unity3d.player;

import android.view.View;

final class d$1 implements View.OnSystemUiVisibilityChangeListener {
    final d controller;
    final View view;

    d$1(d controller, View view) {
        this.controller = controller;
        this.view = view;
    }

    @Override
    public final void onSystemUiVisibilityChange(int visibility) {
        d.a(this.controller, this.view);
    }
}
