package com.sysafen.enhance.unityconnector;

import android.util.Log;

import co.enhance.Enhance;
import co.enhance.EnhanceInAppPurchases;
import co.enhance.EnhanceSettings;

import com.sysafen.enhance.connector.FglEnhance;
import com.sysafen.enhance.connector.FglEnhancePlus;
import com.unity3d.player.UnityPlayer;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

/**
 * This is a connector class for Unity to use the Enhance SDK and FGL SDK.
 */
public class FGLUnityConnector {

    /**
     * This tag prefixes every log line from this connector.
     */
    private static final String TAG = "Enhance::UnityConnector";

    // === Currency Callback ===

    /**
     * Sets the CurrencyCallback for this. This is the function called when currency is received. To
     * access this callback in Unity, create an empty game object, and attach the Enhance.cs script
     * to this object. Implement the function EnhanceOnCurrencyReceived to do something when coins are
     * received, like show a notification in game.
     *
     * @param messageTarget The name of the object with the Enhance.cs script attached.
     */
    public static void setCurrencyCallback(final String messageTarget) {
        // The callback captures messageTarget when it is registered. A later call replaces the
        // earlier one if the SDK keeps a single callback. Unity messages always carry a string, so
        // the amount is sent as its decimal text.
        Enhance.setReceivedCurrencyCallback(new Enhance.CurrencyCallback() {
            @Override
            public void onCurrencyGranted(int amount) {
                if (messageTarget != null) {
                    UnityPlayer.UnitySendMessage(messageTarget, "EnhanceOnCurrencyReceived", Integer.toString(amount));
                } else {
                    Log.e(TAG, "currency granted, but no message target. Enhance script must be attached to an object in Unity");
                }
            }
        });
    }

    // === Interstitial Callbacks ===

    public static void requestInterstitialEvents(final String messageTarget) {
        // This registers a listener only for interstitial completion. The payload is always an
        // empty string.
        FglEnhance.setInterstitialCallback(new FglEnhance.InterstitialCallback() {
            @Override
            public void onInterstitialCompleted() {
                if (messageTarget != null) {
                    UnityPlayer.UnitySendMessage(messageTarget, "EnhanceOnInterstitialCompleted", "");
                } else {
                    Log.e(TAG, "interstitial completed, but no message target. Enhance script must be attached to an object in Unity");
                }
            }
        });
    }

    /**
     * Checks if an interstitial advertisement is ready.
     *
     * @return True if an interstitial advertisement is ready to be shown.
     */
    public static boolean isInterstitialReady() {
        // With no argument, this checks the "DEFAULT" placement.
        return isInterstitialReady("DEFAULT");
    }

    /**
     * Checks if an interstitial advertisement is ready.
     *
     * @param placement The name of the placement.
     * @return True if an interstitial advertisement is ready to be shown for the given placement.
     */
    public static boolean isInterstitialReady(final String placement) {
        return Enhance.isInterstitialReady(placement);
    }

    /**
     * Shows an interstitial advertisement.
     */
    public static void showInterstitialAd() {
        // With no argument, this shows the "DEFAULT" placement.
        showInterstitialAd("DEFAULT");
    }

    /**
     * Shows an interstitial advertisement.
     *
     * @param placement The name of the placement.
     */
    public static void showInterstitialAd(final String placement) {
        Enhance.showInterstitialAd(placement);
    }

    // === Rewarded Ad Callbacks ===

    /**
     * Checks if a rewarded advertisement is ready.
     *
     * @return True if a rewarded advertisement is available.
     */
    public static boolean isRewardedAdReady() {
        // Rewarded ads default to "PLACEMENT_NEUTRAL", not the "DEFAULT" placement the
        // interstitial overloads use.
        return isRewardedAdReady("PLACEMENT_NEUTRAL");
    }

    /**
     * Checks if a rewarded advertisement is ready.
     *
     * @param placement  The name of the placement.
     * @return True if a rewarded advertisement is available.
     */
    public static boolean isRewardedAdReady(final String placement) {
        return Enhance.isRewardedAdReady(placement);
    }

