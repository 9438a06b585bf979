/*
 * Stand-in for Ogury's interstitial (io.presage.interstitial.PresageInterstitial): loads for its
 * ad unit (the app's default without one) unless a test lists the unit in noFillAdUnits, and
 * shows a loaded ad as an ad screen, calling back as Ogury does, on the main thread.
 */
package io.presage.interstitial;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import io.presage.common.AdConfig;

import java.util.HashSet;
import java.util.Set;

import standin.AdScreen;

public class PresageInterstitial {

    public static final Set<String> noFillAdUnits = new HashSet<>();

    protected final Activity activity;
    protected final String adUnitId;
    protected boolean loaded;
    PresageInterstitialCallback interstitialCallback;

    public PresageInterstitial(Activity activity) {
        this(activity, new AdConfig("default"));
    }

    public PresageInterstitial(Activity activity, AdConfig config) {
        this.activity = activity;
        this.adUnitId = config.getAdUnitId();
    }

    public void setInterstitialCallback(PresageInterstitialCallback callback) {
        interstitialCallback = callback;
    }

    protected PresageInterstitialCallback callback() {
        return interstitialCallback;
    }

    public void load() {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (callback() == null) return;
            // Ogury's SDK requests an ad over the network; this stub fills or not by noFillAdUnits
            // alone.
            if (noFillAdUnits.contains(adUnitId)) {
                callback().onAdNotAvailable();
                return;
            }
            loaded = true;
            callback().onAdAvailable();
            callback().onAdLoaded();
        });
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void show() {
        if (!loaded) {
            if (callback() != null) callback().onAdError(0);
            return;
        }
        loaded = false;
        AdScreen.show(activity, "Ogury ad", null, watched -> onClosed(watched));
        if (callback() != null) callback().onAdDisplayed();
    }

    protected void onClosed(boolean watchedToEnd) {
        if (callback() != null) callback().onAdClosed();
    }
}
