/* Stand-in for Google Mobile Ads' paid value of an impression. */
package com.google.android.gms.ads;

public class AdValue {

    public static final int PRECISION_TYPE_ESTIMATED = 1;

    final long valueMicros;
    final String currencyCode;
    final int precisionType;

    AdValue(long valueMicros, String currencyCode, int precisionType) {
        this.valueMicros = valueMicros;
        this.currencyCode = currencyCode;
        this.precisionType = precisionType;
    }

    public long getValueMicros() { return valueMicros; }

    public String getCurrencyCode() { return currencyCode; }

    public int getPrecisionType() { return precisionType; }
}
