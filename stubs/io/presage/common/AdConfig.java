/* Stand-in for Ogury's ad configuration: the ad unit. */
package io.presage.common;

public class AdConfig {

    final String adUnitId;

    public AdConfig(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public String getAdUnitId() {
        return adUnitId;
    }
}
