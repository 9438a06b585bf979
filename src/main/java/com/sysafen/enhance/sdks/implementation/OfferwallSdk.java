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

/**
 * Base for offerwall SDKs; ready state is shared across all subclasses through static sets.
 */
public abstract class OfferwallSdk extends Sdk {
	private static final String TAG = "enhance.sdk.OfferwallSdk";

	static Set<OfferwallSdk> m_readySdks = new HashSet<OfferwallSdk>();
	/**
	 * Tracks ready SDKs per placement, keyed by the part of the waterfall name after the first
	 * underscore, or "default" if there is none.
	 */
	static Map<String, HashSet<OfferwallSdk>> m_readySdksPerPlacement =
			new HashMap<String, HashSet<OfferwallSdk>>();
	static boolean m_connectorStateRefreshed = false;
	
	@Override
	public final String getSdkType() {
		return "Offerwall";
	}

	@Override
	public boolean autoEnable() {
		return true;
	}

	/**
	 * Called by the SDK when the offerwall is ready and can be displayed to the user.
	 */
	public void onOfferwallReady() {
		if(!canShow())
			return;

		logDebug("onOfferwallReady");
		// Read before adding, so onOfferwallReady reaches the app only on the empty-to-non-empty
		// transition, not once per SDK.
		boolean firstReady = m_readySdks.isEmpty();
		if(!m_readySdks.contains(this)) {
			m_readySdks.add(this);
			Enhance.showDebugToast("Offerwall loaded for " + getSdkName());
		}
		if(firstReady)
			Enhance.dispatchEventToApp("onOfferwallReady");
		onSdkReady();
		onOfferwallStateChange(true);
	}
	
	/**
	 * Called by the SDK when the offerwall is no longer available.
	 */
	public void onOfferwallUnavailable() {
		logDebug("onOfferwallUnavailable");
		if(m_readySdks.contains(this))
			m_readySdks.remove(this);
		// The app hears of unavailability only once no SDK remains ready; it fires again each time
		// a remaining-empty set receives another unavailable call.
		if(m_readySdks.isEmpty())
			Enhance.dispatchEventToApp("onOfferwallUnavailable");
		onSdkUnavailable();
		onOfferwallStateChange(false);
	}

	/**
	 * Called by the SDK when the offerwall is displayed.
	 */
	public void onOfferwallShowing() {
		logDebug("onOfferwallShowing");
		Enhance.dispatchEventToApp("onOfferwallShowing");
		onSdkShowing();
	}
	
	/**
	 * Called by the SDK when the user is considered to have seen the offerwall.
	 */
	public void onOfferwallCompleted() {
		logDebug("onOfferwallCompleted");
		Enhance.dispatchEventToApp("onOfferwallCompleted");
		onSdkCompleted();
	}

	private void onOfferwallStateChange(boolean isReady) {
		try {
			ArrayList<String> waterfalls = WaterfallClient.getInstance().getWaterfallsBeginningBy("offerwall");
			for (int i = 0; i < waterfalls.size(); i++) {
				String waterfallName = waterfalls.get(i);
				JSONArray waterfall = WaterfallClient.getInstance().getWaterfallData(waterfallName);
				
				if (waterfall != null) {
					boolean sdkInPlacement = false;
					// An SDK counts as in a placement if any node of that waterfall lists its id
					// with a non-zero value.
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
						// Example: "offerwall_shop" gives placement "shop"; "offerwall" gives
						// "default".
						if (!(waterfallName.indexOf("_") < 0))//the substring only works if the waterfall name contains an _
							placementName = waterfallName.substring(waterfallName.indexOf("_") + 1);
						
						if (!m_readySdksPerPlacement.containsKey(placementName))
							m_readySdksPerPlacement.put(placementName, new HashSet<OfferwallSdk>());
						
						if (isReady) {
							boolean firstReady = m_readySdksPerPlacement.get(placementName).isEmpty();
							if (!m_readySdksPerPlacement.get(placementName).contains(this))
								m_readySdksPerPlacement.get(placementName).add(this);
							// As with the global set, the per-placement ready event fires only
							// when the placement goes from no ready SDK to one.
							if (firstReady) {
								Bundle extras = new Bundle();
								extras.putString("placement", placementName);
								Enhance.dispatchEventToApp("onOfferwallReadyForPlacement", extras);
							}
						} else {
							if (m_readySdksPerPlacement.get(placementName).contains(this))
								m_readySdksPerPlacement.get(placementName).remove(this);
							if (m_readySdksPerPlacement.get(placementName).isEmpty()) {
								Bundle extras = new Bundle();
								extras.putString("placement", placementName);
								Enhance.dispatchEventToApp("onOfferwallUnavailableForPlacement", extras);
							}
						}
					}
				}
			}
		} catch (Throwable e) {
			logError("error dispatching offerwall events per placement: " + e.toString(), e);
		}
	}

	/**
	 * Replays the ready state for every ready SDK so placements from a newly downloaded waterfall
	 * receive their ready events.
	 */
	public static void onWaterfallDownloaded() {
		Log.d(TAG, "onWaterfallDownloaded");
		for(OfferwallSdk readySdk : m_readySdks) {
			readySdk.onOfferwallStateChange(true);
		}
	}

	@Override
	public void refreshConnectorState() {
		// Runs once per process because the flag is static and never reset; it reports the current
		// global state to the app.
		if(!m_connectorStateRefreshed) {
			Log.d(TAG, "refreshConnectorState");
			m_connectorStateRefreshed = true;
			if(m_readySdks.isEmpty())
				Enhance.dispatchEventToApp("onOfferwallUnavailable");
			else
				Enhance.dispatchEventToApp("onOfferwallReady");
		}
	}

	/**
	 * Implemented by derived SDK to display a simple offerwall.
	 * @return Returns false if the Offerwall is not ready to be shown.
	 */
	public abstract boolean showOfferwall();
	/**
	 * Implemented by derived SDK to display the offerwall for a placement.
	 * @return Returns false if the Offerwall is not ready to be shown.
	 */
	public abstract boolean showOfferwall(String placement);

	/**
	 * Implemented by derived SDK to force hiding the offerwall.
	 */
	public abstract void forceHide();

	public static boolean canShow() {
		return Enhance.hasTouchscreen();
	}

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
