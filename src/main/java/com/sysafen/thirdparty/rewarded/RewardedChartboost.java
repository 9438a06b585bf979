/*
 * Connects Chartboost rewarded video on the "Default" location to the RewardedAdSdk contract.
 * Initialization registers a listener with the shared Chartboost setup and asks Chartboost to
 * cache a video; availability and showing are then checked live against Chartboost. The listener
 * turns Chartboost events into RewardedAdSdk notifications. Availability changes that arrive while
 * an ad is showing are held in m_isLoaded and m_loadResultBeforeAdCompletion and reported only
 * after onAdClosed.
 */
package com.sysafen.thirdparty.rewarded;

import android.app.Activity;

import co.enhance.core.DataConsent;

import com.chartboost.sdk.Chartboost;
import com.sysafen.enhance.Enhance;
import com.sysafen.enhance.sdks.implementation.RewardedAdSdk;
import com.sysafen.enhance.sdks.implementation.rewarded.Placement;
import com.sysafen.enhance.sdks.implementation.rewarded.RewardCallback;
import com.sysafen.enhance.sdks.implementation.rewarded.RewardType;
import com.sysafen.thirdparty.common.CommonChartboost;

public class RewardedChartboost extends RewardedAdSdk {

	boolean m_isConfigured;
	boolean m_isLoaded;
	/**
	 * Set when availability changes during a show. onAdClosed replays the latest m_isLoaded value
	 * and then clears this flag.
	 */
	boolean m_loadResultBeforeAdCompletion;
	/**
	 * Placement of the last show, used by the showing and click callbacks because the shared
	 * listener receives no placement.
	 */
	Placement m_shownPlacement;
	boolean m_isShowing;

	@Override
	protected void initializeSdkImpl() {
		// Enabled only by the manifest flag together with a configured shared setup. Otherwise
		// m_isConfigured stays false and every show fails at once.
		if (RewardedAdSdk.getBooleanMetadata("fgl.chartboost.rewarded_enable") && CommonChartboost.getInstance() != null && CommonChartboost.getInstance().isConfigured())
		{
			try {
				// The listener is registered before caching starts, so availability reports for
				// this cache request have a receiver.
				CommonChartboost.getInstance().setRewardedAdsListener(getListener());

				logDebug("rewarded: cache ad");
				Chartboost.cacheRewardedVideo("Default");

				// Set only if registering and caching both return without throwing.
				m_isConfigured = true;

				logDebug("rewarded: ready");
			} catch(Exception e) {
				logDebug("exception initializing Chartboost: " + e.toString());
				e.printStackTrace();
			} catch(Error e) {
				logDebug("error initializing Chartboost: " + e.toString());
				e.printStackTrace();
			}
		}
		else {
			logDebug("rewarded ads not configured");
		}
	}

	@Override
	public DataConsent.Status getDataConsentStatus() {
		return CommonChartboost.getInstance().getDataConsentStatus();
	}

	@Override
	protected void onDataConsentStatusChange(DataConsent.Status oldStatus, DataConsent.Status newStatus) {
	}

	@Override
	public DataConsent.Type getRecommendedDataConsentType() {
		return DataConsent.Type.API;
	}

	@Override
	public void forceHide() {
	}

	@Override
	public boolean autoConfirmDataConsentOptIn() {
		return true;
	}

	@Override
	public boolean isAvailable(Placement placement) {
		boolean available = false;

		// Any Exception or Error from Chartboost counts as not available.
		try { available = m_isConfigured && Chartboost.hasRewardedVideo("Default"); }
		catch(Exception e) {}
		catch(Error e) {}

		return available;
	}

