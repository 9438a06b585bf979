/*
 * Stand-in for AppLovin's mediation debugger screen base: starts another debugger screen and
 * hands it to a callback before it is created, as the debugger passes its data along.
 */
package com.applovin.impl.mediation.debugger.ui;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

public abstract class a_2 extends Activity {

    public interface a<T extends Activity> {
        void a(T activity);
    }

    protected <T extends Activity> void startActivity(final Class<T> screen, final Application application, final a<T> callback) {
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityPreCreated(Activity activity, Bundle savedInstanceState) {
                if (!screen.isInstance(activity)) return;
                application.unregisterActivityLifecycleCallbacks(this);
                callback.a(screen.cast(activity));
            }
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}
            public void onActivityStarted(Activity activity) {}
            public void onActivityResumed(Activity activity) {}
            public void onActivityPaused(Activity activity) {}
            public void onActivityStopped(Activity activity) {}
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}
            public void onActivityDestroyed(Activity activity) {}
        });
        startActivity(new Intent(this, screen));
    }
}
