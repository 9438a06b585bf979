/*
 * Builds the screen for one network in a given status and taps its rows. The test checks the
 * title, the row count, the activity started and the title of the latest dialog. All three screens
 * share one sdk object, so the restart flag that the disabled case sets is read back through it.
 */
package com.applovin.impl.mediation.debugger.ui.c;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.applovin.impl.mediation.debugger.a.b.b;
import com.applovin.impl.sdk.l;
import com.applovin.mediation.MaxDebuggerMultiAdActivity;
import com.applovin.sdk.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The mediation debugger's screen of one network: its rows, and what a tap on each does by status. */
@RunWith(RobolectricTestRunner.class)
public class NetworkScreenTest {

    /**
     * initialize is called on the instance before setup() drives it through create, start and
     * resume, so the network is set before its lifecycle begins.
     */
    static a screen(l sdk, b.b_2 status) {
        b network = new b(sdk, "Ogury", "4.1.0.0", status, "Add Ogury's asset key to the network's settings.");
        org.robolectric.android.controller.ActivityController<a> controller = Robolectric.buildActivity(a.class);
        controller.get().initialize(network);
        return controller.setup().get();
    }

    static void tap(a screen, int row) {
        // Builds a fresh view for the row and clicks it directly, so no layout or touch dispatch
        // is needed.
        ListAdapter rows = ((ListView) screen.findViewById(R.id.listView)).getAdapter();
        rows.getView(row, null, null).performClick();
    }

    static String lastDialogTitle() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Null when no alert dialog has been shown yet.
        return dialog == null ? null : shadowOf(dialog).getTitle().toString();
    }

    @Test
    public void theTestAdsRowOpensTheAdsWhenReadyANoticeWhenDisabledAndInstructionsOtherwise() {
        l sdk = new l(RuntimeEnvironment.getApplication());

        a ready = screen(sdk, b.b_2.READY);
        assertEquals("Ogury", ready.getTitle().toString());
        assertEquals(3, ((ListView) ready.findViewById(R.id.listView)).getAdapter().getCount());
        tap(ready, 2);
        // Row 2 in READY status starts an activity; its intent is then used to build that activity
        // so the title it shows can be checked.
        Intent started = shadowOf(ready).getNextStartedActivity();
        assertEquals(MaxDebuggerMultiAdActivity.class.getName(), started.getComponent().getClassName());
        MaxDebuggerMultiAdActivity ads = Robolectric.buildActivity(MaxDebuggerMultiAdActivity.class, started).setup().get();
        assertEquals("Test ads: Ogury", ads.getTitle().toString());
        tap(ready, 0);
        assertEquals("Instructions", lastDialogTitle());

        a disabled = screen(sdk, b.b_2.DISABLED);
        // The flag is false before the tap, so its true value afterwards comes from tapping row 2
        // of the disabled screen.
        assertFalse(sdk.G().isRestartRequired());
        tap(disabled, 2);
        assertEquals("Restart Required", lastDialogTitle());
        assertTrue(sdk.G().isRestartRequired());

        a invalid = screen(sdk, b.b_2.INVALID_INTEGRATION);
        tap(invalid, 2);
        assertEquals("Instructions", lastDialogTitle());
        // For an invalid integration, row 2 only opens instructions and starts no activity.
        assertEquals(null, shadowOf(invalid).getNextStartedActivity());
    }
}
