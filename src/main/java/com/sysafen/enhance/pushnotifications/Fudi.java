package com.sysafen.enhance.pushnotifications;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.util.UUID;

/**
 * Produces a per-device identifier: a one-letter source type followed by a UUID string, kept in
 * the "fudi" preferences file so it stays the same across launches.
 */
public class Fudi {

    protected static final String PREFS_FILE = "fudi";
    protected static final String PREFS_DEVICE_ID = "fudi";
    protected static final String PREFS_DEVICE_ID_TYPE = "fudi_type";

    /**
     * An empty string means "not loaded yet"; get() fills both fields.
     */
    private static String _fudi = "";
    private static String _fudiType = "";

    /**
     * Calls get() first so the type is populated even on first use.
     */
    public static String getType(Context context) {

        // make sure the fudi and its type are loaded
        get(context);
        return _fudiType;
    }

    /**
     * Returns the device identifier, prefixed with a one-letter type.
     *
     * The value is cached for the current execution and stored in preferences.
     * If none is stored yet, it is derived from the first available source:
     * the android id ("w"), the ro.serialno property ("v"), the telephony
     * device id ("x"), the wifi MAC address ("y"), or a random UUID ("z").
     */
    public static String get(Context context) {
        // return the same fudi for the current execution

        if (!_fudi.equals("")) {
            // Example: type "w" plus a 36-character UUID gives a 37-character result.
            return _fudiType + _fudi;
        }

        // attempt to find a fudi stored in preferences
        SharedPreferences prefs = context.getSharedPreferences(
                PREFS_FILE, Context.MODE_PRIVATE);
        String prefsFudi = prefs.getString(PREFS_DEVICE_ID, null);
        String prefsFudiType = prefs.getString(PREFS_DEVICE_ID_TYPE, null);

        // if there is a fudi in preferences use it
        if (prefsFudi != null) {
            // Stored values take priority over every hardware source, so the identifier does not
            // change if a source later becomes available or unavailable.
            _fudiType = prefsFudiType;
            _fudi = prefsFudi;
            return saveFudi(context);
        }

        // otherwise start looking for fudis from the various sources

        // android id
        try {
            String androidID = Settings.Secure.getString(
                    context.getContentResolver(),
                    Settings.Secure.ANDROID_ID);

            // 9774d56d682e549c is shared by many devices, don't trust it
            if (androidID != null && !androidID.equals("")
                    && !androidID.equals("9774d56d682e549c")) {
                _fudiType = "w";
                // The raw identifier is hashed into a name-based UUID, so only the derived UUID is
                // stored and returned.
                _fudi = UUID.nameUUIDFromBytes(androidID
                        .getBytes("utf8")).toString();
                return saveFudi(context);
            }

        } catch (Exception e) {
            // no match
        }

        // hardware serial number
        try {
            String serial = SystemPropertiesProxy.get(context,
                    "ro.serialno");
            // validate the serial
            if (serial != null && !serial.equals("")) {
                _fudiType = "v";
                _fudi = UUID.nameUUIDFromBytes(serial.getBytes("utf8")).toString();
                return saveFudi(context);
            }

        } catch (Exception e) {
            // no match
        }

        // telephony device id
        try {
            TelephonyManager tm = (TelephonyManager) context
                    .getSystemService(Context.TELEPHONY_SERVICE);
            String deviceId = tm.getDeviceId();
            // validate the device id
            if (deviceId != null && !deviceId.equals("")) {
                _fudiType = "x";
                _fudi = UUID.nameUUIDFromBytes(deviceId
                        .getBytes("utf8")).toString();
                return saveFudi(context);
            }

        } catch (Exception e) {
            // no match
        }

        // wifi MAC address
        try {
            WifiManager wifiMan = (WifiManager) context
                    .getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wifiMan.getConnectionInfo();
            String macAddress = wifiInfo.getMacAddress();
            // A MAC address is accepted as 17 characters with separators or 12 without, e.g.
            // "00:11:22:33:44:55" or "001122334455"; newer platforms report the same placeholder
            // 02:00:00:00:00:00 on every device.
            if (macAddress != null && !macAddress.equals("02:00:00:00:00:00")
                    && (macAddress.length() == 17 || macAddress.length() == 12)) {
                _fudiType = "y";
                _fudi = UUID.nameUUIDFromBytes(macAddress
                        .getBytes("utf8")).toString();
                return saveFudi(context);
            }

        } catch (Exception e) {
            // no match
        }

        // random, if all else fails
        _fudiType = "z";
        _fudi = UUID.randomUUID().toString();
        return saveFudi(context);
    }

    /**
     * Writes both the id and the type, then returns them concatenated in the same format as get().
     */
    private static String saveFudi(Context context) {
        SharedPreferences.Editor prefsEdit = context.getSharedPreferences(
                PREFS_FILE, Context.MODE_PRIVATE).edit();
        prefsEdit.putString(PREFS_DEVICE_ID, _fudi);
        prefsEdit.putString(PREFS_DEVICE_ID_TYPE, _fudiType);
        prefsEdit.commit();
        return _fudiType + _fudi;
    }
}
