/*
 * Shows an overlay (banner) ad in response to a command intent, holding the request back until a
 * loading grace period has passed since the latest banner request. execute compares the current
 * time with the latest banner request time from AdLifecycleMetrics and either calls executeIntent
 * at once or queues it on a main-looper Handler for the remaining time. executeIntent reads either
 * a named position or an x/y/width/height rectangle from the extras, applies several gates, and
 * then walks the overlay SDK waterfall. postponedExecuteIntent is shared between execute and the
 * delayed Runnable: while it is set, further show requests are dropped.
 */
package com.sysafen.enhance.command;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import co.enhance.core.DefaultAdSdkController;
import co.enhance.core.EnhanceHelper;
import co.enhance.core.metrics.AdLifecycleMetrics;
import co.enhance.core.metrics.AdType;

import com.sysafen.enhance.Enhance;
import com.sysafen.enhance.Log;
import com.sysafen.enhance.sdks.SdkManagement;
import com.sysafen.enhance.sdks.implementation.OverlayAdSdk;
import com.sysafen.enhance.sdks.implementation.overlay.Position;
import com.sysafen.enhance.waterfall.EnhanceWaterfall;
import com.sysafen.enhance.waterfall.WaterfallData;
import com.sysafen.enhance.waterfall.WaterfallIterator;

import java.util.Date;

public class CommandShowOverlayAd extends Command {

    private final static String TAG = "enhance.sdk.CommandShowOverlayAd";
    /**
     * Holds the intent waiting for the grace period; it is non-null only between
     * queueExecuteIntent and the delayed run.
     */
    private Intent postponedExecuteIntent = null;
    private Handler queueHandler;

    public void execute(Activity mainActivity, Intent intent) {

        // Only one postponed request is kept at a time, so a second show call made during the
        // grace period is discarded rather than queued.
        if (postponedExecuteIntent != null) {
            Log.d("Enhance", "Banner is postponed to show. Another show request is ignored.");
            return;
        }

        long dateMillisecondsNow = new Date(System.currentTimeMillis()).getTime();

        //check grace period
        long loadingGracePeriodThreshold = Enhance.getLongMetadataFromPrefixedString("co.enhance.sdk.banner.loading_grace_period");
        // A zero metadata value falls back to a 5000 ms grace period.
        if (loadingGracePeriodThreshold == 0) {
            loadingGracePeriodThreshold = 5000L;
        }
        Date latestRequestEventTime = AdLifecycleMetrics.getLatestRequestEventTime(AdType.Banner);
        // With no recorded request the subtraction uses 0, so the difference is the full epoch
        // time and the ad is shown at once. Example: threshold 5000, last request 1200 ms ago
        // gives 1200, which is not above 5000, so the show is delayed by 3800 ms.
        long requestShowTimeDifference = dateMillisecondsNow - (latestRequestEventTime == null ? 0 : latestRequestEventTime.getTime());
        // The comparison is strict, so a difference exactly equal to the threshold is queued with
        // a delay of 0.
        if (requestShowTimeDifference > loadingGracePeriodThreshold) {
            executeIntent(intent);

        } else {
            long remainingThreshold = loadingGracePeriodThreshold - requestShowTimeDifference;
            queueExecuteIntent(intent, remainingThreshold);
        }
    }