    /**
     * Shows a rewarded advertisement. To access this callback in Unity, create an empty game object,
     * and attach the Enhance.cs script to this object. Implement the function
     * EnhanceOnCoinsRewardGranted to do something when coins are received, like show a notification
     * in game.
     *
     * @param placement  The name of the placement.
     * @param messageTarget The name of the object with the Enhance.cs script attached.
     */
    public static void showRewardedAd(final String placement, final String messageTarget) {
        Log.d(TAG, "showRewardedAd with placement " + placement);
        // A single callback object receives exactly one of three outcomes: granted, declined or
        // unavailable. Each outcome maps to its own Unity message on messageTarget.
        Enhance.showRewardedAd(new Enhance.RewardCallback() {
            @Override
            public void onRewardGranted(int amount, Enhance.RewardType rewardType) {
                Log.i(TAG, "onRewardGranted");
                if (messageTarget != null) {
                    Log.d(TAG, "reward granted, dispatch message to Unity object");

                    // Only COINS passes the amount. Every other reward type goes to the item
                    // handler with an empty string, so the amount is lost for those types.
                    if (rewardType == Enhance.RewardType.COINS) {
                        UnityPlayer.UnitySendMessage(messageTarget, "EnhanceOnCoinsRewardGranted", Integer.toString(amount));
                    } else {
                        UnityPlayer.UnitySendMessage(messageTarget, "EnhanceOnItemRewardGranted", "");
                    }
                } else {
                    Log.e(TAG, "reward granted, but no message target. Enhance script must be attached to an object in Unity");
                }
            }

            @Override
            public void onRewardDeclined() {
                Log.i(TAG, "onRewardDeclined");
                if (messageTarget != null) {
                    Log.d(TAG, "reward declined, dispatch message to Unity object");
                    UnityPlayer.UnitySendMessage(messageTarget, "EnhanceOnRewardDeclined", "");
                } else {
                    Log.e(TAG, "reward declined, but no message target. Enhance script must be attached to an object in Unity");
                }
            }

            @Override
            public void onRewardUnavailable() {
                Log.i(TAG, "onRewardUnavailable");
                if (messageTarget != null) {
                    Log.d(TAG, "reward unavailable, dispatch message to Unity object");
                    UnityPlayer.UnitySendMessage(messageTarget, "EnhanceOnRewardUnavailable", "");
                } else {
                    Log.e(TAG, "reward unavailable, but no message target. Enhance script must be attached to an object in Unity");
                }
            }
        }, placement);
    }

    /**
     * Checks if a fullscreen advertisement is showing.
     *
     * @return True if a fullscreen advertisement is showing.
     */
    public static boolean isFullscreenAdShowing() {
        return FglEnhance.isFullscreenAdShowing();
    }

    // === Banner Ad Events ===

    /**
     * Checks if a banner advertisement is ready.
     *
     * @return True if a banner advertisement is ready to show.
     */
    public static boolean isBannerAdReady(final String placement) {
        return Enhance.isBannerAdReady(placement);
    }

    /**
     * Show a banner advertisement.
     *
     * @param placement The name of the placement.
     * @param position The position of the banner.
     */
    public static void showBannerAd(final String placement, final String position) {
        // A null placement falls back to "default" here. The interstitial overloads default to
        // "DEFAULT", so the case differs.
        String adPlacement = placement == null ? "default" : placement;

        // The position match ignores case, so "bottom" and "Bottom" both pick BOTTOM. Null and
        // every other string fall back to TOP. toUpperCase uses the default locale.
        Enhance.Position adPosition = (position != null && position.toUpperCase().equals("BOTTOM"))?
                Enhance.Position.BOTTOM : Enhance.Position.TOP;
        Enhance.showBannerAdWithPosition(adPlacement, adPosition);
    }

    /**
     * Hides the ad banner.
     */
    public static void hideBannerAd() {
        Enhance.hideBannerAd();
    }

    // === Special Offer Callbacks ===

    /**
     * Checks if there is a special offer to be shown.
     *
     * @return True if a special offer is ready to be shown.
     */
    public static boolean isSpecialOfferReady(final String placement) {
        return Enhance.isSpecialOfferReady(placement);
    }

    /**
     * Shows a special offer advertisement.
     */
    public static void showSpecialOffer(final String placement) {
        Enhance.showSpecialOffer(placement);
    }

    // === Offerwall Callbacks ===

    /**
     * Checks if there is an offerwall to be shown.
     *
     * @return True if an offerwall is ready to be shown.
     */
    public static boolean isOfferwallReady(final String placement) {
        return Enhance.isOfferwallReady(placement);
    }

