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
 * a special offer SDK must extend this class
 *
 */
public abstract class SpecialOfferSdk extends Sdk {

	private static final String TAG = "enhance.sdk.SpecialOfferSdk";

	/**
	 * for internal use by Enhance, do not call
	 *
	 * @return type of SDK as a String (e.g. 'SpecialOfferSdk')
	 */
	@Override
	public final String getSdkType() {
		return "SpecialOfferSdk";
	}

	/**
	 * indicates whether this special offer SDK should be automatically enabled
	 * keep in mind that SDKs are also enabled or disabled depending on waterfall configuration
	 *
	 * @return automatically enable true/false
	 */
	@Override
	public boolean autoEnable() {
		return true;
	}

	// to be called by subclasses

	/**
	 * call this method when the special offer starts loading
	 */
	public void onSpecialOfferLoading() {
		logDebug("onSpecialOfferLoading");
	}

	/**
	 * call this method when the special offer is ready to be shown
	 */
	public void onSpecialOfferReady() { // call me
		// Without a touchscreen, readiness is never recorded, so no ready event reaches the app.
		if (!canShow())
			return;

		logDebug("onSpecialOfferReady");

		// Emptiness is read before adding so that onSpecialOfferReady fires only when the first
		// SDK becomes ready.
		boolean emptyBeforeAdd = m_readySdks.isEmpty();
		if (!m_readySdks.contains(this))
			m_readySdks.add(this);

		// only send to app if no offer was available before
		if (emptyBeforeAdd)
			Enhance.dispatchEventToApp("onSpecialOfferReady");

		onSpecialOfferStateChange(true);
	}

	/**
	 * call this method if the special offer is no longer ready to be shown
	 */
	public void onSpecialOfferUnavailable() { // call me
		logDebug("onSpecialOfferUnavailable");

		// onSpecialOfferUnavailable is sent whenever the set is empty afterwards, even if this SDK
		// was never ready.
		if (m_readySdks.contains(this))
			m_readySdks.remove(this);

		// only send to app if no more ready ad
		if (m_readySdks.isEmpty())
			Enhance.dispatchEventToApp("onSpecialOfferUnavailable");

		onSpecialOfferStateChange(false);
	}

	/**
	 * call this method when the special offer is about to be shown
	 */
	public void onSpecialOfferShowing() {
		// the SDK informs us that it is about to show the special offer
		logDebug("onSpecialOfferShowing");
	}

	/**
	 * call this method when the special offer has been clicked
	 */
	public void onSpecialOfferClicked() {
		// the SDK informs us that the user has clicked the special offer
		logDebug("onSpecialOfferClicked");
	}

	/**
	 * call this method when the special offer has been fully watched
	 */
	public void onSpecialOfferCompleted() {
		// the SDK informs us that the special offer has finished
		logDebug("onSpecialOfferCompleted");
	}

	/**
	 * call this method when the special offer has failed to show
	 */
	public void onSpecialOfferFailedToShow() {
		// the SDK informs us that it cannot show the special offer
		logDebug("onSpecialOfferFailedToShow");
	}

	/**
	 * call this method to see if the special offer is ready to be shown
	 *
	 * @return true if the special offer is ready to be shown
	 */
	public abstract boolean isSpecialOfferReady();


	// to be called by the app

	/**
	 * call this method to show the special offer
	 */
	public abstract void showSpecialOffer();

	// connector specific implementation

	// global sets of SDKs that successfully loaded an offer, overall and by placement
	static Set<SpecialOfferSdk> m_readySdks = new HashSet<>();
	static Map<String, HashSet<SpecialOfferSdk>> m_readySdksPerPlacement = new HashMap<>();

	static boolean m_connectorStateRefreshed = false;

