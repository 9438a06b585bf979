/*
 * Handles the install-referrer broadcast by URL-decoding the referrer string, splitting it into
 * key/value pairs and saving them in the private "com.sysafen.enhance.referral" preferences file.
 * storeReferral writes that file. retrieveReferral reads it back as a string map. Both static
 * methods work on the same file, so anything stored by the receiver can be read later by any code
 * holding a Context.
 */
package com.sysafen.enhance.referral;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.sysafen.enhance.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

/** Broadcast listener to get notice of referrals occurred */
public class ReferralReceiver extends BroadcastReceiver {
    private static final String TAG = "enhance.sdk.ReferralReceiver";
    public ReferralReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "onReceive: triggered");
        try {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                // touching the extras unparcels them; malformed extras throw here
                if (extras.containsKey(null)) {
                }
            }
        }
        catch (Exception e) {
            // Any failure while unpacking the extras ends handling here, so nothing is parsed or
            // stored.
            return;
        }

        Log.d(TAG, "Action is "+intent.getAction());
        // Every other action is ignored, even if it carries a "referrer" extra.
        if (!"com.android.vending.INSTALL_REFERRER".equals(intent.getAction())) {
            return;
        }

        String referrer = intent.getStringExtra("referrer");
        Log.d(TAG, "Referrer is "+referrer);
        if (referrer == null || referrer.length() == 0) {
            return;
        }

        try {
            // Decoding happens before splitting, so encoded separators count:
            // "utm_source%3Dad%26promo" becomes "utm_source=ad&promo" and then yields two pairs.
            referrer = URLDecoder.decode(referrer, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return;
        } catch (IllegalArgumentException e) {
            // a literal '%' that starts no escape: the referrer is kept as it came
        }

        Log.d(TAG, "URL Decoded: "+referrer);

        Map<String,String> data = new HashMap<>();
        // Worked trace: "utm_source=ad&promo" gives utm_source=ad, tag=ad, promo=true. "a=b=c"
        // gives a="b=c" because of the split limit of 2. A referrer with no '=' such as "abc"
        // gives only tag=abc.
        if (referrer.contains("=")) {
            for (String vals : referrer.split("&")) {
                String[] keyval = vals.split("=",2);
                if (keyval.length == 1) {
                    data.put(keyval[0], "true");
                } else {
                    if (keyval[0].equals("utm_source")) {
                        data.put("tag", keyval[1]);
                    }
                    // A repeated key keeps its last value. A literal "tag" pair and utm_source
                    // overwrite each other in the order they appear.
                    data.put(keyval[0], keyval[1]);
                }
            }
        } else {
            data.put("tag", referrer);
        }
        // Put last, so it wins over any "raw_referrer" pair inside the referrer itself.
        data.put("raw_referrer", referrer);

        storeReferral(context, data);

        Log.d(TAG, "referral stored");
    }

    public static void storeReferral(Context context, Map<String,String> data) {
        // Writes merge into the file: keys absent from data keep their stored values, and null
        // values are skipped rather than removing keys.
        SharedPreferences.Editor editor = context.getSharedPreferences("com.sysafen.enhance.referral", Context.MODE_PRIVATE).edit();
        for (String key : data.keySet()) {
            String val = data.get(key);
            if (val != null) {
                editor.putString(key, val);
            }
        }
        Log.d(TAG, "Storing referral in file");
        // commit writes synchronously, so the data is on disk before onReceive returns. Its
        // boolean result is not checked.
        editor.commit();
    }

    public static Map<String,String> retrieveReferral(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("com.sysafen.enhance.referral", Context.MODE_PRIVATE);
        Log.d(TAG, "retrieveReferral: loading referral from file");
        Map<String, ?> prefsdata = prefs.getAll();
        Map<String,String> data = new HashMap<>();
        for (String key : prefsdata.keySet()) {
            // Each entry is cast to String, matching storeReferral, which only writes strings.
            String value = (String)prefsdata.get(key);
            if (value!= null) {
                Log.d(TAG, " "+key+"="+value);
                data.put(key, value);
            }
        }
        Log.d(TAG, "retrieveReferral: done");
        // Returns a new map, which is empty when nothing has been stored.
        return data;
    }

}