    /**
     * Shows an offerwall.
     */
    public static void showOfferwall(final String placement) {
        Enhance.showOfferwall(placement);
    }

    // === Analytics Callbacks ===

    /**
     * Logs an analytics event for Enhance.
     *
     * @param name  Event name.
     * @param key   Event data key.
     * @param value Event data value.
     */
    public static void logEvent(final String name, final String key, final String value) {
        // A null key selects the name-only overload and ignores value. A non-null key is passed
        // through with value even when value is null.
        if (key != null) {
            Enhance.logEvent(name, key, value);
        } else {
            Enhance.logEvent(name);
        }
    }

    /**
     * Logs an analytics event for FGL.
     *
     * @param sdk   The name of the SDK.
     * @param value The message value.
     */
    public static void logMessage(final String sdk, final String value) {
        FglEnhancePlus.logMessage(sdk, value);
    }

    // === Local Notification Callbacks ===

    /**
     * Requests local notifications from the end user.
     */
    public static void requestLocalNotificationsPermission(final String messageTarget) {
        // Grant and refusal go to separate Unity methods, each with an empty payload.
        Enhance.requestLocalNotificationPermission(new Enhance.PermissionCallback() {
            @Override
            public void onPermissionGranted() {
                Log.i(TAG, "onPermissionGranted");
                if (messageTarget != null) {
                    Log.d(TAG, "permission granted, dispatch message to Unity object");
                    UnityPlayer.UnitySendMessage(messageTarget, "EnhanceOnLocalNotificationPermissionGranted", "");
                } else {
                    Log.e(TAG, "permission granted, but no message target. Enhance script must be attached to an object in Unity");
                }
            }

            @Override
            public void onPermissionRefused() {
                Log.i(TAG, "onPermissionRefused");
                if (messageTarget != null) {
                    Log.d(TAG, "permission refused, dispatch message to Unity object");
                    UnityPlayer.UnitySendMessage(messageTarget, "EnhanceOnLocalNotificationPermissionRefused", "");
                } else {
                    Log.e(TAG, "permission refused, but no message target. Enhance script must be attached to an object in Unity");
                }
            }
        });
    }

    /**
     * Sets up a local notification for a specific time.
     *
     * @param title     The title of the notification.
     * @param message   The message of the notification.
     * @param timeInSeconds The time in seconds until the notification should be sent.
     */
    public static void enableLocalNotifications(final String title, final String message, final int timeInSeconds) {
        // timeInSeconds is passed through unchanged. No range is checked here.
        Enhance.enableLocalNotification(title, message, timeInSeconds);
    }

    /**
     * Disables all local notifications.
     */
    public static void disableLocalNotifications() {
        Enhance.disableLocalNotification();
    }

    // === Helper Functions ===

    public static boolean isRestoringPurchasesNeeded() {
        // This always returns false, whatever the store state.
        return false;
    }

    public static void setSdkValue(final String key, final String value, final String sdk) {
        FglEnhancePlus.setSdkValue(sdk, key, value);
    }

    public static void setCurrentScreen(final String currentScreenName) {
        FglEnhancePlus.setCurrentScreen(currentScreenName);
    }

    public static void requestAppConfig(final String messageTarget) {
        Log.d(TAG, "requestAppConfig");

        // The listener is only registered here, and nothing is fetched directly. The config
        // reaches Unity whenever FglEnhance invokes the callback.
        FglEnhance.setAppConfigCallback(new FglEnhance.AppConfigCallback() {
            @Override
            public void onAppConfigReceived(Map<String, String> map) {
                // Copying the map into a JSONObject lets the loop read keys and values with the
                // org.json accessors. A map that is null or empty gives an object with no keys, so
                // Unity receives an empty string.
                JSONObject jsonObject = new JSONObject(map);

                if (messageTarget != null) {
                    Iterator<String> it = jsonObject.keys();
                    StringBuilder config = new StringBuilder();
                    // Builds "key{;;}value{##}key{;;}value", for example
                    // "level{;;}3{##}mode{;;}hard" for two entries. The Unity side must split on
                    // "{##}" first and then on "{;;}". A key or value that contains either marker
                    // cannot be told apart from a separator. JSONObject keys are unordered, so the
                    // pair order is not fixed.
                    while (it.hasNext()) {
                        try {
                            // The separator goes in before every pair except the first, so the
                            // string never starts or ends with "{##}".
                            if (config.length() != 0) {
                                config.append("{##}");
                            }

                            // An exception skips only the current pair and the loop moves on. If
                            // the failure comes after the separator has been appended, the string
                            // gets an empty segment between two "{##}" markers.
                            String key = it.next();
                            String value = jsonObject.getString(key);
                            config.append(key);
                            config.append("{;;}");
                            config.append(value);

                            Log.d(TAG, "onAppConfigReceived: " + key + " = " + value);
                        } catch (Exception e) {}
                    }

                    String configString = config.toString();
                    UnityPlayer.UnitySendMessage(messageTarget, "EnhanceOnAppConfigReceived", configString);
                } else {
                    Log.e(TAG, "app config received, but no message target. Enhance script must be attached to an object in Unity");
                }
            }
        });
    }

