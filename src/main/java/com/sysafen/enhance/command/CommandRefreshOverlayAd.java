/*
 * Handles the refreshOverlayAd command by calling hideOverlay on each overlay-ad SDK the waterfall
 * yields. One catch wraps both building the waterfall and the loop, so an exception is logged and
 * any SDKs after the failing one are not reached.
 */
package com.sysafen.enhance.command;

import android.app.Activity;
import android.content.Intent;

import com.sysafen.enhance.Log;
import com.sysafen.enhance.sdks.SdkManagement;
import com.sysafen.enhance.sdks.implementation.OverlayAdSdk;
import com.sysafen.enhance.waterfall.EnhanceWaterfall;
import com.sysafen.enhance.waterfall.WaterfallData;
import com.sysafen.enhance.waterfall.WaterfallIterator;

public class CommandRefreshOverlayAd extends Command
{
    public void execute(Activity activity, Intent intent)
    {
        try
        {
            EnhanceWaterfall w = new EnhanceWaterfall(SdkManagement.overlayAdSdks, "overlayAd");
            WaterfallData data = new WaterfallData(w);
            WaterfallIterator i = w.getSdkWaterfall();
            while( i.hasNextSdk() )
            {
                OverlayAdSdk s = (OverlayAdSdk)i.nextSdk();
                s.hideOverlay();
            }
        }
        catch( Exception e )
        {
            Log.e( "Enhance", "exception in CommandRefreshOverlayAd.execute: " + e.toString(), e );
        }
    }
    
    public String getCommandName()
    {
        return "refreshOverlayAd";
    }
}
