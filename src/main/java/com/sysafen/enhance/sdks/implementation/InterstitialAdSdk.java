/*
 * Tracks which interstitial SDK instances have an ad ready and turns changes in that state into
 * app events. Both sets are static and shared across all subclasses. "onInterstitialReady" fires
 * when the global set goes from empty to non-empty. "onInterstitialUnavailable" fires whenever the
 * set is empty after a removal. The same rules apply per placement, for each waterfall whose key
 * begins with "interstitialAd" and whose rows give this SDK's id a non-zero value. Ready reports
 * are dropped on devices without a touchscreen.
 */
package com.sysafen.enhance.sdks.implementation;

import android.os.Bundle;

import com.sysafen.enhance.Enhance;
import com.sysafen.enhance.Log;
import com.sysafen.enhance.sdks.implementation.core.Sdk;
import com.sysafen.enhance.waterfall.WaterfallClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/** Interface to control an ad network partner SDK */
public abstract class InterstitialAdSdk extends Sdk {

	private final static String TAG = "enhance.sdk.InterstitialAdSdk";

	/**
	 * Static, so the first refreshConnectorState on any instance does the work, and every later
	 * call on any instance does nothing.
	 */
	static boolean m_connectorStateRefreshed;
	static Set<InterstitialAdSdk> m_readySdks = new HashSet<>();

	/**
	 * Keyed by placement name, meaning the waterfall key text after its first underscore, or
	 * "default" when it has none.
	 */
	static Map<String, HashSet<InterstitialAdSdk>> m_readySdksPerPlacement = new HashMap<>();

	public InterstitialAdSdk() {
	}

	@Override
	public final String getSdkType() {
		return "InterstitialAd";
	}

	@Override
	public boolean autoEnable() {
		return true;
	}

	public void onInterstitialLoading() {
		logDebug("onInterstitialLoading");
		onSdkLoading();
	}

	public void onInterstitialReady() {
		// Without a touchscreen, readiness is ignored entirely: no set change, no events, no
		// per-placement update.
		if (!canShow())
			return;

		logDebug("onInterstitialReady");
		// Read before adding, so the event fires only on empty to non-empty. If A reports ready on
		// an empty set, the event fires; when B follows, A is already present and nothing is sent.
		final boolean before = m_readySdks.isEmpty();

		if (!m_readySdks.contains(this)) {
			m_readySdks.add(this);
			Enhance.showDebugToast("Interstitial loaded for " + getSdkName());
		}

		if (before) {
			Enhance.dispatchEventToApp("onInterstitialReady");
		}
		onSdkReady();

		//fire new hooks if needed
		onInterstitialStateChange(true);
	}

	public void onInterstitialUnavailable() {
		logDebug("onInterstitialUnavailable");
		if (m_readySdks.contains(this))
			m_readySdks.remove(this);
		// Checked after every unavailable report, so repeated reports while the set is empty each
		// re-send the event.
		if (m_readySdks.isEmpty()) {
			Enhance.dispatchEventToApp("onInterstitialUnavailable");
		}
		onSdkUnavailable();

		//fire new hooks if needed
		onInterstitialStateChange(false);
	}

