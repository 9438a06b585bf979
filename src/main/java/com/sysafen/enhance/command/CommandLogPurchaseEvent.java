/*
 * Handles the logPurchaseEvent command: reads product id, currency code, price and an optional
 * string map from the intent extras. It checks them in order, then sends one purchase event to
 * each analytics SDK the waterfall yields. Any failed check is logged and ends the command before
 * any SDK is called.
 */
package com.sysafen.enhance.command;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.sysafen.enhance.Log;
import com.sysafen.enhance.sdks.SdkManagement;
import com.sysafen.enhance.sdks.implementation.AnalyticsSdk;
import com.sysafen.enhance.waterfall.EnhanceWaterfall;
import com.sysafen.enhance.waterfall.WaterfallData;
import com.sysafen.enhance.waterfall.WaterfallIterator;

import java.util.HashMap;

public class CommandLogPurchaseEvent extends Command
{

    private static final String TAG = "enhance.sdk.CommandLogPurchaseEvent";

    public void execute(Activity activity, Intent intent)
    {
        Bundle extras = intent.getExtras();

        String productId = null;
        String currencyCode = null;
        double price = 0.0;
        HashMap<String, String> extraData = null;

        try {
            productId = extras.getString("productId");
            currencyCode = extras.getString("currencyCode");
            // getDouble yields 0.0 when price is absent, so a missing price passes the check below
            // and is sent as zero.
            price = extras.getDouble("price");
            // A failure at any step leaves the fields read before it set. With no extras at all
            // every field stays null, and the productId check stops the command.
            extraData = (HashMap<String, String>)extras.getSerializable("extraData");
            if ( extraData == null )
            {
                // An absent map becomes an empty one, so SDKs get a map when the extra was simply
                // not supplied.
                extraData = new HashMap<String, String>();
            }
        }
        catch ( Exception e)
        {
            e.printStackTrace();
        }

        Log.d( TAG, "log purchase event [productId: " + productId + ", currencyCode: " + currencyCode + ", price: " + price + ", extraData: " + extraData + "]" );

        if ( productId == null )
        {
            Log.e( TAG, "productId can't be null! Purchase event will not be send." );
            return;
        }

        if ( currencyCode == null )
        {
            Log.e( TAG, "currencyCode can't be null! Purchase event will not be send." );
            return;
        }

        // Zero is accepted; only negative prices are rejected.
        if ( price < 0 )
        {
            Log.e( TAG, "price can't be less than 0! Purchase event will not be send." );
            return;
        }

        EnhanceWaterfall w = new EnhanceWaterfall(SdkManagement.analyticsSdks, "analytics");
        WaterfallData data = new WaterfallData(w);
        WaterfallIterator i = w.getSdkWaterfall();
        while ( i.hasNextSdk() )
        {
            AnalyticsSdk analytics = (AnalyticsSdk)i.nextSdk();
            analytics.logPurchaseEvent( productId, currencyCode, price, extraData );
        }
    }

    public String getCommandName()
    {
        return "logPurchaseEvent";
    }

}
