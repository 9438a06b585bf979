/*
 * Bridges a game to the Enhance SDK: many public static methods forward straight to the Enhance
 * class, translating this connector's own enums and callback interfaces into Enhance ones.
 * initialize must run first with the host activity. It reads a manifest flag, registers a local
 * broadcast receiver, asks for a state refresh through a global "com.sysafen.INVOKE" broadcast,
 * and then hands the activity to Enhance. Events arriving as "com.sysafen.ADSORB_EVENT" local
 * broadcasts update shared static state (the fullscreen showing flags, the merged app config map
 * and the last reward sdkId) and notify registered callbacks. A few calls skip Enhance and send
 * "com.sysafen.INVOKE" commands from the stored activity instead, and getActivity and
 * getHostActivity recover that activity by reflection when none is stored.
 */
package com.sysafen.enhance.connector;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import co.enhance.Enhance;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

/**
 * Holds no instance state; every field and method is static and shared by all callers.
 */
public class FglEnhance
{
    /**
     * Listens for local broadcasts with action "com.sysafen.ADSORB_EVENT" and keeps the showing flags
     * and app config in step with them. Every failure is caught and logged, so one bad event never
     * escapes onReceive.
     */
    private static class EnhanceEventIntentReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            Log.d(TAG, "onReceive " + intent);
            if (intent != null && intent.getAction().equals("com.sysafen.ADSORB_EVENT"))
            {
               try{
                   // An intent without a "type" extra does nothing, and an unknown type string
                   // falls through every branch without effect.
                   final String type = intent.getStringExtra("type");
                   if (type != null){
                       Log.d(TAG, "received Enhance event: " + type);
                       if (type.equals("onInterstitialCompleted")){
                           // The flag is cleared before the callbacks run, so a callback that
                           // checks isFullscreenAdShowing already sees the interstitial as closed.
                           m_isInterstitialShowing = false;
                           if (m_interstitialCallbacks != null){
                               m_interstitialCallbacks.onInterstitialCompleted();
                           }

                           // Native code is told only when JNI forwarding is switched on; event
                           // value 9 is passed with null and three zeros.
                           if (m_isJNIEnabled)
                           {
                               fglenhancejni.onEnhanceEvent(
                                 JNIEventType.ENHANCE_EVENT_INTERSTITIAL_COMPLETED.value,
                                 null, 0, 0, 0);
                           }

                       } else if (type.equals("onAppConfigReceived")){
                           String config = intent.getStringExtra("config");
                           // The whole config is parsed before any entry is stored, so malformed
                           // JSON throws into the catch below, storing nothing and skipping the
                           // callback.
                           JSONObject jObject  = new JSONObject(config);
                           // Entries merge into the existing map: a key overwrites its earlier
                           // value and keys absent from this config stay, so {"a":"1"} followed by
                           // {"b":"2"} leaves both a and b.
                           for (Iterator<String> iter = jObject.keys(); iter.hasNext();) {
                               String name_key = iter.next();
                               // getString coerces non-string values to text, so a number 5 is
                               // stored as "5".
                               String value = jObject.getString(name_key);
                               m_appConfig.put(name_key, value);
                           }

                           Log.d(TAG, "app config received");
                           if (m_appConfigCallbacks != null){
                               // The callback gets the shared map itself, so later merges show up
                               // in the same object.
                               m_appConfigCallbacks.onAppConfigReceived(m_appConfig);
                           }

                       } else if (type.equals("onRewardGranted")) {
                           // Only the sdkId is recorded; a grant leaves the rewarded-ad showing
                           // flag as it was.
                           m_lastRewardSdkId = intent.getStringExtra("sdkId");
                       } else if (type.equals("onOfferwallShowing")) {
                           m_isOfferwallShowing = true;
                       } else if (type.equals("onOfferwallCompleted")) {
                           m_isOfferwallShowing = false;
                       } else if (type.equals("onInterstitialShowing")) {
                           m_isInterstitialShowing = true;
                       } else if (type.equals("onRewardDeclined")) {
                           // Declined, unavailable and completed events all clear the rewarded
                           // flag; only onRewardedAdShowing sets it.
                           m_isRewardedAdShowing = false;
                       } else if (type.equals("onRewardUnavailable") ) {
                           m_isRewardedAdShowing = false;
                       } else if (type.equals("onRewardedAdShowing")) {
                           m_isRewardedAdShowing = true;
                       } else if (type.equals("onRewardedAdCompleted") ) {
                           m_isRewardedAdShowing = false;
                       }
                   }

               } catch (Exception e){
                   Log.e(TAG, "exception while processing event: " + e.toString());
                   e.printStackTrace();
               } catch (Error e){
                   Log.e(TAG, "error while processing event: " + e.toString());
                   e.printStackTrace();
               }
            }
        }
    }

    static final String CONNECTOR_VERSION = "2.5.8";

    static final String TAG = "FglEnhance";
    /**
     * Set by initialize from the boolean manifest metadata "fgl.is_injected"; it stays false when
     * the activity is null, the metadata is absent or the lookup throws.
     */
    static boolean m_isEnhanced = false;

    /**
     * Context for the broadcast manager, the INVOKE broadcasts and Enhance; only initialize
     * assigns it, and getActivity and getHostActivity call initialize lazily when it is null.
     */
    static Activity m_activity = null;
    /**
     * The three showing flags change only in the event receiver and are read together by
     * isFullscreenAdShowing.
     */
    static boolean m_isInterstitialShowing = false;

    static boolean m_isRewardedAdShowing = false;

    static boolean m_isOfferwallShowing = false;

    static InterstitialCallback m_interstitialCallbacks = null;

    static AppConfigCallback m_appConfigCallbacks = null;

    /**
     * Accumulates every app config entry received; the map is never reassigned, so a callback
     * holding it sees later merges.
     */
    static Map<String, String> m_appConfig = new HashMap<String, String>();

    /**
     * The sdkId of the last onRewardGranted event, or null before the first grant.
     */
    static String m_lastRewardSdkId;

    /**
     * The placement-less banner methods pass this value, and showBannerAdWithRect substitutes it
     * for a null placement.
     */
    public static final String PLACEMENT_DEFAULT = "default";

    /**
     * Used as the placement by the one-argument showRewardedAd.
     */
    public static final String REWARDED_PLACEMENT_NEUTRAL = "neutral";

    public static final String REWARDED_PLACEMENT_SUCCESS = "success";

    public static final String REWARDED_PLACEMENT_HELPER = "helper";

    public static final String INTERSTITIAL_PLACEMENT_DEFAULT = "default";

    public static final String INTERSTITIAL_PLACEMENT_LEVEL_COMPLETED = "level_completed";

    /**
     * Assigned just before registration, so it is non-null once initialize has tried to register,
     * even if registration threw.
     */
    static EnhanceEventIntentReceiver m_receiver = null;
    
    /**
     * Can be called again with another activity: the old receiver is dropped and a fresh one
     * registered in its place. A null activity is still passed on to Enhance.initialize.
     */
    public static void initialize(final Activity activity)
    {
        Log.d(TAG, "initialize enhance connector version " + CONNECTOR_VERSION);
        // Unregistering uses the old activity, so it must run before m_activity is replaced. A
        // receiver registered while the activity was null is reset too, so this call registers
        // it again with the activity given now.
        if (m_receiver != null) {
            Log.d(TAG, "unregister receiver");
            try {
                LocalBroadcastManager.getInstance(m_activity).unregisterReceiver(m_receiver);
            } catch (Exception e) {
                Log.d(TAG, "exception unregistering receiver: " + e.toString());
                e.printStackTrace();
            } catch (Error e) {
                Log.e(TAG, "error unregistering receiver: " + e.toString());
                e.printStackTrace();
            }
            m_receiver = null;
            m_activity = null;
        }

        // Enhance-specific setup...
        m_isEnhanced = false;
        if (activity != null) {
            try {
                // Any failure here, such as an unknown package name, is swallowed and leaves the
                // flag false.
                ApplicationInfo info = activity.getPackageManager().getApplicationInfo(activity.getPackageName(), 129);
                if (info.metaData != null) {
                    m_isEnhanced = info.metaData.getBoolean("fgl.is_injected");
                }
            } catch (Exception e) {}
        }

        if (m_receiver == null) {
            Log.d(TAG, "register receiver");
            // m_activity is assigned before registering. A null activity makes registration
            // throw unless the broadcast manager already exists; the catch below handles it.
            m_activity = activity;
            try {
                IntentFilter filter = new IntentFilter();
                filter.addAction("com.sysafen.ADSORB_EVENT");
                m_receiver = new EnhanceEventIntentReceiver();
                LocalBroadcastManager.getInstance(m_activity).registerReceiver(m_receiver, filter);
            } catch (Exception e) {
                Log.e(TAG, "exception registering receiver: " + e.toString());
                e.printStackTrace();
            } catch (Error e) {
                Log.e(TAG, "error registering receiver: " + e.toString());
                e.printStackTrace();
            }

            try {
                // Sent as a global broadcast through the activity rather than through
                // LocalBroadcastManager. The receiver is registered first, so it is already
                // listening when the refresh is requested. A null m_activity throws here and is
                // ignored.
                m_activity.sendBroadcast(new Intent("com.sysafen.INVOKE").putExtra("command", "refreshState"));
            } catch (Exception e) {}
        }

        // Runs even when activity is null or registration failed; Enhance gets the same argument.
        Enhance.initialize(activity);
    }

    protected static BroadcastReceiver getReceiver() {
        return m_receiver;
    }

    /**
     * When no activity is stored, the first resumed activity found by reflection goes to
     * initialize, which stores it; if none is found, null is returned.
     */
    protected static Activity getActivity()
    {
        if (m_activity == null)
        {
            Activity activity = getForegroundActivity();
            if (activity != null)
            {
                initialize(activity);
            }

        }
        return m_activity;
    }

    /**
     * When false, onReceive reports interstitial completion only through the Java callback and
     * makes no native call.
     */
    protected static boolean m_isJNIEnabled = false;

    /**
     * Each constant carries an explicit int that reaches native code through its value field; this
     * class sends only ENHANCE_EVENT_INTERSTITIAL_COMPLETED, value 9.
     */
    public static enum JNIEventType{
        ENHANCE_EVENT_NONE(0),
        ENHANCE_EVENT_REWARD_GRANTED(1),
        ENHANCE_EVENT_REWARD_DECLINED(2),
        ENHANCE_EVENT_REWARD_UNAVAILABLE(3),
        ENHANCE_EVENT_CURRENCY_GRANTED(4),
        ENHANCE_EVENT_PURCHASE_SUCCEEDED(5),
        ENHANCE_EVENT_PURCHASE_FAILED(6),
        ENHANCE_EVENT_CONSUME_SUCCEEDED(7),
        ENHANCE_EVENT_CONSUME_FAILED(8),
        ENHANCE_EVENT_INTERSTITIAL_COMPLETED(9);

        public final int value;

        JNIEventType(int value) {
            this.value = value;
        }
    }

    public static enum RewardType{
        ITEM,
        COINS
    }

    public static interface RewardCallback {
        void onRewardGranted(int amount, RewardType type);
        void onRewardDeclined();
        void onRewardUnavailable();
    }

    public static interface InterstitialCallback{
        void onInterstitialCompleted();
    }

    public static interface AppConfigCallback{
        public void onAppConfigReceived(Map<String, String> config);
    }

    public static interface CurrencyCallback{
        public void onCurrencyGranted(int amount);
    }

    public static interface PermissionCallback{
        public void onPermissionGranted();
        public void onPermissionRefused();
    }

    public static enum Position{
        TOP,
        BOTTOM;
    }

    public static boolean isEnhanced() {
        return Enhance.isEnhanced();
    }

    public static void setInterstitialCallback(InterstitialCallback callbacks){
       m_interstitialCallbacks = callbacks;
    }

    public static boolean isInterstitialReady() {
        return Enhance.isInterstitialReady();
    }

    public static boolean isInterstitialReady(String placement) {
        return Enhance.isInterstitialReady(placement);
    }

    public static void showInterstitialAd(){
        Enhance.showInterstitialAd();
    }

    public static void showInterstitialAd(String placement){
        Enhance.showInterstitialAd(placement);
    }

    public static boolean isRewardedAdReady(){
        return Enhance.isRewardedAdReady();
    }

    public static boolean isRewardedAdReady(String placement){
        return Enhance.isRewardedAdReady(placement);
    }

    //This function shows a monetized rewarded ad, calls the callback with the specified amount on complete.
    public static void showRewardedAd(final RewardCallback callbacks) {
        showRewardedAd(callbacks, REWARDED_PLACEMENT_NEUTRAL);
    }

    /**
     * callbacks is not checked here; it is called later from the Enhance callback, so a null
     * throws only when an event arrives.
     */
    public static void showRewardedAd(final RewardCallback callbacks, String placement){
        Enhance.showRewardedAd (new Enhance.RewardCallback() {
                public void onRewardGranted(int amount, Enhance.RewardType rewardType) {

                    // Any reward type other than COINS, including null, becomes ITEM.
                    RewardType vType = RewardType.ITEM;
                    if (rewardType == Enhance.RewardType.COINS) {
                        vType = RewardType.COINS;
                    }
                    callbacks.onRewardGranted(amount, vType);
                }

                public void onRewardDeclined() {
                    callbacks.onRewardDeclined();
                }

                public void onRewardUnavailable() {
                    callbacks.onRewardUnavailable();
                }
        }, placement);
    }

    /**
     * The overlay methods are aliases for the placement-less banner methods.
     */
    public static boolean isOverlayAdReady(){
        return isBannerAdReady();
    }

    public static void showOverlayAdWithPosition(Position position) {
        showBannerAdWithPosition(position);
    }

    public static void showOverlayAdWithRect(int x, int y, int width, int height) {
        showBannerAdWithRect(x, y, width, height);
    }

    public static void hideOverlayAd() {
       hideBannerAd();
    }

    public static void refreshOverlayAd() {
       refreshBannerAd();
    }

    public static boolean isBannerAdReady(){
        return Enhance.isBannerAdReady();
    }

    public static boolean isBannerAdReady(String placement){
        return Enhance.isBannerAdReady(placement);
    }

    public static void showBannerAdWithPosition(Position position) {
        showBannerAdWithPosition(PLACEMENT_DEFAULT, position);
    }

    public static void showBannerAdWithPosition(String placement, Position position) {
        // BOTTOM is the fallback, so any value other than TOP, including null, places the banner
        // at the bottom.
        Enhance.Position pos = Enhance.Position.BOTTOM;
        if (position == Position.TOP) {
            pos = Enhance.Position.TOP;
        }
        Enhance.showBannerAdWithPosition(placement, pos);
    }


    public static void showBannerAdWithRect(int x, int y, int width, int height) {
        showBannerAdWithRect(PLACEMENT_DEFAULT, x, y, width, height);
    }

    public static void showBannerAdWithRect(String placement, int x, int y, int width, int height) {
        // Unlike the position variant, this bypasses Enhance and sends a showOverlayAd command
        // whose numbers travel as strings, so x=10 becomes "10". It reads m_activity directly
        // without the lazy lookup, so before initialize the NullPointerException is swallowed and
        // nothing is shown.
        try{
            placement = (placement != null) ? placement : PLACEMENT_DEFAULT;
            m_activity.sendBroadcast(new Intent("com.sysafen.INVOKE").putExtra("command", "showOverlayAd").putExtra("x", String.valueOf(x)).putExtra("y", String.valueOf(y)).putExtra("width", String.valueOf(width)).putExtra("height", String.valueOf(height)).putExtra("placement", placement.toString()));
        } catch (Exception e){}
    }

    public static void hideBannerAd() {
        Enhance.hideBannerAd();
    }

    public static void refreshBannerAd() {
        try{
            // Also bypasses Enhance, sending a refreshOverlayAd command; like
            // showBannerAdWithRect, it silently does nothing while m_activity is null.
            m_activity.sendBroadcast(new Intent("com.sysafen.INVOKE").putExtra("command", "refreshOverlayAd"));
        } catch (Exception e){}
    }

    public static boolean isSpecialOfferReady() {
        return Enhance.isSpecialOfferReady();
    }

    public static boolean isSpecialOfferReady(String placement) {
        return Enhance.isSpecialOfferReady(placement);
    }

    public static void showSpecialOffer() {
        Enhance.showSpecialOffer();
    }

    public static void showSpecialOffer(String placement) {
        Enhance.showSpecialOffer(placement);
    }

    /**
     * The wrapper calls the given callback when currency arrives, so a null callback throws only
     * at that point.
     */
    public static void setCurrencyCallback(final CurrencyCallback callback) {
        Enhance.setReceivedCurrencyCallback(new Enhance.CurrencyCallback() {
            public void onCurrencyGranted(int amount) {
                callback.onCurrencyGranted(amount);
            }
        });
    }

    /**
     * A new callback gets the current config at once, as an empty map if no config event has
     * arrived yet, and again after each later config event. Passing null stops these
     * notifications.
     */
    public static void setAppConfigCallback(AppConfigCallback callbacks){
        m_appConfigCallbacks = callbacks;
        if (callbacks != null && m_appConfig != null){
            callbacks.onAppConfigReceived(m_appConfig);
        }
    }

    public static boolean isOfferwallReady(){
        return Enhance.isOfferwallReady();
    }

    public static boolean isOfferwallReady(String placement){
        return Enhance.isOfferwallReady(placement);
    }

    public static void showOfferwall(){
        Enhance.showOfferwall();
    }

    public static void showOfferwall(String placement){
        Enhance.showOfferwall(placement);
    }

    /**
     * The flags follow only broadcast events, so an ad reported as showing with no later
     * completion, decline or unavailable event keeps this true.
     */
    public static boolean isFullscreenAdShowing(){
        return m_isInterstitialShowing || m_isRewardedAdShowing  || m_isOfferwallShowing;
    }


    public static void requestLocalNotificationPermission(final FglEnhance.PermissionCallback callback) {
         Enhance.requestLocalNotificationPermission(new Enhance.PermissionCallback() {
             public void onPermissionGranted() {
                 callback.onPermissionGranted();
             }
             public void onPermissionRefused() {
                 callback.onPermissionRefused();
             }
         });
    }

    public static void enableLocalNotification(String title, String message, int secondsFromNow) {
        Enhance.enableLocalNotification(title, message, secondsFromNow);
    }

    public static void disableLocalNotification() {
        Enhance.disableLocalNotification();
    }

    public static void logEvent(String eventName) {
        Enhance.logEvent(eventName);
    }

    public static void logEvent(String eventName, String eventKey, String eventValue) {
        Enhance.logEvent(eventName, eventKey, eventValue);
    }

    /**
     * Same lazy lookup as getActivity; returns null when nothing is stored and no resumed activity
     * is found.
     */
    static Activity getHostActivity()
   {
    	if (m_activity == null)
    	{
            Activity activity = getForegroundActivity();
            if (activity != null)
            {
                initialize(activity);
            }
            else
            {
        	    return null;
            }
        }
   	    return m_activity;
     }

    // Finds the first resumed activity through the hidden ActivityThread internals
    private static Activity getForegroundActivity()
    {
        try
        {
            // Any failure in this reflection, such as a missing internal class or field, lands in
            // the Throwable catch and yields null.
            Class activityThreadClass = Class.forName("android.app.ActivityThread");
            Object activityThread = activityThreadClass.getMethod("currentActivityThread").invoke(null);
            Field activitiesField = activityThreadClass.getDeclaredField("mActivities");
            activitiesField.setAccessible(true);
            Map<Object, Object> activities = (Map<Object, Object>) activitiesField.get(activityThread);

            // Returns the first record whose paused field is false, in the map's iteration order;
            // if every activity is paused, the loop ends and null is returned.
            for (Object activityRecord : activities.values()) {
                Class activityRecordClass = activityRecord.getClass();
                Field pausedField = activityRecordClass.getDeclaredField("paused");
                pausedField.setAccessible(true);
                if (!pausedField.getBoolean(activityRecord))
                {
                    Field activityField = activityRecordClass.getDeclaredField("activity");
                    activityField.setAccessible(true);
                    return (Activity) activityField.get(activityRecord);
                }
            }
        }
        catch (Throwable t)
        {
            Log.e(TAG, "exception getting foreground activity: " + t.toString(), t);
        }
        return null;
    }

}