    public static String getSdkIdForLastReward() {
        return FglEnhancePlus.getSdkIdForLastReward();
    }

    /**
     * Checks if the device supports Android in app purchases.
     * @return True if the Android device supports Android in app purchases, false otherwise.
     */
    public static boolean isPurchasingSupported() {
        return Enhance.purchases.isSupported();
    }

    /**
     * Attemps to purchase the item with the given id.
     * @param itemId The item to purchase.
     * <br>
     * @param messageTarget The game object that is listening for purchase callbacks.
     */
    public static void attemptPurchase(final String itemId, final String messageTarget) {
        // Success and failure each send an empty payload, so the Unity side must track which
        // itemId it asked for.
        Enhance.purchases.attemptPurchase(itemId, new EnhanceInAppPurchases.PurchaseCallback() {
            @Override
            public void onPurchaseSuccess() {
                if (messageTarget != null) {
                    Log.d(TAG, "purchase successful, dispatch message to Unity object");
                    UnityPlayer.UnitySendMessage(messageTarget, "EnhanceOnPurchaseSuccess", "");
                } else {
                    Log.e(TAG, "purchase successful, but no message target. Enhance script must be attached to an object in Unity");
                }
            }

            @Override
            public void onPurchaseFailed() {
                if (messageTarget != null) {
                    Log.d(TAG, "purchase failed, dispatch message to Unity object");
                    UnityPlayer.UnitySendMessage(messageTarget, "EnhanceOnPurchaseFailed", "");
                } else {
                    Log.e(TAG, "purchase failed, but no message target. Enhance script must be attached to an object in Unity");
                }
            }
        });
    }

    /**
     * Attempts to consume the item with the given id.
     * @param itemId The item to consume.
     * <br>
     * @param messageTarget The game object that is listening for consumption callbacks.
     */
    public static void consumePurchase(final String itemId, final String messageTarget) {
        // As with purchases, the payload is empty, so the caller must remember which itemId it
        // asked to consume.
        Enhance.purchases.consume(itemId, new EnhanceInAppPurchases.ConsumeCallback() {
            @Override
            public void onConsumeSuccess() {
                if (messageTarget != null) {
                    Log.d(TAG, "consumption successful, dispatch message to Unity object");
                    UnityPlayer.UnitySendMessage(messageTarget, "EnhanceOnConsumeSuccess", "");
                } else {
                    Log.e(TAG, "consumption successful, but no message target. Enhance script must be attached to an object in Unity");
                }
            }

            @Override
            public void onConsumeFailed() {
                if (messageTarget != null) {
                    Log.d(TAG, "consumption failed, dispatch message to Unity object");
                    UnityPlayer.UnitySendMessage(messageTarget, "EnhanceOnConsumeFailed", "");
                } else {
                    Log.e(TAG, "consumption failed, but no message target. Enhance script must be attached to an object in Unity");
                }
            }
        });
    }

    /**
     * Gets the display price for the given item.
     * @param placement Placement associated to purchase item.
     * @param itemId The item to get the display price of.
     * <br>
     * @return The display price as a string.
     */
    public static String getPurchaseDisplayPrice(final String placement, final String itemId) {
        return Enhance.purchases.getDisplayPrice(placement, itemId);
    }

    /**
     * Checks if the item is owned.
     * @param itemId The item to check.
     * <br>
     * @return True if the item is owned, false otherwise.
     */
    public static boolean isPurchaseItemOwned(final String itemId) {
        return Enhance.purchases.isItemOwned(itemId);
    }