	@Override
	public void showRewardedAd(RewardCallback callback, final Placement placement) {
		initCallbacks(callback, placement);

		if(m_isConfigured)
		{
			try {
				final Activity activity = Enhance.getForegroundActivity();

				// Both a foreground activity and a cached video are required; if either is
				// missing, the show fails immediately.
				if (activity != null && Chartboost.hasRewardedVideo("Default")) {
					logDebug("rewarded: show");

					this.m_shownPlacement = placement;
					// The cached video is about to be consumed, so the local loaded state is
					// cleared.
					m_isLoaded = false;

					// The actual show is posted to the UI thread. Exceptions there are only logged
					// and trigger no failure callback, because showRewardedAd has already
					// returned.
					activity.runOnUiThread(new Runnable() {
						public void run() {
							try {
								Chartboost.showRewardedVideo("Default");
							}
							catch (Exception e) {
								logError("exception in Chartboost.showInterstitial: " + e.toString(), e);
							}
							catch (Error e) {
								logError("error in Chartboost.showInterstitial: " + e.toString(), e);
							}
						}
					});
				} else {
					logDebug("no rewarded ad is currently available");
					onRewardedAdFailedToShow(placement);
				}
			}catch(Exception e){
				logError("exception showing Chartboost rewarded ad: " + e.toString(), e);
				onRewardedAdFailedToShow(placement);
			}
			catch(Error e){
				logError("error showing Chartboost rewarded ad: " + e.toString(), e);
				onRewardedAdFailedToShow(placement);
			}
		}
		else
		{
			logDebug("not configured");
			onRewardedAdFailedToShow(placement);
		}
	}

	CommonChartboost.Listener getListener() {
		return new CommonChartboost.Listener() {
			@Override
			public void onAdAvailabilityChanged(boolean isLoaded) {
				logDebug("rewarded: onAdAvailabilityChanged, isAvailable: " + isLoaded);

				// The latest value is always stored. It is reported now unless an ad is showing,
				// in which case onAdClosed reports it.
				m_isLoaded = isLoaded;

				if(!m_isShowing) {
					if(isLoaded)
						onRewardedAdReady(Placement.ANY);
					else
						onRewardedAdUnavailable(Placement.ANY);
				}
				else {
					m_loadResultBeforeAdCompletion = true;
				}
			}

			@Override
			public void onAdShowing() {
				logDebug("rewarded: onAdShowing");

				// The showing flag is set here, on Chartboost's callback, not in showRewardedAd,
				// so availability changes between the show request and this callback are still
				// reported immediately.
				m_isShowing = true;
				onRewardedAdShowing(m_shownPlacement);
			}

			@Override
			public void onAdClicked() {
				logDebug("rewarded: onAdClicked");

				onRewardedAdClicked(m_shownPlacement);
			}

			@Override
			public void onAdRewardGranted() {
				logDebug("rewarded: onAdRewardGranted");

				// Every granted reward is reported as amount 0 of type ITEM.
				onRewardedAdGranted(0, RewardType.ITEM);
			}

            @Override
            public void onAdClosed() {
                logDebug("rewarded: onAdClosed");

	            m_isShowing = false;

                onRewardedAdCompleted();

                // For example, if a new video caches mid-show, onAdAvailabilityChanged(true) only
                // records it; on close, the adapter reports completion and then onRewardedAdReady.
                if(m_loadResultBeforeAdCompletion) {
                    if(m_isLoaded)
                        onRewardedAdReady(Placement.ANY);
                    else
                        onRewardedAdUnavailable(Placement.ANY);
                }

                m_loadResultBeforeAdCompletion = false;
            }
		};
	}

	@Override
	public String getSdkId() {
		return "chartboost";
	}

	@Override
	public String getSdkName() {
		return "Chartboost";
	}

	@Override
	public String getSdkVersion() {
		// "0.0.0" is returned if Chartboost.getSDKVersion throws.
		String result = "0.0.0";

		try { result = Chartboost.getSDKVersion(); }
		catch(Exception e) { logVersionError("exception in Chartboost.getSDKVersion: " + e.toString(), e); }
		catch(Error e) { logVersionError("error in Chartboost.getSDKVersion: " + e.toString(), e); }

		return result;
	}

	@Override
	public boolean requiresDataConsent() {
		return true;
	}
}
