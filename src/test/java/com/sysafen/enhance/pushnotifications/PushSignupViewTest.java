package com.sysafen.enhance.pushnotifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.sysafen.enhance.Enhance;
import com.sysafen.enhance.StandIns;
import com.sysafen.enhance.unityconnector.FGLUnityConnector;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** The sign-up view on the main menu: a tap toggles the opt-in, the close button commits it; keep-closed keeps it away. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PushSignupViewTest {

    /**
     * First PushSignupView anywhere under the foreground activity's decor view, or null while none
     * is attached.
     */
    static PushSignupView view() {
        return StandIns.find(Enhance.getForegroundActivity().getWindow().getDecorView(), PushSignupView.class, v -> true);
    }

    /**
     * A down and an up at the same point and time, sent straight to the view, make a tap at (x, y)
     * in the view's own coordinates.
     */
    static void touch(View view, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void aTapTogglesTheOptInAndClosingCommitsIt() throws Exception {
        StandIns.start();
        Application application = RuntimeEnvironment.getApplication();
        // the player opted out on an earlier install
        String form = "package=com.sysafen.game&channel=puzzle&device=" + Fudi.get(application);
        StandIns.post("http://notifications.push-host.example/subscribe", form + "&registration=APA91old");
        StandIns.post("http://notifications.push-host.example/unsubscribe", form);
        SharedPreferences settings = application.getSharedPreferences("com.sysafen.enhance.settings", Context.MODE_PRIVATE);
        settings.edit().putBoolean("adsorb_optin_pushnotif", true).commit();
        StandIns.boot();
        // Boot must take the backend's unsubscribed state and clear the forced opt-in.
        assertTrue(StandIns.idleUntil(() -> !settings.getBoolean("adsorb_optin_pushnotif", true)));

        // another screen takes the view away
        FGLUnityConnector.setCurrentScreen("main_menu");
        // The result is not asserted; this only gives the view up to 3 s to come up before the
        // screen changes away.
        StandIns.idleUntil(() -> view() != null, 3000);
        FGLUnityConnector.setCurrentScreen("level_1");
        assertTrue(StandIns.idleUntil(() -> view() == null));

        FGLUnityConnector.setCurrentScreen("main_menu");
        assertTrue(StandIns.idleUntil(() -> view() != null && view().getWidth() > 0));
        PushSignupView signup = view();
        int[] rules = ((RelativeLayout.LayoutParams) signup.getLayoutParams()).getRules();
        // A non-zero entry in the rules array means the rule is set, so the view is anchored at
        // the parent's bottom-right.
        assertTrue(rules[RelativeLayout.ALIGN_PARENT_RIGHT] != 0 && rules[RelativeLayout.ALIGN_PARENT_BOTTOM] != 0);
        // A tap near the bottom-left corner (x 1, y height - 1) turns the opt-in on at once,
        // before anything is sent.
        touch(signup, 1, signup.getHeight() - 1);
        assertTrue(settings.getBoolean("adsorb_optin_pushnotif", false));
        // A tap near the top-right corner (x width - 1, y 1) closes the view, which must send the
        // third push record, a subscribe.
        touch(signup, signup.getWidth() - 1, 1);

        assertTrue(StandIns.idleUntil(() -> view() == null && StandIns.records("push").size() == 3));
        Map<String, String> subscription = StandIns.records("push").get(2);
        assertEquals("subscribe", subscription.get("action"));
        assertTrue(subscription.get("registration").startsWith("APA91"));
        assertEquals("SUBSCRIBED", FGLPushClientRegister.checkIfSignedUp(application, "puzzle"));

        // closed by the player with keep-closed: it does not come back
        StandIns.metaData().putBoolean("fgl.enhance.push_keepclosed", true);
        FGLUnityConnector.setCurrentScreen("level_2");
        FGLUnityConnector.setCurrentScreen("main_menu");
        assertTrue(StandIns.idleUntil(() -> view() != null && view().getWidth() > 0));
        touch(view(), view().getWidth() - 1, 1);
        assertTrue(StandIns.idleUntil(() -> view() == null));
        FGLUnityConnector.setCurrentScreen("level_3");
        FGLUnityConnector.setCurrentScreen("main_menu");
        // The condition never holds, so this just lets 500 ms pass for the view to appear; it must
        // not, and no fourth record is sent.
        StandIns.idleUntil(() -> false, 500);
        assertNull(view());
        assertEquals(3, StandIns.records("push").size());
    }
}
