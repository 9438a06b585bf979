/* Stand-in for AppLovin's debugger screen that loads test ads of one network. */
package com.applovin.mediation;

import android.os.Bundle;
import android.widget.TextView;

import com.applovin.impl.mediation.debugger.ui.a_2;

public class MaxDebuggerMultiAdActivity extends a_2 {

    com.applovin.impl.mediation.debugger.a.b.b network;

    public void initialize(com.applovin.impl.mediation.debugger.a.b.b data) {
        network = data;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("Test ads: " + network.h());
        TextView text = new TextView(this);
        text.setText("Load a test ad of " + network.h());
        setContentView(text);
    }
}
