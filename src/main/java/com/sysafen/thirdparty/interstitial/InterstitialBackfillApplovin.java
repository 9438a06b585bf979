/*
 * Serves AppLovin interstitials as a backfill InterstitialAdSdk. initializeSdkImpl loads the sdk
 * key and enabled flag from waterfall configuration, falling back to manifest metadata, then
 * creates a display dialog and requests an ad through the shared AppLovin ad service. A received
 * ad is held until showInterstitialAd renders it through the dialog; hiding it reports completion
 * and fetches again. Failed loads are retried through a ReloadAdScheduler, which is reset on
 * success. A change of identifiers recreates the dialog, or defers that until the showing ad is
 * hidden.
 */
package com.sysafen.thirdparty.interstitial;

import android.app.Activity;

import co.enhance.core.DataConsent;

import com.applovin.adview.AppLovinInterstitialAd;
import com.applovin.adview.AppLovinInterstitialAdDialog;
import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdClickListener;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinAdSize;
import com.sysafen.enhance.Enhance;
import com.sysafen.enhance.sdks.implementation.InterstitialAdSdk;
import com.sysafen.enhance.sdks.implementation.core.Sdk;
import com.sysafen.thirdparty.common.CommonBackfillApplovin;

public class InterstitialBackfillApplovin extends InterstitialAdSdk
{
    private AppLovinInterstitialAdDialog interstitialAd;
    /**
     * The ad from the last successful load; showInterstitialAd consumes it and clears it.
     */
    private AppLovinAd m_cachedInterstitialAd;
    /**
     * Built once and kept when the dialog is recreated, so the retry state survives invalidation.
     */
    private CommonBackfillApplovin.ReloadAdScheduler reloadAdScheduler;

    private boolean m_isConfigured;
    /**
     * Starts true so the first fetchAd passes its pending-load guard; it is false only while
     * loadNextAd is outstanding.
     */
    private boolean m_isStateKnown = true;
    private boolean m_isReady;
    /**
     * True from showAndRender until adHidden, and blocks fetching, destroying and invalidating
     * meanwhile.
     */
    private boolean m_isShowing;

    private String sdkKey;
    private boolean adTypeEnabled;
    /**
     * Records an identifier change that arrived during a show; adHidden applies it.
     */
    private boolean postponedInvalidation;

    @Override
    protected void initializeSdkImpl()
    {
        CommonBackfillApplovin common = CommonBackfillApplovin.getInstance();
        if (common == null || !common.isConfigured()) {
            return;
        }
        // The return value is ignored here because this first call only fills sdkKey and
        // adTypeEnabled.
        refreshIdentifiers();
        // Set even when the ad type is disabled, so a later identifier change can still enable it
        // through onInvalidate.
        m_isConfigured = true;

        if (adTypeEnabled &&  CommonBackfillApplovin.getInstance() != null && CommonBackfillApplovin.getInstance().isConfigured()) {
            try
            {
                createAdInstance();
                fetchAd();
            } catch (Exception e) {
                e.printStackTrace();
            } catch (Error e) {
                e.printStackTrace();
            }
        } else {
            logDebug("interstitials not configured");
        }
    }

