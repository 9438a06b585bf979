/*
 * Bridges a game's calls to an Enhance core over intent broadcasts, and turns the core's event
 * broadcasts back into state and callbacks. Each show, hide, log and notification call builds an
 * INVOKE intent with a "command" extra through command and sends it from host(). Nothing is sent
 * until initialize has stored an activity or some activity is in front. Event intents reach
 * onEvent through the receiver that initialize registers. onEvent records ready flags in
 * readyState, hands reward results to the single pending RewardCallback, routes "sdkOn" types to
 * the lifecycle callbacks and passes everything else to purchases. Data-consent calls skip the
 * intents and go straight to the core's static API.
 */
package co.enhance;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import co.enhance.core.EnhanceHelper;

import com.sysafen.enhance.Log;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The game's side of Enhance. Requests go to the core as "com.sysafen.INVOKE" intents sent from
 * the game's activity; the core's answers come back as "com.sysafen.ADSORB_EVENT" local
 * broadcasts, from which this class keeps the state its questions answer from and calls the
 * game's callbacks, each once per request.
 */
public class Enhance {

    /**
     * Log tag used by invoke when a command is dropped for lack of a host activity.
     */
    private static final String TAG = "enhance.sdk.Facade";
    /**
     * Action of every command intent that command builds.
     */
    static final String INVOKE = "com.sysafen.INVOKE";
    /**
     * Action the receiver from initialize filters on, so it sees only the core's event broadcasts.
     */
    static final String EVENT = "com.sysafen.ADSORB_EVENT";

    /**
     * onRewardResult picks COINS only for the exact extra "COINS"; any other value, or none, gives
     * ITEM.
     */
    public enum RewardType { ITEM, COINS }

    /**
     * showBannerAdWithPosition sends "TOP" only for TOP, and "BOTTOM" for BOTTOM or null.
     */
    public enum Position { TOP, BOTTOM }

    /**
     * onRewardResult calls at most one of these on the pending callback, then forgets it, so a
     * callback hears one result at most.
     */
    public interface RewardCallback {
        void onRewardGranted(int amount, RewardType rewardType);
        void onRewardDeclined();
        void onRewardUnavailable();
    }

    /**
     * Set through setReceivedCurrencyCallback and called for every "currencyGranted" event, with
     * no per-request clearing.
     */
    public interface CurrencyCallback {
        void onCurrencyGranted(int amount);
    }

    public interface PermissionCallback {
        void onPermissionGranted();
        void onPermissionRefused();
    }

    public interface OptInRequiredCallback {
        void onServiceOptInRequirement(boolean required);
    }

    public interface OnDataConsentOptInComplete {
        void onDialogComplete();
    }

    /**
     * The lifecycle callbacks all receive the placement, the ad kind as adKind names it, and the
     * core's "sdkId" extra as network, which may be null.
     */
    public interface OnReadyCallback {
        void onReady(String placement, String adType, String network);
    }

    public interface OnCompleteCallback {
        void onComplete(String placement, String adType, String network);
    }

    public interface OnClickedCallback {
        void onClicked(String placement, String adType, String network);
    }

    public interface OnShowingCallback {
        void onShowing(String placement, String adType, String network);
    }

    public interface OnUnavailableCallback {
        void onUnavailable(String placement, String adType, String network);
    }

    public interface OnFailedToShowCallback {
        void onFailedToShow(String placement, String adType, String network);
    }

    public interface OnLoadingCallback {
        void onLoading(String placement, String adType, String network);
    }

    /**
     * Shared instances; purchases receives every event type that onEvent does not handle itself.
     */
    public static final EnhanceInAppPurchases purchases = new EnhanceInAppPurchases();
    public static final EnhanceSettings settings = new EnhanceSettings();

    /**
     * The activity from the latest non-null initialize call; host() falls back to the foreground
     * activity while this is null.
     */
    static Activity activity;
    /**
     * Guards against a second registration, which would make onEvent run twice for each event.
     */
    static boolean receiverRegistered;

    /** Ready state by ad kind ("interstitial", "rewarded", ...): "" overall, else per placement. */
    static final Map<String, Map<String, Boolean>> readyState = new HashMap<>();
    /** The placement of the latest show request of each ad kind. */
    static final Map<String, String> shownPlacements = new HashMap<>();

