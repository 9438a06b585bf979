/*
 * Connects AppLovin incentivized interstitials to the RewardedAdSdk contract. initializeSdkImpl
 * reads the configuration, creates the AppLovin ad object and preloads one ad, and the preload
 * callbacks store the result in cachedRewardedAd and report it as ready or unavailable. Three
 * flags track load and display state: m_isReady, m_isStateKnown and m_isShowing. fetchAd will not
 * start while a load is pending, an ad is loaded or an ad is on screen. Failed loads and failed
 * shows go to a ReloadAdScheduler, which calls fetchAd again; identifier changes rebuild the ad
 * object, and that rebuild waits until adHidden if an ad is showing.
 */
package com.sysafen.thirdparty.rewarded;

import android.app.Activity;

import co.enhance.core.DataConsent;

import com.applovin.adview.AppLovinIncentivizedInterstitial;
import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdClickListener;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinAdRewardListener;
import com.applovin.sdk.AppLovinAdVideoPlaybackListener;
import com.sysafen.enhance.Enhance;
import com.sysafen.enhance.sdks.implementation.RewardedAdSdk;
import com.sysafen.enhance.sdks.implementation.core.Sdk;
import com.sysafen.enhance.sdks.implementation.rewarded.Placement;
import com.sysafen.enhance.sdks.implementation.rewarded.RewardCallback;
import com.sysafen.enhance.sdks.implementation.rewarded.RewardType;
import com.sysafen.thirdparty.common.CommonBackfillApplovin;

import java.util.Map;

public class RewardedBackfillApplovin extends RewardedAdSdk {
	private String sdkKey;
	private boolean adTypeEnabled;
	/**
	 * True means no preload is in flight. fetchAd sets it false when it issues a preload, and
	 * either load callback sets it back to true, so fetchAd ignores overlapping calls.
	 */
	private boolean m_isStateKnown = true;
	private boolean m_isConfigured;
	private boolean m_isReady;
	private boolean m_isShowing;
	/**
	 * Set by onInvalidate when identifiers change during a show. adHidden consumes it and rebuilds
	 * the ad object once the ad is closed.
	 */
	private boolean postponedInvalidation;
	private AppLovinIncentivizedInterstitial rewardedAd;
	/**
	 * Holds the ad handed over by adReceived. isAvailable and showRewardedAd decide based on
	 * whether it is non-null, and showRewardedAd clears it after calling show.
	 */
	private AppLovinAd cachedRewardedAd;

	/**
	 * Built once, in the first createAdInstance call, and kept across invalidations, so retry
	 * state survives rebuilding the ad object.
	 */
	private CommonBackfillApplovin.ReloadAdScheduler reloadAdScheduler;

	@Override
	protected void initializeSdkImpl() {
		// If the shared AppLovin setup is not configured, m_isConfigured stays false, and fetchAd
		// and onInvalidate then refuse to do anything.
		if ((CommonBackfillApplovin.getInstance() != null) && (CommonBackfillApplovin.getInstance().isConfigured())) {
			// Must run first because the check below reads adTypeEnabled, which this call sets.
			refreshIdentifiers();
			m_isConfigured = true;

			if (adTypeEnabled && (CommonBackfillApplovin.getInstance() != null) && (CommonBackfillApplovin.getInstance().isConfigured())) {
				// Exceptions and Errors from creating the object or from the first preload are
				// only printed, so initialization does not propagate them.
				try {
					createAdInstance();
					fetchAd();
				} catch (Exception e) {
					e.printStackTrace();
				} catch (Error e) {
					e.printStackTrace();
				}
			} else {
				logDebug("rewarded ads not configured");
			}
		}
	}