	private void onInterstitialStateChange(boolean ready) {

		try {
			// Waterfall lookups run on every ready or unavailable change, across all placements
			// that begin with this prefix.
			ArrayList<String> keys = WaterfallClient.getInstance().getWaterfallsBeginningBy("interstitialAd");

			for (int i = 0; i < keys.size(); i++) {
				String placement = keys.get(i);

				JSONArray waterfall = WaterfallClient.getInstance().getWaterfallData(placement);
				if (waterfall == null)
					continue;

				boolean hasSdk = false;
				// The loop stops at the first row giving this SDK's id a non-zero int. A
				// non-numeric value makes getInt throw, and the catch below handles it.
				for (int ind = 0; !hasSdk && ind < waterfall.length(); ind++) {
					JSONObject row = waterfall.getJSONObject(ind);
					Iterator<String> iter = row.keys();
					while (iter.hasNext()) {
						String key = iter.next();
						if (key.equals(getSdkId())) {
							if (row.getInt(key) != 0)
								hasSdk = true;
						}
					}
				}

				if (!hasSdk)
					continue;

				// For example, "interstitialAd_level_end" gives "level_end", while a key with no
				// underscore gives "default".
				String placemementName = "default";
				if (placement.indexOf("_") >= 0) {
					placemementName = placement.substring(placement.indexOf("_") + 1);
				}

				if (!m_readySdksPerPlacement.containsKey(placemementName))
					m_readySdksPerPlacement.put(placemementName, new HashSet<InterstitialAdSdk>());

				if (ready) {
					final boolean before = m_readySdksPerPlacement.get(placemementName).isEmpty();

					if (!m_readySdksPerPlacement.get(placemementName).contains(this)) {
						m_readySdksPerPlacement.get(placemementName).add(this);
					}

					if (before) {
						Bundle extra = new Bundle();
						extra.putString("placement", placemementName);
						Enhance.dispatchEventToApp("onInterstitialReadyForPlacement", extra);
					}

				} else {
					if (m_readySdksPerPlacement.get(placemementName).contains(this)) {
						m_readySdksPerPlacement.get(placemementName).remove(this);
					}

					if (m_readySdksPerPlacement.get(placemementName).isEmpty()) {
						Bundle extra = new Bundle();
						extra.putString("placement", placemementName);
						Enhance.dispatchEventToApp("onInterstitialUnavailableForPlacement", extra);
					}
				}
			}
		} catch (Throwable e) {
			// Any failure ends the pass, so placements after the failing one are not updated this
			// time.
			logError("error dispatching interstitial events per placement: " + e.toString(), e);
		}
	}

	public void onInterstitialShowing() {
		logDebug("onInterstitialShowing");
		Enhance.dispatchEventToApp("onInterstitialShowing");
		onSdkShowing();
	}

	public void onInterstitialClicked() {
		logDebug("onInterstitialClicked");
		onSdkClicked();
	}

	public void onInterstitialCompleted() {
		logDebug("onInterstitialCompleted");
		Enhance.dispatchEventToApp("onInterstitialCompleted");
		onSdkCompleted();
	}

	public void onInterstitialFailedToShow() {
		logDebug("onInterstitialFailedToShow");
		onSdkFailedToShow();
	}

	/**
	 * Replays the ready state per placement for each SDK now in the ready set, so per-placement
	 * events can fire once waterfall data exists. SDKs not in the set are not replayed.
	 */
	public static void onWaterfallDownloaded() {
		for (InterstitialAdSdk iterator : m_readySdks) {
			iterator.onInterstitialStateChange(true);
		}
	}

	@Override
	public void refreshConnectorState() {
		if (!m_connectorStateRefreshed) {
			Log.d(TAG, "refreshConnectorState");
			m_connectorStateRefreshed = true;
			if (m_readySdks.isEmpty()) {
				Enhance.dispatchEventToApp("onInterstitialUnavailable");
			} else {
				Enhance.dispatchEventToApp("onInterstitialReady");
			}
			InterstitialAdSdk.onWaterfallDownloaded();
		}
	}

	public abstract boolean showInterstitialAd();

	public abstract boolean showInterstitialAd(String placement);

	public abstract void forceHide();

	/**
	 * The metadata getters below use this check, returning false, null or 0 on devices without a
	 * touchscreen.
	 */
	public static boolean canShow() {
		return Enhance.hasTouchscreen();
	}

	public static boolean getBooleanMetadata(String key) {
		return canShow() ? Enhance.getBooleanMetadata(key) : false;
	}

	public static String getStringMetadata(String key) {
		return canShow() ? Enhance.getStringMetadata(key) : null;
	}

	public static int getIntMetadata(String key) {
		return canShow() ? Enhance.getIntMetadata(key) : 0;
	}

	public static long getLongMetadataFromPrefixedString(String key) {
		return canShow() ? Enhance.getLongMetadataFromPrefixedString(key) : 0l;
	}

}