	/**
	 * Each "specialOffer" waterfall that enables this SDK gets a bucket named after the text after
	 * its first underscore, or "default" without one. There is no fallback to another placement,
	 * so a disabled waterfall gets no event.
	 */
	private void onSpecialOfferStateChange(boolean ready) {
		try {
			// go through all special offer waterfalls
			ArrayList<String> waterfallIdsList = WaterfallClient.getInstance().getWaterfallsBeginningBy("specialOffer");
			for (int i = 0; i < waterfallIdsList.size(); ++i) {
				String waterfallId = waterfallIdsList.get(i);
				JSONArray jsonWaterfallData = WaterfallClient.getInstance().getWaterfallData(waterfallId);
				if (jsonWaterfallData == null)
					continue;

				// check if this SDK is enabled for that placement, it's enough that it's enabled in one of the groups
				boolean canBeShown = false;
				for (int t = 0; !canBeShown && t < jsonWaterfallData.length(); ++t) {
					JSONObject jsonSdkGroup = jsonWaterfallData.getJSONObject(t);
					for (Iterator<String> itKey = jsonSdkGroup.keys(); itKey.hasNext(); ) {
						String sdkEntryName = itKey.next();
						// Any non-zero value in any group enables the SDK for that waterfall.
						if (sdkEntryName.equals(getSdkId()) && jsonSdkGroup.getInt(sdkEntryName) != 0)
							canBeShown = true;
					}
				}

				if (!canBeShown)
					continue;

				String placementName = "default";
				if (waterfallId.indexOf("_") >= 0) {
					placementName = waterfallId.substring(waterfallId.indexOf("_") + 1);
				}

				// only send event if the ready state of this placement changes

				if (!m_readySdksPerPlacement.containsKey(placementName))
					m_readySdksPerPlacement.put(placementName, new HashSet<>());

				if (ready) {
					// only send to dev if no offer was available before for that placement
					boolean emptyBeforeAdd = m_readySdksPerPlacement.get(placementName).isEmpty();
					if (!m_readySdksPerPlacement.get(placementName).contains(this))
						m_readySdksPerPlacement.get(placementName).add(this);

					if (emptyBeforeAdd) {
						Bundle bundle = new Bundle();
						bundle.putString("placement", placementName);
						Enhance.dispatchEventToApp("onSpecialOfferReadyForPlacement", bundle);
					}
				} else {
					if (m_readySdksPerPlacement.get(placementName).contains(this))
						m_readySdksPerPlacement.get(placementName).remove(this);

					// only send to dev if no more ready ad
					if (m_readySdksPerPlacement.get(placementName).isEmpty()) {
						Bundle bundle = new Bundle();
						bundle.putString("placement", placementName);
						Enhance.dispatchEventToApp("onSpecialOfferUnavailableForPlacement", bundle);
					}
				}
			}
		}
		catch (Throwable ex) {
			logError("error dispatching special offer events per placement: " + ex.toString(), ex);
		}
	}

	/**
	 * called by Enhance to push last SDKs state
	 * !DO NOT CALL!
	 */
	@Override
	public void refreshConnectorState() {
		// The static flag limits this to one global state push per process. Unlike rewarded ads,
		// no per placement events are replayed.
		if (!m_connectorStateRefreshed) {
			Log.d(TAG, "refreshConnectorState");

			m_connectorStateRefreshed = true;

			if (m_readySdks.isEmpty())
				Enhance.dispatchEventToApp("onSpecialOfferUnavailable");
			else
				Enhance.dispatchEventToApp("onSpecialOfferReady");
		}
	}

	// global helpers
	public static boolean canShow() {
		return Enhance.hasTouchscreen();
	}

	static public boolean getBooleanMetadata(String key) {
		return canShow() ? Enhance.getBooleanMetadata(key) : false;
	}

	static public String getStringMetadata(String key) {
		return canShow() ? Enhance.getStringMetadata(key) : null;
	}

	static public int getIntMetadata(String key) {
		return canShow() ? Enhance.getIntMetadata(key) : 0;
	}

	static public long getLongMetadataFromPrefixedString(String metadataPrefixedValue) {
		return canShow() ? Enhance.getLongMetadataFromPrefixedString(metadataPrefixedValue) : 0;
	}
}