    private void queueExecuteIntent(Intent intent, long delay) {
        postponedExecuteIntent = intent;
        Log.d(TAG, "queue execute showOverlayAd");
        // The Handler is created lazily on the main looper, so the postponed show always runs on
        // the UI thread whatever thread called execute.
        if (queueHandler == null)
            queueHandler = new Handler(Looper.getMainLooper());
        queueHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent intentToExecute = postponedExecuteIntent;
                // The field is cleared before executing so that execute accepts new requests
                // again.
                postponedExecuteIntent = null;
                executeIntent(intentToExecute);
            }
        }, delay);
    }

    private void executeIntent(Intent intent) {
        Log.d(TAG, "execute showOverlayAd");
        if (EnhanceHelper.isShowingBannerAd) {
            Log.d(TAG, "Can't show another banner ad. You need to hide current one first. ");
            return;
        }

        String positionString = null;
        String placement = null;
        try {
            // Any exception, such as missing extras, is swallowed and leaves these values null,
            // which later selects the rectangle branch or nothing at all.
            positionString = intent.getExtras().getString("position");
            placement = intent.getExtras().getString("placement");
        } catch(Exception e) {}

        String x = null;
        String y = null;
        String width = null;
        String height = null;
        try {
            x = intent.getExtras().getString("x");
            y = intent.getExtras().getString("y");
            width = intent.getExtras().getString("width");
            height = intent.getExtras().getString("height");
        } catch(Exception e) {}

        boolean isZerocode = false;
        try {
            isZerocode = intent.getExtras().getBoolean("zerocode");
        } catch(Exception e) {}

        // if zerocode banners are set then make sure that only zerocode banners are show by pubs
        if ( Enhance.isZerocodeBannerEnabled() && !isZerocode ) {
            Log.d("Enhance", "ignore " + getCommandName() + " due to zerocode banners");
            return;
        }

        if (!OverlayAdSdk.canShow()) {
            Log.d("Enhance", "not allowed to show overlay ads");
            return;
        }

        // A position takes precedence over a rectangle; if there is no position and any of the
        // four rectangle values is missing, the method returns without showing or logging
        // anything.
        if (positionString != null) {

            try {
                // translate the string settings into enums if available
                Position position = Position.TOP;
                if (positionString.equalsIgnoreCase("BOTTOM")) {
                    position = Position.BOTTOM;
                }

                if (placement != null && placement.length() != 0) {
                    Log.d(TAG, "show overlay at position " + position + " for placement: " + placement);
                } else {
                    Log.d(TAG, "show overlay at position " + position);
                }

                // The return value of takeAdImpression is passed to the waterfall as its flag for
                // skipping the default frequency checks.
                boolean skipDefaultFrequencyChecks = DefaultAdSdkController.getInstance().takeAdImpression();
                EnhanceWaterfall waterfall = new EnhanceWaterfall<OverlayAdSdk>(SdkManagement.overlayAdSdks, "overlayAd", skipDefaultFrequencyChecks);
                WaterfallData data = new WaterfallData(waterfall, placement);

                WaterfallIterator itr = waterfall.getSdkWaterfall();
                // Each SDK yielded by the iterator is asked to show at the position, and its
                // boolean result is fed back through storeResult; getSdkResult afterwards reports
                // the overall outcome.
                while (itr.hasNextSdk()) {
                    OverlayAdSdk overlay = (OverlayAdSdk)itr.nextSdk();
                    itr.storeResult(overlay.showOverlay(position));
                }

                if (!itr.getSdkResult()) {
                    Log.d(TAG, "No overlay ad could be shown!");
                    Enhance.showDebugToast("Not overlay ad ready");
                }
                else {
                    // Setting the static flag makes later executeIntent calls return early until
                    // other code clears it.
                    EnhanceHelper.isShowingBannerAd = true;
                }
            }
            catch (Exception e) {
                Log.e(TAG, "exception in CommandShowOverlayAd.execute: " + e.toString(), e);
            }
        }
        else if (x != null && y != null && width != null && height != null) {
            try {

                // A value that does not parse, such as "10px", throws NumberFormatException, which
                // the catch below logs, so no SDK is tried.
                float xNum = Float.parseFloat(x);
                float yNum = Float.parseFloat(y);
                float widthNum = Float.parseFloat(width);
                float heightNum = Float.parseFloat(height);

                if (placement != null && placement.length() != 0) {
                    Log.d(TAG, "show overlay at rect for placement: " + placement);
                }
                else {
                    Log.d(TAG, "show overlay at rect");
                }

                boolean skipDefaultFrequencyChecks = DefaultAdSdkController.getInstance().takeAdImpression();
                EnhanceWaterfall waterfall = new EnhanceWaterfall<OverlayAdSdk>(SdkManagement.overlayAdSdks, "overlayAd", skipDefaultFrequencyChecks);
                WaterfallData data = new WaterfallData(waterfall, placement);
                WaterfallIterator itr = waterfall.getSdkWaterfall();
                while (itr.hasNextSdk()) {
                    OverlayAdSdk overlay = (OverlayAdSdk)itr.nextSdk();
                    itr.storeResult(overlay.showOverlay(xNum, yNum, widthNum, heightNum));
                }

                // Unlike the position branch, a failure here notifies the app with
                // sdkOnFailedToShow instead of showing a debug toast.
                if (!itr.getSdkResult()) {

                    Log.d(TAG, "No overlay ad could be shown!");

                    // notify app no overlay ad could be shown
                    Bundle extras = new Bundle();
                    extras.putString("sdkId", "any");
                    extras.putString("sdkType", "Overlay");
                    extras.putString("sdkVersion", "any");
                    Enhance.dispatchEventToApp("sdkOnFailedToShow", extras);
                }
                else {
                    EnhanceHelper.isShowingBannerAd = true;
                }
            }
            catch (Exception e) {
                Log.e(TAG, "exception in CommandShowOverlayAd.execute: " + e.toString(), e);
            }
        }
    }

    public String getCommandName() {
        return "showOverlayAd";
    }

}
