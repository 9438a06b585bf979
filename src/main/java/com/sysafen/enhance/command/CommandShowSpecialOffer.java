/*
 * Shows a special offer, optionally after asking the user in a confirmation dialog. Once canShow
 * allows it, the code builds a special-offer waterfall whose data is loaded from a fixed JSON list
 * and set as default, then walks the SDKs. Each SDK that reports a ready offer is recorded as a
 * success and either shown directly or, when the prompt extra is true, shown only after the user
 * accepts the dialog on the UI thread. A failure is only logged; no event is sent to the app.
 */
package com.sysafen.enhance.command;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.sysafen.enhance.Log;
import com.sysafen.enhance.sdks.SdkManagement;
import com.sysafen.enhance.sdks.implementation.SpecialOfferSdk;
import com.sysafen.enhance.waterfall.EnhanceWaterfall;
import com.sysafen.enhance.waterfall.WaterfallData;
import com.sysafen.enhance.waterfall.WaterfallIterator;

public class CommandShowSpecialOffer extends Command {

    private final static String TAG = "enhance.sdk.CommandShowSpecialOffer";

    public String getCommandName() {
        return "showSpecialOffer";
    }

    public void execute(final Activity activity, Intent intent) {

        Log.d(TAG, "show special offer");

        boolean prompt = false;
        String placement = null;
        try{
            // prompt defaults to false, and if reading the extras throws, both values keep their
            // defaults.
            prompt = intent.getExtras().getBoolean("prompt", false);
            placement = intent.getExtras().getString("placement");
        } catch(Exception e) {}

        if (SpecialOfferSdk.canShow()) {

            if (placement != null && placement.length() != 0) {
                Log.d(TAG, "show special offer for placement: " + placement);
            }
            else {
                Log.d(TAG, "show special offer");
            }

            // Unlike the ad commands, this waterfall is built without a skip-frequency-checks
            // flag.
            EnhanceWaterfall waterfall = new EnhanceWaterfall<SpecialOfferSdk>(SdkManagement.specialOfferSdks, "specialOffer");
            final WaterfallData data = new WaterfallData(waterfall, placement);

            // special hard coded offer
            String offersJson = "[{pretio: 1}]";
            // The offer data comes from the fixed string rather than from the intent, and it is
            // marked as default before the iterator is created.
            data.loadFromJson(offersJson);
            data.setAsDefault();

            final WaterfallIterator itr = waterfall.getSdkWaterfall();
            while (itr.hasNextSdk()) {
                final SpecialOfferSdk sdk = (SpecialOfferSdk)itr.nextSdk();

                if (sdk.isSpecialOfferReady()) {

                    Log.d(TAG, "special offer available for " + sdk.getSdkName() + ", ask user");
                    // Success is recorded when the offer is ready, before the user answers the
                    // dialog, so declining still counts as a shown offer.
                    itr.storeResult(true);

                    if (prompt) {
                        // The dialog must be built and shown on the UI thread, so it is posted
                        // through the activity and execute continues without waiting for the
                        // answer.
                        activity.runOnUiThread(new Runnable() {
                            public void run() {

                                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                                builder.setTitle("Get a bonus gift!");
                                builder.setMessage("You reward has been granted! Would you like to claim an extra FREE gift?");

                                // Accepting uses the neutral button; showSpecialOffer is called
                                // only from this click handler.
                                builder.setNeutralButton("Claim gift now!",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            Log.d(TAG, "user accepted to show special offer");
                                            sdk.showSpecialOffer();
                                        }
                                    });

                                // Declining and cancelling only log, so the offer is not shown and
                                // nothing is sent to the app.
                                builder.setNegativeButton("Maybe later",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            Log.d(TAG, "user opted out of special offer");
                                        }
                                    });

                                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                    public void onCancel(DialogInterface dialog) {
                                        Log.d(TAG, "user cancelled special offer dialog");
                                    }
                                });

                                AlertDialog dlg = builder.create();
                                // Touches outside the dialog do not dismiss it; the back button
                                // still cancels it and triggers the cancel listener.
                                dlg.setCanceledOnTouchOutside(false);
                                dlg.show();
                            }
                        });
                    }
                    else {
                        // Without a prompt, the offer is shown immediately on the thread that
                        // called execute.
                        sdk.showSpecialOffer();
                    }
                }
                else {
                    itr.storeResult(false);
                }
            }

            if (!itr.getSdkResult()) {
                Log.d("Enhance", "No special offer could be shown!");
            }
        }
        else {
            Log.d("Enhance", "not allowed to show special offers");
        }
    }

}
