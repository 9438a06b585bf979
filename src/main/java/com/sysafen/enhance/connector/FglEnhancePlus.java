package com.sysafen.enhance.connector;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.util.Log;

import java.util.HashMap;

public class FglEnhancePlus {

    static final String TAG = "FglEnhancePlus";

    private static HashMap<String, String> mConfigVars;

    public static void logMessage(String tag, String message) {
        Log.d(tag, message);
    }

    /**
     * Returns "" when there is no host activity or the lookup fails.
     */
    public static String getAppVersionName() {
    	String version = "";
    	try
    	{
    		Activity host = FglEnhance.getHostActivity();
    		if (host != null)
    		{
    			version = host.getPackageManager().getPackageInfo(host.getPackageName(), 0).versionName;
    		}
    	}
    	catch (Exception e) {}
    	return version;
    }

    /**
     * Returns 0 when there is no host activity or the lookup fails.
     */
    public static int getAppVersionCode() {
    	int version = 0;
    	try
    	{
    		Activity host = FglEnhance.getHostActivity();
    		if (host != null)
    		{
    			version = host.getPackageManager().getPackageInfo(host.getPackageName(), 0).versionCode;
    		}
    	}
    	catch (Exception e) {}
    	return version;
    }

    // helper to get the market
    public static String getMarket() {
    	try {
    		Activity host = FglEnhance.getHostActivity();
    		// Returns null when there is no host activity, no metadata, or no "fgl.enhance.market"
    		// key.
    		if (host == null) return null;

    		// Get the metadata from the AndroidManifest using the package name
    		ApplicationInfo ai = host.getPackageManager().getApplicationInfo(host.getPackageName(), 129);
    		if (ai.metaData != null) {
    			return ai.metaData.getString("fgl.enhance.market");
    		}
    	}
    	catch (Exception e) { }
    	return null;
    }

    // get configuration variable
    public static String getConfigVariable(String key) {
    	try {
    		Activity host = FglEnhance.getHostActivity();
    		// The map is created before parsing, so a parse failure leaves a partial or empty
    		// cache that is never retried.
    		if (mConfigVars == null && (host != null)) {
    			mConfigVars = new HashMap<String, String>();
    			try {
    				// Get the metadata from the AndroidManifest using the package name
    	    		ApplicationInfo ai = host.getPackageManager().getApplicationInfo(host.getPackageName(), 129);
    				if (ai.metaData != null) {
    					String varString = ai.metaData.getString("fgl.enhance.custom_vars");

    					// split the string on the semicolon and loop through the output array
    					String[] pairs = varString.split(";");
    					for (int i = 0;  i<pairs.length; i++){
    						// split the string on the comma and get the key; an entry without one,
    						// such as blanks after the last semicolon, is skipped
    						String[] keyPair = pairs[i].split(",");
    						if (keyPair.length < 2) continue;
    						// A duplicate key keeps its last value.
    						mConfigVars.put(keyPair[0].trim(), keyPair[1].trim());
    					}
    					Log.d(TAG, "custom vars parsed: " + mConfigVars);
    				}
    			}
    			catch (Exception e) {
    				Log.e(TAG, "exception while parsing config vars: " + e.toString());
    				e.printStackTrace();
    			}
    		}
    		if (key != null && mConfigVars != null && mConfigVars.containsKey(key)) {
    			return mConfigVars.get(key);
    		}
    	} catch (Exception e) {}
    	return null;
    }

    public static void setSdkValue(String id, String key, String value) {
        try {
            // getActivity may return null; the value is then dropped, and the exception logged.
            FglEnhance.getActivity().sendBroadcast(new Intent("com.sysafen.INVOKE").putExtra("command", "setSDKValue").putExtra("id", id).putExtra("key", key).putExtra("value", value));
        }
        catch (Exception e) {
            Log.e(TAG, "exception in setSdkValue: " + e.toString(), e);
        }
    }

    public static void setCurrentScreen(String screenName) {
        try {
            Log.d(TAG, "setCurrentScreen: " + screenName);
            Activity host = FglEnhance.getHostActivity();
            if (host != null) {
                // This is sent as a global broadcast, not through LocalBroadcastManager.
                host.sendBroadcast(new Intent("com.sysafen.INVOKE").putExtra("command", "setCurrentScreen").putExtra("name", screenName));
            }
            else {
                Log.e(TAG, "setCurrentScreen: host activity not set yet");
            }
        }
        catch (Exception e) {
            Log.e(TAG, "exception in setCurrentScreen: " + e.toString(), e);
        }
    }

    // Get the enhance sdk id responsible for the last reward
    public static String getSdkIdForLastReward() {
        return FglEnhance.m_lastRewardSdkId;
    }

}
