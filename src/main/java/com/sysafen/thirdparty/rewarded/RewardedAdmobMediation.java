package com.sysafen.thirdparty.rewarded;

import android.app.Activity;
import android.os.Bundle;
import android.preference.PreferenceManager;

import co.enhance.core.DataConsent;

import com.sysafen.enhance.Enhance;
import com.sysafen.enhance.sdks.implementation.RewardedAdSdk;
import com.sysafen.enhance.sdks.implementation.rewarded.Placement;
import com.sysafen.enhance.sdks.implementation.rewarded.RewardCallback;
import com.sysafen.enhance.sdks.implementation.rewarded.RewardType;
import com.sysafen.thirdparty.common.CommonAdMobMediation;
import com.sysafen.thirdparty.common.CommonAdmob;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdValue;
import com.google.android.gms.ads.OnPaidEventListener;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdCallback;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;

/**
 * Admob Rewarded Mediation plugin
 */
public class RewardedAdmobMediation extends RewardedAdSdk {

	/**
	 * Rewarded ads load only after the shared AdMob SDK reports it is initialized;
	 * initializeSdkImpl does nothing.
	 */
	public RewardedAdmobMediation() {
		try {
			getCommonInstance().setRewardedListener( new CommonAdmob.SdkListener() {
				@Override
				public void onSdkInitialized() {
					logDebug( "onSdkInit" );

					// initialize Admob rewarded ads
					initialize();
				}
			} );
		}
		catch( Exception e ) {
			e.printStackTrace();
		}

	}

	private String rewardedAdUnitId;

	private Placement m_shownPlacement = Placement.NEUTRAL;
	private RewardedAd m_rewardedAd;
	private String m_sdkVersion;
	private boolean m_isConfigured, m_isStateKnown, m_isReady;

	private void initialize() {
		rewardedAdUnitId = getStringMetadata( "fgl.admob_mediation.rewarded.ad_unit" );
		if( rewardedAdUnitId == null || CommonAdMobMediation.getInstance() == null || !CommonAdMobMediation.getInstance().isConfigured() ) {
			// no rewarded ad unit specified
			logDebug( "rewarded ads not configured" );
			return;
		}

		// initialize Admob rewarded ads
		try {
			Enhance.getForegroundActivity();

			// cache ad at startup
			logDebug( "load rewarded ad" );
			// Set before fetchAd because fetchAd returns early while m_isConfigured is false.
			m_isConfigured = true;
			fetchAd();
		}
		catch( Exception e ) {
			logError( "exception while initializing: " + e.toString() );
		}
		catch( Error e ) {
			logError( "error while initializing: " + e.toString() );
		}
	}

	private RewardedAd createAdInstance() {
		Activity activity = Enhance.getForegroundActivity();
		final RewardedAd adInstance = new RewardedAd( activity, rewardedAdUnitId );
		adInstance.setOnPaidEventListener( new OnPaidEventListener() {
			@Override
			public void onPaidEvent( AdValue value ) {
				getCommonInstance().onPaidEvent( value, adInstance.getResponseInfo() );
			}
		} );

		return adInstance;
	}

	/**
	 * Does nothing while an ad is already ready, so repeated calls never replace a loaded ad.
	 * m_isStateKnown stays false until a load callback arrives, which also blocks reloads from
	 * networkIsConnected.
	 */
	private void fetchAd() {
		if( !m_isConfigured || m_isReady ) {
			return;
		}

		m_isStateKnown = false;
		onRewardedAdLoading();

		// create ad instance if required
		if( m_rewardedAd == null ) {
			m_rewardedAd = createAdInstance();
		}

		// fetch ad from adMob
		AdRequest.Builder adRequestBuilder = new AdRequest.Builder();

		// if user hasn't opted in, send Ads SDK a non-personalized ads request
		if( !isDataConsentOptedIn() ) {
			// pass npa attributes
			Bundle extras = new Bundle();
			extras.putString( "npa", "1" );
			extras.putInt( "rdp", 1 );
			// flag restricted data processing in the default preferences, where the Ads SDK reads it
			PreferenceManager.getDefaultSharedPreferences( Enhance.getApplicationInstance() ).edit().putInt( "gad_rdp", 1 ).commit();

			// build NPA request
			adRequestBuilder.addNetworkExtrasBundle( AdMobAdapter.class, extras );
		}

		// register test devices
		getCommonInstance().registerTestDevicesForOlderPlayServicesApi( adRequestBuilder );

		// load Admob rewarded ad
		AdRequest adRequest = adRequestBuilder.build();

		m_rewardedAd.loadAd( adRequest, adLoadCallback );
	}

	/**
	 * Both results report Placement.ANY, because one loaded ad serves every placement.
	 */
	private RewardedAdLoadCallback adLoadCallback = new RewardedAdLoadCallback() {
		@Override
		public void onRewardedAdLoaded() {
			logDebug( "onRewardedVideoAdLoaded" );
			m_isReady = true;
			m_isStateKnown = true;

			// notify load result
			onRewardedAdReady( Placement.ANY );
		}

		@Override
		public void onRewardedAdFailedToLoad( int errorCode ) {
			logDebug( "onRewardedVideoAdFailedToLoad [errorCode: " + errorCode + "]" );
			m_isReady = false;
			m_isStateKnown = true;

			// notify not available
			onRewardedAdUnavailable( Placement.ANY );
		}
	};