	private void createAdInstance() {
		logDebug("[Rewarded] Create ad instance");

		if (!adTypeEnabled) {
			logDebug("[Rewarded] Can't create ad instance - ad type disabled.");
			return;
		}

		try {
			if (reloadAdScheduler == null) {
				// The listener connects the scheduler back into this adapter: onReloadAd retries
				// through fetchAd, and onMaxReloadAttemptsReached only logs.
				reloadAdScheduler = new CommonBackfillApplovin.ReloadAdScheduler.Builder()
						.setMaxReloads(Integer.MAX_VALUE)
						.setStartReloadDelay(0)
						.setReloadDelay(2000)
						.setMaxReloads(5)
						.setNextDelayMultiplier(2)
						.setListener(new CommonBackfillApplovin.ReloadAdScheduler.ReloadAdSchedulerListener() {
							@Override
							public void onReloadAd() {
								logDebug("[Rewarded] ReloadAdScheduler -> reloadAd");
								// The retry still passes through every guard in fetchAd, so it
								// does nothing while an ad is loaded, loading or showing.
								fetchAd();
							}

							@Override
							public void onMaxReloadAttemptsReached() {
								logDebug("[Rewarded] ReloadAdScheduler -> maxReloadAttemptsReached");
							}
						})
						.build();
			}

			Enhance.getForegroundActivity();
			rewardedAd = AppLovinIncentivizedInterstitial.create(CommonBackfillApplovin.getInstance().getApplovinSdk());

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Skipped while an ad is showing so the displayed ad keeps its object. If an ad was ready,
	 * listeners are told it is now unavailable. m_isStateKnown is reset so a new fetch can start
	 * even if the old preload never answered.
	 */
	private void destroyAdInstance() {
		if (m_isShowing) {
			return;
		}

		if (rewardedAd != null) {
			logDebug("[Rewarded] Destroy ad instance");

			try {
				rewardedAd = null;
				if (cachedRewardedAd != null) {
					cachedRewardedAd = null;
				}

				if (m_isReady) {
					onRewardedAdUnavailable(Placement.ANY);
				}

				m_isReady = false;
				m_isStateKnown = true;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Values from getSdkConfiguration take priority over manifest metadata. Returns true only when
	 * a key is found and either the key or the enabled flag differs from the stored value. For
	 * example, with the same key and rewardedEnabled going from "true" to "false", it returns true
	 * and adTypeEnabled becomes false. With no key from either source, it returns false and the
	 * stored values stay as they were.
	 */
	private boolean refreshIdentifiers() {
		logDebug("[Rewarded] Refresh identifiers");

		String newSdkKey = getSdkConfiguration("sdkKey");
		boolean newAdTypeEnabled = false;

		String newAdTypeEnabledValue = getSdkConfiguration("rewardedEnabled");
		if (newAdTypeEnabledValue != null) {
			// Any value other than exactly "true" disables the ad type.
			newAdTypeEnabled = newAdTypeEnabledValue.equals("true");
		} else {
			newAdTypeEnabled = RewardedAdSdk.getBooleanMetadata("co.enhance.backfill_applovin.rewarded.enabled");
		}

		if (newSdkKey == null) {
			newSdkKey = Enhance.getStringMetadata("co.enhance.backfill_applovin.sdk_key");
		}

		if (newSdkKey == null) {
			return false;
		}

		if ((sdkKey != null) && (sdkKey.equals(newSdkKey)) && (adTypeEnabled == newAdTypeEnabled)) {
			return false;
		}

		sdkKey = newSdkKey;
		adTypeEnabled = newAdTypeEnabled;

		return true;
	}

	@Override
	protected void onInvalidate(Sdk.InvalidateReason invalidateReason) {
		logDebug("[Rewarded] onInvalidate");

		if (!m_isConfigured) {
			logDebug("[Rewarded] can't invalidate, because adapter is not configured yet.");
			return;
		}

		boolean changed = false;

		// Only CHANGED_IDENTIFIERS can lead to a rebuild; any other reason leaves changed false.
		if (invalidateReason == Sdk.InvalidateReason.CHANGED_IDENTIFIERS) {
			changed = refreshIdentifiers();
		}

		if (changed) {
			// Rebuilding now would drop the ad on screen, so the rebuild is flagged and carried
			// out in adHidden.
			if (m_isShowing) {
				logDebug("[Rewarded] Postpone ad instance invalidation");
				postponedInvalidation = true;
			} else {
				// Rebuild first, then preload, so the new request uses the new identifiers.
				invalidateAdInstance();
				fetchAd();
			}

		} else {
			logDebug("[Rewarded] Invalidation not required");
		}
	}

	private void invalidateAdInstance() {
		if (m_isShowing) {
			return;
		}

		logDebug("[Rewarded] Invalidate ad instance");
		destroyAdInstance();
		createAdInstance();
	}

	/**
	 * The guards run in order and each one exits silently with a log line, so callers can call
	 * this freely from retries, reconnects and ad close.
	 */
	private void fetchAd() {
		logDebug("[Rewarded] Fetch ad");

		if (!m_isConfigured) {
			logDebug("[Rewarded] Can't load ad. Reason: Adapter is not configured yet.");
			return;
		}

		if (!adTypeEnabled) {
			logDebug("[Rewarded] Can't load ad. Reason: Adapter is disabled.");
			return;
		}

		if (m_isReady) {
			logDebug("[Rewarded] Can't load ad. Reason: Ad is already loaded.");
			return;
		}

		if (!m_isStateKnown) {
			logDebug("[Rewarded] Can't load ad. Reason: Ad was aready requested to load and not finish yet.");
			return;
		}

		if (m_isShowing) {
			logDebug("Ad is showing. Ignore ad load call.");
			return;
		}

		// Loading is reported before the foreground-activity check, so when there is no activity,
		// loading is reported but no preload is issued and no retry is scheduled.
		onRewardedAdLoading();

		try {
			// Without a foreground activity no preload is issued.
			if (Enhance.getForegroundActivity() != null) {
				// Set before preload so that a repeated fetchAd is rejected until one of the
				// callbacks below answers.
				m_isStateKnown = false;
				rewardedAd.preload(new AppLovinAdLoadListener() {
					@Override
					public void adReceived(AppLovinAd ad) {
						// Results that arrive after the ad type was disabled are dropped.
						if (!adTypeEnabled) {
							return;
						}

						logDebug("rewarded: adReceived");

						cachedRewardedAd = ad;
						m_isReady = true;
						m_isStateKnown = true;

						onRewardedAdReady(Placement.ANY);
						// A successful load resets the retry schedule, so later failures start
						// again from the initial delay.
						reloadAdScheduler.reset();
					}

					@Override
					public void failedToReceiveAd(int i) {
						if (!adTypeEnabled) {
							return;
						}

						logDebug("rewarded: failedToReceiveAd with error " + i);
						cachedRewardedAd = null;
						m_isReady = false;
						m_isStateKnown = true;

						onRewardedAdUnavailable(Placement.ANY);
						// A failed load asks the scheduler for the next retry, which comes back
						// through onReloadAd and fetchAd.
						reloadAdScheduler.scheduleNextAttempt();
					}
				});
			}
		} catch (Exception e) {
			logError("exception loading rewarded ad: " + e.toString(), e);
		} catch (Error e) {
			logError("error loading rewarded ad: " + e.toString(), e);
		}
	}

	@Override
	public boolean isAvailable(Placement placement) {
		// The placement is ignored. The result is true exactly when the ad type is enabled, the
		// adapter is configured and an ad is cached.
		return adTypeEnabled && m_isConfigured && (cachedRewardedAd != null);
	}

	@Override
	public void showRewardedAd(final RewardCallback callback, final Placement placement) {
		// Callbacks are registered first so the failure paths below reach the caller.
		initCallbacks(callback, placement);

		if (!adTypeEnabled || !m_isConfigured) {
			logDebug("not configured");
			onRewardedAdFailedToShow(placement);
			// the scheduler only exists once an ad instance has been created
			if (reloadAdScheduler != null) {
				reloadAdScheduler.scheduleNextAttempt();
			}
			return;
		}

		try {
			if (cachedRewardedAd != null) {
				Activity activity = Enhance.getForegroundActivity();
				// Set before show so that fetchAd, invalidation and destroyAdInstance all hold off
				// until adHidden clears it.
				m_isShowing = true;

				// The cached ad is consumed by this show, so ready state is cleared and reported
				// as unavailable right away.
				m_isReady = false;
				onRewardedAdUnavailable(Placement.ANY);

				rewardedAd.show(
						activity,
						new AppLovinAdRewardListener() {
							@Override
							public void userRewardVerified(AppLovinAd ad, Map<String, String> map) {
								logDebug("userRewardVerified");
								// Every verified reward is reported as amount 0 of type ITEM; the
								// other reward outcomes are only logged.
								onRewardedAdGranted(0, RewardType.ITEM);
							}

							@Override
							public void userOverQuota(AppLovinAd ad, Map<String, String> map) {
								logDebug("userOverQuota");
							}

							@Override
							public void userRewardRejected(AppLovinAd ad, Map<String, String> map) {
								logDebug("userRewardRejected");
							}

							@Override
							public void validationRequestFailed(AppLovinAd ad, int i) {
								logDebug("validationRequestFailed");
							}

							@Override
							public void userDeclinedToViewAd(AppLovinAd ad) {
								logDebug("userDeclinedToViewAd");
							}
						},
						new AppLovinAdVideoPlaybackListener() {
							@Override
							public void videoPlaybackBegan(AppLovinAd ad) {
								logDebug("videoPlaybackBegan");
							}

							@Override
							public void videoPlaybackEnded(AppLovinAd ad, double v, boolean b) {
								logDebug("videoPlaybackEnded");
							}
						},
						new AppLovinAdDisplayListener() {
							@Override
							public void adDisplayed(AppLovinAd ad) {
								logDebug("adDisplayed");
								onRewardedAdShowing(placement);
							}

							@Override
							public void adHidden(AppLovinAd ad) {
								logDebug("adHidden");

								// Order matters: completion is reported, the showing flag is
								// cleared, and any postponed rebuild runs before fetchAd so the
								// next preload uses the new object.
								onRewardedAdCompleted();
								m_isShowing = false;

								if (postponedInvalidation) {
									postponedInvalidation = false;
									invalidateAdInstance();
								}

								fetchAd();
							}
						},
						new AppLovinAdClickListener() {
							@Override
							public void adClicked(AppLovinAd appLovinAd) {
								logDebug("adClicked");
								onRewardedAdClicked(placement);
							}
						}
				);

				// Cleared after show returns, so isAvailable stays false until the next
				// adReceived.
				cachedRewardedAd = null;
			} else {
				// With no cached ad, a load is attempted (still subject to fetchAd's guards), the
				// show fails and a retry is scheduled.
				fetchAd();

				logDebug("no rewarded ad is currently available");
				onRewardedAdFailedToShow(placement);
				reloadAdScheduler.scheduleNextAttempt();
			}
		} catch (Exception e) {
			logError("exception showing AppLovin rewarded ad: " + e.toString(), e);
			// The showing flag is cleared so a failed show does not block later loads.
			m_isShowing = false;
			onRewardedAdFailedToShow(placement);
			reloadAdScheduler.scheduleNextAttempt();
		} catch (Error e) {
			logError("error showing AppLovin rewarded ad: " + e.toString(), e);
			m_isShowing = false;
			onRewardedAdFailedToShow(placement);
			reloadAdScheduler.scheduleNextAttempt();
		}
	}

	@Override
	public DataConsent.Status getDataConsentStatus() {
		// Consent status comes from the shared AppLovin setup.
		return CommonBackfillApplovin.getInstance().getDataConsentStatus();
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
	public void networkIsConnected() {
		// Runs only when the adapter is idle and the scheduler is not already retrying. It then
		// resets the backoff and loads, so a reconnect restarts loading at once instead of waiting
		// for a delayed attempt.
		if (adTypeEnabled && m_isConfigured && m_isStateKnown && !m_isReady && !m_isShowing && !reloadAdScheduler.isActive()) {
			logDebug("[Rewarded] networkIsConnected: load interstitial ad");
			reloadAdScheduler.reset();
			fetchAd();
		}
	}

	@Override
	public String getSdkId() {
		return CommonBackfillApplovin.SDK_ID;
	}

	@Override
	public String getSdkName() {
		return CommonBackfillApplovin.SDK_NAME;
	}

	@Override
	public String getSdkVersion() {
		return CommonBackfillApplovin.SDK_VERSION;
	}

	@Override
	public boolean requiresDataConsent() {
		return true;
	}

	@Override
	public boolean requiresWaterfallSdkConfigToInit() {
		return true;
	}
}
