/*
 * Hosts a list-view screen for a single mediation debugger data object and reacts to taps on its
 * rows. initialize builds the adapter from the data and installs a click handler, and onCreate
 * later attaches that adapter to the inflated ListView. A tap on the test-ads row, depending on
 * data.c(), either opens MaxDebuggerMultiAdActivity with the same data, or calls sdk.G().d() and
 * passes "Restart Required" to r.a. Every other tap passes "Instructions" to r.a.
 */
package com.applovin.impl.mediation.debugger.ui.c;

import android.os.Bundle;
import android.widget.ListView;

import com.applovin.impl.mediation.debugger.ui.a_2;
import com.applovin.impl.mediation.debugger.ui.d.c;
import com.applovin.impl.mediation.debugger.ui.d.d;
import com.applovin.impl.sdk.l;
import com.applovin.impl.sdk.utils.r;
import com.applovin.mediation.MaxDebuggerMultiAdActivity;
import com.applovin.sdk.R;

public class a
        extends a_2 {
    /**
     * Stays null until initialize runs; onCreate hands whatever is here to the list view.
     */
    private b adapter;
    private ListView listView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.list_view);

        listView = findViewById(R.id.listView);
        // initialize must run before onCreate: an adapter created afterwards is stored in the
        // field but never attached.
        listView.setAdapter(adapter);
    }

    public void initialize(final com.applovin.impl.mediation.debugger.a.b.b data) {
        setTitle(data.h());

        adapter = new b(data, this);
        adapter.a(new d.a() {

            @Override
            public void a(com.applovin.impl.mediation.debugger.ui.d.a item, c row) {
                // Start a _multi ad_ flow for the test ads on click
                if (item.a() == b.a.TEST_ADS.ordinal()) {
                    final l sdk = data.s();
                    final com.applovin.impl.mediation.debugger.a.b.b.b_2 status = data.c();
                    if (com.applovin.impl.mediation.debugger.a.b.b.b_2.READY == status) {
                        // The callback passes the same data object to the new activity once it
                        // exists.
                        startActivity(MaxDebuggerMultiAdActivity.class, sdk.ad(), new a_2.a<MaxDebuggerMultiAdActivity>() {

                            @Override
                            public void a(final MaxDebuggerMultiAdActivity activity) {
                                activity.initialize(data);
                            }
                        });
                        // Returning skips the "Instructions" call at the end, so the tap produces
                        // only one r.a or startActivity call.
                        return;
                    } else if (com.applovin.impl.mediation.debugger.a.b.b.b_2.DISABLED == status) {
                        sdk.G().d();

                        r.a("Restart Required", row.l(), com.applovin.impl.mediation.debugger.ui.c.a.this);
                        return;
                    }
                }

                // Reached for any other row, and for the test-ads row when the status is neither
                // READY nor DISABLED.
                r.a("Instructions", row.l(), com.applovin.impl.mediation.debugger.ui.c.a.this);
            }
        });
    }
}
