/*
 * Handles the logEvent command: reads an event name and numbered key/value parameters from the
 * intent extras, then sends a custom event to every analytics SDK the waterfall yields. Parameter
 * parsing stops at the first missing key. A missing event name ends the command before any SDK is
 * called.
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
import java.util.Map;

public class CommandLogEvent extends Command
{

    private static final String TAG = "enhance.sdk.CommandLogEvent";

    public void execute(Activity activity, Intent intent)
    {
        String eventName = null;
        try
        {
            // When the intent has no extras, getExtras returns null and this call throws, so
            // eventName stays null and the command later returns without logging.
            eventName = intent.getExtras().getString( "eventType" );
        }
        catch (Exception e)
        {
            // This is OK, event is null anyway
        }

        // Parse the event params
        Map<String, String> eventParams = null;
        try {

            Bundle extras = intent.getExtras();
            int paramNum = 1; // Counting from 1
            String key;
            // Reads param1Key/param1Value, then param2Key/param2Value, and so on. For example,
            // pairs 1 and 2 with no param3Key give a two-entry map, while a missing param2Key
            // hides param3 as well.
            do {
                key = extras.getString("param" + paramNum + "Key"); // param#Key
                String value = extras.getString("param" + paramNum + "Value"); // param#value
                // A key without a value is skipped but does not end the loop; only a missing key
                // does.
                if (key != null && value != null) {

                    // Create map if necessary
                    if (eventParams == null) {
                        // The map stays null when no complete pair is found, and that selects the
                        // name-only logCustomEvent call below. If parsing throws partway, the
                        // pairs read so far are kept.
                        eventParams = new HashMap<String, String>();
                    }

                    eventParams.put(key, value);
                }
                paramNum++;

            } while (key != null);

        } catch (Exception e) {
            e.printStackTrace();
        }

        Log.d( TAG, "log event '" + eventName + "'" );

        if (eventName == null)
            return;

        EnhanceWaterfall w = new EnhanceWaterfall(SdkManagement.analyticsSdks, "analytics");
        WaterfallData data = new WaterfallData(w);
        WaterfallIterator i = w.getSdkWaterfall();
        while ( i.hasNextSdk() )
        {
            AnalyticsSdk analytics = (AnalyticsSdk)i.nextSdk();

            if (eventParams != null) {
                analytics.logCustomEvent(eventName, eventParams);
            } else {
                analytics.logCustomEvent(eventName);
            }
        }
    }

    public String getCommandName()
    {
        return "logEvent";
    }

}
