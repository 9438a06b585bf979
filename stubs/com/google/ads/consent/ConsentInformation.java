/*
 * Stand-in for Google's consent SDK (com.google.ads.consent.ConsentInformation): the user's
 * consent status is stored in the app's preferences; the request location is in the EEA when the
 * device's country (SIM, else locale) is, or unknown.
 */
package com.google.ads.consent;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class ConsentInformation {

    static final List<String> EEA = Arrays.asList("AT", "BE", "BG", "HR", "CY", "CZ", "DK", "EE",
            "FI", "FR", "DE", "GR", "HU", "IE", "IT", "LV", "LT", "LU", "MT", "NL", "PL", "PT", "RO",
            "SK", "SI", "ES", "SE", "IS", "LI", "NO", "GB");

    final Context context;
    final List<String> publisherIds = new ArrayList<>();

    ConsentInformation(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * Each call builds a new object, unlike Google's singleton, so publisher ids set on one
     * instance are not seen by another; only the stored status is shared.
     */
    public static ConsentInformation getInstance(Context context) {
        return new ConsentInformation(context);
    }

    SharedPreferences prefs() {
        return context.getSharedPreferences("standin.google.consent", Context.MODE_PRIVATE);
    }

    /**
     * Package-private here, while Google's getConsentStatus and setConsentStatus are public.
     */
    ConsentStatus getConsentStatus() {
        return ConsentStatus.valueOf(prefs().getString("status", ConsentStatus.UNKNOWN.name()));
    }

    void setConsentStatus(ConsentStatus status) {
        prefs().edit().putString("status", status.name()).commit();
    }

    public void requestConsentInfoUpdate(String[] ids, final ConsentInfoUpdateListener listener) {
        publisherIds.clear();
        publisherIds.addAll(Arrays.asList(ids));
        new Handler(Looper.getMainLooper()).post(() -> {
            if (publisherIds.isEmpty()) listener.onFailedToUpdateConsentInfo("no publisher ids");
            else listener.onConsentInfoUpdated(getConsentStatus());
        });
    }

    /**
     * The EEA guess comes from the SIM or locale, while Google's SDK uses the answer its server
     * sent to requestConsentInfoUpdate.
     */
    public boolean isRequestLocationInEeaOrUnknown() {
        String country = null;
        TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephony != null) country = telephony.getSimCountryIso();
        if (country == null || country.isEmpty()) country = Locale.getDefault().getCountry();
        return country == null || country.isEmpty() || EEA.contains(country.toUpperCase(Locale.US));
    }

    public List<String> getAdProviders() {
        return new ArrayList<>(Arrays.asList("Google"));
    }
}
