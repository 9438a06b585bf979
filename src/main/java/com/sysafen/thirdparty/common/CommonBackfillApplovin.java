/*
 * Connects the AppLovin SDK to the Enhance adapter framework. initializeSdkImpl skips users on a
 * VPN and reads the SDK key and the three per-format flags through refreshIdentifiers, with server
 * configuration first and manifest metadata as the fallback. It then builds the AppLovinSdk
 * instance that the accessors expose. onInvalidate re-reads the identifiers and rebuilds the
 * instance only when the key or the overall enabled state changed. Consent changes are passed to
 * AppLovinPrivacySettings. The nested ReloadAdScheduler posts reload callbacks on the main thread
 * with growing delays, up to a set number of attempts.
 */
package com.sysafen.thirdparty.common;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import co.enhance.core.DataConsent;
import co.enhance.core.DataLocationInfo;

import com.applovin.sdk.AppLovinPrivacySettings;
import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkSettings;
import com.sysafen.enhance.Enhance;
import com.sysafen.enhance.sdks.implementation.CommonSdk;
import com.sysafen.enhance.sdks.implementation.InterstitialAdSdk;
import com.sysafen.enhance.sdks.implementation.OverlayAdSdk;
import com.sysafen.enhance.sdks.implementation.RewardedAdSdk;
import com.sysafen.enhance.sdks.implementation.core.Sdk;

public class CommonBackfillApplovin extends CommonSdk
{

	public static final String SDK_ID = "backfill_applovin";
	public static final String SDK_NAME = "Backfill Applovin";
	public static final String SDK_VERSION = "1.0.0-9.15.2";

	//singleton instance
	private static CommonBackfillApplovin m_instance = null;
	//flags
	private boolean m_configured;

	private AppLovinSdk applovinSdk;
	private String sdkKey;

	/**
	 * An SDK instance is created only when a key exists and at least one of these three flags is
	 * true.
	 */
	private boolean interstitialEnabled = false;
	private boolean rewardedEnabled = false;
	private boolean bannerEnabled = false;

	// GENERAL METHODS
	public static CommonBackfillApplovin getInstance()
	{
		return m_instance;
	}

	public CommonBackfillApplovin()
	{
		super();
		if(m_instance == null)
		{
			m_instance = this;
		}
	}

	@Override
	protected void initializeSdkImpl()
	{
		// Check data location. Don't initialize Applovin for VPN users
		final DataLocationInfo info = Enhance.getDataLocationInfo();
		// Missing location info is treated like a VPN user, so m_configured stays false and later
		// invalidations are ignored.
		if(info != null && !info.isVpn())
		{
			// refresh identifiers & flags
			refreshIdentifiers();
			m_configured = true;

			// refreshIdentifiers' return value is not needed here; the stored key and flags are
			// checked directly.
			if(sdkKey != null && (interstitialEnabled || rewardedEnabled || bannerEnabled))
			{
				// initialize SDK
				try
				{
					logDebug("initialize SDK");
					createAdInstance();
				}
				catch(Exception exception)
				{
					logError("exception in AppLovinSdk.initializeSdk: "+exception.toString(), exception);
				}
				catch(Error error)
				{
					logError("error in AppLovinSdk.initializeSdk: "+error.toString(), error);
				}
			}
			else
			{
				// log
				logDebug("not configured");
			}
		}
		else
		{
			logDebug("Can't use BackfillApplovin ["+((info != null) ? info.isVpn() : null)+"]");
		}
	}

