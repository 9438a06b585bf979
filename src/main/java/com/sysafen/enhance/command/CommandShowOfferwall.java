/*
 * Handles the showOfferwall command. When OfferwallSdk.canShow allows it, it runs the offerwall
 * waterfall with the optional placement. If the combined result is false, it shows a debug toast
 * and sends sdkOnFailedToShow to the app. Unlike interstitials there is no interval or rating
 * logic, and a refusal from canShow is only logged.
 */
package com.sysafen.enhance.command;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.sysafen.enhance.Enhance;
import com.sysafen.enhance.Log;
import com.sysafen.enhance.sdks.SdkManagement;
import com.sysafen.enhance.sdks.implementation.OfferwallSdk;
import com.sysafen.enhance.waterfall.EnhanceWaterfall;
import com.sysafen.enhance.waterfall.WaterfallData;
import com.sysafen.enhance.waterfall.WaterfallIterator;

public class CommandShowOfferwall extends Command
{
    public void execute(Activity activity, Intent intent)
    {
        String placement = null;
        try
        {
            // Without extras, getExtras returns null and this call throws, leaving placement null,
            // so the waterfall runs without a placement.
            placement = intent.getExtras().getString( "placement" );
        }
        catch (Exception e)
        {
            // This is OK, placement is null anyway
        }

        if ( OfferwallSdk.canShow() )
        {
            if ( placement != null && placement.length() != 0 )
            {
                Log.d( TAG, "show offerwall for placement: " + placement );
            }
            else
            {
                Log.d( TAG, "show offerwall" );
            }
            
            EnhanceWaterfall w = new EnhanceWaterfall(SdkManagement.offerwallSdks, "offerwall");
            WaterfallData data = new WaterfallData(w, placement);
            WaterfallIterator i = w.getSdkWaterfall();
            while( i.hasNextSdk() )
            {
                OfferwallSdk s = (OfferwallSdk)i.nextSdk();
                // Each SDK's outcome goes to storeResult, and getSdkResult after the loop decides
                // whether the failure path runs.
                boolean result = s.showOfferwall(placement);

                i.storeResult( result );
            }
            
            if ( !i.getSdkResult() )
            {
                Log.d(TAG, "No offerwall could be shown!");
                Enhance.showDebugToast( "Not offerwall ready" );


                Bundle args = new Bundle();
                args.putString("sdkId", "any");
                args.putString("sdkType", "Offerwall");
                args.putString("sdkVersion", "any");
                Enhance.dispatchEventToApp( "sdkOnFailedToShow", args );
            }
        }
        else
        {
            Log.d( TAG, "not allowed to show offerwall" );
        }
    }
    
    public String getCommandName()
    {
        return "showOfferwall";
    }
    
    private static final String TAG = "enhance.sdk.CommandShowOfferwall";
}
