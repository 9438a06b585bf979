/* Stand-in for MoPub's activity lifecycle listener of a network. */
package com.mopub.common;

import android.app.Activity;

public interface LifecycleListener {
    void onResume(Activity activity);

    void onPause(Activity activity);
}
