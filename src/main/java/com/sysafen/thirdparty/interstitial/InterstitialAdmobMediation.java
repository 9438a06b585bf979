/*
 * Adapts a Google Mobile Ads InterstitialAd to the InterstitialAdSdk callbacks. The constructor
 * only registers a listener with the shared AdMob mediation instance. When that instance reports
 * the SDK initialized, initialize reads the ad unit from metadata, builds the ad, attaches
 * listeners and loads the first ad. Three flags carry the state: m_isConfigured gates loading and
 * showing, m_isInterstitialReady marks a loaded ad, and m_isStateKnown is false while a load is
 * outstanding. Load callbacks set these flags, and closing an ad starts the next fetch.
 */
package com.sysafen.thirdparty.interstitial;

import android.os.Bundle;
import android.preference.PreferenceManager;

import co.enhance.core.DataConsent;

import com.sysafen.enhance.Enhance;
import com.sysafen.enhance.sdks.implementation.InterstitialAdSdk;
import com.sysafen.thirdparty.common.CommonAdMobMediation;
import com.sysafen.thirdparty.common.CommonAdmob;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdValue;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.OnPaidEventListener;

public class InterstitialAdmobMediation extends InterstitialAdSdk
{
	/**
	 * Stays null until initialize succeeds, so every use checks it first.
	 */
	private InterstitialAd m_interstitialAd;

	/**
	 * Set only after the ad and its listeners exist; fetchAd and showInterstitialAd refuse to act
	 * while it is false.
	 */
	private boolean m_isConfigured;
	private boolean m_isInterstitialReady;
	/**
	 * False from a fetchAd request until onAdLoaded or onAdFailedToLoad, which keeps
	 * networkIsConnected from retrying while a load is pending.
	 */
	private boolean m_isStateKnown;

	private String m_sdkVersion;

