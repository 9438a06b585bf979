/*
 * Builds one waterfall's ordered levels from a JSON array of objects mapping SDK id to an integer,
 * then installs itself on its EnhanceWaterfall. The constructors look up the array in
 * WaterfallClient's payload and register the result as default data, while setFromServer replaces
 * the current data instead. A configured default ad SDK gets its own level, placed first or last
 * depending on the waterfall's flag and the controller's state. getSdkWaterfall flattens the
 * levels into the id sequence that EnhanceWaterfall resolves.
 */
package com.sysafen.enhance.waterfall;

import co.enhance.core.DefaultAdSdkController;

import com.sysafen.enhance.Log;

import java.util.Iterator;
import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONObject;

public class WaterfallData {

    private LinkedList<WaterfallLevel> waterfallLevels;
    private EnhanceWaterfall waterfall;
    private boolean valid = true;

    public WaterfallData(EnhanceWaterfall waterfall) {
        initializeWith(waterfall, null);
    }

    public WaterfallData(EnhanceWaterfall waterfall, String prefix) {
        initializeWith(waterfall, prefix);
    }

    public boolean isValid() {
        return valid;
    }

    public boolean isEmpty() {
        return waterfallLevels.isEmpty();
    }

    private void initializeWith(EnhanceWaterfall waterfall, String key) {
        this.waterfall = waterfall;
        this.waterfallLevels = new LinkedList<WaterfallLevel>();

        if (waterfall.getType() != null) {
            JSONArray waterfallData = null;
            // With type "rewardedAd" and prefix "level2" this first tries "rewardedAd_level2",
            // then plain "rewardedAd".
            String keyExt = key != null && key.length() != 0 ? "_"+key : "";

            waterfallData = WaterfallClient.getInstance().getWaterfallData(waterfall.getType()+keyExt);
            if (waterfallData == null) {
                waterfallData = WaterfallClient.getInstance().getWaterfallData(waterfall.getType());
            }
            // When neither key exists there are no levels, nothing is installed and isEmpty
            // returns true.
            if (waterfallData != null) {
                Log.d("Enhance.waterfall", "set JSON from server: " + waterfallData);
                loadFromJson(waterfallData);
                // This takes effect only if the waterfall holds no data yet.
                setAsDefault();
            }
        }
    }

    /**
     * A parse failure marks the data invalid, so setAsDefault and setFromServer then refuse it.
     */
    public boolean loadFromJson(String json) {
        try {
            return loadFromJson(new JSONArray(json));
        } catch (Exception e) {
            Log.e("Enhance.waterfall", "Failed to load from JSON", e);
            valid = false;
            return false;
        }
    }

    /**
     * Levels are appended to any existing ones, so a second load concatenates rather than
     * replaces.
     */
    public boolean loadFromJson(JSONArray array) {
        try {
            WaterfallLevel level;
            Iterator<String> iterator;
            JSONObject levelData;
            int value;
            String key;
            boolean defaultSdkEnabled = waterfall.isDefaultAdSdkEnabled();
            String defaultSdkId = waterfall.getDefaultSdkId();

            // When attached, the default SDK becomes level index 0 with value 1.
            if (defaultSdkEnabled && defaultSdkId != null) {
                Log.d("Enhance.waterfall.DefaultSdk", "Add default sdk [sdkId: "
                        + defaultSdkId + "]");
                appendLevel().addSdk(defaultSdkId, 1);
            }

            for (int i = 0, l = array.length(); i < l; i++) {
                level = appendLevel();
                levelData = array.getJSONObject(i);
                iterator = levelData.keys();

                while (iterator.hasNext()) {
                    key = iterator.next();
                    // getInt throws on a non-numeric value, which makes the whole load invalid,
                    // though the levels already appended remain.
                    value = levelData.getInt(key);

                    // While the controller is enabled, the default SDK id is dropped from server
                    // levels, so it appears only in its dedicated level.
                    if (!DefaultAdSdkController.getInstance().isEnabled() ||
                            defaultSdkId == null || !key.equals(defaultSdkId)) {
                        level.addSdk(key, value);
                    }
                }
            }

            // For example, with the controller enabled, the flag false and an id set, the default
            // SDK becomes the last level. With the flag true it appears only as the first level.
            if (DefaultAdSdkController.getInstance().isEnabled() && !defaultSdkEnabled
                    && defaultSdkId != null) {
                appendLevel().addSdk(defaultSdkId, 1);
            }

            valid = true;
            return true;
        } catch (Exception e) {
            Log.e("Enhance.waterfall", "Failed to load from JSON", e);
            valid = false;
            return false;
        }
    }

    public WaterfallLevel appendLevel() {
        // Each level's index equals its position in the list.
        WaterfallLevel level = new WaterfallLevel(waterfallLevels.size(), waterfall);
        waterfallLevels.add(level);
        return level;
    }

    public void setAsDefault() {
        if (!valid) {
            Log.e("Enhance.waterfall", "Invalid waterfall data attempted to be set (as default)");
            //TODO throw some sort of exception?
            return;
        }

        waterfall.setDefaultData(this);
    }

    public void setFromServer() {
        if (!valid) {
            Log.e("Enhance.waterfall", "Invalid waterfall data attempted to be set (from server)");
            //TODO throw some sort of exception?
            return;
        }

        waterfall.setDataFromServer(this);
    }

    public String[] getSdkWaterfall() {
        // The array holds three passes over the levels, each taking getRandomSdk's pick per level
        // in order. With 2 levels the result is L0, L1, L0, L1, L0, L1.
        String[] waterfall = new String[waterfallLevels.size()*3];
        int j = 0;

        for (int i = 0; i < 3; i++) {
            for (int k = 0; k < waterfallLevels.size(); k++) {
                waterfall[j++] = waterfallLevels.get(k).getRandomSdk(waterfall);
            }
        }

        return waterfall;
    }
}