    /**
     * One slot per callback kind, replaced by each setter or showRewardedAd; while a slot is null,
     * its events are dropped silently.
     */
    static RewardCallback rewardCallback;
    static CurrencyCallback currencyCallback;
    static OnReadyCallback onReadyCallback;
    static OnCompleteCallback onCompleteCallback;
    static OnClickedCallback onClickedCallback;
    static OnShowingCallback onShowingCallback;
    static OnUnavailableCallback onUnavailableCallback;
    static OnFailedToShowCallback onFailedToShowCallback;
    static OnLoadingCallback onLoadingCallback;

    /** Keeps the game's activity and listens to the core's events. */
    public static void initialize(Activity gameActivity) {
        // A null activity leaves the stored activity and the receiver unchanged.
        if (gameActivity == null) return;
        activity = gameActivity;
        // Later calls only swap the stored activity; the receiver registered on the first call
        // stays in place.
        if (!receiverRegistered) {
            receiverRegistered = true;
            // LocalBroadcastManager delivers only in-process broadcasts, so events must come from
            // code in the same process.
            LocalBroadcastManager.getInstance(gameActivity).registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    onEvent(intent);
                }
            }, new IntentFilter(EVENT));
        }
    }

    /** True when the game was built with Enhance injected. */
    public static boolean isEnhanced() {
        // Asks the core's metadata lookup for this flag; it involves no intent and needs no
        // initialize.
        return com.sysafen.enhance.Enhance.getBooleanMetadata("fgl.is_injected");
    }

    /** The game's activity, else the activity in front. */
    static Activity host() {
        return activity != null ? activity : com.sysafen.enhance.Enhance.getForegroundActivity();
    }

    static void invoke(Intent intent) {
        Activity host = host();
        // The command is logged and discarded, not queued, so a command sent before any activity
        // exists is lost.
        if (host == null) {
            Log.e(TAG, "no activity to send " + intent.getStringExtra("command") + " from; call initialize first");
            return;
        }
        host.sendBroadcast(intent);
    }

    static Intent command(String command) {
        // Callers chain further putExtra calls on the returned intent, since putExtra returns the
        // same Intent.
        return new Intent(INVOKE).putExtra("command", command);
    }

    // -------------------------------------------------
    // Events from the core
    // -------------------------------------------------

    static void setReady(String kind, String placement, boolean ready) {
        // Creates the inner map the first time a kind gets an event; isReady treats a kind with no
        // map as not ready.
        Map<String, Boolean> state = readyState.get(kind);
        if (state == null) {
            state = new HashMap<>();
            readyState.put(kind, state);
        }
        // A null placement stands for the overall state under ""; placement names are lowercased
        // so lookups ignore case, and a later event overwrites an earlier one for the same key.
        state.put(placement == null ? "" : placement.toLowerCase(Locale.US), ready);
    }

    /**
     * A placement with its own ready events answers from them; any other placement is served by
     * the kind's main waterfall and answers from the overall state.
     */
    static boolean isReady(String kind, String placement) {
        Map<String, Boolean> state = readyState.get(kind);
        if (state == null) return false;
        // "default", in any case, or null asks for the overall state, the same "" key that
        // setReady uses for overall events.
        String key = placement == null || placement.equalsIgnoreCase("default") ? "" : placement.toLowerCase(Locale.US);
        // After onInterstitialReady and then onInterstitialUnavailableForPlacement for "Level1",
        // "level1" finds its own false, while "Menu" has no key and falls back to the overall
        // true; if no overall event has arrived, get("") is null and the result is false.
        Boolean ready = state.containsKey(key) ? state.get(key) : state.get("");
        return ready != null && ready;
    }

    static void onEvent(Intent intent) {
        String type = intent.getStringExtra("type");
        // A broadcast without a "type" extra is ignored.
        if (type == null) return;
        // Read for every event; a ForPlacement event without this extra arrives as null and so
        // updates the overall state of its kind.
        String placement = intent.getStringExtra("placement");
        switch (type) {
            case "onInterstitialReady": setReady("interstitial", null, true); break;
            case "onInterstitialUnavailable": setReady("interstitial", null, false); break;
            case "onInterstitialReadyForPlacement": setReady("interstitial", placement, true); break;
            case "onInterstitialUnavailableForPlacement": setReady("interstitial", placement, false); break;
            case "onRewardAdReceived": setReady("rewarded", null, true); break;
            case "onRewardAdFailed": setReady("rewarded", null, false); break;
            case "onRewardAdReceivedForPlacement": setReady("rewarded", placement, true); break;
            case "onRewardAdFailedForPlacement": setReady("rewarded", placement, false); break;
            case "onOverlayAdReady": setReady("banner", null, true); break;
            case "onOverlayAdUnavailable": setReady("banner", null, false); break;
            case "onOverlayAdReadyForPlacement": setReady("banner", placement, true); break;
            case "onOverlayAdUnavailableForPlacement": setReady("banner", placement, false); break;
            case "onSpecialOfferReady": setReady("specialOffer", null, true); break;
            case "onSpecialOfferUnavailable": setReady("specialOffer", null, false); break;
            case "onSpecialOfferReadyForPlacement": setReady("specialOffer", placement, true); break;
            case "onSpecialOfferUnavailableForPlacement": setReady("specialOffer", placement, false); break;
            case "onOfferwallReady": setReady("offerwall", null, true); break;
            case "onOfferwallUnavailable": setReady("offerwall", null, false); break;
            case "onOfferwallReadyForPlacement": setReady("offerwall", placement, true); break;
            case "onOfferwallUnavailableForPlacement": setReady("offerwall", placement, false); break;
            case "onRewardGranted":
            case "onRewardDeclined":
            case "onRewardUnavailable":
                onRewardResult(type, intent);
                break;
            case "currencyGranted":
                // A missing "amount" extra is reported as 0.
                if (currencyCallback != null) currencyCallback.onCurrencyGranted(intent.getIntExtra("amount", 0));
                break;
            default:
                // Any type with the "sdkOn" prefix goes to the lifecycle handler, even one that
                // handler does not list, which is then ignored; any other unknown type goes to
                // purchases.
                if (type.startsWith("sdkOn")) onAdLifecycleEvent(type, intent);
                else purchases.onEvent(type, intent);
        }
    }

    static void onRewardResult(String type, Intent intent) {
        // The slot is cleared before the callback runs, so a duplicate result event, or one
        // arriving after the callback throws, finds null and is dropped.
        RewardCallback callback = rewardCallback;
        rewardCallback = null;
        if (callback == null) return;
        if (type.equals("onRewardGranted")) {
            // A missing "rewardValue" extra grants 0.
            RewardType rewardType = "COINS".equals(intent.getStringExtra("rewardType")) ? RewardType.COINS : RewardType.ITEM;
            callback.onRewardGranted(intent.getIntExtra("rewardValue", 0), rewardType);
        } else if (type.equals("onRewardDeclined")) {
            callback.onRewardDeclined();
        } else {
            callback.onRewardUnavailable();
        }
    }

    /** The core's SDK type as the game names the ad kind. */
    static String adKind(String sdkType) {
        // "unknown" becomes the kind when the event carries no "sdkType".
        if (sdkType == null) return "unknown";
        switch (sdkType) {
            case "InterstitialAd": return "interstitial";
            case "RewardedAd": return "rewarded";
            case "Overlay": return "banner";
            case "Offerwall": return "offerwall";
            case "SpecialOfferSdk": return "specialOffer";
            case "NativeAd": return "native";
            // An unlisted SDK type is passed through unchanged as the kind name.
            default: return sdkType;
        }
    }

    static void onAdLifecycleEvent(String type, Intent intent) {
        String kind = adKind(intent.getStringExtra("sdkType"));
        String placement = intent.getStringExtra("placement");
        // Without a placement extra, the event is tied to the latest show request of that kind.
        // For example, showRewardedAd with "placement_success" stored "success". A kind that was
        // never shown gets "default".
        if (placement == null) placement = shownPlacements.containsKey(kind) ? shownPlacements.get(kind) : "default";
        // The core's "sdkId" extra goes to the callbacks as the network name, unchanged.
        String network = intent.getStringExtra("sdkId");
        switch (type) {
            case "sdkOnReady": if (onReadyCallback != null) onReadyCallback.onReady(placement, kind, network); break;
            case "sdkOnCompleted": if (onCompleteCallback != null) onCompleteCallback.onComplete(placement, kind, network); break;
            case "sdkOnClicked": if (onClickedCallback != null) onClickedCallback.onClicked(placement, kind, network); break;
            case "sdkOnShowing": if (onShowingCallback != null) onShowingCallback.onShowing(placement, kind, network); break;
            case "sdkOnUnavailable": if (onUnavailableCallback != null) onUnavailableCallback.onUnavailable(placement, kind, network); break;
            case "sdkOnFailedToShow": if (onFailedToShowCallback != null) onFailedToShowCallback.onFailedToShow(placement, kind, network); break;
            case "sdkOnLoading": if (onLoadingCallback != null) onLoadingCallback.onLoading(placement, kind, network); break;
            default: break;
        }
    }

    // -------------------------------------------------
    // Interstitial ads
    // -------------------------------------------------

    public static boolean isInterstitialReady() {
        return isInterstitialReady(null);
    }

    public static boolean isInterstitialReady(String placement) {
        return isReady("interstitial", placement);
    }

    public static void showInterstitialAd() {
        showInterstitialAd(null);
    }

    public static void showInterstitialAd(String placement) {
        // Stored before sending so that lifecycle events without a placement extra can be tied to
        // this request.
        shownPlacements.put("interstitial", placement == null ? "default" : placement);
        Intent intent = command("showAd");
        // The placement extra is added only when one is given; the other show methods put it even
        // when it is null.
        if (placement != null) intent.putExtra("placement", placement);
        invoke(intent);
    }

    // -------------------------------------------------
    // Rewarded ads
    // -------------------------------------------------

    /** "PLACEMENT_SUCCESS", "success" and "SUCCESS" all name the placement SUCCESS. */
    static String rewardedPlacement(String placement) {
        // No placement means the NEUTRAL placement, which isRewardedAdReady treats as the overall
        // state.
        if (placement == null) return "NEUTRAL";
        String name = placement.toUpperCase(Locale.US);
        // For example, "Placement_Bonus" becomes "PLACEMENT_BONUS" and then "BONUS"; "neutral"
        // becomes "NEUTRAL".
        return name.startsWith("PLACEMENT_") ? name.substring("PLACEMENT_".length()) : name;
    }

    public static boolean isRewardedAdReady() {
        return isRewardedAdReady(null);
    }

    public static boolean isRewardedAdReady(String placement) {
        String name = rewardedPlacement(placement);
        // Other names stay uppercase here; isReady lowercases them to match the keys that setReady
        // stored.
        return isReady("rewarded", name.equals("NEUTRAL") ? null : name);
    }

    public static void showRewardedAd(RewardCallback callback, String placement) {
        String name = rewardedPlacement(placement);
        // Replaces any callback still pending from an earlier show, and that callback never hears
        // a result.
        rewardCallback = callback;
        // Stored lowercased, so lifecycle events report "neutral" for a null placement.
        shownPlacements.put("rewarded", name.toLowerCase(Locale.US));
        // The core receives the normalised uppercase name, for example "NEUTRAL" when placement is
        // null.
        invoke(command("showRewardedAd").putExtra("placement", name));
    }

    public static void setReceivedCurrencyCallback(CurrencyCallback callback) {
        currencyCallback = callback;
    }

    // -------------------------------------------------
    // Banner ads, special offers, offerwalls
    // -------------------------------------------------

    public static boolean isBannerAdReady() {
        return isBannerAdReady(null);
    }

    public static boolean isBannerAdReady(String placement) {
        return isReady("banner", placement);
    }

    public static void showBannerAdWithPosition(String placement, Position position) {
        shownPlacements.put("banner", placement == null ? "default" : placement);
        // Unlike interstitials, the placement extra is put even when null.
        invoke(command("showOverlayAd").putExtra("placement", placement)
                .putExtra("position", position == Position.TOP ? "TOP" : "BOTTOM"));
    }

    public static void hideBannerAd() {
        // Leaves shownPlacements as it was, so later banner events still carry the last shown
        // placement.
        invoke(command("hideOverlayAd"));
    }

    public static boolean isSpecialOfferReady() {
        return isSpecialOfferReady(null);
    }

    public static boolean isSpecialOfferReady(String placement) {
        return isReady("specialOffer", placement);
    }

    public static void showSpecialOffer() {
        showSpecialOffer(null);
    }

    public static void showSpecialOffer(String placement) {
        shownPlacements.put("specialOffer", placement == null ? "default" : placement);
        invoke(command("showSpecialOffer").putExtra("placement", placement));
    }

    public static boolean isOfferwallReady() {
        return isOfferwallReady(null);
    }

    public static boolean isOfferwallReady(String placement) {
        return isReady("offerwall", placement);
    }

    public static void showOfferwall() {
        showOfferwall(null);
    }

    public static void showOfferwall(String placement) {
        shownPlacements.put("offerwall", placement == null ? "default" : placement);
        invoke(command("showOfferwall").putExtra("placement", placement));
    }

    // -------------------------------------------------
    // Ad lifecycle callbacks
    // -------------------------------------------------

    public static void setOnReadyCallback(OnReadyCallback callback) { onReadyCallback = callback; }

    public static void setOnCompleteCallback(OnCompleteCallback callback) { onCompleteCallback = callback; }

    public static void setOnClickedCallback(OnClickedCallback callback) { onClickedCallback = callback; }

    public static void setOnShowingCallback(OnShowingCallback callback) { onShowingCallback = callback; }

    public static void setOnUnavailableCallback(OnUnavailableCallback callback) { onUnavailableCallback = callback; }

    public static void setOnFailedToShowCallback(OnFailedToShowCallback callback) { onFailedToShowCallback = callback; }

    public static void setOnLoadingCallback(OnLoadingCallback callback) { onLoadingCallback = callback; }

    // -------------------------------------------------
    // Analytics
    // -------------------------------------------------

    public static void logEvent(String eventType) {
        invoke(command("logEvent").putExtra("eventType", eventType));
    }

    /**
     * The single pair travels under the same numbered keys as the first entry of
     * logEventWithParameters.
     */
    public static void logEvent(String eventType, String paramKey, String paramValue) {
        invoke(command("logEvent").putExtra("eventType", eventType)
                .putExtra("param1Key", paramKey).putExtra("param1Value", paramValue));
    }

    public static void logEventWithParameters(String eventType, Map<String, String> params) {
        Intent intent = command("logEvent").putExtra("eventType", eventType);
        // Numbering starts at 1 and follows the map's iteration order, so two entries become
        // param1Key/param1Value and param2Key/param2Value; a null map throws NullPointerException
        // here.
        int number = 1;
        for (Map.Entry<String, String> param : params.entrySet()) {
            intent.putExtra("param" + number + "Key", param.getKey()).putExtra("param" + number + "Value", param.getValue());
            number++;
        }
        invoke(intent);
    }

    // -------------------------------------------------
    // Local notifications
    // -------------------------------------------------

    /** Answers whether the system lets this app post notifications. */
    public static void requestLocalNotificationPermission(PermissionCallback callback) {
        // Answers at once on the calling thread, from the current system setting, and sends no
        // intent.
        Activity host = host();
        NotificationManager notifications = host == null ? null : (NotificationManager) host.getSystemService(Context.NOTIFICATION_SERVICE);
        // With no host activity, or no notification service, the answer is a refusal.
        if (notifications != null && notifications.areNotificationsEnabled()) {
            callback.onPermissionGranted();
        } else {
            callback.onPermissionRefused();
        }
    }

    public static void enableLocalNotification(String title, String message, int delaySeconds) {
        // delaySeconds goes to the core as the int extra "delay"; disabling sends the same command
        // with "enable" false and no other extras.
        invoke(command("setLocalNotification").putExtra("enable", true)
                .putExtra("title", title).putExtra("message", message).putExtra("delay", delaySeconds));
    }

    public static void disableLocalNotification() {
        invoke(command("setLocalNotification").putExtra("enable", false));
    }

    // -------------------------------------------------
    // Data consent
    // -------------------------------------------------

    public static void requiresDataConsentOptIn(final OptInRequiredCallback callback) {
        // Adapts the helper's callback type to the game's; callback is called without a null
        // check, so it must be non-null.
        EnhanceHelper.requiresDataConsentOptIn(new EnhanceHelper.OptInRequiredCallback() {
            @Override
            public void onServiceOptInRequirement(boolean required) {
                callback.onServiceOptInRequirement(required);
            }
        });
    }

    public static void serviceTermsOptIn() {
        // The no-argument form passes a null list to the same core call as the list form.
        com.sysafen.enhance.Enhance.dataConsentApiOptIn(null);
    }

    public static void serviceTermsOptIn(List<String> sdkIds) {
        com.sysafen.enhance.Enhance.dataConsentApiOptIn(sdkIds);
    }

    public static void showServiceOptInDialogs(OnDataConsentOptInComplete callback) {
        showServiceOptInDialogs(null, callback);
    }

    public static void showServiceOptInDialogs(List<String> sdkIds, final OnDataConsentOptInComplete callback) {
        com.sysafen.enhance.Enhance.dataConsentDialogsOptIn(sdkIds, new EnhanceHelper.OnDataConsentOptInComplete() {
            @Override
            public void onDialogComplete() {
                // A null callback is allowed here; the dialogs still run, and their completion
                // goes unreported.
                if (callback != null) callback.onDialogComplete();
            }
        });
    }

    public static void serviceTermsOptOut() {
        com.sysafen.enhance.Enhance.dataConsentOptOut();
    }
}
