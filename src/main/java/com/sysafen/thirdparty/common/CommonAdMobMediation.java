/*
 * Adapts the shared AdMob integration for mediation by supplying its own metadata keys, id, name
 * and version string. Its setup step starts AppLovin when an AppLovin key is configured and sets
 * AdColony's GDPR options from the current consent state. It then marks itself configured before
 * passing control back to the base class. The first instance constructed is kept in a static field
 * for getInstance.
 */
package com.sysafen.thirdparty.common;

import android.app.Activity;

import com.adcolony.sdk.AdColonyAppOptions;
import com.applovin.sdk.AppLovinSdk;
import com.sysafen.enhance.Enhance;
import com.google.ads.mediation.adcolony.AdColonyMediationAdapter;

/**
 * CommonAdMobMediation implements the mediations iteration of the Admob 3rd party SDK 
 */
public class CommonAdMobMediation extends CommonAdmob {
	
	/**
	 * Holds only the first instance constructed, because later constructions leave it unchanged;
	 * it stays null until one exists.
	 */
	private static CommonAdMobMediation m_instance = null;

	private boolean	m_configured = false;
	private String	m_sdkVersion = null;

	protected String getAppIdMetaDataName() {
		return "enhance.admob_mediation.app_id";
	}

	public CommonAdMobMediation() {
		super();

		if (m_instance == null) {
			m_instance = this;
		}
	}

	protected void initializeSdkImpl() {
		super.initializeSdkImpl();
	}

	protected void onSdkInitialized() {
		Activity activity = Enhance.getForegroundActivity();
		
		try {
			String SDKKey = Enhance.getStringMetadata("applovin.sdk.key");
			if (SDKKey != null && !SDKKey.equals("")) {
				AppLovinSdk.initializeSdk(activity);
			}

			AdColonyAppOptions options = AdColonyMediationAdapter.getAppOptions();

			options.setPrivacyFrameworkRequired("GDPR", true);
			// Consent is passed as "1" when the user has opted in to data use and as "0"
			// otherwise.
			options.setPrivacyConsentString("GDPR", (isDataConsentOptedIn() ? "1" : "0"));

			logDebug("initialize SDK");

		} catch (Exception e) {
			logError("exception in Ampiri: " + e.toString(), e);
		} catch (java.lang.Error e) {
			logError("error in Ampiri: " + e.toString(), e);
		}

		// This is reached even when a step above throws, because both catches fall through, so
		// configured means setup was attempted.
		m_configured = true;

		super.onSdkInitialized();
	}

	protected String getPrivacyPolicyUrlFromVar() {
		return Enhance.getStringMetadata("enhance.admob_mediation.privacy_policy_url");
	}

	public boolean isConfigured() {
		return m_configured;
	}

	public String getSdkId() {
		return "admob_mediation";
	}

	public String getSdkVersion() {
		// The version is computed once and cached, so later calls return the same string without
		// reading metadata again.
		if (m_sdkVersion == null) {
			try {
				int googlePlayServicesVersion = Enhance.getIntMetadata("com.google.android.gms.version");
				// For example, a metadata value of 12451000 splits into 12, 451 and 0, giving
				// "12.451.0".
				int gpsv1 = googlePlayServicesVersion / 1000000;
				int gpsv2 = googlePlayServicesVersion / 1000 % 1000;
				int gpsv3 = googlePlayServicesVersion % 1000;
				m_sdkVersion = gpsv1 + "." + gpsv2 + "." + gpsv3;
			} catch (Exception e) {
				logError("exception while logging Google Game Services version: " + e.toString(), e);
			} catch (java.lang.Error e) {
				logError("error while logging Google Game Services version: " + e.toString(), e);
				e.printStackTrace();
			}

			if (m_sdkVersion == null) {
				// If the metadata could not be read, "1.0.0" is stored so the method never returns
				// null.
				m_sdkVersion = "1.0.0";
			}
		}

		return m_sdkVersion;
	}

	public String getSdkName() {
		return "Admob Mediation";
	}

	/**
	 * Returns null if no instance has been constructed yet.
	 */
	public static CommonAdMobMediation getInstance() {
		return m_instance;
	}

}
