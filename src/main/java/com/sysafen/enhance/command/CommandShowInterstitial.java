/*
 * Handles the showAd command. execute checks InterstitialAdSdk.canShow and a server-configured
 * minimum interval, then normalises the placement. It also counts shown interstitials in
 * preferences toward a rating period. When the count reaches that period, a rate-the-game prompt
 * appears on the UI thread instead of the ad; declining or backing out still leads to
 * showInterstitialNow. showInterstitialNow runs the interstitial waterfall and sends
 * sdkOnFailedToShow to the app when the combined result is false.
 */
package com.sysafen.enhance.command;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import co.enhance.core.DefaultAdSdkController;

import com.sysafen.enhance.Enhance;
import com.sysafen.enhance.Log;
import com.sysafen.enhance.sdks.SdkManagement;
import com.sysafen.enhance.sdks.implementation.InterstitialAdSdk;
import com.sysafen.enhance.tracking.EnhanceEvent;
import com.sysafen.enhance.waterfall.EnhanceWaterfall;
import com.sysafen.enhance.waterfall.WaterfallData;
import com.sysafen.enhance.waterfall.WaterfallIterator;

public class CommandShowInterstitial extends Command
{
    public void execute(Activity activity, Intent intent)
    {
        long now = System.currentTimeMillis();
        // A missing config value gives 0, which turns off the interval check below.
        long minMillis = Enhance.getServerConfigInt("minMillisBetweenInterstitials", 0);

        String placement = null;
        try
        {
            placement = intent.getExtras().getString( "placement" );
        }
        catch (Exception e)
        {
            // This is OK, placement is null anyway
        }

        if (InterstitialAdSdk.canShow()) {
            // Example: with minMillis 30000, the last ad at 100000 and now 120000, 20000 ms have
            // elapsed, so the ad is refused. A zero timestamp means this instance has not yet let
            // an ad through.
            if (m_lastAdTimestamp != 0 && minMillis > 0 && (now - m_lastAdTimestamp) < minMillis) {
                Log.d(TAG, "minimum time between ads is " + minMillis + "ms, only " + (now - m_lastAdTimestamp) + "ms elapsed, don't show");
                EnhanceEvent.getInstance().logSessionEvent("e_waterfall_failed_interval", "interstitialAd", "", 0);
                return;
            }

            // A placement of default, in any letter case, is treated as no placement.
            if (placement != null && placement.equalsIgnoreCase("default"))
                placement = null;

            if (placement != null && placement.length() != 0) {
                Log.d(TAG, "show interstitial ad for placement: '" + placement + "'");
            } else {
                Log.d(TAG, "show interstitial ad");
            }
            // The timestamp is set before showing, so the interval also applies when the rating
            // prompt replaces the ad or no SDK shows one.
            m_lastAdTimestamp = now;

            // check if we need to ask the user to rate the game
            boolean showRating = false;
            int ratingInterval = Enhance.getIntMetadata("fgl.enhance.rating_period");
            final SharedPreferences prefs = Enhance.getEnhancePreferences();
            // Preroll placements never advance the rating counter or trigger the prompt.
            if (placement == null || !placement.equals("preroll")) {
                if (ratingInterval > 0 && !prefs.getBoolean("app_is_rated", false)) {
                    // Example with a period of 3: the first two calls store 1 and 2. The third
                    // reaches 3, resets the stored count to 0 and shows the prompt instead of the
                    // ad.
                    long ratingCount = prefs.getLong("interstitials_for_rating", 0) + 1;
                    Log.d(TAG, "interstitials shown for rating: " + ratingCount + " / " + ratingInterval);
                    showRating = (ratingCount >= ratingInterval);
                    if (!showRating) {
                        prefs.edit().putLong("interstitials_for_rating", ratingCount).commit();
                    } else {
                        prefs.edit().putLong("interstitials_for_rating", 0).commit();
                    }
                }
            }

            if (showRating) {
                final String finalPlacement = placement;
                // The dialog is built and shown on the UI thread, as Android views require, so
                // execute returns before the user answers.
                activity.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        try {
                            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                            builder.setTitle("Rate this game");
                            builder.setMessage("Give it five stars to help us build more great games for free!");
                            builder.setNeutralButton("RATE NOW!", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    Log.d(TAG, "rating accepted");
                                    prefs.edit().putBoolean("app_is_rated", true).commit();
                                    // Accepting marks the app as rated, which stops all later
                                    // counting, and no interstitial is shown for this request.
                                    Enhance.rateGame();
                                }
                            });
                            builder.setNegativeButton("Later", new DialogInterface.OnClickListener() {
                                public void onClick(final DialogInterface dialog, final int which) {
                                    Log.d(TAG, "rating declined");
                                    showInterstitialNow(finalPlacement);
                                }
                            });

                            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialogInterface) {
                                    Log.d(TAG, "backed out of rating prompt");
                                    showInterstitialNow(finalPlacement);
                                }
                            });
                            AlertDialog dialog = builder.create();
                            // Touching outside does not dismiss the dialog, so only a button or a
                            // cancel such as the back key closes it.
                            dialog.setCanceledOnTouchOutside(false);
                            dialog.show();
                        } catch (Throwable t) {
                            // If building the dialog fails, the error is only logged, so that
                            // request shows neither prompt nor ad.
                            Log.e(TAG, "error showing rating dialog: " + t.toString(), t);
                        }
                    }
                });
            } else {
                showInterstitialNow(placement);
            }
        } else {
            Log.d(TAG, "not allowed to show interstitial ads");
            // A refusal from canShow is logged with the same session event as the interval refusal
            // above.
            EnhanceEvent.getInstance().logSessionEvent("e_waterfall_failed_interval", "interstitialAd", "", 0);
        }
    }

    public void showInterstitialNow(String placement) {

        Log.d(TAG, "showInterstitialNow: " + placement);

        // The impression flag from the shared controller is passed to the waterfall together with
        // the interstitial SDK list.
        boolean impression = DefaultAdSdkController.getInstance().takeAdImpression();
        EnhanceWaterfall waterfall = new EnhanceWaterfall( SdkManagement.interstitialAdSdks, "interstitialAd", impression );
        WaterfallData data = new WaterfallData( waterfall, placement );
        WaterfallIterator iterator = waterfall.getSdkWaterfall();
        while ( iterator.hasNextSdk() )
        {
            InterstitialAdSdk s = (InterstitialAdSdk)iterator.nextSdk();
            // Each SDK's outcome goes to storeResult, and getSdkResult after the loop gives the
            // combined outcome checked below.
            boolean result = s.showInterstitialAd(placement);

            iterator.storeResult( result );
        }

        if ( !iterator.getSdkResult() )
        {
            Log.d(TAG, "No interstitial ad could be shown!");

            // The failure event names no particular SDK and uses any for the id and version.
            Bundle args = new Bundle();
            args.putString("sdkId", "any");
            args.putString("sdkType", "InterstitialAd");
            args.putString("sdkVersion", "any");
            Enhance.dispatchEventToApp( "sdkOnFailedToShow", args );
            Enhance.showDebugToast( "No interstitial ad ready" );
        }
    }

    public String getCommandName()
    {
        return "showAd";
    }

    private static final String TAG = "enhance.sdk.CommandShowInterstitial";
    private long m_lastAdTimestamp = 0;
}
