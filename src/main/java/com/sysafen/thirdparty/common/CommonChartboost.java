/*
 * Starts and connects the Chartboost SDK for interstitial and rewarded ads. initializeSdkImpl
 * needs an app id, a signature and at least one enabled format. It sends GDPR and CCPA consent,
 * installs a delegate and starts the SDK, then records which formats are enabled. The delegate
 * forwards Chartboost callbacks to two optional Listener objects that the ad adapters register.
 * Its request and display gates read the format flags. Consent changes and back presses are
 * forwarded only after configuration.
 */
package com.sysafen.thirdparty.common;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import co.enhance.core.DataConsent;

import com.chartboost.sdk.Chartboost;
import com.chartboost.sdk.ChartboostDelegate;
import com.chartboost.sdk.Model.CBError;
import com.chartboost.sdk.Privacy.model.CCPA;
import com.chartboost.sdk.Privacy.model.GDPR;
import com.sysafen.enhance.Enhance;
import com.sysafen.enhance.sdks.implementation.CommonSdk;
import com.sysafen.enhance.sdks.implementation.InterstitialAdSdk;
import com.sysafen.enhance.sdks.implementation.RewardedAdSdk;

public class CommonChartboost extends CommonSdk
{
	/**
	 * Only the first constructed instance is kept; later ones do not replace it.
	 */
	static CommonChartboost m_instance = null;

	/**
	 * m_configured becomes true only if startWithAppId returns without throwing. It gates
	 * back-press and consent forwarding.
	 */
	boolean m_created;
	boolean m_started;
	boolean m_configured;
	boolean m_hasInterstitials;
	boolean m_hasRewardedAds;
	/**
	 * These stay null until set; each delegate callback checks for null, so events before
	 * registration are dropped.
	 */
	Listener m_interstitialsListener;
	Listener m_rewardedAdsListener;

	public static CommonChartboost getInstance()
	{
		return m_instance;
	}

	public CommonChartboost()
	{
		super();

		if(m_instance == null) m_instance = this;
	}

	@Override
	protected void initializeSdkImpl()
	{
		//get parameters
		String appId = Enhance.getStringMetadata("fgl.charboost.app_id");
		String strAppSignature = Enhance.getStringMetadata("fgl.charboost.strAppSignature");

		// Skips setup if either credential is missing or both formats are disabled. For example,
		// interstitials off and rewarded on still proceeds.
		if(appId == null || strAppSignature == null || (!InterstitialAdSdk.getBooleanMetadata("fgl.chartboost.interstitials_enable") && !RewardedAdSdk.getBooleanMetadata("fgl.chartboost.rewarded_enable")))
		{
			logDebug("not configured");
			return;
		}

		try
		{
			//get activity
			final Activity activity = Enhance.getForegroundActivity();
			final Context context = Enhance.getApplicationContext();

			//initialize
			logDebug("initialize SDK");

			//set data consent
			{
				GDPR.GDPR_CONSENT consent = isDataConsentOptedIn() ? GDPR.GDPR_CONSENT.BEHAVIORAL : GDPR.GDPR_CONSENT.NON_BEHAVIORAL;
				CCPA.CCPA_CONSENT ccpaConsent = isDataConsentOptedIn() ? CCPA.CCPA_CONSENT.OPT_IN_SALE : CCPA.CCPA_CONSENT.OPT_OUT_SALE;
				Chartboost.addDataUseConsent(context, new GDPR(consent));
				Chartboost.addDataUseConsent(context, new CCPA(ccpaConsent));
			}
			// The delegate is installed before start, so it is in place for the SDK's first
			// callbacks.
			Chartboost.setDelegate(getDelegate());
			Chartboost.startWithAppId(context, appId, strAppSignature);
			// initialized
			m_configured = true;

			//init ads
			m_hasInterstitials = InterstitialAdSdk.getBooleanMetadata("fgl.chartboost.interstitials_enable");
			// Reads the same metadata as the gate above. Until these lines run, the delegate's
			// request and display answers stay false.
			m_hasRewardedAds = RewardedAdSdk.getBooleanMetadata("fgl.chartboost.rewarded_enable");

			m_created = true;
			m_started = false;
		}
		catch(Exception exception)
		{
			logError("exception initializing Chartboost: "+exception.toString(), exception);
		}
		catch(Error error)
		{
			logError("error initializing Chartboost: "+error.toString(), error);
		}
	}

