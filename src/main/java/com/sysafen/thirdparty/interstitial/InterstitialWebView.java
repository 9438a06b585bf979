/*
 * Shows an interstitial by opening WebViewActivity on the configured "url" with
 * startActivityForResult from the foreground activity. Each time the url is read, the ad is
 * reported ready or unavailable. It is reported showing when the page is launched, and completed
 * when a result for REQUEST_CODE comes back. m_isShowing ties a show to its result, so a second
 * show fails while a page is open, and each page yields at most one completion.
 */
package com.sysafen.thirdparty.interstitial;

import android.app.Activity;
import android.content.Intent;

import com.sysafen.enhance.Enhance;
import com.sysafen.enhance.sdks.implementation.InterstitialAdSdk;
import com.sysafen.enhance.webview.WebViewActivity;

import java.util.HashMap;

/**
 * WebView interstitial: shows the page at the "url" of its SDK configuration in WebViewActivity,
 * and completes when that activity closes.
 */
public class InterstitialWebView extends InterstitialAdSdk {

	static final int REQUEST_CODE = 0x5EB1;

	String m_url;
	boolean m_isShowing;

	@Override
	protected void initializeSdkImpl() {
		refreshUrl();
	}

	@Override
	protected void onSdkConfigurationChanged(HashMap<String, String> configuration) {
		// Before initialization, initializeSdkImpl reads the url itself, so a configuration change
		// rereads it only afterwards.
		if (isSdkInitialized()) {
			refreshUrl();
		}
	}

	private void refreshUrl() {
		m_url = getSdkConfiguration("url");
		if (m_url != null && m_url.length() != 0) {
			logDebug("url: " + m_url);
			onInterstitialReady();
		} else {
			logDebug("no url configured");
			onInterstitialUnavailable();
		}
	}

	@Override
	public boolean showInterstitialAd() {
		return showInterstitialAd(null);
	}

	@Override
	public boolean showInterstitialAd(String placement) {
		Activity activity = Enhance.getForegroundActivity();
		// Nothing is queued: an empty url, no foreground activity or a page already open each
		// report failed-to-show and return false.
		if (m_url == null || m_url.length() == 0 || activity == null || m_isShowing) {
			logDebug("no page to show");
			onInterstitialFailedToShow();
			return false;
		}

		Intent intent = new Intent(activity, WebViewActivity.class);
		intent.putExtra("url", m_url);
		activity.startActivityForResult(intent, REQUEST_CODE);
		m_isShowing = true;
		onInterstitialShowing();
		return true;
	}

	@Override
	public void activityOnResult(Activity activity, int requestCode, int resultCode, Intent data) {
		// Checking m_isShowing drops results that carry this code when no page is open, for
		// example a second delivery after completion.
		if (requestCode == REQUEST_CODE && m_isShowing) {
			m_isShowing = false;
			onInterstitialCompleted();
		}
	}

	@Override
	public void forceHide() {
		// not supported
	}

	@Override
	public String getSdkId() {
		return "webview";
	}

	@Override
	public String getSdkName() {
		return "WebView";
	}

	@Override
	public String getSdkVersion() {
		return Enhance.version;
	}
}
