/*
 * Connects Chartboost interstitial ads to the Enhance ad framework through the shared
 * CommonChartboost setup. initializeSdkImpl registers the listener from getListener and caches the
 * "Default" location, and only then sets m_isConfigured, which showInterstitialAd requires.
 * showInterstitialAd checks for a cached ad and posts the actual show to the UI thread. The
 * listener callbacks update the shared flags and hold back availability notices while an ad is on
 * screen, releasing them once it closes.
 */
package com.sysafen.thirdparty.interstitial;

import android.app.Activity;

import co.enhance.core.DataConsent;

import com.chartboost.sdk.Chartboost;
import com.sysafen.enhance.Enhance;
import com.sysafen.enhance.sdks.implementation.InterstitialAdSdk;
import com.sysafen.thirdparty.common.CommonChartboost;

/**
 * Chartboost Interstitial plugin
 */
public class InterstitialChartboost extends InterstitialAdSdk {

	@Override
	protected void initializeSdkImpl() {
		// is interstitials enabled
		if( getBooleanMetadata( "fgl.chartboost.interstitials_enable" ) == false  
				|| CommonChartboost.getInstance() == null || !CommonChartboost.getInstance().isConfigured() ) {
			// not configured, don't enable interstitials
			logDebug( "interstitials not configured" );
			return;
		}

		// initialize Chartboost interstitials
		try {
			// listen for events
			CommonChartboost.getInstance().setInterstitialsListener( getListener() );

			// cache ad at startup
			logDebug( "interstitials: cache ad" );
			// The flag below is set only after the listener is registered and caching starts
			// without throwing, so an exception here keeps the plugin disabled.
			Chartboost.cacheInterstitial( "Default" );

			m_isConfigured = true;
			logDebug( "interstitials: ready" );
		}
		catch( Exception e ) {
			logDebug( "exception initializing Chartboost: " + e.toString() );
			e.printStackTrace();
		}
		catch( Error e ) {
			logDebug( "error initializing Chartboost: " + e.toString() );
			e.printStackTrace();
		}
	}

	/**
	 * The listener and the UI-thread runnable write these flags. m_loadResultBeforeAdCompletion
	 * records that an availability change arrived while an ad was showing.
	 */
	boolean m_isLoaded, m_isShowing, m_loadResultBeforeAdCompletion, m_isConfigured;

	@Override
	public boolean requiresDataConsent() {
		return true;
	}

	@Override
	public DataConsent.Status getDataConsentStatus() {
		return CommonChartboost.getInstance().getDataConsentStatus();
	}

	@Override
	public DataConsent.Type getRecommendedDataConsentType() {
		return DataConsent.Type.API;
	}
	@Override
	public boolean autoConfirmDataConsentOptIn() {
		return true;
	}

	@Override
	public void forceHide() {
		// not supported
	}

	@Override
	protected void onDataConsentStatusChange( DataConsent.Status status, DataConsent.Status previousStatus ) {
		// not used
	}

	@Override
	public boolean showInterstitialAd() {
		return showInterstitialAd( null );
	}

	@Override
	public boolean showInterstitialAd( String placement ) {
		if( !m_isConfigured ) {
			// not configured
			logDebug( "not configured" );
			onInterstitialFailedToShow();
			return false;
		}

		try {
			// get current activity
			Activity activity = Enhance.getForegroundActivity();
			// The same "Default" location that was cached at startup must report a ready ad,
			// otherwise the failure callback fires immediately.
			if( activity == null || !Chartboost.hasInterstitial( "Default" ) ) {
				// no activity or no cached ad
				logDebug( "no ad is currently ready" );
				onInterstitialFailedToShow();
				return false;
			}

			// show Chartboost interstitial ad
			logDebug( "interstitial: show" );
			// The result is true once the show is posted, before it runs. An exception inside the
			// runnable is only logged and does not trigger onInterstitialFailedToShow.
			activity.runOnUiThread( new Runnable() {

				@Override
				public void run() {
					try {
						// assume ad is all used up
						m_isLoaded = false;
						
						// show the ad
						Chartboost.showInterstitial( "Default" );
					}
					catch( Exception e ) {
						logError( "exception in Chartboost.showInterstitial: " + e.toString(), e );
					}
					catch( Error e ) {
						logError( "error in Chartboost.showInterstitial: " + e.toString(), e );
					}
				}
			} );

			return true;
		}
		catch( Exception e ) {
			logError( "exception showing Chartboost ad: " + e.toString(), e );
			onInterstitialFailedToShow();
		}
		catch( Error e ) {
			logError( "error showing Chartboost ad: " + e.toString(), e );
			onInterstitialFailedToShow();
		}

		return false;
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
		try {
			return Chartboost.getSDKVersion();
		}
		catch( Exception e ) {
			logVersionError( "exception in Chartboost.getSDKVersion: " + e.toString(), e );
		}
		catch( Error e ) {
			logVersionError( "error in Chartboost.getSDKVersion: " + e.toString(), e );
		}
		
		// This fallback string is returned only when the version lookup throws.
		return "0.0.0";
	}

	CommonChartboost.Listener getListener() {
		return new CommonChartboost.Listener() {
			@Override
			public void onAdAvailabilityChanged( boolean isAvailable ) {
				logDebug( "interstitial: onAdAvailabilityChanged, isAvailable: " + isAvailable );
				
				// has an ad been loaded?
				m_isLoaded = isAvailable;
				
				// check if we are currently waiting for an ad to complete
				if( !m_isShowing ) {
					// notify about load result
					if( isAvailable ) {
						onInterstitialReady();
					}
					else {
						onInterstitialUnavailable();
					}
				}
				else {
					// wait for ad to complete before notifying listeners
					m_loadResultBeforeAdCompletion = true;
				}
			}

			@Override
			public void onAdShowing() {
				logDebug( "interstitial: onAdShowing" );

				m_isShowing = true;
				onInterstitialShowing();
			}

			@Override
			public void onAdClicked() {
				logDebug( "interstitial: onAdClicked" );
				onInterstitialClicked();
			}

			@Override
			public void onAdClosed() {
				logDebug( "interstitial: onAdClosed" );
				
				// The flag is cleared before the pending check below so any availability change
				// after this point is reported immediately.
				m_isShowing = false;
				
				// notify interstitial has completed
				onInterstitialCompleted();
				
				// do we have a load result that we need to notify?
				if( m_loadResultBeforeAdCompletion ) {
					// The deferred notice uses the latest m_isLoaded value, so only the final
					// availability state is reported after several mid-show changes.
					if( m_isLoaded ) {
						onInterstitialReady();
					}
					else {
						onInterstitialUnavailable();
					}
				}
				
				// The flag is reset on every close so a stale deferral cannot carry over to the
				// next ad.
				m_loadResultBeforeAdCompletion = false;
			}
		};
	}
}