	/**
	 * Returns true only when a key is found and it differs from the stored one, or the "any format
	 * enabled" state flipped. The flags are updated even when it returns false. If no key is
	 * found, the previous sdkKey is kept.
	 */
	private boolean refreshIdentifiers()
	{
		logDebug("[Common] Refresh identifiers");

		//read configuration (overrides local properties)
		String _sdkKey = getSdkConfiguration("sdkKey");
		// A configured value turns a flag on only if it is exactly "true", so "TRUE" gives false;
		// a null value falls back to the metadata.
		String _interstitialEnabled = getSdkConfiguration("interstitialEnabled");
		String _rewardedEnabled = getSdkConfiguration("rewardedEnabled");
		String _bannerEnabled = getSdkConfiguration("bannerEnabled");

		// check enabled
		boolean enabledChanged = false;
		{
			// Only the combined state is compared. For example, if interstitial goes from true to
			// false while rewarded stays true, the combined value stays true and enabledChanged
			// stays false.
			final boolean enabledBefore = interstitialEnabled || rewardedEnabled || bannerEnabled;

			// process interstitial enabled
			if(_interstitialEnabled != null) interstitialEnabled = _interstitialEnabled.equals("true");
			else interstitialEnabled = InterstitialAdSdk.getBooleanMetadata("co.enhance.backfill_applovin.interstitial.enabled");

			// process rewarded enabled
			if(_rewardedEnabled != null) rewardedEnabled = _rewardedEnabled.equals("true");
			else rewardedEnabled = RewardedAdSdk.getBooleanMetadata("co.enhance.backfill_applovin.rewarded.enabled");

			// process banner enabled
			if(_bannerEnabled != null) bannerEnabled = _bannerEnabled.equals("true");
			else bannerEnabled = OverlayAdSdk.getBooleanMetadata("co.enhance.backfill_applovin.banner.enabled");

			if(enabledBefore != (interstitialEnabled || rewardedEnabled || bannerEnabled))
			{
				enabledChanged = true;
			}
		}

		if(_sdkKey == null) _sdkKey = Enhance.getStringMetadata("co.enhance.backfill_applovin.sdk_key");
		if(_sdkKey == null)
		{
			return false;
		}
		else if(sdkKey != null && sdkKey.equals(_sdkKey) && !enabledChanged)
		{
			return false;
		}

		sdkKey = _sdkKey;
		return true;
	}

	@Override
	protected void onInvalidate(final Sdk.InvalidateReason invalidateReason)
	{
		// log
		logDebug("[Common] onInvalidate");

		// can't invalidate if ads were not created or started
		if(!m_configured)
		{
			logDebug("[Common] can't invalidate, because adapter is not configured yet.");
			return;
		}

		//process reason
		boolean invalidateAdInstance = false;
		// Other invalidate reasons never rebuild the instance.
		if(invalidateReason == Sdk.InvalidateReason.CHANGED_IDENTIFIERS)
		{
			invalidateAdInstance = refreshIdentifiers();
		}

		//invalidate
		if(invalidateAdInstance)
		{
			invalidateAdInstance();
		}
		else
		{
			logDebug("[Common] Invalidation not required");
		}
	}

	private void invalidateAdInstance()
	{
		logDebug("[Common] Invalidate ad instance");
		createAdInstance();
	}

