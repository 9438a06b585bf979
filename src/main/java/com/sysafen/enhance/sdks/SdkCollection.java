package com.sysafen.enhance.sdks;

import com.sysafen.enhance.Log;
import com.sysafen.enhance.sdks.implementation.core.Sdk;

import java.util.HashMap;
import java.util.Map;

/** Stores all of the SDKs of a certain type.
 * com.sysafen.enhance.sdks.SdkManagement stores SDK collections for each type,
 * eg the collection of AudioSdk or AnalyticsSdk.
 */
public class SdkCollection<T extends Sdk> {

    private Map<String,T> sdks = new HashMap<>();

    public void include(T sdk) {
        // The first SDK included under an id wins; later ones with the same id are ignored and not
        // enabled.
        if (sdks.containsKey(sdk.getSdkId())) {
            return;
        }
        sdks.put(sdk.getSdkId(), sdk);
        // Enabling happens at inclusion time, only for SDKs whose autoEnable() returns true.
        if (sdk.autoEnable()) {
            sdk.enable();
        }
        Log.d("Enhance.SdkManagement", "Including SDK: " + sdk.toString());
    }

    /** Returns the SDK for that id, or null if none */
    public T get(String id) {
        if (!has(id)) {
            return null;
        }
        return sdks.get(id);
    }

    /** Returns true if the given SDK id is defined */
    public boolean has(String id) {
        return sdks.containsKey(id);
    }
    
    /** Returns the list of defined SDKs, space separated, good for logging */
    @Override
    public String toString() {
        StringBuilder output = new StringBuilder();
        boolean afterFirst = false;
        // HashMap order, so the ids are listed in no fixed order.
        for (Map.Entry<String,T> entry : sdks.entrySet()) {
            if (afterFirst) {
                output.append(" ");
            }
            output.append(entry.getKey());
            afterFirst = true;
        }
        return output.toString();
    }
}
