/*
 * Walks one waterfall's resolved SDK list, one attempt at a time, and records each outcome.
 * Callers loop over hasNextSdk and nextSdk and call storeResult after each attempt. A success ends
 * the walk by dropping the iterator, and session events are logged on success or when the list
 * runs out. The list is built once at construction, so a later data change does not alter a walk
 * in progress. When the default SDK is attached, its first-level outcome is also reported to
 * DefaultAdSdkController.
 */
package com.sysafen.enhance.waterfall;

import co.enhance.core.DefaultAdSdkController;

import com.sysafen.enhance.Log;
import com.sysafen.enhance.sdks.implementation.core.Sdk;
import com.sysafen.enhance.tracking.EnhanceEvent;

import java.util.Iterator;
import java.util.List;

public class WaterfallIterator<T extends Sdk> {

    private EnhanceWaterfall<T> waterfall;
    private Iterator<T> iterator;
    private T currentItem;
    private String waterfallType;
    /**
     * The 1-based position of currentItem, counting calls to nextSdk.
     */
    private int level;
    private boolean succeeded;

    public WaterfallIterator(EnhanceWaterfall<T> waterfall) {
        this.waterfall = waterfall;
        this.waterfallType = waterfall.getType();

        List<T> list = waterfall.getSdkWaterfallList();
        Log.d("Enhance.WaterfallIter", waterfallType + " SDKs enabled in app: " + waterfall.getSdkProvider().toString());

        iterator = list.iterator();
        level = 0;
        succeeded = false;
    }

    public boolean hasNextSdk() {
        // Returns false after any success, because storeResult nulls the iterator.
        return iterator != null && iterator.hasNext();
    }

    /**
     * Requires hasNextSdk to be true, because iterator.next throws otherwise.
     */
    public T nextSdk() {
        level++;
        currentItem = iterator.next();
        return currentItem;
    }

    /**
     * Must follow nextSdk, since currentItem and level describe the latest attempt.
     */
    public void storeResult(boolean result) {
        if (result) {
            succeeded = true;
            iterator = null;
            Log.d("Enhance.WaterfallIter", "Level " + level + ": [Enhance] Service "
                    + currentItem.getSdkId() + " resulted in success");
            EnhanceEvent.getInstance().logSessionEvent("e_waterfall_success",
                    waterfallType, currentItem.getSdkId(), level);
        } else {
            Log.d("Enhance.WaterfallIter", "Level " + level + ": [Enhance] Service "
                    + currentItem.getSdkId() + " resulted in no fill");
            // The failure event is logged only when the last SDK gives no fill.
            if (!iterator.hasNext()) {
                Log.d("Enhance.WaterfallIter", "Exhausted at level " + level
                        + ": Failed to display any SDKs");
                EnhanceEvent.getInstance().logSessionEvent("e_waterfall_failed", waterfallType, "", level);
            }
        }

        // Matches only when the attached default SDK was the first attempt, which is the leading
        // level that WaterfallData adds when the flag is set.
        if (waterfall.isDefaultAdSdkEnabled() && waterfall.getDefaultSdkId() != null
                && currentItem.getSdkId().equals(waterfall.getDefaultSdkId()) && level == 1) {
            DefaultAdSdkController.getInstance().onShowRequestResult(result);
            Log.d("Enhance.WaterfallIter", "[DefaultAdSdk] Level " + level + ": [Enhance] Service "
                    + currentItem.getSdkId() + " resulted success: " + result);
        }
    }

    public boolean getSdkResult() {
        return succeeded;
    }
}
