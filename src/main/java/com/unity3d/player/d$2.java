package com.unity3d.player;

import android.view.View;

final class d$2 implements Runnable {
    final /* synthetic */ d val$b;
    final /* synthetic */ View val$a;

    d$2(d controller, View view) {
        this.val$b = controller;
        this.val$a = view;
    }

    /**
     * Reapplies the controller's current state to the captured view when run.
     */
    @Override
    public final void run() {
        this.val$b.a(this.val$a, d.a(this.val$b));
    }
}
