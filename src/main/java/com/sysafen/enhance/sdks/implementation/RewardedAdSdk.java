package com.sysafen.enhance.sdks.implementation;

import android.os.Bundle;

import com.sysafen.enhance.Enhance;
import com.sysafen.enhance.Log;
import com.sysafen.enhance.sdks.implementation.core.Sdk;
import com.sysafen.enhance.sdks.implementation.rewarded.Placement;
import com.sysafen.enhance.sdks.implementation.rewarded.RewardCallback;
import com.sysafen.enhance.sdks.implementation.rewarded.RewardType;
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
 * a rewarded ad SDK must extend this class
 *
 */
public abstract class RewardedAdSdk extends Sdk {

	private static final String TAG = "enhance.sdk.RewardedAdSdk";

	/**
	 * for internal use by Enhance, do not call
	 *
	 * @return type of SDK as a String (e.g. 'RewardedAd')
	 */
	@Override
	public final String getSdkType() {
		return "RewardedAd";
	}

	/**
	 * indicates whether this rewarded ad SDK should be automatically enabled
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
	 * call this method when the rewarded ad starts loading
	 */
	public void onRewardedAdLoading() {
		logDebug("onRewardedLoading");
		onSdkLoading();
	}

	/**
	 * call this method when the rewarded ad is ready to be shown
	 *
	 * @param placement Placement you reached this rewarded ad from
	 */
	public void onRewardedAdReady(Placement placement) { // call me
		// Without a touchscreen no ready state is recorded and no event is sent, so such a device
		// never reports a rewarded ad as available.
		if (!canShow())
			return;

		logDebug("onRewardedAdReady for placement: " + placement);

		try {
			// Read emptiness before adding so that onRewardAdReceived fires only on the transition
			// from no ready SDK to at least one, not once per SDK.
			boolean emptyBeforeAdd = m_readySdks.isEmpty();
			if (!m_readySdks.contains(this)) {
				m_readySdks.add(this);
				Enhance.showDebugToast("Rewarded ad loaded for " + getSdkName());
			}

			// only send to app if no ad was available before
			if (emptyBeforeAdd)
				Enhance.dispatchEventToApp("onRewardAdReceived");

			onSdkReady();
		}
		catch (Throwable ex) {
			logError("error in onRewardedAdReady: " + ex.toString(), ex);
		}

		// per placement events
		if (placement == Placement.ANY) {
			onRewardedAdStateChange(true, Placement.SUCCESS);
			onRewardedAdStateChange(true, Placement.NEUTRAL);
			onRewardedAdStateChange(true, Placement.HELPER);
		}
		else
			onRewardedAdStateChange(true, placement);
	}


	public void onRewardedAdUnavailable(Placement placement) { // call me
		logDebug("onRewardedAdUnavailable for placement: " + placement);

		try {
			// The app is told the ad failed only when the last ready SDK leaves the set, so one
			// SDK dropping out does not hide another's ad.
			if (m_readySdks.contains(this))
				m_readySdks.remove(this);

			// only send to app if no more ready ad
			if (m_readySdks.isEmpty())
				Enhance.dispatchEventToApp("onRewardAdFailed");

			onSdkUnavailable();
		}
		catch (Throwable ex) {
			logError("error in onRewardedAdUnavailable: " + ex.toString(), ex);
		}

		// per placement events
		if (placement == Placement.ANY) {
			onRewardedAdStateChange(false, Placement.SUCCESS);
			onRewardedAdStateChange(false, Placement.NEUTRAL);
			onRewardedAdStateChange(false, Placement.HELPER);
		}
		else
			onRewardedAdStateChange(false, placement);
	}

