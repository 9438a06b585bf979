/* Stand-in for AppLovin's debugger adapter of one network: its details, then its test ads row. */
package com.applovin.impl.mediation.debugger.ui.c;

import android.content.Context;

import com.applovin.impl.mediation.debugger.ui.d.c;
import com.applovin.impl.mediation.debugger.ui.d.d;

public class b extends d {

    public enum a {
        INFO, TEST_ADS
    }

    public b(com.applovin.impl.mediation.debugger.a.b.b network, Context context) {
        super(context);
        addRow(a.INFO.ordinal(), new c(network.h(), "Adapter " + network.i()));
        addRow(a.INFO.ordinal(), new c("Status: " + network.c(), network.j()));
        addRow(a.TEST_ADS.ordinal(), new c("Test Ads", network.j()));
    }
}