    /**
     * How many of this item are owned.
     * @param itemId The item to check for ownership.
     * <br>
     * @return How many of this item are owned.
     */
    public static int getOwnedItemCount(final String itemId) {
        return Enhance.purchases.getOwnedItemCount(itemId);
    }

    /**
     * Immediately reports a successful restore to the game object.
     * @param messageTarget The game object that is listening for restore callbacks.
     */
    public static void restorePurchases(String messageTarget) {
        // This sends the success message right away without asking the store. Unlike the other
        // dispatchers, there is no null check on messageTarget here.
        UnityPlayer.UnitySendMessage(messageTarget, "EnhanceOnRestoreSuccess", "");
    }

    /**
     * Manually restores purchases.
     *
     * @param messageTarget The game object that is listening for restore callbacks.
     */
    public static void manuallyRestorePurchases(final String messageTarget) {
        // Each result maps to one Unity message with an empty payload. A null target only logs.
        Enhance.purchases.manuallyRestorePurchases(new EnhanceInAppPurchases.RestoreCallback() {
            @Override
            public void onRestoreSuccess() {
                if (messageTarget != null) {
                    Log.d(TAG, "restore success, dispatch message to Unity object");
                    // This message name, "EnhanceOnRestorePurchasesSuccess", differs from the
                    // "EnhanceOnRestoreSuccess" sent by restorePurchases. A Unity script must
                    // implement both names to hear from both paths.
                    UnityPlayer.UnitySendMessage(messageTarget, "EnhanceOnRestorePurchasesSuccess", "");
                } else {
                    Log.e(TAG, "restore success, but no message target.");
                }
            }

            @Override
            public void onRestoreFailed() {
                if (messageTarget != null) {
                    Log.d(TAG, "restore failed, dispatch message to Unity object");
                    UnityPlayer.UnitySendMessage(messageTarget, "EnhanceOnRestorePurchasesFailed", "");
                } else {
                    Log.e(TAG, "restore failed, but no message target.");
                }
            }
        });
    }

    /**
     * Gets the display title for the given item.
     * @param placement Placement associated to purchase item.
     * @param itemId The item to get the display title of.
     * <br>
     * @return The display title as a string.
     */
    public static String getDisplayTitle(final String placement, final String itemId) {
        return Enhance.purchases.getDisplayTitle(placement, itemId);
    }

    /**
     * Gets the display description for the given item.
     * @param placement Placement associated to purchase item.
     * @param itemId The item to get the display description of.
     * <br>
     * @return The display description as a string.
     */
    public static String getDisplayDescription(final String placement, final String itemId) {
        return Enhance.purchases.getDisplayDescription(placement, itemId);
    }

    /**
     * Used to let the publisher know we need a data consent opt-in to show advertising.
     * <br>
     * @param messageTarget The game object to send the message to.
     */
    public static void requiresDataConsentOptIn(final String messageTarget) {
        Enhance.requiresDataConsentOptIn(new Enhance.OptInRequiredCallback() {
            @Override
            public void onServiceOptInRequirement(boolean required) {
                // Both answers are forwarded, each under its own message name, so Unity can react
                // whether or not opt-in is required.
                if (required) {
                    if (messageTarget != null) {
                        Log.d(TAG, "user opt-in required, dispatch message to Unity object");
                        UnityPlayer.UnitySendMessage(messageTarget, "EnhanceOnUserOptInRequired", "");
                    } else {
                        Log.e(TAG, "user opt-in required, no message target.");
                    }
                } else {
                    if (messageTarget != null) {
                        Log.d(TAG, "user opt-in not required, dispatch message to Unity object");
                        UnityPlayer.UnitySendMessage(messageTarget, "EnhanceOnUserOptInNotRequired", "");
                    } else {
                        Log.e(TAG, "user opt-in not required, no message target.");
                    }
                }
            }
        });
    }

