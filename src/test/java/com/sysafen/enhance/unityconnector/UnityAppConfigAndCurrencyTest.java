package com.sysafen.enhance.unityconnector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sysafen.enhance.Enhance;
import com.sysafen.enhance.StandIns;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The app config and granted currency reach the Unity scripts. */
@RunWith(RobolectricTestRunner.class)
public class UnityAppConfigAndCurrencyTest {

    @Test
    public void appConfigAndCurrencyReachTheGame() throws Exception {
        StandIns.start();
        // Both callbacks are registered before boot so the first answers reach these objects.
        FGLUnityConnector.setCurrencyCallback("Wallet");
        FGLUnityConnector.requestAppConfig("Game");
        StandIns.boot();
        assertTrue(StandIns.idleUntil(() -> UnityPlayer.sentMessages().size() >= 2));
        // the callback answers at once (with nothing yet), then with the downloaded config
        assertEquals("Game.EnhanceOnAppConfigReceived(\"\")", UnityPlayer.sentMessages().get(0));
        String config = UnityPlayer.sentMessages().get(1);
        // Config entries reach Unity as key{;;}value pairs; each is checked on its own, not their
        // order.
        assertTrue(config, config.contains("coinsPerLevel{;;}25") && config.contains("welcomeMessage{;;}Welcome back!"));

        // currency granted while delivery is held back at the start arrives as one sum later
        Enhance.dispatchCurrentyGrantedEventToApp(5);
        Enhance.dispatchCurrentyGrantedEventToApp(10);
        // Held-back grants add up in preferences under granted_currency_queue: 5 + 10 = 15.
        assertEquals(15, Enhance.getEnhancePreferences().getInt("granted_currency_queue", 0));
        // The held-back sum can take a long time to go out, hence the 70 000 ms wait.
        assertTrue(StandIns.idleUntil(() -> UnityPlayer.sentMessages().contains("Wallet.EnhanceOnCurrencyReceived(\"15\")"), 70000));
        Enhance.dispatchCurrentyGrantedEventToApp(7);
        assertTrue(StandIns.idleUntil(() -> UnityPlayer.sentMessages().contains("Wallet.EnhanceOnCurrencyReceived(\"7\")")));
        // Once delivered the queue is back to 0, and a later grant is sent on its own.
        assertEquals(0, Enhance.getEnhancePreferences().getInt("granted_currency_queue", -1));
    }
}
