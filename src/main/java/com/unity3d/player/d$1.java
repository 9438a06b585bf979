package com.unity3d.player;

import android.view.View;

/**
 * Forwards every system UI visibility change for the captured view back to the controller,
 * whatever the new visibility flags are.
 */
final class d$1 implements View.OnSystemUiVisibilityChangeListener {
    final /* synthetic */ d val$b;
    final /* synthetic */ View val$a;

    d$1(d controller, View view) {
        this.val$b = controller;
        this.val$a = view;
    }

    @Override
    public final void onSystemUiVisibilityChange(int visibility) {
        d.a(this.val$b, this.val$a);
    }
}
