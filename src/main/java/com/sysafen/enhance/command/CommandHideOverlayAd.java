/*
 * Handles the "hideOverlayAd" command by asking every overlay ad SDK in the waterfall to hide its
 * overlay, then clearing the shared banner flag. The command does nothing when zerocode banners
 * are enabled. Any exception is logged, not rethrown.
 */
package com.sysafen.enhance.command;

import android.app.Activity;
import android.content.Intent;

import co.enhance.core.EnhanceHelper;

import com.sysafen.enhance.Enhance;
import com.sysafen.enhance.Log;
import com.sysafen.enhance.sdks.SdkManagement;
import com.sysafen.enhance.sdks.implementation.OverlayAdSdk;
import com.sysafen.enhance.waterfall.EnhanceWaterfall;
import com.sysafen.enhance.waterfall.WaterfallData;
import com.sysafen.enhance.waterfall.WaterfallIterator;

public class CommandHideOverlayAd extends Command {

    @Override
    public String getCommandName() {
        return "hideOverlayAd";
    }

    @Override
    public void execute(Activity activity, Intent intent) {
        try {
            // With zerocode banners on, returning here skips both the hide calls and the flag
            // reset.
            if (Enhance.isZerocodeBannerEnabled()) {
                Log.d("Enhance", "ignore " + getCommandName() + " due to zerocode banners");
                return;
            }

            EnhanceWaterfall<OverlayAdSdk> sdkWaterfall = new EnhanceWaterfall<>(SdkManagement.overlayAdSdks, "overlayAd", false);
            new WaterfallData(sdkWaterfall);

            WaterfallIterator<OverlayAdSdk> waterfall = sdkWaterfall.getSdkWaterfall();
            // There is no early exit: every SDK the iterator yields gets hideOverlay.
            while (waterfall.hasNextSdk()) {
                OverlayAdSdk sdk = waterfall.nextSdk();
                sdk.hideOverlay();
            }
            // Runs only after every hide call returns; an exception inside the loop skips this and
            // leaves the flag as it was.
            EnhanceHelper.isShowingBannerAd = false;
        } catch (Exception e) {
            Log.e("Enhance", "exception in " + CommandHideOverlayAd.class.getSimpleName() + ".execute: " + e.toString(), e);
        }
    }
}
