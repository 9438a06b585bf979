/*
 * Holds one process-wide registry per SDK category, so code that only knows a category and an id
 * can find the matching SDK object. Each collection is created when the class loads. It is filled
 * through SdkCollection.include, which ignores an id already present in that collection and
 * enables the SDK right away when its autoEnable returns true. Because the fields are static,
 * every caller shares the same SDK instances.
 */
package com.sysafen.enhance.sdks;

import com.sysafen.enhance.sdks.implementation.AnalyticsSdk;
import com.sysafen.enhance.sdks.implementation.AudioSdk;
import com.sysafen.enhance.sdks.implementation.CommonSdk;
import com.sysafen.enhance.sdks.implementation.CrashReportingSdk;
import com.sysafen.enhance.sdks.implementation.InAppFeedbackSdk;
import com.sysafen.enhance.sdks.implementation.InAppPaymentSdk;
import com.sysafen.enhance.sdks.implementation.InterstitialAdSdk;
import com.sysafen.enhance.sdks.implementation.NativeAdSdk;
import com.sysafen.enhance.sdks.implementation.OfferwallSdk;
import com.sysafen.enhance.sdks.implementation.OverlayAdSdk;
import com.sysafen.enhance.sdks.implementation.PushDataSdk;
import com.sysafen.enhance.sdks.implementation.PushNotificationSdk;
import com.sysafen.enhance.sdks.implementation.RewardedAdSdk;
import com.sysafen.enhance.sdks.implementation.SocialSdk;
import com.sysafen.enhance.sdks.implementation.SpecialOfferSdk;
import com.sysafen.enhance.sdks.implementation.VideoTheatreSdk;
import com.sysafen.enhance.sdks.implementation.ZerocodeSdk;

/** A store for the SdkCollections.
 * This allows Sdk-related invocations to find and call SDKs.
 */
public class SdkManagement {
    /**
     * Each collection is a separate map, so one id can be registered in several categories without
     * clashing.
     */
    public static SdkCollection<AnalyticsSdk> analyticsSdks = new SdkCollection<>();
    public static SdkCollection<AudioSdk> audioSdks = new SdkCollection<>();
    /**
     * CommonSdk.autoEnable returns true, so these are enabled as soon as they are included.
     */
    public static SdkCollection<CommonSdk> commonSdks = new SdkCollection<>();
    public static SdkCollection<CrashReportingSdk> crashReportingSdks = new SdkCollection<>();
    public static SdkCollection<InAppFeedbackSdk> inAppFeedbackSdks = new SdkCollection<>();
    /**
     * InAppPaymentSdk.autoEnable returns false, so these are stored but left disabled by include.
     */
    public static SdkCollection<InAppPaymentSdk> inAppPaymentSdks = new SdkCollection<>();
    /**
     * InterstitialAdSdk also keeps its own static ready-state sets, shared across all of its
     * instances and separate from this registry.
     */
    public static SdkCollection<InterstitialAdSdk> interstitialAdSdks = new SdkCollection<>();
    public static SdkCollection<OfferwallSdk> offerwallSdks = new SdkCollection<>();
    public static SdkCollection<OverlayAdSdk> overlayAdSdks = new SdkCollection<>();
    public static SdkCollection<PushDataSdk> pushDataSdks = new SdkCollection<>();
    public static SdkCollection<PushNotificationSdk> pushNotificationSdks = new SdkCollection<>();
    public static SdkCollection<RewardedAdSdk> rewardedAdSdks = new SdkCollection<>();
    public static SdkCollection<NativeAdSdk> nativeAdSdks = new SdkCollection<>();
    public static SdkCollection<SocialSdk> socialSdks = new SdkCollection<>();
    public static SdkCollection<SpecialOfferSdk> specialOfferSdks = new SdkCollection<>();
    public static SdkCollection<VideoTheatreSdk> videoTheatreSdks = new SdkCollection<>();
    public static SdkCollection<ZerocodeSdk> zerocodeSdks = new SdkCollection<>();
}
