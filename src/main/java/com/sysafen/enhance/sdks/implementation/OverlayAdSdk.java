/*
 * Tracks which overlay ad SDK instances are ready, both overall and per placement, and forwards
 * the matching events to the app. Derived SDKs report readiness through onOverlayAdReady and
 * onOverlayAdUnavailable. These update a static ready set that every instance shares, dispatch the
 * global event only when that set changes state, then scan the "overlayAd" waterfalls to update
 * the per-placement sets. onWaterfallDownloaded replays readiness once waterfall data arrives, and
 * refreshConnectorState reports the global state on its first call.
 */
package com.sysafen.enhance.sdks.implementation;

import android.os.Bundle;

import com.sysafen.enhance.Enhance;
import com.sysafen.enhance.Log;
import com.sysafen.enhance.sdks.implementation.core.Sdk;
import com.sysafen.enhance.sdks.implementation.overlay.Position;
import com.sysafen.enhance.waterfall.WaterfallClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class OverlayAdSdk extends Sdk {
	private static final String TAG = "enhance.sdk.OverlayAdSdk";

	/**
	 * Shared by every OverlayAdSdk instance; a non-empty set means at least one SDK can show an
	 * overlay.
	 */
	static Set<OverlayAdSdk> m_readySdks = new HashSet<OverlayAdSdk>();
	/**
	 * Keyed by placement name taken from the waterfall name; sets are created on first use and
	 * kept even after they empty.
	 */
	static Map<String, HashSet<OverlayAdSdk>> m_readySdksPerPlacement =
			new HashMap<String, HashSet<OverlayAdSdk>>();
	/**
	 * Static, so only the first refreshConnectorState call from any instance dispatches; nothing
	 * shown here resets it.
	 */
	static boolean m_connectorStateRefreshed = false;
	
	@Override
	public final String getSdkType() {
		return "Overlay";
	}
	
	@Override
	public boolean autoEnable() {
		return true;
	}

	/**
	 * Called by the SDK when the ad has started loading.
	 */
	public void onOverlayAdLoading() {
		logDebug("onOverlayAdLoading");
		onSdkLoading();
	}

	/**
	 * Called by the SDK when the overlay ad is ready and can be displayed to the user.
	 */
	public void onOverlayAdReady() {
		// Without a touchscreen, readiness is ignored, so the ready sets stay empty and no ready
		// event is sent.
		if(!canShow())
			return;

		logDebug("onOverlayAdReady");
		// Read before adding, so onOverlayAdReady reaches the app only on the empty-to-non-empty
		// transition, not when a second SDK or the same SDK reports ready again.
		boolean firstReady = m_readySdks.isEmpty();
		if(!m_readySdks.contains(this)) {
			m_readySdks.add(this);
			Enhance.showDebugToast("Overlay ad loaded for " + getSdkName());
		}
		if(firstReady)
			Enhance.dispatchEventToApp("onOverlayAdReady");
		onSdkReady();
		onOverlayAdStateChange(true);
	}
	
	/**
	 * Called by the SDK when the overlay ad is no longer available.
	 */
	public void onOverlayAdUnavailable() {
		logDebug("onOverlayAdUnavailable");
		if(m_readySdks.contains(this))
			m_readySdks.remove(this);
		// Checked after removal, so the event repeats whenever an SDK reports unavailable while
		// the set is empty, even if it was never ready.
		if(m_readySdks.isEmpty())
			Enhance.dispatchEventToApp("onOverlayAdUnavailable");
		onSdkUnavailable();
		onOverlayAdStateChange(false);
	}

	/**
	 * Called by the SDK when the overlay ad is clicked.
	 */
	public void onOverlayAdClicked() {
		onSdkClicked();
	}

	private void onOverlayAdStateChange(boolean isReady) {
		try {
			ArrayList<String> waterfalls = WaterfallClient.getInstance().getWaterfallsBeginningBy("overlayAd");
			for (int i = 0; i < waterfalls.size(); i++) {
				String waterfallName = waterfalls.get(i);
				JSONArray waterfall = WaterfallClient.getInstance().getWaterfallData(waterfallName);
				
				if (waterfall != null) {
					boolean sdkInPlacement = false;
					// Stops at the first node where this SDK's id maps to a nonzero value; an id
					// mapped to 0 does not put the SDK in the placement.
					for (int j = 0; !sdkInPlacement && j < waterfall.length(); j++) {
						JSONObject waterfallNode = waterfall.getJSONObject(j);
						@SuppressWarnings("unchecked")
						Iterator<String> sdkIds = waterfallNode.keys();
						while (sdkIds.hasNext()) {
							String sdkId = sdkIds.next();
							if (sdkId.equals(getSdkId()) && waterfallNode.getInt(sdkId) != 0)
								sdkInPlacement = true;
						}
					}
					
					if (sdkInPlacement) {
						String placementName = "default";
						// Takes the text after the first underscore: "overlayAd_menu" gives
						// "menu", "overlayAd_a_b" gives "a_b", and "overlayAd" falls back to
						// "default".
						if (!(waterfallName.indexOf("_") < 0))//the substring only works if the waterfall name contains an _
							placementName = waterfallName.substring(waterfallName.indexOf("_") + 1);
						
						if (!m_readySdksPerPlacement.containsKey(placementName))
							m_readySdksPerPlacement.put(placementName, new HashSet<OverlayAdSdk>());
						
						if (isReady) {
							// Same transition rule as the global set: the per-placement ready
							// event fires only when this placement's set goes from empty to
							// non-empty.
							boolean firstReady = m_readySdksPerPlacement.get(placementName).isEmpty();
							if (!m_readySdksPerPlacement.get(placementName).contains(this))
								m_readySdksPerPlacement.get(placementName).add(this);
							if (firstReady) {
								Bundle extras = new Bundle();
								extras.putString("placement", placementName);
								Enhance.dispatchEventToApp("onOverlayAdReadyForPlacement", extras);
							}
						} else {
							if (m_readySdksPerPlacement.get(placementName).contains(this))
								m_readySdksPerPlacement.get(placementName).remove(this);
							if (m_readySdksPerPlacement.get(placementName).isEmpty()) {
								Bundle extras = new Bundle();
								extras.putString("placement", placementName);
								Enhance.dispatchEventToApp("onOverlayAdUnavailableForPlacement", extras);
							}
						}
					}
				}
			}
		} catch (Throwable e) {
			// Any failure, such as a malformed waterfall node, stops the scan of the remaining
			// waterfalls; the global events have already been sent.
			logError("error dispatching overlay ad events per placement: " + e.toString(), e);
		}
	}

	/**
	 * Re-runs the ready path for each SDK already in the ready set, so placements from newly
	 * downloaded waterfalls learn about them.
	 */
	public static void onWaterfallDownloaded() {
		Log.d(TAG, "onWaterfallDownloaded");
		for(OverlayAdSdk readySdk : m_readySdks) {
			readySdk.onOverlayAdStateChange(true);
		}
	}

	@Override
	public void refreshConnectorState() {
		if(!m_connectorStateRefreshed) {
			Log.d(TAG, "refreshConnectorState");
			m_connectorStateRefreshed = true;
			if(m_readySdks.isEmpty())
				Enhance.dispatchEventToApp("onOverlayAdUnavailable");
			else
				Enhance.dispatchEventToApp("onOverlayAdReady");
		}
	}

	/**
	 * Called by the SDK to show the overlay ad
	 */
	public abstract boolean showOverlay(float screenXPercent, float screenYPercent,
										float bannerWidthPercent, float bannerHeightPercent);
	/**
	 * Called by the SDK to show the overlay ad
	 */
	public abstract boolean showOverlay(float screenXPercent, float screenYPercent,
										float bannerWidthPercent, float bannerHeightPercent, String placementId);
	
	/**
	 * Called by the SDK to show the overlay ad
	 */
	public abstract boolean showOverlay(Position position);
	/**
	 * Called by the SDK to show the overlay ad
	 */
	public abstract boolean showOverlay(Position position, String placementId);
	
	/**
	 * Implemented by derived SDK to hide the overlay.
	 */
	public abstract void hideOverlay();
	
	/**
	 * Implemented by derived SDK to refresh the overlay.
	 */
	public abstract void refreshOverlay();

	/**
	 * Gates readiness and the metadata helpers below on the device having a touchscreen.
	 */
	public static boolean canShow() {
		return Enhance.hasTouchscreen();
	}

	/**
	 * Each helper returns false, null or 0 instead of reading metadata when canShow is false.
	 */
	public static boolean getBooleanMetadata(String key) {
		return canShow() ? Enhance.getBooleanMetadata(key) : false;
	}

	public static String getStringMetadata(String key) { return canShow() ? Enhance.getStringMetadata(key) : null; }

	public static int getIntMetadata(String key) {
		return canShow() ? Enhance.getIntMetadata(key) : 0;
	}

	public static long getLongMetadataFromPrefixedString(String key) {
		return canShow() ? Enhance.getLongMetadataFromPrefixedString(key) : 0;
	}
}
