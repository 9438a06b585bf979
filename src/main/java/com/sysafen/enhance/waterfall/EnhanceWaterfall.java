/*
 * Holds one waterfall type's ordered SDK preference by pairing an SdkCollection, which turns SDK
 * ids into SDK objects, with a WaterfallData, which supplies the ids level by level. Data arrives
 * either as a default, which is kept only while nothing is set yet, or from the server, which
 * always replaces it. WaterfallIterator walks the list that getSdkWaterfallList builds. The
 * three-argument constructor also records whether a default ad SDK is attached and what its id is,
 * and WaterfallData and WaterfallIterator both read these.
 */
package com.sysafen.enhance.waterfall;

import co.enhance.core.DefaultAdSdkController;

import com.sysafen.enhance.Log;
import com.sysafen.enhance.sdks.SdkCollection;
import com.sysafen.enhance.sdks.implementation.core.Sdk;

import java.util.LinkedList;
import java.util.List;

public class EnhanceWaterfall<T extends Sdk> {

    private static final String TAG = "enhance.sdk.EnhanceWaterfall";
    private boolean defaultAdSdkEnabled;
    private String defaultSdkId;
    private SdkCollection<T> sdkProvider;
    private WaterfallData currentData;
    private String type;

    /**
     * This constructor leaves defaultAdSdkEnabled false and defaultSdkId null, so WaterfallData
     * adds no leading default-SDK level.
     */
    public EnhanceWaterfall(SdkCollection<T> sdkProvider, String waterfallType) {
        setSdkProvider(sdkProvider);
        this.type = waterfallType;
    }

    public EnhanceWaterfall(SdkCollection<T> sdkProvider, String waterfallType, boolean attach) {
        setSdkProvider(sdkProvider);
        this.type = waterfallType;
        defaultAdSdkEnabled = attach;
        defaultSdkId = DefaultAdSdkController.getInstance().getDefaultSdkId();
    }

    public boolean isDefaultAdSdkEnabled() {
        return defaultAdSdkEnabled;
    }

    public String getDefaultSdkId() {
        return defaultSdkId;
    }

    public void setSdkProvider(SdkCollection<T> sdkProvider) {
        this.sdkProvider = sdkProvider;
    }

    public SdkCollection<T> getSdkProvider() {
        return sdkProvider;
    }

    public String getType() {
        return type;
    }

    public void setDefaultData(WaterfallData data) {
        // The first data set wins, so default data arriving after server data does not overwrite
        // it.
        if (currentData == null) {
            currentData = data;
        }
    }

    public void setDataFromServer(WaterfallData data) {
        currentData = data;
    }

    public boolean hasSdkAvailable(String sdkId) {
        // The id is lowercased before lookup.
        return sdkProvider.has(sdkId.toLowerCase());
    }

    public List<T> getSdkWaterfallList() {
        if (currentData != null) {
            String[] waterfall = currentData.getSdkWaterfall();
            LinkedList<T> list = new LinkedList<T>();

            // Empty ids are skipped, and the other ids are passed to get unchanged. Because the
            // data repeats its levels in three passes, the list can hold the same SDK more than
            // once.
            for (String sdkId : waterfall) {
                if (!sdkId.isEmpty()) {
                    list.add(sdkProvider.get(sdkId));
                }
            }

            return list;
        }

        Log.d(TAG, "ERROR, no waterfall defined for: " + getType());

        // With no data the iterator gets an empty list, so it offers no SDKs.
        return new LinkedList<T>();
    }

    public WaterfallIterator<T> getSdkWaterfall() {
        return new WaterfallIterator<T>(this);
    }
}