	private RewardedAdCallback adShowCallback = new RewardedAdCallback() {
		@Override
		public void onRewardedAdOpened() {
			logDebug( "onRewardedVideoAdOpened" );
			onRewardedAdShowing( m_shownPlacement );
		}

		@Override
		public void onRewardedAdClosed() {
			logDebug( "onRewardedVideoAdClosed" );

			// notify ad completed
			onRewardedAdCompleted();

			// clear out current ad instance
			m_rewardedAd = null;

			// load a fresh rewarded ad
			fetchAd();
		}

		@Override
		public void onRewardedAdFailedToShow( int errorCode ) {
			logDebug( "onRewardedAdFailedToShow [errorCode: " + errorCode + "]" );

			// notify failed to show
			RewardedAdmobMediation.this.onRewardedAdFailedToShow( Placement.ANY );

			// the taken instance is used up: clear it out
			m_rewardedAd = null;

			// load a fresh rewarded ad
			fetchAd();
		}

		@Override
		public void onUserEarnedReward( RewardItem rewardItem ) {
			logDebug( "onRewarded" );
			// The reward amount is always 0 with type ITEM; the RewardItem contents are ignored.
			onRewardedAdGranted( 0, RewardType.ITEM );
		}
	};

	@Override
	protected void initializeSdkImpl() {
		// this SDK does not initialize at startup
	}

	@Override
	public boolean autoConfirmDataConsentOptIn() {
		return true;
	}

	@Override
	public boolean requiresDataConsent() {
		return getCommonInstance().requiresDataConsent();
	}

	@Override
	public DataConsent.Status getDataConsentStatus() {
		return getCommonInstance().getDataConsentStatus();
	}

	@Override
	public DataConsent.Type getDataConsentGivenType() {
		return getCommonInstance().getDataConsentGivenType();
	}

	@Override
	public DataConsent.Type getRecommendedDataConsentType() {
		return getCommonInstance().getRecommendedDataConsentType();
	}

	@Override
	protected void onDataConsentStatusChange( DataConsent.Status status, DataConsent.Status previousStatus ) {
		// do nothing
	}

	@Override
	public void forceHide() {
		// not supported
	}

	@Override
	public void networkIsConnected() {
		// check if we need to load ads because network connection has changed
		if( m_rewardedAd == null || !m_isConfigured || !m_isStateKnown || m_isReady ) {
			// ads is already loading, has already loaded, or admob is not yet configured
			return;
		}

		// load an ad
		logDebug( "networkIsConnected: load interstitial ad" );
		fetchAd();
	}

	@Override
	public void showRewardedAd( RewardCallback rewardCallback, Placement placement ) {
		// Callbacks are set first so even the early failure paths report to this caller.
		initCallbacks( rewardCallback, placement );

		if( !m_isConfigured ) {
			// not configured
			logDebug( "not configured" );
			onRewardedAdFailedToShow( placement );
			return;
		}

		try {
			// get current activity
			Activity activity = Enhance.getForegroundActivity();
			if( activity == null || !m_isReady ) {
				// no activity or no ad loaded
				logDebug( "no rewarded ad is currently available" );
				onRewardedAdFailedToShow( placement );
				return;
			}

			// show Admob rewarded ad
			logDebug( "rewarded: show" );

			// clear ad ready flag, since this instance will not be usable after
			// it is played
			m_shownPlacement = placement;
			// Cleared before show so isAvailable and fetchAd treat the consumed ad as gone.
			// Listeners are told it is unavailable until the next load result.
			m_isReady = false;

			// notify listeners that ad is currently not available (until next
			// progress callback)
			onRewardedAdUnavailable( Placement.ANY );

			// show the ad
			m_rewardedAd.show( activity, adShowCallback );
		}
		catch( Exception e ) {
			logError( "exception showing Appodeal rewarded ad: " + e.toString(), e );
			onRewardedAdFailedToShow( placement );
		}
		catch( Error e ) {
			logError( "error showing Appodeal rewarded ad: " + e.toString(), e );
			onRewardedAdFailedToShow( placement );
		}
	}

	@Override
	public boolean isAvailable( Placement placement ) {
		try {
			return m_isConfigured && m_isReady;
		}
		catch( Exception e ) {
		}
		catch( Error e ) {
		}

		return false;
	}

	@Override
	public String getSdkVersion() {
		if( m_sdkVersion == null ) {
			// convert the Google Play Services drop number into a dotted
			// version string
			try {
				// retrieve drop # from GPS
				int intMetadata = Enhance.getIntMetadata( "com.google.android.gms.version" );
				// Splits the drop number into groups of three decimal digits, for example 12451000
				// becomes "12.451.0".
				m_sdkVersion = intMetadata / 1000000 + "." + ( intMetadata / 1000 ) % 1000 + "." + intMetadata % 1000;
			}
			catch( Exception e ) {
				logError( "exception while logging Google Game Services version: " + e.toString(), e );
			}
			catch( Error e ) {
				logError( "error while logging Google Game Services version: " + e.toString(), e );
				e.printStackTrace();
			}

			// use a placeholder if we failed to decode GPS version
			if( m_sdkVersion == null ) {
				m_sdkVersion = "1.0.0";
			}
		}

		return m_sdkVersion;
	}

	@Override
	public String getSdkId() {
		return "admob_mediation";
	}

	@Override
	public String getSdkName() {
		return "Admob Mediation";
	}

	protected CommonAdmob getCommonInstance() {
		return CommonAdMobMediation.getInstance();
	}
}
