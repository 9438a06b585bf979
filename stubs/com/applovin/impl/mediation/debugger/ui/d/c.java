/* Stand-in for AppLovin's debugger list row: its title and the detail shown for it. */
package com.applovin.impl.mediation.debugger.ui.d;

public class c {

    final String title;
    final String detail;

    public c(String title, String detail) {
        this.title = title;
        this.detail = detail;
    }

    public String k() {
        return title;
    }

    /** The detail text. */
    public String l() {
        return detail;
    }
}
