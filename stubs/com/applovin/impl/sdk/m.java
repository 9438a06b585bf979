/* Stand-in for the AppLovin SDK's settings that outlive a restart. */
package com.applovin.impl.sdk;

public class m {

    boolean restartRequired;

    /** Marks that a disabled network needs the app to restart. */
    public void d() {
        restartRequired = true;
    }

    public boolean isRestartRequired() {
        return restartRequired;
    }
}
