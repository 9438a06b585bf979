package com.unity3d.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The player keeps the game's system-UI flags: they come back after the system changes them, and on focus. */
@RunWith(RobolectricTestRunner.class)
public class UnityPlayerInternalsTest {

    @Test
    public void theGamesSystemUiFlagsComeBack() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer player = new UnityPlayer(activity);
        activity.setContentView(player);
        // The flags are already applied once the player is the content view.
        assertEquals(UnityPlayer.GAME_UI_FLAGS, player.getSystemUiVisibility());

        // the system shows its bars: the listener (d$1) schedules the flags back (d$2)
        player.setSystemUiVisibility(0);
        // Dispatched by hand, so the listener runs as if the system had reported the change.
        player.dispatchSystemUiVisibilityChanged(0);
        // Not reapplied at once, only after the delay.
        assertEquals(0, player.getSystemUiVisibility());
        // Idling for exactly the delay must be enough; the flags stay 0 until then.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(d.REAPPLY_DELAY_MILLIS));
        assertEquals(UnityPlayer.GAME_UI_FLAGS, player.getSystemUiVisibility());

        // focus back: UnityPlayer15Task applies the flags again and takes the focus
        player.setSystemUiVisibility(0);
        player.onWindowFocusChanged(true);
        // The reapply is posted to the main looper, so it runs only when the looper idles.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(UnityPlayer.GAME_UI_FLAGS, player.getSystemUiVisibility());
        assertTrue(player.isFocused());
    }
}