	/**
	 * Builds the instance with sdkKey and the foreground activity. Exceptions are printed, and
	 * applovinSdk then keeps its previous value.
	 */
	private void createAdInstance()
	{
		// ensure configured
		if(!m_configured) return;

		try
		{
			final Activity activity = Enhance.getForegroundActivity();

			// initialize SDK
			if(interstitialEnabled || rewardedEnabled || bannerEnabled)
			{
				applovinSdk = AppLovinSdk.getInstance(sdkKey, new AppLovinSdkSettings(activity), activity);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Any status other than OPTED_IN, including an unknown one, is reported to AppLovin as no
	 * consent.
	 */
	@Override
	protected void onDataConsentStatusChange(final DataConsent.Status oldStatus, final DataConsent.Status newStatus)
	{
		try
		{
			// Opt In
			if(newStatus == DataConsent.Status.OPTED_IN)
			{
				AppLovinPrivacySettings.setHasUserConsent(true, Enhance.getApplicationInstance());
			}
			// Opt Out
			else
			{
				AppLovinPrivacySettings.setHasUserConsent(false, Enhance.getApplicationInstance());
			}

		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		catch(Error error)
		{
			error.printStackTrace();
		}
	}

	@Override
	public boolean autoConfirmDataConsentOptIn()
	{
		return true;
	}
	@Override
	public DataConsent.Type getRecommendedDataConsentType()
	{
		return DataConsent.Type.API;
	}
	@Override
	public boolean requiresDataConsent()
	{
		return true;
	}
	@Override
	public boolean requiresWaterfallSdkConfigToInit()
	{
		return true;
	}

	@Override
	public boolean isConfigured()
	{
		return m_configured;
	}
	@Override
	public String getSdkId()
	{
		return SDK_ID;
	}
	@Override
	public String getSdkName()
	{
		return SDK_NAME;
	}
	@Override
	public String getSdkVersion()
	{
		return SDK_VERSION;
	}

	//region ACCESSORS
	public String getSdkKey()
	{
		return sdkKey;
	}
	public AppLovinSdk getApplovinSdk()
	{
		return applovinSdk;
	}
	//endregion

	public static class ReloadAdScheduler
	{
		private final String TAG = "BackfillApplovin";

		/**
		 * Set only through Builder. Left at zero, the first scheduleNextAttempt goes straight to
		 * onMaxReloadAttemptsReached.
		 */
		private int maxReloads;
		private long startReloadDelay;
		private long reloadDelay;
		private int nextDelayMultiplier;

		private int currentAttempts = 0;
		private long lastStartedAttemptTimestamp;
		private long nextAttemptDelay = 0;

		private ReloadAdSchedulerListener listener;

		private Runnable scheduledRunnable = null;
		/**
		 * Uses the main looper, so reload callbacks always run on the main thread.
		 */
		private Handler handler = new Handler(Looper.getMainLooper());

		/**
		 * startReloadDelay is still 0 here, so nextAttemptDelay starts at 0. The first attempt
		 * does not read it.
		 */
		public ReloadAdScheduler()
		{
			reset();
		}

		/**
		 * Cancels any pending reload and clears the counter, so isActive becomes false.
		 */
		public void reset()
		{
			currentAttempts = 0;
			nextAttemptDelay = startReloadDelay;

			// stop pending handler
			try
			{
				if(scheduledRunnable != null)
				{
					handler.removeCallbacks(scheduledRunnable);
					scheduledRunnable = null;
				}
			}
			catch(Exception exception)
			{
				exception.printStackTrace();
			}
		}

		/**
		 * The listener must be set before calling this. The delay for attempt 1 is start + reload;
		 * each later delay multiplies the previous extra part. With start 1000, reload 2000 and
		 * multiplier 2: 3000, then 1000+(2000)*2=5000, then 1000+(4000)*2=9000. With maxReloads 3,
		 * the fourth call reports the maximum and posts nothing.
		 */
		public void scheduleNextAttempt()
		{
			currentAttempts++;
			lastStartedAttemptTimestamp = System.currentTimeMillis();

			//max reloads not reached: start next attempt
			if(currentAttempts <= maxReloads)
			{
				// update delay
				nextAttemptDelay = startReloadDelay + ((currentAttempts == 1) ? reloadDelay : (nextAttemptDelay - startReloadDelay) * nextDelayMultiplier);

				try
				{
					Log.d(TAG, "ReloadAdScheduler::scheduleNextAttempt [delay: "+nextAttemptDelay+"]");
					// stop pending handler
					if(scheduledRunnable != null)
					{
						handler.removeCallbacks(scheduledRunnable);
						scheduledRunnable = null;
					}

					// start new handler
					scheduledRunnable = new Runnable()
					{
						@Override
						public void run()
						{
							// Cleared before the callback, so the listener can reschedule or reset
							// right away.
							scheduledRunnable = null;
							listener.onReloadAd();
						}
					};
					handler.postDelayed(scheduledRunnable, nextAttemptDelay);
				}
				catch(Exception exception)
				{
					exception.printStackTrace();
				}
			}
			else
			{
				listener.onMaxReloadAttemptsReached();
			}
		}

		/**
		 * Stays true after the maximum is reached, until reset is called.
		 */
		public boolean isActive()
		{
			return currentAttempts > 0;
		}
		/**
		 * Before any attempt the timestamp is 0, so this returns the current epoch milliseconds.
		 */
		public long getMillisFromStartedLastAttempt()
		{
			return System.currentTimeMillis() - lastStartedAttemptTimestamp;
		}

		public long getReloadDelay()
		{
			return reloadDelay;
		}

		/**
		 * Single use: after build() the builder holds no instance, so a second build() returns
		 * null.
		 */
		public static class Builder
		{
			private ReloadAdScheduler instance;

			public Builder()
			{
				instance = new ReloadAdScheduler();
			}

			public Builder setMaxReloads(int maxReloads)
			{
				instance.maxReloads = maxReloads;
				return this;
			}
			/**
			 * Delays are given in milliseconds as int and widened to long.
			 */
			public Builder setStartReloadDelay(int reloadDelay)
			{
				instance.startReloadDelay = reloadDelay;
				return this;
			}
			public Builder setReloadDelay(int reloadDelay)
			{
				instance.reloadDelay = reloadDelay;
				return this;
			}
			public Builder setNextDelayMultiplier(int nextDelayMultiplier)
			{
				instance.nextDelayMultiplier = nextDelayMultiplier;
				return this;
			}
			public Builder setListener(ReloadAdSchedulerListener listener)
			{
				instance.listener = listener;
				return this;
			}

			public ReloadAdScheduler build()
			{
				ReloadAdScheduler returnInstance = instance;
				instance = null;
				return returnInstance;
			}
		}

		public interface ReloadAdSchedulerListener
		{
			void onReloadAd();
			void onMaxReloadAttemptsReached();
		}
	}
}