	@Override
	public void activityOnCreate(Activity activity, Bundle savedInstanceState)
	{
	}

	/**
	 * Forwarded only after configuration; a failure is logged, not rethrown.
	 */
	@Override
	public void activityOnBackPressed(final Activity activity)
	{
		if(m_configured)
		{
			try
			{
				Chartboost.onBackPressed();
			}
			catch(Exception exception)
			{
				logError("exception in Chartboost.onBackPressed: "+exception.toString(), exception);
			}
			catch(Error error)
			{
				logError("error in Chartboost.onBackPressed: "+error.toString(), error);
			}
		}
	}

	/**
	 * Both statuses are ignored; the current consent is read again. Before configuration nothing
	 * is sent, since initializeSdkImpl applies the consent then.
	 */
	@Override
	protected void onDataConsentStatusChange(final DataConsent.Status oldStatus, final DataConsent.Status newStatus)
	{
		if(m_configured)
		{
			GDPR.GDPR_CONSENT consent = isDataConsentOptedIn() ? GDPR.GDPR_CONSENT.BEHAVIORAL : GDPR.GDPR_CONSENT.NON_BEHAVIORAL;
			CCPA.CCPA_CONSENT ccpaConsent = isDataConsentOptedIn() ? CCPA.CCPA_CONSENT.OPT_IN_SALE : CCPA.CCPA_CONSENT.OPT_OUT_SALE;
			Context context = Enhance.getApplicationContext();
			Chartboost.addDataUseConsent(context, new GDPR(consent));
			Chartboost.addDataUseConsent(context, new CCPA(ccpaConsent));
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

	public void setInterstitialsListener(Listener listener)
	{
		m_interstitialsListener = listener;
	}
	public void setRewardedAdsListener(Listener listener)
	{
		m_rewardedAdsListener = listener;
	}

	@Override
	public boolean isConfigured()
	{
		return m_configured;
	}
	@Override
	public String getSdkId()
	{
		return "chartboost";
	}
	@Override
	public String getSdkName()
	{
		return "Chartboost";
	}
	/**
	 * Falls back to "0.0.0" when the SDK call throws.
	 */
	@Override
	public String getSdkVersion()
	{
		try
		{
			return Chartboost.getSDKVersion();
		}
		catch(Exception exception)
		{
			logVersionError("exception in Chartboost.getSDKVersion: "+exception.toString(), exception);
		}
		catch(Error error)
		{
			logVersionError("error in Chartboost.getSDKVersion: "+error.toString(), error);
		}
		return "0.0.0";
	}

	/**
	 * Each call returns a new delegate that reads this adapter's flags and listeners at callback
	 * time.
	 */
	ChartboostDelegate getDelegate()
	{
		return new ChartboostDelegate()
		{
			@Override
			public void didInitialize()
			{
				logDebug("didInitialize");
			}

			// Chartboost loads interstitials only while m_hasInterstitials is true; display is
			// always allowed.
			@Override
			public boolean shouldRequestInterstitial(String location)
			{
				logDebug("shouldRequestInterstitial ("+((location == null) ? "null" : location)+"): "+m_hasInterstitials);
				return m_hasInterstitials;
			}

			@Override
			public boolean shouldDisplayInterstitial(String location)
			{
				logDebug("shouldDisplayInterstitial: "+((location == null) ? ("null") : (location)));
				return true;
			}

			// A cached ad reports availability true, and a load failure reports false.
			@Override
			public void didCacheInterstitial(String location)
			{
				logDebug("didCacheInterstitial: "+((location == null) ? ("null") : (location)));
				if(m_interstitialsListener != null)
				{
					m_interstitialsListener.onAdAvailabilityChanged(true);
				}
			}

			@Override
			public void didFailToLoadInterstitial(String location, CBError.CBImpressionError error)
			{
				logDebug("didFailToLoadInterstitial: "+((location == null) ? ("null") : (location))+" Error: "+error.name());
				if(m_interstitialsListener != null)
				{
					m_interstitialsListener.onAdAvailabilityChanged(false);
				}
			}

			// Dismissal is only logged; listeners hear onAdClosed from the close callback.
			@Override
			public void didDismissInterstitial(String location)
			{
				logDebug("didDismissInterstitial: "+((location == null) ? ("null") : (location)));
			}

			@Override
			public void didCloseInterstitial(String location)
			{
				logDebug("didCloseInterstitial: "+((location == null) ? ("null") : (location)));
				if(m_interstitialsListener != null)
				{
					m_interstitialsListener.onAdClosed();
				}
			}

			@Override
			public void didClickInterstitial(String location)
			{
				logDebug("didClickInterstitial: "+((location == null) ? ("null") : (location)));
				if(m_interstitialsListener != null)
				{
					m_interstitialsListener.onAdClicked();
				}
			}

			@Override
			public void didDisplayInterstitial(String location)
			{
				logDebug("didDisplayInterstitial: "+((location == null) ? ("null") : (location)));
				if(m_interstitialsListener != null)
				{
					m_interstitialsListener.onAdShowing();
				}
			}

			// Rewarded display is allowed only while m_hasRewardedAds is true.
			@Override
			public boolean shouldDisplayRewardedVideo(String location)
			{
				logDebug("shouldDisplayRewardedVideo ("+((location == null) ? ("null") : (location))+") : "+m_hasRewardedAds);
				return m_hasRewardedAds;
			}

			@Override
			public void didCacheRewardedVideo(String location)
			{
				logDebug("didCacheRewardedVideo: "+((location == null) ? ("null") : (location)));
				if(m_rewardedAdsListener != null)
				{
					m_rewardedAdsListener.onAdAvailabilityChanged(true);
				}
			}

			@Override
			public void didFailToLoadRewardedVideo(String location, CBError.CBImpressionError error)
			{
				logDebug("didFailToLoadRewardedVideo: "+((location == null) ? ("null") : (location)));
				if(m_rewardedAdsListener != null)
				{
					m_rewardedAdsListener.onAdAvailabilityChanged(false);
				}
			}

			@Override
			public void didDismissRewardedVideo(String location)
			{
				logDebug("didDismissRewardedVideo: "+((location == null) ? ("null") : (location)));
			}

			@Override
			public void didCloseRewardedVideo(String location)
			{
				logDebug("didCloseRewardedVideo: "+((location == null) ? ("null") : (location)));
				if(m_rewardedAdsListener != null)
				{
					m_rewardedAdsListener.onAdClosed();
				}
			}

			@Override
			public void didClickRewardedVideo(String location)
			{
				logDebug("didClickRewardedVideo: "+((location == null) ? ("null") : (location)));
				if(m_rewardedAdsListener != null)
				{
					m_rewardedAdsListener.onAdClicked();
				}
			}

			// The reward amount is ignored; only the grant is signalled.
			@Override
			public void didCompleteRewardedVideo(String location, int reward)
			{
				logDebug("didCompleteRewardedVideo: "+((location == null) ? ("null") : (location)));
				if(m_rewardedAdsListener != null)
				{
					m_rewardedAdsListener.onAdRewardGranted();
				}
			}

			@Override
			public void didDisplayRewardedVideo(String location)
			{
				logDebug("didDisplayRewardedVideo: "+((location == null) ? ("null") : (location)));
				if(m_rewardedAdsListener != null)
				{
					m_rewardedAdsListener.onAdShowing();
				}
			}

			// Click-recording failures are neither logged nor forwarded.
			@Override
			public void didFailToRecordClick(String location, CBError.CBClickError error)
			{
			}

			@Override
			public void willDisplayVideo(String location)
			{
				logDebug("willDisplayVideo: "+((location == null) ? ("null") : (location)));
			}
		};
	}

	/**
	 * Every method has an empty default, so subclasses override only the events they need.
	 */
	public static abstract class Listener
	{
		/**
		 * Called when:
		 * - interstitial/rewarded ad is available - when rewarded ad is downloaded
		 * - when ad failed to load
		 *
		 * @param available indicates that ad is available.
		 */
		public void onAdAvailabilityChanged(boolean available){}

		public void onAdShowing(){}
		public void onAdClosed(){}
		public void onAdClicked(){}
		public void onAdRewardGranted(){}
	}
}