	/**
	 * Keeps two maps. The internal one tracks readiness per placement whatever the waterfalls say.
	 * The other only counts SDKs enabled by a waterfall and drives the per placement events sent
	 * to the app.
	 */
	private void onRewardedAdStateChange(boolean ready, Placement placement) {
		try {
			// this is for the internal needs of Enhance
			if (ready) {
				String placementKey = placement.toString().toLowerCase();
				if (!m_readySdksPerPlacementInternal.containsKey(placementKey))
					m_readySdksPerPlacementInternal.put(placementKey, new HashSet<>());

				// make sure we add ourself only once
				if (!m_readySdksPerPlacementInternal.get(placementKey).contains(this))
					m_readySdksPerPlacementInternal.get(placementKey).add(this);
			} else {
				String placementKey = placement.toString().toLowerCase();
				if (m_readySdksPerPlacementInternal.containsKey(placementKey) && m_readySdksPerPlacementInternal.get(placementKey).contains(this))
					m_readySdksPerPlacementInternal.get(placementKey).remove(this);
			}

			// and this is to send dedicated events to the dev
			// this is done in a complicated way as we need to handle various scenarios
			// e.g. ad can be targeted to specific placements, however we can have a waterfall where some placements are not allowed
			// e.g. the ad will not be targeted to any specific placement, yet the waterfall allows certain SDKs only for rewardedAd_home & rewardedAd_neutral, not for rewardedAd_social
			// and in all these scenarios we need to send onRewardAdReceivedForPlacement only for the placements that are enabled for this ad

			// gather all placements that have a waterfall
			ArrayList<String> waterfallIdsList = WaterfallClient.getInstance().getWaterfallsBeginningBy("rewardedAd");
			// Collects placement names from waterfall ids. For example "rewardedAd_success" gives
			// "success", and an id without an underscore counts as "neutral".
			Set<String> allPlacements = new HashSet<>();
			for (int i = 0; i < waterfallIdsList.size(); ++i) {
				String waterfallId = waterfallIdsList.get(i);
				JSONArray jsonWaterfallData = WaterfallClient.getInstance().getWaterfallData(waterfallId);
				if (jsonWaterfallData == null)
					continue;

				String placementName = "neutral";
				if (waterfallId.indexOf("_") >= 0) {
					placementName = waterfallId.substring(waterfallId.indexOf("_") + 1);
				}
				if (!allPlacements.contains(placementName))
					allPlacements.add(placementName);
			}

			// based on the event, only send events for the targeted placement to the dev
			String placementKey = placement.toString().toLowerCase();

			// so if this has no waterfall, check the neutral waterfalls instead
			if (!allPlacements.contains(placementKey))
				placementKey = "neutral";

			// If the placement has no waterfall of its own, the neutral waterfalls decide whether
			// this SDK is enabled, but the event still names the requested placement.
			for (int i = 0; i < waterfallIdsList.size(); ++i) {
				String waterfallId = waterfallIdsList.get(i);
				JSONArray jsonWaterfallData = WaterfallClient.getInstance().getWaterfallData(waterfallId);
				if (jsonWaterfallData == null)
					continue;

				String placementName = "neutral";
				if (waterfallId.indexOf("_") >= 0) {
					placementName = waterfallId.substring(waterfallId.indexOf("_") + 1);
				}
				if (!placementName.equalsIgnoreCase(placementKey))
					continue;

				// check if this SDK is enabled for that placement, it's enough that it's enabled in one of the groups
				boolean canBeShown = false;
				// A group entry whose value is non-zero for this SDK id enables it. Matching in
				// any one group is enough, so the loop stops at the first match.
				for (int t = 0; !canBeShown && t < jsonWaterfallData.length(); ++t) {
					JSONObject jsonSdkGroup = jsonWaterfallData.getJSONObject(t);
					for (Iterator<String> itKey = jsonSdkGroup.keys(); itKey.hasNext(); ) {
						String sdkEntryName = itKey.next();
						if (sdkEntryName.equals(getSdkId()) && jsonSdkGroup.getInt(sdkEntryName) != 0)
							canBeShown = true;
					}
				}

				if (!canBeShown)
					continue;

				// The bucket and event use the requested placement, not the waterfall placement
				// that was matched.
				String currentPlacement = placement.toString().toLowerCase();
				placementName = currentPlacement;

				// only send event if the ready state of this placement changes

				if (!m_readySdksPerPlacement.containsKey(placementName))
					m_readySdksPerPlacement.put(placementName, new HashSet<>());

				// As with the global set, only the empty to non-empty change for this placement
				// sends onRewardAdReceivedForPlacement.
				if (ready) {
					// only send to dev if no ad was available before for that placement
					boolean emptyBeforeAdd = m_readySdksPerPlacement.get(placementName).isEmpty();
					if (!m_readySdksPerPlacement.get(placementName).contains(this))
						m_readySdksPerPlacement.get(placementName).add(this);

					if (emptyBeforeAdd) {
						Bundle bundle = new Bundle();
						bundle.putString("placement", placementName);
						Enhance.dispatchEventToApp("onRewardAdReceivedForPlacement", bundle);
					}
				} else {
					// onRewardAdFailedForPlacement is sent whenever the bucket is empty after
					// removal, including when this SDK was never in it.
					if (m_readySdksPerPlacement.get(placementName).contains(this))
						m_readySdksPerPlacement.get(placementName).remove(this);

					// only send to dev if no more ready ad
					if (m_readySdksPerPlacement.get(placementName).isEmpty()) {
						Bundle bundle = new Bundle();
						bundle.putString("placement", placementName);
						Enhance.dispatchEventToApp("onRewardAdFailedForPlacement", bundle);
					}
				}

			}
		}
		catch (Throwable ex) {
			logError("error dispatching rewarded ad events per placement: " + ex.toString(), ex);
		}
	}