	/**
	 * Setup waits for the common instance's init callback; any exception while registering is only
	 * printed, and the adapter then stays unconfigured.
	 */
	public InterstitialAdmobMediation()
	{
		try
		{
			getCommonInstance().setInterstitialListener(new CommonAdmob.SdkListener() {
				@Override
				public void onSdkInitialized()
				{
					logDebug("onSdkInit");
					initialize();
				}
			});
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	private void initialize()
	{
		final String interstitialUnitId = getStringMetadata("fgl.admob_mediation.interstitial.ad_unit");
		// Without an ad unit or a configured common mediation instance, nothing is built and every
		// later show reports failure.
		if (interstitialUnitId != null &&
			CommonAdMobMediation.getInstance() != null &&
			CommonAdMobMediation.getInstance().isConfigured())
		{
			try
			{
				m_interstitialAd = new InterstitialAd(Enhance.getForegroundActivity());
				m_interstitialAd.setAdUnitId(interstitialUnitId);
				m_interstitialAd.setAdListener(new AdListener()
				{
					@Override
					public void onAdLoaded()
					{
						logDebug("interstitial: onAdLoaded");
						m_isInterstitialReady = true;
						m_isStateKnown = true;
						onInterstitialReady();
					}

					@Override
					public void onAdFailedToLoad(int errorCode)
					{
						logDebug("interstitial: onAdFailedToLoad with errorCode: " + errorCode);
						// The outcome is now known but no ad is held, which is exactly the state
						// in which networkIsConnected retries.
						m_isInterstitialReady = false;
						m_isStateKnown = true;
						onInterstitialUnavailable();
					}

					@Override
					public void onAdOpened()
					{
						logDebug("interstitial: onAdOpened");
						onInterstitialShowing();
					}

					@Override
					public void onAdClosed()
					{
						logDebug("interstitial: onAdClosed");
						onInterstitialCompleted();
						// showInterstitialAd already cleared the ready flag, so this fetch passes
						// fetchAd's guard and loads the next ad.
						fetchAd();
					}

					@Override
					public void onAdLeftApplication()
					{
						logDebug("interstitial: onAdLeftApplication");
						onInterstitialClicked();
					}
				});

				// Revenue events are forwarded to the common instance together with the current
				// response info.
				m_interstitialAd.setOnPaidEventListener(new OnPaidEventListener() {
					@Override
					public void onPaidEvent(AdValue value)
					{
						getCommonInstance().onPaidEvent(value, m_interstitialAd.getResponseInfo());
					}
				});

				// Must be set before the first fetchAd, whose guard checks it.
				m_isConfigured = true;

				logDebug("load interstitial ad");
				fetchAd();
			}
			catch (Exception e)
			{
				logError("exception while initializing: " + e.toString());
			}
			catch (Error e)
			{
				logError("error while initializing: " + e.toString());
			}
		}
		else
		{
			logDebug("interstitials not configured");
		}
	}

	/**
	 * Left empty because setup runs later, from the SDK-initialized listener.
	 */
	@Override
	protected void initializeSdkImpl()
	{

	}

	@Override
	protected void onDataConsentStatusChange(DataConsent.Status oldStatus, DataConsent.Status newStatus)
	{
	}

	@Override
	public boolean requiresDataConsent()
	{
		return getCommonInstance().requiresDataConsent();
	}

	@Override
	public boolean autoConfirmDataConsentOptIn()
	{
		return true;
	}

	@Override
	public DataConsent.Status getDataConsentStatus()
	{
		return getCommonInstance().getDataConsentStatus();
	}

	@Override
	public DataConsent.Type getDataConsentGivenType()
	{
		return getCommonInstance().getDataConsentGivenType();
	}

	@Override
	public DataConsent.Type getRecommendedDataConsentType()
	{
		return getCommonInstance().getRecommendedDataConsentType();
	}

	private void fetchAd()
	{
		// Skips the request when unconfigured or when an ad is already loaded.
		if (m_isConfigured && !m_isInterstitialReady && m_interstitialAd != null)
		{
			m_isStateKnown = false;
			onInterstitialLoading();
			final AdRequest.Builder builder = new AdRequest.Builder();
			// Without opt-in consent, the request asks for non-personalized ads with restricted
			// data processing.
			if (!isDataConsentOptedIn())
			{
				// Request non-personalized ads with restricted data processing
				final Bundle extras = new Bundle();
				extras.putString("npa", "1");
				extras.putInt("rdp", 1);
				// The rdp flag is also written to the default preferences, where the Ads SDK reads
				// it, alongside the request extras.
				PreferenceManager.getDefaultSharedPreferences(Enhance.getApplicationInstance()).edit().putInt("gad_rdp", 1).commit();
				builder.addNetworkExtrasBundle(AdMobAdapter.class, extras);
			}
			getCommonInstance().registerTestDevicesForOlderPlayServicesApi(builder);
			m_interstitialAd.loadAd(builder.build());
		}
	}

	@Override
	public void networkIsConnected()
	{
		// Retries only after a finished load left no ad, so a pending request is never duplicated.
		if (m_interstitialAd != null && m_isConfigured && m_isStateKnown && !m_isInterstitialReady)
		{
			logDebug("networkIsConnected: load interstitial ad");
			fetchAd();
		}
	}

	@Override
	public boolean showInterstitialAd()
	{
		return showInterstitialAd(null);
	}

	@Override
	public boolean showInterstitialAd(String placement)
	{
		// True means the show was posted to the UI thread, not that the ad was displayed.
		boolean result = false;
		if (m_isConfigured)
		{
			try
			{
				if (m_interstitialAd != null && m_isInterstitialReady)
				{
					// Cleared here, before the show is posted, so a second call before close
					// reports failure instead of showing the same ad twice.
					m_isInterstitialReady = false;
					Enhance.getForegroundActivity().runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							try
							{
								logDebug("show");
								// Reported as unavailable first because the loaded ad is being
								// consumed by this show.
								onInterstitialUnavailable();
								m_interstitialAd.show();
								// No need to fetchAd() here as onAdClosed() fetches the next ad.
							}
							catch (Exception e)
							{
								logError("exception showing Admob ad: " + e.toString(), e);
							}
							catch (Error e)
							{
								logError("error showing Admob ad: " + e.toString(), e);
							}
						}
					});

					result = true;
				}
				else
				{
					logDebug("no ad is currently ready");
					onInterstitialFailedToShow();
				}
			}
			catch (Exception e)
			{
				logError("exception showing Admob ad: " + e.toString(), e);
				onInterstitialFailedToShow();
			}
			catch (Error e)
			{
				logError("error showing Admob ad: " + e.toString(), e);
				onInterstitialFailedToShow();
			}
		}
		else
		{
			logDebug("not configured");
			onInterstitialFailedToShow();
		}

		return result;
	}

	@Override
	public void forceHide()
	{
	}

	protected CommonAdmob getCommonInstance()
    {
        return CommonAdMobMediation.getInstance();
    }

	@Override
	public String getSdkId() { return "admob_mediation"; }

	@Override
	public String getSdkName() { return "Admob Mediation"; }

	@Override
	public String getSdkVersion()
	{
		if (m_sdkVersion == null)
		{
			try
			{
				String sdkVersion;
				int packedVersion = Enhance.getIntMetadata("com.google.android.gms.version");
				// The packed value splits into three groups of three decimal digits: 12451000
				// gives 12, (12451000 / 1000) % 1000 = 451 and 12451000 % 1000 = 0, so "12.451.0".
				int majorVersion = packedVersion / 1000000;
				int minorVersion = (packedVersion / 1000) % 1000;
				int bugfixVersion = packedVersion % 1000;
				sdkVersion = majorVersion + "." + minorVersion + "." + bugfixVersion;
				m_sdkVersion = sdkVersion;
			}
			catch (Exception e)
			{
				logError("exception while logging Google Game Services version: " + e.toString(), e);
			}
			catch (Error e)
			{
				logError("error while logging Google Game Services version: " + e.toString(), e);
				e.printStackTrace();
			}

			// If reading the metadata threw, "1.0.0" is cached instead, so the read is not
			// retried.
			if (m_sdkVersion == null)
			{
				m_sdkVersion = "1.0.0";
			}
		}

		return m_sdkVersion;
	}
}