    private void createAdInstance() {
        logDebug("[Interstitial] Create ad instance");
        if (!adTypeEnabled) {
            logDebug("[Interstitial] Can't create ad instance - ad type disabled.");
            return;
        }

        try {
            if (reloadAdScheduler == null) {
                // Each onReloadAd runs fetchAd, and reaching the attempt limit only logs, so
                // loading then resumes only on networkIsConnected, a show attempt or invalidation.
                reloadAdScheduler = new CommonBackfillApplovin.ReloadAdScheduler.Builder()
                        .setMaxReloads(Integer.MAX_VALUE)
                        .setStartReloadDelay(0)
                        .setReloadDelay(2000)
                        .setMaxReloads(5)
                        .setNextDelayMultiplier(2)
                        .setListener(new CommonBackfillApplovin.ReloadAdScheduler.ReloadAdSchedulerListener() {
                            @Override
                            public void onReloadAd() {
                                logDebug("[Interstitial] ReloadAdScheduler -> reloadAd");
                                fetchAd();
                            }

                            @Override
                            public void onMaxReloadAttemptsReached() {
                                logDebug("[Interstitial] ReloadAdScheduler -> maxReloadAttemptsReached");
                            }
                        })
                        .build();
            }

            Activity activity = Enhance.getForegroundActivity();
            // The dialog is bound to the current foreground activity; invalidation rebuilds it
            // against whatever activity is in front then.
            interstitialAd = AppLovinInterstitialAd.create(CommonBackfillApplovin.getInstance().getApplovinSdk(), activity);
            interstitialAd.setAdDisplayListener(new AppLovinAdDisplayListener() {
                @Override
                public void adDisplayed(AppLovinAd ad) {
                    logDebug("adDisplayed");
                    onInterstitialShowing();
                }

                @Override
                public void adHidden(AppLovinAd ad) {
                    logDebug("adHidden");
                    // Cleared before the invalidation and fetch below, because both refuse to act
                    // while a show is in progress.
                    m_isShowing = false;
                    onInterstitialCompleted();

                    if (postponedInvalidation) {
                        postponedInvalidation = false;
                        invalidateAdInstance();
                    }

                    fetchAd();
                }
            });

            interstitialAd.setAdClickListener(new AppLovinAdClickListener() {
                @Override
                public void adClicked(AppLovinAd ad) {
                    logDebug("adClicked");
                    onInterstitialClicked();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void destroyAdInstance() {
        // Skipped during a show so the visible ad keeps its listeners and adHidden can still
        // report completion.
        if (m_isShowing) {
            return;
        }

        if (interstitialAd != null) {
            logDebug("[Interstitial] Destroy ad instance");
            try {
                interstitialAd.setAdDisplayListener(null);
                interstitialAd.setAdClickListener(null);
                interstitialAd = null;

                if (m_cachedInterstitialAd != null) {
                    m_cachedInterstitialAd = null;
                }

                // Unavailable is reported only if ready had been reported, so listeners get no
                // duplicate notification.
                if (m_isReady) {
                    onInterstitialUnavailable();
                }

                m_isReady = false;
                // Marks the state as known so that a fresh fetchAd is allowed even if an older
                // load was still pending.
                m_isStateKnown = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns true only when the key or the enabled flag differs from the stored value. For
     * example, with a stored key "a" and enabled true, a config of key "a" and "false" stores
     * disabled and returns true.
     */
    private boolean refreshIdentifiers() {
        boolean identifiersChanged = false;
        logDebug("[Interstitial] Refresh identifiers");
        String configurationSdkKey = getSdkConfiguration("sdkKey");
        String configurationAdType = getSdkConfiguration("interstitialEnabled");

        boolean isTypeEnabled;
        if (configurationAdType != null) {
            // Only the exact string "true" enables; "TRUE" or "1" from the configuration disable
            // the ad type.
            isTypeEnabled = configurationAdType.equals("true");
        } else {
            String metadataAdType = getBooleanMetadata("co.enhance.backfill_applovin.interstitial.enabled") ? "1" : "0";
            isTypeEnabled = metadataAdType.equals("1");
        }

        String sdkKeyToUse = configurationSdkKey != null ? configurationSdkKey : Enhance.getStringMetadata("co.enhance.backfill_applovin.sdk_key");
        // With no key from either source, the method returns early and the stored key and flag
        // stay unchanged, even if the enabled flag differs.
        if (sdkKeyToUse == null) {
            return false;
        }

        if (sdkKey == null || !sdkKey.equals(sdkKeyToUse) || adTypeEnabled != isTypeEnabled) {
            identifiersChanged = true;
            sdkKey = sdkKeyToUse;
            adTypeEnabled = isTypeEnabled;
        }

        return identifiersChanged;
    }

    @Override
    protected void onInvalidate(Sdk.InvalidateReason reason) {
        logDebug("[Interstitial] onInvalidate");

        if (!m_isConfigured) {
            logDebug("[Interstitial] can't invalidate, because adapter is not configured yet.");
            return;
        }

        boolean needInvalidate = false;

        // Only CHANGED_IDENTIFIERS can lead to recreation; every other reason ends as "not
        // required".
        if (reason == Sdk.InvalidateReason.CHANGED_IDENTIFIERS) {
            needInvalidate = refreshIdentifiers();
        }


        if (!needInvalidate) {
            logDebug("[Interstitial] Invalidation not required");
            return;
        }

        // A showing ad is not torn down; adHidden performs the deferred recreation and then
        // fetches.
        if (m_isShowing) {
            logDebug("[Interstitial] Postpone ad instance invalidation");
            postponedInvalidation = true;
        } else {
            invalidateAdInstance();
            fetchAd();
        }
    }

    private void invalidateAdInstance() {
        if (m_isShowing) {
            return;
        }

        logDebug("[Interstitial] Invalidate ad instance");
        destroyAdInstance();
        createAdInstance();
    }

    private void fetchAd()
    {
        try {
            logDebug("[Interstitial] Fetch ad");

            if (!m_isConfigured) {
                logDebug("[Interstitial] Can't load ad. Reason: Adapter is not configured yet.");
                return;
            }
            if (!adTypeEnabled) {
                logDebug("[Interstitial] Can't load ad. Reason: Adapter is disabled.");
                return;
            }

            if (m_isReady) {
                logDebug("[Interstitial] Can't load ad. Reason: Ad is already loaded.");
                return;
            }

            if (!m_isStateKnown) {
                logDebug("[Interstitial] Can't load ad. Reason: Ad was aready requested to load and not finish yet.");
                return;
            }

            if (m_isShowing) {
                logDebug("Ad is showing. Ignore ad load call.");
                return;
            }

            // Loading is reported even without a foreground activity; in that case no request is
            // sent and m_isStateKnown stays true.
            onInterstitialLoading();

            if (Enhance.getForegroundActivity() != null) {
                // Set only when a load is sent: its callbacks clear it again.
                m_isStateKnown = false;
                CommonBackfillApplovin.getInstance().getApplovinSdk().getAdService().loadNextAd(AppLovinAdSize.INTERSTITIAL, new AppLovinAdLoadListener() {
                    @Override
                    public void adReceived(AppLovinAd ad) {
                        // A result that arrives after the ad type was disabled is dropped without
                        // touching any state.
                        if (!adTypeEnabled) return;

                        logDebug("interstitial: adReceived");
                        m_cachedInterstitialAd = ad;
                        m_isReady = true;
                        m_isStateKnown = true;
                        onInterstitialReady();
                        // A success resets the retry schedule, so the next failure starts again
                        // from the first delay.
                        reloadAdScheduler.reset();
                    }

                    @Override
                    public void failedToReceiveAd(int errorCode) {
                        if (!adTypeEnabled) return;

                        logDebug("interstitial: failedToReceiveAd with error " + errorCode);
                        m_cachedInterstitialAd = null;
                        m_isReady = false;
                        m_isStateKnown = true;
                        onInterstitialUnavailable();
                        // Each failure asks the scheduler for another fetchAd attempt.
                        reloadAdScheduler.scheduleNextAttempt();
                    }
                });
            }
        } catch (Exception e) {
            logError("exception loading interstitial ad: " + e.toString(), e);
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
        boolean result = false;
        // When disabled, the call returns false without a failure callback.
        if (!adTypeEnabled) {
            return false;
        }

        if (!m_isConfigured) {
            logDebug("not configured");
            onInterstitialFailedToShow();
            reloadAdScheduler.scheduleNextAttempt();
            return false;
        }

        try {
            if (m_cachedInterstitialAd != null) {
                logDebug("show");
                // Set before showAndRender so that fetchAd and invalidation see the show in
                // progress as soon as it starts.
                m_isShowing = true;
                m_isReady = false;
                onInterstitialUnavailable();
                interstitialAd.showAndRender(m_cachedInterstitialAd);
                // The cached ad is used only once; the next one comes from the fetchAd in
                // adHidden.
                m_cachedInterstitialAd = null;
                result = true;
            } else {
                // With no cached ad, a load is started, the failure is reported, and a retry is
                // scheduled as well.
                fetchAd();
                logDebug("no ad is currently ready");
                onInterstitialFailedToShow();
                reloadAdScheduler.scheduleNextAttempt();
            }
        } catch (Exception e) {
            logError("exception showing Heyzap ad: " + e.toString(), e);
            // The showing flag is cleared so fetchAd is no longer blocked after a failed show.
            m_isShowing = false;
            onInterstitialFailedToShow();
            reloadAdScheduler.scheduleNextAttempt();
        } catch (Error e) {
            logError("error showing Heyzap ad: " + e.toString(), e);
            m_isShowing = false;
            onInterstitialFailedToShow();
            reloadAdScheduler.scheduleNextAttempt();
        }

        return result;
    }

    @Override
    public void forceHide()
    {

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
    public boolean requiresDataConsent()
    {
        return true;
    }

    @Override
    protected void onDataConsentStatusChange(DataConsent.Status oldStatus, DataConsent.Status newStatus)
    {
    }

    @Override
    public boolean autoConfirmDataConsentOptIn()
    {
        return true;
    }

    @Override
    public DataConsent.Status getDataConsentStatus()
    {
        // The status comes from the shared instance, while the recommended type is always the
        // fixed API value.
        return CommonBackfillApplovin.getInstance().getDataConsentStatus();
    }

    @Override
    public DataConsent.Type getRecommendedDataConsentType()
    {
        return DataConsent.Type.API;
    }

    @Override
    public void networkIsConnected()
    {
        // Acts only when idle, enabled and with no retry already scheduled; the scheduler is then
        // reset and a single fetch is made.
        if (m_isConfigured && m_isStateKnown && !m_isReady && !m_isShowing && adTypeEnabled && !reloadAdScheduler.isActive()) {
            logDebug("[Interstitial] networkIsConnected: load interstitial ad");
            reloadAdScheduler.reset();
            fetchAd();
        }
    }

    @Override
    public boolean requiresWaterfallSdkConfigToInit() { return true; }
}