	// vars and methods used to store and report reward related callback
	RewardCallback m_callbacks;
	boolean m_rewardGranted;
	int m_rewardValue;
	RewardType m_rewardType;
	boolean m_callbacksArmed;

	// to be called by app

	/**
	 * call this method to register app reward callbacks, before showing the ad
	 * this callbacks will be consumed upon first invocation and won't be kept after that
	 *
	 * @param callbacks	app RewardCallback instance
	 * @param placement Placement you reached this rewarded ad from
	 */
	public void initCallbacks(RewardCallback callbacks, Placement placement) {
		logDebug("initCallbacks, callbacks defined: " + (callbacks != null) + ", placement: " + placement);
		// The callbacks are armed for a single show. Completion or failure to show reports once
		// and then clears m_callbacks, so initCallbacks must be called again before each show.
		m_callbacksArmed = true;
		m_callbacks = callbacks;
		m_rewardGranted = false;
		m_rewardValue = 0;
		m_rewardType = RewardType.ITEM;
	}

	/**
	 * call this method to show the rewarded ad
	 *
	 * @param callbacks	app RewardCallback instance
	 * @param placement Placement you reached this rewarded ad from
	 */
	public abstract void showRewardedAd(RewardCallback callbacks, Placement placement);

	/**
	 * call this method to forcefully hide the rewarded ad
	 */
	public abstract void forceHide();

	/**
	 * call this method when the rewarded ad is about to be shown
	 */
	public void onRewardedAdShowing(Placement placement) { // call me
		logDebug("onRewardedAdShowing for placement: " + placement);

		Enhance.dispatchEventToApp("onRewardedAdShowing");

		onSdkShowing();
	}

	/**
	 * call this method when rewarded ad has been clicked
	 */
	public void onRewardedAdClicked(Placement placement) { // call me
		logDebug("onRewardedAdClicked for placement: " + placement);
		onSdkClicked();
	}

	/**
	 * call this method when the reward should be granted to the user
	 *
	 * @param	rewardValue	value of the reward
	 * @param	rewardType	type of the reward
	 */
	public void onRewardedAdGranted(int rewardValue, RewardType rewardType) { // call me
		logDebug("onRewardedAdGranted, rewardValue: " + rewardValue + ", rewardType: " + rewardType);
		// This only records the reward. It is reported to the app when onRewardedAdCompleted runs,
		// so it must be called before that.
		m_rewardGranted = true;
		m_rewardValue = rewardValue;
		m_rewardType = rewardType;
	}

	/**
	 * call this method when the rewarded ad has been fully watched
	 */
	public void onRewardedAdCompleted() {
		logDebug("onRewardedAdCompleted");

		// deal with callbacks
		if (m_callbacksArmed) {
			if (m_callbacks != null) {
				if (m_rewardGranted) {
					logDebug("report onRewardGranted, rewardValue: " + m_rewardValue + ", rewardType: " + m_rewardType);
					m_callbacks.onRewardGranted(m_rewardValue, m_rewardType);
				} else {
					logDebug("report onRewardDeclined");
					m_callbacks.onRewardDeclined();
				}
				m_callbacks = null;
			} else {
				logDebug("no callbacks defined");
			}
		} else {
			logError("ERROR, you must call initCallbacks() at the start of showRewardedAd()");
		}

		// reset
		m_rewardGranted = false;
		m_rewardValue = 0;
		m_rewardType = RewardType.ITEM;

		// dispatch
		Enhance.dispatchEventToApp("onRewardedAdCompleted");

		onSdkCompleted();
	}

