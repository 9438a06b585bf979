/*
 * Works out the device's country and whether its active network runs over a VPN, then packs both
 * into a DataLocationInfo that is handed to Enhance and returned. Each system query sits in its
 * own try, so a failure leaves the country unknown or vpn false instead of throwing.
 */
package co.enhance.core;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.telephony.TelephonyManager;

import com.sysafen.enhance.Enhance;
import com.sysafen.enhance.Log;

import java.util.Locale;

/** Device helpers of the Enhance core. */
public class Utils {

    private static final String TAG = "enhance.sdk.Utils";

    /**
     * Reads the country from the SIM, else the mobile network, else the locale, and whether the
     * active network goes through a VPN. The result is also handed to Enhance.
     */
    public static DataLocationInfo getDataLocationInfo() {
        Context context = Enhance.getApplicationContext();
        String country = null;
        boolean vpn = false;
        try {
            TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (telephony != null) {
                country = telephony.getSimCountryIso();
                // An empty SIM country, for example with no SIM, falls back to the mobile
                // network's country.
                if (country == null || country.isEmpty()) country = telephony.getNetworkCountryIso();
            }
        } catch (Exception e) {
            Log.d(TAG, "no telephony country: " + e.toString());
        }
        // getCountry() returns "" for a locale without a region, and the next line turns that into
        // null.
        if (country == null || country.isEmpty()) country = Locale.getDefault().getCountry();
        // Locale.US keeps upper-casing independent of the device language, so "fr" becomes "FR";
        // null means unknown, which EnhanceHelper treats as consent law applying.
        country = (country == null || country.isEmpty()) ? null : country.toUpperCase(Locale.US);

        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            Network network = cm.getActiveNetwork();
            NetworkCapabilities capabilities = network == null ? null : cm.getNetworkCapabilities(network);
            // No active network, or no capabilities for it, leaves vpn false.
            vpn = capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN);
        } catch (Exception e) {
            Log.d(TAG, "can't read the network: " + e.toString());
        }

        DataLocationInfo info = new DataLocationInfo(country, vpn);
        Log.d(TAG, "data location: " + info);
        // Every call refreshes the value Enhance holds, besides returning it.
        Enhance.setDataLocationInfo(info);
        return info;
    }
}
