/*
 * When run, passes the captured view and d.a(controller), read at run time, to the controller's a
 * method.
 */
package com.unity3d.player;

import android.view.View;

final class d$2 implements Runnable {
    final d controller;
    final View view;

    d$2(d controller, View view) {
        this.controller = controller;
        this.view = view;
    }

    @Override
    public final void run() {
        this.controller.a(this.view, d.a(this.controller));
    }
}
