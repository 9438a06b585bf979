package com.sysafen.thirdparty.applovin;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

import com.sysafen.enhance.Enhance;
import com.sysafen.enhance.StandIns;
import com.sysafen.thirdparty.common.CommonBackfillApplovin;
import com.sysafen.thirdparty.common.CommonChartboost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;

/** Behind a VPN the backfill stays off; the other networks run. */
@RunWith(RobolectricTestRunner.class)
public class BackfillVpnTest {

    @Test
    public void aVpnKeepsTheBackfillOff() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities vpn = ShadowNetworkCapabilities.newInstance();
        shadowOf(vpn).addTransportType(NetworkCapabilities.TRANSPORT_VPN);
        // Set before StandIns.start and boot, so everything started afterwards sees the VPN.
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), vpn);
        StandIns.start();
        StandIns.boot();
        // Chartboost being configured shows that another network got through boot while the
        // backfill stays off.
        assertTrue(StandIns.idleUntil(() -> Enhance.isWaterfallManaged() && CommonChartboost.getInstance().isConfigured()));

        assertTrue(Enhance.getDataLocationInfo().isVpn());
        assertTrue(CommonBackfillApplovin.getInstance().isSdkInitialized());
        assertFalse(CommonBackfillApplovin.getInstance().isConfigured());
    }
}
