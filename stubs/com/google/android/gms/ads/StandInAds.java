/*
 * Part of the Google Mobile Ads stand-in: decides the fill of a request. An ad unit id of the
 * form "ca-app-pub-<publisher>/<unit>" fills unless a test lists it in noFillAdUnits; anything
 * else is an invalid request. Each shown ad is worth impressionValueMicros.
 */
package com.google.android.gms.ads;

import java.util.HashSet;
import java.util.Set;

public class StandInAds {

    public static final int ERROR_CODE_INVALID_REQUEST = 1;
    public static final int ERROR_CODE_NO_FILL = 3;
    public static final int ERROR_CODE_NOT_READY = 1;

    public static final Set<String> noFillAdUnits = new HashSet<>();
    public static long impressionValueMicros = 1500;

    /** 0 when the request fills, else the error code. */
    public static int loadError(String adUnitId, AdRequest request) {
        if (adUnitId == null || !adUnitId.matches("ca-app-pub-[0-9]+/[0-9]+")) return ERROR_CODE_INVALID_REQUEST;
        if (noFillAdUnits.contains(adUnitId)) return ERROR_CODE_NO_FILL;
        return 0;
    }

    public static ResponseInfo responseInfo() {
        return new ResponseInfo("com.google.ads.mediation.admob.AdMobAdapter");
    }

    public static AdValue paidValue(AdRequest request) {
        // non-personalized ads earn less
        long micros = request != null && request.isNonPersonalized() ? impressionValueMicros / 2 : impressionValueMicros;
        return new AdValue(micros, "USD", AdValue.PRECISION_TYPE_ESTIMATED);
    }
}
