/*
 * Drives a RewardedAdSdk subclass directly, without the config host. Showing only records the
 * callbacks through initCallbacks, and the test then fires the network's grant and completion
 * events itself. The grant is held until the first completion and delivered once.
 */
package com.sysafen.thirdparty;

import static org.junit.Assert.assertEquals;

import com.sysafen.enhance.sdks.implementation.RewardedAdSdk;
import com.sysafen.enhance.sdks.implementation.rewarded.Placement;
import com.sysafen.enhance.sdks.implementation.rewarded.RewardCallback;
import com.sysafen.enhance.sdks.implementation.rewarded.RewardType;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A reward granted while the ad is on screen reaches the game when the ad completes, once. */
@RunWith(RobolectricTestRunner.class)
public class RewardHeldTest {

    /**
     * Network is always available, keeps the callbacks on show and does nothing on forceHide, so
     * only the base class's reward handling is tested.
     */
    static class Network extends RewardedAdSdk {
        @Override protected void initializeSdkImpl() {}
        @Override public String getSdkId() { return "network"; }
        @Override public String getSdkName() { return "network"; }
        @Override public String getSdkVersion() { return "1"; }
        @Override public boolean isAvailable(Placement placement) { return true; }
        /**
         * initCallbacks stores the callbacks and placement that the later grant and completion
         * events report to.
         */
        @Override public void showRewardedAd(RewardCallback callbacks, Placement placement) { initCallbacks(callbacks, placement); }
        @Override public void forceHide() {}
    }

    @Test
    public void theRewardIsHeldUntilTheAdCompletes() {
        final List<String> heard = new ArrayList<>();
        Network network = new Network();
        network.showRewardedAd(new RewardCallback() {
            public void onRewardGranted(int value, RewardType type) { heard.add("granted " + value + " " + type); }
            public void onRewardDeclined() { heard.add("declined"); }
            public void onRewardUnavailable() { heard.add("unavailable"); }
        }, Placement.SUCCESS);

        // The grant arrives while the ad is still on screen, so nothing reaches the callback yet.
        network.onRewardedAdGranted(25, RewardType.COINS);
        assertEquals("[]", heard.toString());
        network.onRewardedAdCompleted();
        // A second completion adds nothing: the list still holds exactly the one grant.
        network.onRewardedAdCompleted();
        assertEquals("[granted 25 COINS]", heard.toString());
    }
}
