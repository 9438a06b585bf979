/* Stand-in for the AdMob mediation adapter class: only its name keys the network extras. */
package com.google.ads.mediation.admob;

public class AdMobAdapter {
}
