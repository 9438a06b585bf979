/* Stand-in for Google Mobile Ads' response info: which mediation adapter filled the ad. */
package com.google.android.gms.ads;

public class ResponseInfo {

    final String adapterClassName;

    ResponseInfo(String adapterClassName) {
        this.adapterClassName = adapterClassName;
    }

    public String getMediationAdapterClassName() {
        return adapterClassName;
    }
}
