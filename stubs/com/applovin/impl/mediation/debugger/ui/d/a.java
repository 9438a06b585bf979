/* Stand-in for AppLovin's debugger list position: a section and a row in it. */
package com.applovin.impl.mediation.debugger.ui.d;

public class a {

    final int section;
    final int row;

    public a(int section, int row) {
        this.section = section;
        this.row = row;
    }

    /** The section. */
    public int a() {
        return section;
    }
}