    /**
     * Registers an opt-in for data consent for the given sdk(s), or for all SDKs if the list is null.
     *
     * @param sdkList The csv list of sdk names.
     */
    public static void serviceTermsOptIn(String sdkList) {
        if (sdkList != null) {
            // split(",") does not trim, so "a, b" yields "a" and " b". Trailing empty entries are
            // dropped, but "a,,b" keeps an empty name in the middle. An empty string gives a
            // one-element list holding "". Only null selects the all-SDK overload.
            String[] sdks = sdkList.split(",");
            Log.d(TAG, "serviceTermsOptIn, for SDKs: " + Arrays.toString(sdks));
            Enhance.serviceTermsOptIn(Arrays.asList(sdks));
        } else {
            Log.d(TAG, "serviceTermsOptIn, for all SDKs");
            Enhance.serviceTermsOptIn();
        }
    }

    /**
     * Shows any data consent popups for the given sdks if they should be shown.
     * @param sdkList The csv list of sdk names.
     * @param messageTarget The game object notified when the dialogs are complete.
     */
    public static void showServiceOptInDialogs(String sdkList, final String messageTarget) {
        // The callback is created before the branch so both overloads report completion through
        // the same "EnhanceOnDialogComplete" message.
        Enhance.OnDataConsentOptInComplete callback = new Enhance.OnDataConsentOptInComplete() {
            @Override
            public void onDialogComplete() {
                if (messageTarget != null) {
                    Log.d(TAG, "onDialogComplete, dispatch message to Unity object");
                    UnityPlayer.UnitySendMessage(messageTarget, "EnhanceOnDialogComplete", "");
                } else {
                    Log.e(TAG, "onDialogComplete, no message target");
                }
            }
        };

        if (sdkList != null) {
            // Parsing follows the same rules as serviceTermsOptIn: no trimming, a middle empty
            // entry is kept, and only null means all SDKs.
            String[] sdks = sdkList.split(",");
            Log.d(TAG, "showServiceOptInDialogs, for SDKs: " + Arrays.toString(sdks));
            Enhance.showServiceOptInDialogs(Arrays.asList(sdks), callback);
        } else {
            Log.d(TAG, "showServiceOptInDialogs, for all SDKs");
            Enhance.showServiceOptInDialogs(callback);
        }
    }

    /**
     * Sends an opt-out flag for data consent.
     */
    public static void serviceTermsOptOut() {
        Log.d(TAG, "serviceTermsOptOut");
        Enhance.serviceTermsOptOut();
    }

    /**
     * Logs an analytics event with some data values.
     * @param eventName The name of the event.
     * @param jsonStr The parameters of the event formatted as JSON.
     */
    public static void logEventWithParameters(String eventName, String jsonStr) {
        Map<String, String> params = new HashMap<>();
        try {
            // A null or malformed jsonStr, or any value getString cannot read, throws here. The
            // exception is caught, so no event is logged at all and no partial set of parameters
            // is sent.
            JSONObject jsonObject = new JSONObject(jsonStr);

            Iterator<String> it = jsonObject.keys();
            while (it.hasNext()) {
                String key = it.next();
                // getString turns numbers and booleans into text, so {"score":5} reaches Enhance
                // as "5".
                String value = jsonObject.getString(key);
                params.put(key, value);
            }

            Enhance.logEventWithParameters(eventName, params);
        } catch (Exception e) {}
    }

    /**
     * Sets an SDK configuration value.
     * @param key The key for the config.
     * @param value The value to set.
     * @param sdk The SDK the configuration is for.
     */
    public static void setSdkConfiguration(String key, String value, String sdk) {
        Enhance.settings.setSdkConfiguration(key, value, sdk);
    }

    // === Common Callbacks ===

    /**
     * Sets the callback for when an ad is ready.
     *
     * @param messageTarget The object listening for callbacks from Enhance.
     */
    public static void setOnReadyCallback(final String messageTarget) {
        // Each set*Callback registers a fresh anonymous listener bound to messageTarget. Calling a
        // setter again with another target sends later events to the new one if the SDK keeps a
        // single listener.
        Enhance.setOnReadyCallback(new Enhance.OnReadyCallback() {
            @Override
            public void onReady(String placement, String adType, String network) {
                if (messageTarget != null) {
                    // Ad event callbacks send "placement{;;}adType{;;}network", for example
                    // "DEFAULT{;;}interstitial{;;}net" for a three-part event. A null argument is
                    // concatenated as the text "null".
                    String ready = placement + "{;;}" + adType + "{;;}" + network;
                    UnityPlayer.UnitySendMessage(messageTarget, "EnhanceOnAdReady", ready);
                } else {
                    Log.e(TAG, "no message target. Enhance script must be attached to an object in Unity");
                }
            }
        });
    }

