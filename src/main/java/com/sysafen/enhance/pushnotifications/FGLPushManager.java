/*
 * Sets up push notifications for the app and shows an optional signup overlay. initialize reads a
 * channel from metadata and passes it once to setPushChannel. setPushChannel hands the channel to
 * the registrar for the current market, marks the opt-in check in preferences, and starts
 * upgradePushNotificationUser. That method runs on a background thread, reads the user's
 * subscription status and stores the opt-in result. Separately, insertPushSignupView fades a
 * signup view in over the activity and removePushSignupView fades it out and detaches it; static
 * fields shared by both keep at most one view alive and let a user dismissal block later
 * reopening.
 */
package com.sysafen.enhance.pushnotifications;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.RelativeLayout;

import com.sysafen.enhance.Enhance;
import com.sysafen.enhance.Log;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class FGLPushManager
{
    /**
     * Tag passed to every Log.d call in this class.
     */
    private static final String TAG = "enhance.sdk.pushnotifications.FGLPushManager";
    public static final String GCM_PUSH_PROJECT_ID = "YOUR_GCM_SENDER_ID";
    /**
     * Set at the start of initialize's body, before the channel lookup, so even a missing channel
     * counts as initialized and later calls do nothing.
     */
    private static Boolean m_initialized = false;
    /**
     * Becomes true only when setPushChannel takes the "googleplay"/null branch or the "amazon"
     * branch; any other market leaves it false, so a later call can try again.
     */
    private static Boolean m_pushChannelSet = false;
    /**
     * Full-screen container added to the activity's content that holds the signup view; null
     * whenever no view is shown.
     */
    private static RelativeLayout m_pushRootView = null;
    private static PushSignupView m_pushSignupView = null;
    /**
     * True once a removal has started, so further dismiss calls during the fade-out are ignored;
     * insertPushSignupView resets it for each new view.
     */
    private static boolean m_pushSignupRemoved = false;
    /**
     * Set when the user dismisses the view and push_keepclosed metadata is true; after that
     * insertPushSignupView returns early for the rest of the process.
     */
    private static boolean m_pushSignupNoReopen = false;

    public static void initialize(final Activity activity)
    {
        if (!m_initialized)
        {
            m_initialized = true;

            // A null result only logs, so no channel is set and no status check runs.
            String push_channel = Enhance.getStringMetadata("fgl.enhance.push_channel");
            if (push_channel != null)
            {
                Log.d(TAG, "Initialize FGL push notifications with channel: " + push_channel);
                FGLPushManager.setPushChannel(activity, push_channel);
            }
            else
                Log.d(TAG, "Push notifications channel not configured");
        }
    }

    public static void insertPushSignupView(final Activity activity)
    {
        Log.d(TAG, "insertPushSignupView");

        // Read before the UI-thread work; a null market is not filtered out below and still shows
        // the view.
        final String market = Enhance.getAppMarket();
        String push_view_location = Enhance.getStringMetadata("fgl.enhance.pushview_location");
        float push_view_scale = Enhance.getFloatMetadata("fgl.adsorb.pushview_scale");
        // A scale of zero or below is treated as 1.0, so negative or zero metadata values end up
        // as the full scale.
        if (push_view_scale <= 0)
            push_view_scale = 1.0f;
        if (push_view_scale > 1.0f)
        {

        }
        else if (push_view_scale == 1.0f)
        {

        }
        else
        {

        }

        // Defaults to "top_left"; any value not matched below also falls to the last branch, which
        // pins the view top-left.
        final String location;
        if (push_view_location != null)
            location = push_view_location;
        else
            location = "top_left";

        //only for Google Play and Amazon builds
        if (market != null && !market.equals("googleplay") && !market.equals("amazon"))
        {
            // Markets other than "googleplay" and "amazon" get no signup view; this comparison is
            // case-sensitive.
            return;
        }

        // Honors a prior user dismissal made with push_keepclosed enabled.
        if (m_pushSignupNoReopen)
        {
            return;
        }

        // The existence check and the view creation both run on the UI thread, so two queued
        // inserts yield one view: the second sees the field set by the first.
        activity.runOnUiThread(new Runnable()
        {
            public void run()
            {
                if (m_pushSignupView != null)
                {
                    //push signup view already exists
                    return;
                }

                // Full-screen size for the root container, so the rules below place the view
                // against the whole content area rather than a wrapped box.
                WindowManager.LayoutParams params = new WindowManager.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

                Log.d(TAG, "insert push notifications signup view at: " + location);
                // Locations match ignoring case, e.g. "Bottom_Right" gets the right and bottom
                // alignment rules.
                RelativeLayout.LayoutParams viewParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                if (location.equalsIgnoreCase("top_right"))
                {
                    // -1 is RelativeLayout.TRUE, which turns the alignment rule on.
                    viewParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, -1);
                    viewParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, -1);
                }
                else if (location.equalsIgnoreCase("top_center"))
                {
                    viewParams.addRule(RelativeLayout.CENTER_HORIZONTAL, -1);
                    viewParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, -1);
                }
                else if (location.equalsIgnoreCase("bottom_left"))
                {
                    viewParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, -1);
                    viewParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, -1);
                }
                else if (location.equalsIgnoreCase("bottom_right"))
                {
                    viewParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, -1);
                    viewParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, -1);
                }
                else if (location.equalsIgnoreCase("bottom_center"))
                {
                    viewParams.addRule(RelativeLayout.CENTER_HORIZONTAL, -1);
                    viewParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, -1);
                }
                else
                {
                    viewParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, -1);
                    viewParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, -1);
                }

                // Cleared before creating the view so the next removal request for this view is
                // accepted.
                m_pushSignupRemoved = false;
                m_pushSignupView = new PushSignupView(activity);
                // Dismissals go through removePushSignupView with the by_user flag, which decides
                // whether push_keepclosed applies.
                m_pushSignupView.setListener(new PushSignupView.Listener()
                {
                    public void onViewDismissed(boolean by_user)
                    {
                        Log.d(TAG, "push: onViewDismissed, by user: " + by_user);
                        removePushSignupView(activity, by_user);
                    }
                });

                //fade in animation
                AlphaAnimation anim = new AlphaAnimation(0.0f, 1.0f);
                // One-second linear fade from transparent; fillAfter keeps the view opaque once
                // the animation ends.
                anim.setDuration(1000);
                anim.setInterpolator(new LinearInterpolator());
                anim.setFillAfter(true);

                // A fresh root is built for each insert and added with addContentView, so it sits
                // above the activity's existing content.
                m_pushRootView = new RelativeLayout(activity);
                m_pushRootView.addView(m_pushSignupView, viewParams);
                activity.addContentView(m_pushRootView, params);

                // Started after the view is attached to the window so the fade plays on screen.
                m_pushSignupView.startAnimation(anim);

                Log.d(TAG, "inserted push notifications signup view");
            }
        });
    }

    public static void removePushSignupView(final Activity activity, boolean by_user)
    {
        Log.d(TAG, "removePushSignupView");
        // No-op if no view exists or a removal is already underway; the flag is set here, before
        // the UI work is queued, to stop duplicate fades.
        if (m_pushSignupView != null && !m_pushSignupRemoved)
        {
            m_pushSignupRemoved = true;

            // Only a user dismissal can block reopening; a removal with by_user false leaves
            // reinsertion allowed.
            if (Enhance.getBooleanMetadata("fgl.enhance.push_keepclosed") && by_user)
                m_pushSignupNoReopen = true;

            activity.runOnUiThread(new Runnable()
            {
                public void run()
                {
                    //fade out animation
                    AlphaAnimation anim = new AlphaAnimation(1.0f, 0.0f);
                    // 200 ms linear fade to transparent; fillAfter keeps the view hidden until it
                    // is detached.
                    anim.setDuration(200);
                    anim.setInterpolator(new LinearInterpolator());
                    anim.setFillAfter(true);
                    anim.setAnimationListener(new AlphaAnimation.AnimationListener()
                    {
                        public void onAnimationEnd(Animation animation)
                        {
                            // The detach is posted to the UI thread's queue rather than done
                            // inside onAnimationEnd, so the view tree is not changed while the
                            // animation callback is still running.
                            new Handler().post(new Runnable()
                            {
                                public void run()
                                {
                                    try
                                    {
                                        // Fields are rechecked because this runs later than the
                                        // removal request.
                                        if (m_pushSignupView != null && m_pushRootView != null)
                                        {
                                            Log.d(TAG, "remove push notifications signup view");
                                            ViewGroup parent = (ViewGroup)(m_pushRootView.getParent());
                                            // The root was added with addContentView, so its
                                            // parent is the activity's content view.
                                            parent.removeView(m_pushRootView);
                                            m_pushSignupView.finalize();

                                            Log.d(TAG, "removed push notifications signup view");

                                            // Clearing both fields lets a later
                                            // insertPushSignupView build a new view, unless
                                            // reopening was blocked.
                                            m_pushRootView = null;
                                            m_pushSignupView = null;
                                        }
                                    }
                                    catch (Exception e)
                                    {
                                    }
                                }
                            });
                        }

                        public void onAnimationRepeat(Animation animation)
                        {
                        }

                        public void onAnimationStart(Animation animation)
                        {
                        }
                    });
                    m_pushSignupView.startAnimation(anim);
                }
            });
        }
    }

    static void setPushChannel(Context context, String channel)
    {
        // Makes the channel write-once per process; a null channel is ignored and does not set the
        // flag.
        if (m_pushChannelSet || channel == null)
        {
            return;
        }

        String market = Enhance.getAppMarket();

        Log.d(TAG, "setPushChannel: " + channel);

        // Case-insensitive: a null market or "googleplay" takes the else branch, "amazon" takes
        // the inner branch, and any other market does nothing.
        if (market != null && !market.equalsIgnoreCase("googleplay"))
        {
            if (market != null && market.equalsIgnoreCase("amazon"))
            {
                Log.d(TAG, "market is " + market + ", set channel to " + channel);
                // Flag set before the registrar calls, so a repeat call returns at the top even
                // while the status check is still running.
                m_pushChannelSet = true;
                FGLADMMessageHandler.setChannel(channel);
                PushSignupView.setChannel(channel);

                SharedPreferences.Editor editor = context.getSharedPreferences(Enhance.FGL_PREFERENCES_FILE,
                        Context.MODE_PRIVATE).edit();
                // commit writes the flag synchronously, so it is on disk before the status check
                // starts.
                editor.putBoolean("adsorb_optin_checked", true).commit();

                // Runs on its own thread and returns at once.
                upgradePushNotificationUser(context, channel);
            }
        }
        else
        {
            Log.d(TAG, "market is " + market + ", set channel to " + channel);
            m_pushChannelSet = true;
            FGLPushClientRegister.setChannel(channel);
            PushSignupView.setChannel(channel);

            SharedPreferences.Editor editor = context.getSharedPreferences(Enhance.FGL_PREFERENCES_FILE,
                    Context.MODE_PRIVATE).edit();
            editor.putBoolean("adsorb_optin_checked", true).commit();

            upgradePushNotificationUser(context, channel);
        }
    }

    static void upgradePushNotificationUser(final Context context, final String channel)
    {
        Log.d(TAG, "upgradePushNotificationUser, channel: " + channel);

        // The status lookups, including the server fetch, run here so the calling thread is not
        // blocked.
        new Thread()
        {
            public void run()
            {
                // Gives this thread a message queue so any Handler created on it by the calls
                // below has a looper; Looper.loop at the end then processes those messages.
                Looper.prepare();

                String market = Enhance.getAppMarket();
                // A null market is treated like "googleplay", matching the branch choice in
                // setPushChannel.
                if (market == null || market.equalsIgnoreCase("googleplay"))
                {
                    String status = FGLPushClientRegister.checkIfSignedUp(context, channel);
                    Log.d(TAG, "GCM push notification status: " + status + " for channel: " + channel);

                    // Both SUBSCRIBED and GETTOKEN (any case) record the opt-in as true; only
                    // GETTOKEN also asks for a new token.
                    if (status.equalsIgnoreCase("SUBSCRIBED") || status.equalsIgnoreCase("GETTOKEN"))
                    {
                        Log.d(TAG, "user has opted into the GCM push notifications for channel: " + channel);
                        SharedPreferences.Editor editor = context.getSharedPreferences(Enhance.FGL_PREFERENCES_FILE,
                                Context.MODE_PRIVATE).edit();
                        editor.putBoolean("adsorb_optin_pushnotif", true).commit();

                        if (status.equalsIgnoreCase("GETTOKEN"))
                        {
                            //already opted in, request a token again
                            Log.d(TAG, "request token");
                            FGLPushClientRegister.register(context, GCM_PUSH_PROJECT_ID);
                        }
                    }
                    else if (status.equalsIgnoreCase("UNSUBSCRIBED"))
                    {
                        Log.d(TAG, "user has opted out of the GCM push notifications for channel: " + channel);
                        SharedPreferences.Editor editor = context.getSharedPreferences(Enhance.FGL_PREFERENCES_FILE,
                                Context.MODE_PRIVATE).edit();
                        // An explicit unsubscribe stores false, overwriting any earlier opt-in.
                        editor.putBoolean("adsorb_optin_pushnotif", false).commit();
                    }
                    else
                    {
                        //ask the old push notifications system
                        Log.d(TAG, "ask the old notifications system");
                        try
                        {
                            // Fetches a per-device record keyed by the type-prefixed identifier
                            // from Fudi.get, the package name and the market.
                            DeviceSharedObject dso = DeviceSharedObject.getFromServer(Fudi.get(context), context.getPackageName(), market);
                            // Key to look for, e.g. channel "news" gives "notifynews"; matching
                            // below ignores case.
                            String notifyChannel = "notify" + channel;
                            // The record is used only when it came from the server; a null result
                            // or one without fromServer leaves preferences unchanged.
                            if (dso != null && dso.fromServer)
                            {
                                Log.d(TAG, "DSO received: " + dso.data);
                                boolean user_opted_in = false;
                                Map<String, Object> dsoData= dso.data;
                                Set<Map.Entry<String, Object>> mapValues = dsoData.entrySet();
                                Iterator<Map.Entry<String, Object>> itr = mapValues.iterator();
                                // Scans every entry instead of calling get because the key match
                                // ignores case; any matching entry whose string form equals "true"
                                // (any case) sets the flag, and later entries cannot clear it.
                                while(itr.hasNext())
                                {
                                    Map.Entry <String, Object> me = itr.next();
                                    if (me.getKey().equalsIgnoreCase(notifyChannel))
                                    {
                                        Object obj = me.getValue();
                                        if (obj != null)
                                        {
                                            try
                                            {
                                                String value = obj.toString();
                                                if (value.equalsIgnoreCase("true"))
                                                {
                                                    user_opted_in = true;
                                                }
                                            }
                                            catch (Exception e)
                                            {
                                            }
                                        }
                                    }
                                }

                                // Only an opt-in writes preferences and registers; a missing or
                                // non-true entry leaves the stored opt-in as it was.
                                if (user_opted_in)
                                {
                                    Log.d(TAG, "user was opted into the old notifications, auto opt-in to GCM for channel " + channel);
                                    SharedPreferences.Editor editor = context.getSharedPreferences(Enhance.FGL_PREFERENCES_FILE,
                                            Context.MODE_PRIVATE).edit();
                                    editor.putBoolean("adsorb_optin_pushnotif", true).commit();
                                    FGLPushClientRegister.register(context, GCM_PUSH_PROJECT_ID);
                                }
                            }
                        }
                        catch (Exception e)
                        {
                            // Any failure in the fetch or scan is logged and the user's opt-in
                            // stays unchanged.
                            Log.d(TAG, "exception getting DSO: " + e.toString());
                        }
                    }
                }
                else if (market != null && market.equalsIgnoreCase("amazon"))
                {
                    // Same status handling as the branch above, but through the Amazon message
                    // handler, which registers without a project id.
                    String status = FGLADMMessageHandler.checkIfSignedUp(context, channel);
                    Log.d(TAG, "Amazon push notification status: " + status + " for channel: " + channel);

                    if (status.equalsIgnoreCase("SUBSCRIBED") || status.equalsIgnoreCase("GETTOKEN"))
                    {
                        Log.d(TAG, "user has opted into the Amazon push notifications for channel: " + channel);
                        SharedPreferences.Editor editor = context.getSharedPreferences(Enhance.FGL_PREFERENCES_FILE,
                                Context.MODE_PRIVATE).edit();
                        editor.putBoolean("adsorb_optin_pushnotif", true).commit();

                        if (status.equalsIgnoreCase("GETTOKEN"))
                        {
                            //already opted in, request a token again
                            Log.d(TAG, "request token");
                            FGLADMMessageHandler.register(context);
                        }
                    }
                    else if (status.equalsIgnoreCase("UNSUBSCRIBED"))
                    {
                        Log.d(TAG, "user has opted out of the Amazon push notifications for channel: " + channel);
                        SharedPreferences.Editor editor = context.getSharedPreferences(Enhance.FGL_PREFERENCES_FILE,
                                Context.MODE_PRIVATE).edit();
                        editor.putBoolean("adsorb_optin_pushnotif", false).commit();
                    }
                    else
                    {
                        //check whether auto opt-in is configured in the manifest metadata
                        boolean amazon_autouser_optin = false;
                        try
                        {
                            PackageManager pm = context.getPackageManager();
                            // Reads the app's own manifest metadata; any failure leaves auto
                            // opt-in false.
                            ApplicationInfo ai = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA | PackageManager.GET_ACTIVITIES);
                            if (ai.metaData != null)
                                amazon_autouser_optin = ai.metaData.getBoolean("fgl.adsorb.amazon_push_optin");
                        }
                        catch (Exception e)
                        {
                        }

                        Log.d(TAG, "user not registered to Amazon push notifications yet, auto opt-in: " + amazon_autouser_optin);
                        // With auto opt-in off, an unregistered user stays unregistered and
                        // nothing is stored.
                        if (amazon_autouser_optin)
                        {
                            SharedPreferences.Editor editor = context.getSharedPreferences(Enhance.FGL_PREFERENCES_FILE,
                                    Context.MODE_PRIVATE).edit();
                            editor.putBoolean("adsorb_optin_pushnotif", true).commit();
                            FGLADMMessageHandler.register(context);
                        }
                    }
                }

                // Blocks to process the thread's message queue and returns only if the looper is
                // quit, so this thread stays alive after the status check.
                Looper.loop();
            }
        }.start();
    }

    /**
     * The channel that push notifications are posted on. From Android 8 on a notification must
     * name an existing channel; creating it again leaves the existing one in place.
     */
    static String notificationChannelId(Context context)
    {
        // Below Android 8 nothing is created, but the same id is still returned, so callers can
        // use it on every version.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel("enhance_push_channel", "Push Notifications", NotificationManager.IMPORTANCE_DEFAULT));
        }
        return "enhance_push_channel";
    }
}
