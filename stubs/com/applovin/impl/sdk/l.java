/* Stand-in for the AppLovin SDK's core: the application it runs in and its settings. */
package com.applovin.impl.sdk;

import android.app.Application;

public class l {

    final Application application;
    final m settings = new m();

    public l(Application application) {
        this.application = application;
    }

    /** The application, whose activities the debugger follows. */
    public Application ad() {
        return application;
    }

    /** The settings that outlive a restart. */
    public m G() {
        return settings;
    }
}