	/**
	 * call this method when the rewarded ad has failed to show
	 */
	public void onRewardedAdFailedToShow(Placement placement) {
		// connector informs us this ad cannot be shown
		logDebug("onRewardedAdFailedToShow for placement: " + placement);
		onSdkFailedToShow();

		// deal with callbacks
		if (m_callbacksArmed) {
			if (m_callbacks != null) {
				logDebug("report onRewardUnavailable");
				m_callbacks.onRewardUnavailable();
				m_callbacks = null;
			} else {
				logDebug("no callbacks defined");
			}
		} else {
			logError("ERROR, you must call initCallbacks() at the start of showRewardedAd()");
		}

		// reset
		m_rewardGranted = false;
		m_rewardValue = 0;
		m_rewardType = RewardType.ITEM;
	}

	/**
	 * call this method to see if the rewarded ad is ready to be shown
	 *
	 * @param placement Placement you are trying to reach this rewarded ad from
	 *
	 * @return true if the rewarded ad is ready to be shown
	 */
	public abstract boolean isAvailable(Placement placement);

	// connector specific implementation

	// global sets of SDKs that successfully loaded, overall and by placement
	static Set<RewardedAdSdk> m_readySdks = new HashSet<>();
	static Map<String, HashSet<RewardedAdSdk>> m_readySdksPerPlacement = new HashMap<>();

	// ready SDKs by placement, regardless of waterfalls, for internal use by Enhance
	static Map<String, HashSet<RewardedAdSdk>> m_readySdksPerPlacementInternal = new HashMap<>();

	/**
	 * Not read or written by any method of this class.
	 */
	static Map<String, Boolean> m_readinessReported = new HashMap<>();

	static boolean m_connectorStateRefreshed = false;

	/**
	 * Waterfalls can change which SDKs are enabled per placement, so ready events are replayed
	 * from the internal map. Only the ready state is replayed, so placements that no longer allow
	 * an SDK get no failed event from here.
	 */
	public static void onWaterfallDownloaded() {
		Log.d(TAG, "onWaterfallDownloaded");

		// re-dispatch the per placement events for SDKs already ready for the success, helper and neutral placements
		HashSet<RewardedAdSdk> successAdsSdks = m_readySdksPerPlacementInternal.get(Placement.SUCCESS.toString().toLowerCase());
		if (successAdsSdks != null) {
			for (RewardedAdSdk adSdk : successAdsSdks)
				adSdk.onRewardedAdStateChange(true, Placement.SUCCESS);
		}
		HashSet<RewardedAdSdk> helperAdsSdks = m_readySdksPerPlacementInternal.get(Placement.HELPER.toString().toLowerCase());
		if (helperAdsSdks != null) {
			for (RewardedAdSdk adSdk : helperAdsSdks)
				adSdk.onRewardedAdStateChange(true, Placement.HELPER);
		}
		HashSet<RewardedAdSdk> neutralAdsSdks = m_readySdksPerPlacementInternal.get(Placement.NEUTRAL.toString().toLowerCase());
		if (neutralAdsSdks != null) {
			for (RewardedAdSdk adSdk : neutralAdsSdks)
				adSdk.onRewardedAdStateChange(true, Placement.NEUTRAL);
		}
	}

	/**
	 * called by Enhance to push last SDKs state
	 * !DO NOT CALL!
	 */
	@Override
	public void refreshConnectorState() {
		// Runs once per process for all rewarded SDKs because the flag is static, so the app gets
		// the overall state only once.
		if (m_connectorStateRefreshed)
			return;

		m_connectorStateRefreshed = true;

		Log.d(TAG, "refreshConnectorState");

		try {
			if (m_readySdks.isEmpty())
				Enhance.dispatchEventToApp("onRewardAdFailed");
			else
				Enhance.dispatchEventToApp("onRewardAdReceived");

			// don't deal with per placement logic now, directly delegate to the corresponding method to keep all the logic in one place
			onWaterfallDownloaded();
		}
		catch (Throwable ex) {
			logError("error in refreshConnectorState: " + ex.toString(), ex);
		}
	}

	// global helpers
	public static boolean canShow() {
		// All metadata getters below return false, null or 0 when canShow() is false, whatever the
		// metadata actually holds.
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
