/*
 * Tracks app sessions and usage analytics through a root SessionTracker and a per-session
 * ImpressionTracker, and passes logged events on to registered observers. initialize builds the
 * root tracker; its callback marks it running, sends a one-time install event and starts the first
 * session. onSessionStarted and onSessionStopped do nothing until that callback has run. Starting
 * opens a session impression when needed and runs a daily and monthly activity check that re-posts
 * itself on a main-thread Handler every ten minutes while an activity is in the foreground;
 * stopping cancels that schedule and sends a one-time referrer event. The one-time flags and
 * activity counters persist in the Enhance shared preferences.
 */
package com.sysafen.enhance.tracking;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Handler;
import android.os.Looper;

import com.sysafen.enhance.Enhance;
import com.sysafen.enhance.Log;
import com.sysafen.enhance.referral.ReferralReceiver;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class EnhanceEvent
{
    private static final String TAG = "enhance.sdk.EnhanceEvent";

    /**
     * Lazily created by getInstance and shared by every caller afterwards.
     */
    private static EnhanceEvent m_instance;

    /**
     * Root tracker from initialize; stays null if initialize threw, which turns session start and
     * stop into no-ops.
     */
    private SessionTracker m_rootTracker;
    /**
     * Tracker for the current session; null until the first e_session_start impression, so session
     * and analytics events are dropped before then.
     */
    private ImpressionTracker m_sessionTracker;
    /**
     * Set only inside the root tracker's impression callback, not when createNewSession returns.
     */
    private boolean m_rootTrackerRunning;
    /**
     * Wall-clock start of the current session tracker; 0 means none has been opened yet.
     */
    private long m_sessionStartTimeMillis;

    private List<EnhanceEventObserver> m_eventObservers = new ArrayList<EnhanceEventObserver>();

    /**
     * Bound to the main looper so the ten-minute analytics re-check runs on the UI thread;
     * stopAnalytics clears every callback posted here.
     */
    private Handler analyticsHandler = new Handler(Looper.getMainLooper());

    public static EnhanceEvent getInstance()
    {
        if (m_instance == null)
        {
            m_instance = new EnhanceEvent();
        }

        return m_instance;
    }

    /**
     * Ignores an observer already registered (by equals), so each one is notified once per event.
     */
    public void addObserver(EnhanceEventObserver o)
    {
        try
        {
            if (!m_eventObservers.contains(o))
                m_eventObservers.add(o);
        }
        catch (Exception ex)
        {
            Log.d(TAG, "exception adding observer: " + ex.toString(), ex);
        }
    }

    public void removeObserver(EnhanceEventObserver o)
    {
        try
        {
            if (m_eventObservers.contains(o))
                m_eventObservers.remove(o);
        }
        catch (Exception ex)
        {
            Log.d(TAG, "exception removing observer: " + ex.toString(), ex);
        }
    }

    /**
     * Any failure here, such as the package lookup throwing, is caught and logged, leaving
     * m_rootTracker null.
     */
    public void initialize(final String inTrackingId)
    {
        try
        {
            Log.d(TAG, "initialize session");

            Context context = Enhance.getApplicationContext();

            String appId = context.getPackageName();
            String injectionId = Enhance.getStringMetadata("fgl.enhance.injection.id");

            PackageInfo pinfo = context.getPackageManager().getPackageInfo(appId, 0);

            m_rootTracker = SessionTracker.createNewSession(
                    context,
                    appId,
                    pinfo.versionName,
                    pinfo.versionCode,
                    injectionId,
                    inTrackingId,
                    "",
                    new ImpressionTracker.ImpressionEventListener()
                    {
                        @Override
                        public void onImpressionIdReceived()
                        {
                            Log.d(TAG, "events initialized");

                            // From here on onSessionStarted and onSessionStopped are allowed to
                            // act.
                            m_rootTrackerRunning = true;

                            // check if the install has been tracked before
                            if (!Enhance.getEnhancePreferences().getBoolean("install_tracked", false))
                            {
                                // The install flag is written only in the success callback, so if
                                // this send never completes the install event is tried again on
                                // the next initialize.
                                m_rootTracker.logImpressionWithListener(
                                        "e_install",
                                        null, null, null, null, null, null,
                                        new ImpressionTracker.ImpressionEventListener()
                                        {
                                            @Override
                                            public void onImpressionIdReceived()
                                            {
                                                Log.d(TAG, "install event sent successfully");

                                                // Update the shared preferences to not send install event again
                                                SharedPreferences prefs = Enhance.getEnhancePreferences();
                                                prefs.edit().putBoolean("install_tracked", true).commit();
                                            }
                                        }
                                );
                            }
                            else
                            {
                                Log.d(TAG, "install event already sent");
                            }

                            // Opens the first session immediately once the root tracker is ready,
                            // without waiting for a lifecycle call.
                            onSessionStarted();
                        }
                    }
            );
        }
        catch (Exception ex)
        {
            Log.d(TAG, "exception calling SessionTracker.createNewSession: " + ex.toString());
        }
    }

    // starts a new session if none was tracked yet or the last one began at least 5 minutes ago
    public void onSessionStarted()
    {
        // Both checks are needed: the tracker exists as soon as createNewSession returns, but is
        // only usable after its callback.
        if (m_rootTracker == null || m_rootTrackerRunning == false)
            return;

        long now = System.currentTimeMillis();

        // 300 * 1000 is 300000 ms; the gap is measured from the last session start, not from the
        // last stop, so a start at 4 minutes reuses the tracker and one at 5 minutes replaces it.
        if (m_sessionStartTimeMillis == 0 || ((now - m_sessionStartTimeMillis) >= 300 * 1000))
        {
            Log.d(TAG, "track new session");

            m_sessionStartTimeMillis = now;

            // Replaces m_sessionTracker, so later logSessionEvent calls and analytics events go to
            // the new session impression.
            m_sessionTracker = m_rootTracker.logImpression("e_session_start", "fgl", "fgl_managed", null, null, "2", null);
        }

        // Runs on every start, even when the session is reused, so the activity check happens on
        // each return to the app.
        startAnalytics();
    }

    public void onSessionStopped()
    {
        if (m_rootTracker == null || m_rootTrackerRunning == false)
            return;

        Context context = Enhance.getApplicationContext();

        // Cancels the pending ten-minute re-check before anything else, even when no referral is
        // found.
        stopAnalytics();

        if (context != null)
        {
            // The referrer event is only considered when the stored referral data is non-empty and
            // has a non-null "tag" entry.
            Map<String, String> dict = ReferralReceiver.retrieveReferral(context);
            if (dict != null && dict.size() != 0)
            {
                String tag = null;
                if (dict.containsKey("tag"))
                    tag = dict.get("tag");

                if (tag != null)
                {
                    // Check if this has been tracked before
                    if (!Enhance.getEnhancePreferences().getBoolean("referrer_tracked", false))
                    {
                        // Observers are told before the send and again each time this path runs
                        // until the flag is written, since the flag is set only on the success
                        // callback.
                        logToObservers("e_referrer", tag, "", "", "");

                        // Track the referrer impression with a callback to
                        // update the shared preferences to not send referrer event again
                        m_rootTracker.logImpressionWithListener(
                                "e_referrer",
                                tag, null, null, null, null, null,
                                new ImpressionTracker.ImpressionEventListener()
                                {
                                    @Override
                                    public void onImpressionIdReceived()
                                    {
                                        Log.d(TAG, "referrer event sent successfully");

                                        // Update the shared preferences to not send referrer event again
                                        SharedPreferences prefs = Enhance.getEnhancePreferences();
                                        prefs.edit().putBoolean("referrer_tracked", true).commit();
                                    }
                                }
                        );
                    }
                    else
                    {
                        Log.d(TAG, "referrer event already sent");
                    }
                }
            }
        }
    }

    /**
     * Each overload sends the same values to the session tracker and to the observers, padding
     * unused slots with ""; nothing is sent or observed while m_sessionTracker is null.
     */
    public void logSessionEvent(String inEventId, String inStringParam1)
    {
        if (m_sessionTracker != null)
        {
            Log.d(TAG, "log session event " + inEventId + " with stringParam1: " + inStringParam1);
            m_sessionTracker.logEvent(inEventId, inStringParam1, "", "", "");
            logToObservers(inEventId, inStringParam1, "", "", "");
        }
    }

    public void logSessionEvent(String inEventId, String inStringParam1, String inStringParam2)
    {
        if (m_sessionTracker != null)
        {
            Log.d(TAG, "log session event " + inEventId + " with stringParam1: " + inStringParam1 + ", stringParam2: " + inStringParam2);
            m_sessionTracker.logEvent(inEventId, inStringParam1, inStringParam2, "", "");
            logToObservers(inEventId, inStringParam1, inStringParam2, "", "");
        }
    }

    /**
     * Integer parameters are passed on as decimal strings, e.g. 5 becomes "5".
     */
    public void logSessionEvent(String inEventId, String inStringParam1, String inStringParam2, int inIntParam1)
    {
        if (m_sessionTracker != null)
        {
            Log.d(TAG, "log session event " + inEventId + " with stringParam1: " + inStringParam1 + ", stringParam2: " + inStringParam2 + ", intParam1: " + inIntParam1);
            m_sessionTracker.logEvent(inEventId, inStringParam1, inStringParam2, Integer.toString(inIntParam1), "");
            logToObservers(inEventId, inStringParam1, inStringParam2, Integer.toString(inIntParam1), "");
        }
    }

    public void logSessionEvent(String inEventId, String inStringParam1, String inStringParam2, int inIntParam1, int inIntParam2)
    {
        if (m_sessionTracker != null)
        {
            Log.d(TAG, "log session event " + inEventId + " with stringParam1 " + inStringParam1 + ", stringParam2: " + inStringParam2 + ", intParam1: " + inIntParam1 + ", intParam2: " + inIntParam2);
            m_sessionTracker.logEvent(inEventId, inStringParam1, inStringParam2, Integer.toString(inIntParam1), Integer.toString(inIntParam2));
            logToObservers(inEventId, inStringParam1, inStringParam2, Integer.toString(inIntParam1), Integer.toString(inIntParam2));
        }
    }

    /**
     * Observers are called synchronously in registration order on the caller's thread; an observer
     * must not add or remove observers from logEvent, because the list is iterated directly.
     */
    private void logToObservers(String inEventId, String inStringParam1, String inStringParam2, String inIntParam1, String inIntParam2)
    {
        for (EnhanceEventObserver e : m_eventObservers)
        {
            e.logEvent(inEventId, inStringParam1, inStringParam2, inIntParam1, inIntParam2);
        }
    }

    /**
     * The check itself posts the next run, so starting here starts the ten-minute cycle.
     */
    private void startAnalytics()
    {
        Context context = Enhance.getApplicationContext();

        // Log the analytic event immediately
        checkAndLogAnalyticEvents();
    }

    private void stopAnalytics()
    {
        try
        {
            // A null token removes all pending callbacks and messages on this handler, i.e. every
            // scheduled re-check.
            analyticsHandler.removeCallbacksAndMessages(null);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Logs an active_day event at most once per calendar date and an active_month event at most
     * once per 30 days, tracking a streak of consecutive active days; all state is read from and
     * written back to preferences.
     */
    private void checkAndLogAnalyticEvents()
    {
        Log.d(TAG, "[Analytics] logDauAnalyticEvent");

        SharedPreferences prefs = Enhance.getEnhancePreferences();

        long currentUTCTimeStamp = System.currentTimeMillis();
        // The date string uses the device's default time zone, so "day" boundaries follow local
        // midnight.
        String currentUTCDate = parseTimestampToDate(currentUTCTimeStamp);

        long lastDauTimestamp = prefs.getLong("enh_analytics" + ".lastDauTimestamp", 0);
        int consecutiveDays = prefs.getInt("enh_analytics" + ".consecutiveDays", 0);
        long lastMauTimestamp = prefs.getLong("enh_analytics" + ".lastMauTimestamp", 0);
        long firstLaunchTimestamp = prefs.getLong("enh_analytics" + ".firstLaunchTimestamp", 0);

        // First run records now as the install reference, making daySinceInstall 0 on that day.
        if (firstLaunchTimestamp == 0)
        {
            firstLaunchTimestamp = currentUTCTimeStamp;
            prefs.edit().putLong("enh_analytics" + ".firstLaunchTimestamp", firstLaunchTimestamp).commit();
        }

        // Whole days since first launch, e.g. first launch on day N and now on day N+3 gives 3.
        int daySinceInstall = daysBetween(currentUTCDate, parseTimestampToDate(firstLaunchTimestamp));

        // Check if it is a new day or it's been too long since the last DAU timestamp
        if (lastDauTimestamp == 0
                || !currentUTCDate.equals(parseTimestampToDate(lastDauTimestamp))
                || (currentUTCTimeStamp - lastDauTimestamp) > 24 * 60 * 60 * 1000)
        {
            // A first-ever DAU counts as following on from the day before so the streak starts at
            // 1; otherwise it is the day gap to the last active day.
            int lastDateDiff = lastDauTimestamp == 0 ? 1 : daysBetween(currentUTCDate, parseTimestampToDate(lastDauTimestamp));
            // Example: consecutiveDays 3 with last activity yesterday (gap 1) gives 4; a gap of 2
            // or more resets it to 1.
            int streak = 1;
            if (lastDateDiff == 1) {
                streak = consecutiveDays + 1;
            }
            prefs.edit().putInt("enh_analytics" + ".consecutiveDays", streak).commit();
            consecutiveDays = streak;

            // Log DAU event
            logDauAnalyticEvent(currentUTCDate, consecutiveDays, daySinceInstall);

            // Stored only after the event is logged, so a crash before this line re-sends it on
            // the next check.
            prefs.edit().putLong("enh_analytics" + ".lastDauTimestamp", currentUTCTimeStamp).commit();
        }

        // Check if it's been too long since the last MAU timestamp
        if (lastMauTimestamp == 0 || (currentUTCTimeStamp - lastMauTimestamp) > 30L * 24 * 60 * 60 * 1000)
        {
            // Log MAU event
            logMauAnalyticEvent(currentUTCDate);

            // The MAU window above is written as 30L so 30 days in ms (2,592,000,000) is computed
            // as a long, since it exceeds the int range.
            prefs.edit().putLong("enh_analytics" + ".lastMauTimestamp", currentUTCTimeStamp).commit();
        }

        // Re-checks only if an activity is in the foreground at fire time; otherwise the cycle
        // ends until the next onSessionStarted.
        analyticsHandler.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                // Check again in 10 minutes
                if (Enhance.getForegroundActivity() != null)
                {
                    checkAndLogAnalyticEvents();
                }
            }
        }, 10 * 60 * 1000);
    }

    /**
     * Dropped silently when no session tracker exists, though the caller still records the DAU
     * timestamp and streak.
     */
    private void logDauAnalyticEvent(String currentUTCDate, int consecutiveDays, int daySinceInstall)
    {
        if (m_sessionTracker != null)
        {
            // The streak and day count are sent as decimal strings in the two integer slots.
            m_sessionTracker.logEvent("active_day", currentUTCDate, "", consecutiveDays + "", daySinceInstall + "");
        }
    }

    private void logMauAnalyticEvent(String currentUTCDate)
    {
        if (m_sessionTracker != null)
        {
            m_sessionTracker.logEvent("active_month", currentUTCDate, "", "", "");
        }
    }

    /**
     * yyyyMMdd strings of the same length compare and parse consistently with daysBetween.
     */
    private String parseTimestampToDate(long timestamp)
    {
        return parseTimestampToDate(timestamp, "yyyyMMdd");
    }

    private String parseTimestampToDate(long timestamp, String format)
    {
        // A new formatter per call, using the default time zone and locale; SimpleDateFormat
        // instances are not thread-safe to share.
        SimpleDateFormat formatter = new SimpleDateFormat(format);
        return formatter.format(new Date(timestamp));
    }

    /**
     * Returns d1 minus d2 in whole days, rounded, so a daylight-saving change still counts one
     * day as 1; returns 0 if either date fails to parse.
     */
    private int daysBetween(String d1, String d2)
    {
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");
        int days;
        try
        {
            Date date1 = format.parse(d1);
            Date date2 = format.parse(d2);
            // Both dates parse to local midnight, so the difference is a whole number of days
            // except across a daylight-saving change.
            long diff = date1.getTime() - date2.getTime();
            // 1000*60*60*24 is 86400000 ms per day; a day across a daylight-saving change is an
            // hour shorter or longer.
            days = (int) Math.round(diff / (1000.0 * 60 * 60 * 24));
        }
        catch (ParseException e)
        {
            e.printStackTrace();
            return 0;
        }

        return days;
    }

    //--- public interfaces ----------------------------------------------------------------------------------------------------------------------------------------------

    public interface EnhanceEventObserver
    {
        /**
         * Integer values arrive already converted to strings, and unused slots are "".
         */
        void logEvent(String inEventId, String inStringParam1, String inStringParam2, String inIntParam1, String inIntParam2);
    }
}