    /**
     * Sets the callback for when an ad has completed.
     *
     * @param messageTarget The object listening for callbacks from Enhance.
     */
    public static void setOnCompleteCallback(final String messageTarget) {
        Enhance.setOnCompleteCallback(new Enhance.OnCompleteCallback() {
            @Override
            public void onComplete(String placement, String adType, String network) {
                if (messageTarget != null) {
                    String complete = placement + "{;;}" + adType + "{;;}" + network;
                    UnityPlayer.UnitySendMessage(messageTarget, "EnhanceOnAdComplete", complete);
                } else {
                    Log.e(TAG, "no message target. Enhance script must be attached to an object in Unity");
                }
            }
        });
    }

    /** Sets the callback for when the user clicks on the ad.
     *
     * @param messageTarget The object listening for callbacks from Enhance.
     */
    public static void setOnClickedCallback(final String messageTarget) {
        Enhance.setOnClickedCallback(new Enhance.OnClickedCallback() {
            @Override
            public void onClicked(String placement, String adType, String network) {
                if (messageTarget != null) {
                    String click = placement + "{;;}" + adType + "{;;}" + network;
                    UnityPlayer.UnitySendMessage(messageTarget, "EnhanceOnAdClicked", click);
                } else {
                    Log.e(TAG, "no message target. Enhance script must be attached to an object in Unity");
                }
            }
        });
    }

    /**
     * Sets the callback for when the fullscreen ad is showing.
     *
     * @param messageTarget The object listening for callbacks from Enhance.
     */
    public static void setOnShowingCallback(final String messageTarget) {
        Enhance.setOnShowingCallback(new Enhance.OnShowingCallback() {
            @Override
            public void onShowing(String placement, String adType, String network) {
                if (messageTarget != null) {
                    String showing = placement + "{;;}" + adType + "{;;}" + network;
                    UnityPlayer.UnitySendMessage(messageTarget, "EnhanceOnAdShowing", showing);
                } else {
                    Log.e(TAG, "no message target. Enhance script must be attached to an object in Unity");
                }
            }
        });
    }

    /*
     * Sets the callback for when the fullscreen ad is unavailable.
     *
     * @param messageTarget The object listening for callbacks from Enhance.
     */
    public static void setOnUnavailableCallback(final String messageTarget) {
        Enhance.setOnUnavailableCallback(new Enhance.OnUnavailableCallback() {
            @Override
            public void onUnavailable(String placement, String adType, String network) {
                if (messageTarget != null) {
                    String unavailable = placement + "{;;}" + adType + "{;;}" + network;
                    UnityPlayer.UnitySendMessage(messageTarget, "EnhanceOnAdUnavailable", unavailable);
                } else {
                    Log.e(TAG, "no message target. Enhance script must be attached to an object in Unity");
                }
            }
        });
    }

    /*
     * Sets the callback for when the fullscreen ad fails to show.
     *
     * @param messageTarget The object listening for callbacks from Enhance.
     */
    public static void setOnFailedToShowCallback(final String messageTarget) {
        Enhance.setOnFailedToShowCallback(new Enhance.OnFailedToShowCallback() {
            @Override
            public void onFailedToShow(String placement, String adType, String network) {
                if (messageTarget != null) {
                    String failedToShow = placement + "{;;}" + adType + "{;;}" + network;
                    UnityPlayer.UnitySendMessage(messageTarget, "EnhanceOnFailedToShow", failedToShow);
                } else {
                    Log.e(TAG, "no message target. Enhance script must be attached to an object in Unity");
                }
            }
        });
    }

    /*
    * Sets the callback for when the ad is loading.
    *
    * @param messageTarget The object listening for callbacks from Enhance.
     */
    public static void setOnLoadingCallback(final String messageTarget) {
        Enhance.setOnLoadingCallback(new Enhance.OnLoadingCallback() {
            @Override
            public void onLoading(String placement, String adType, String network) {
                if (messageTarget != null) {
                    String loading = placement + "{;;}" + adType + "{;;}" + network;
                    UnityPlayer.UnitySendMessage(messageTarget, "EnhanceOnLoading", loading);
                } else {
                    Log.e(TAG, "no message target. Enhance script must be attached to an object in Unity");
                }
            }
        });
    }
}
