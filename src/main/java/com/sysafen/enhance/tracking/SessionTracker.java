/*
 * Keeps the current session as a boot impression of type "e_boot" and creates child impressions
 * linked to it. Each createNewSession call builds a new SessionTracker, whose constructor sends
 * the boot request through ImpressionTracker, and replaces the static instance with it.
 * logImpression and logImpressionWithListener create ImpressionTrackers that reuse the session's
 * package data and advertising id and take the session as parent, so their requests include the
 * session's eventId once it has arrived.
 */
package com.sysafen.enhance.tracking;

import android.content.Context;

import org.json.JSONObject;

public class SessionTracker extends ImpressionTracker {
    /**
     * Null until the first createNewSession call, and replaced on every later call.
     */
    static SessionTracker _instance;
    
    public static SessionTracker getInstance() {
         return _instance;
    }
    
    /**
     * Sends the boot impression with string1 set to "unknown".
     */
    public static SessionTracker createNewSession(Context context,
            String packageName, 
            String packageVersionName,
            int packageVersionCode,
            String packageEnhanceId,
            String userId,
            ImpressionEventListener listener) {
        
        _instance = new SessionTracker(context, packageName, packageVersionName, packageVersionCode, packageEnhanceId, userId, listener);
        return _instance;
    }

    /**
     * Same as the other overload, except that activityName is sent as string1.
     */
    public static SessionTracker createNewSession(Context context,
            String packageName, 
            String packageVersionName,
            int packageVersionCode,
            String packageEnhanceId,
            String userId,
            String activityName,
            ImpressionEventListener listener) {
        
        _instance = new SessionTracker(context, packageName, packageVersionName, packageVersionCode, packageEnhanceId, userId, activityName, listener);
        return _instance;
    }

    /**
     * Always returns the text of an empty JSON object, "{}", which is sent as the boot
     * impression's meta parameter.
     */
    static String deviceData(Context context) {
        JSONObject dataObject = new JSONObject();

        return dataObject.toString();
    }
    
    /**
     * Application context, handed to each child impression.
     */
    Context _appContext;
    
    protected SessionTracker(Context context,
            String packageName, 
            String packageVersionName,
            int packageVersionCode,
            String packageEnhanceId,
            String userId,
            ImpressionEventListener listener) {
        
        // The parent is null, so the boot request has no parent parameter, and the null int1,
        // int2, string2 and string3 values are omitted.
        super(context.getApplicationContext(), packageName, packageVersionName, packageVersionCode, packageEnhanceId,
                "e_boot",  //eventType
                "unknown",  //string1
                null,  //string2
                null,  //string3
                deviceData(context),
                null,
                null,
                userId,
                null,
                listener);

        // Assigned after super returns, by which point store has already started the boot request.
        _appContext = context.getApplicationContext();
    }

    protected SessionTracker(Context context,
            String packageName, 
            String packageVersionName,
            int packageVersionCode,
            String packageEnhanceId,
            String userId,
            String activityName,
            ImpressionEventListener listener) {
        
        super(context.getApplicationContext(), packageName, packageVersionName, packageVersionCode, packageEnhanceId,
                "e_boot",  //eventType
                activityName,  //string1
                null,  //string2
                null,  //string3
                deviceData(context),
                null,
                null,
                userId,
                null,
                listener);

        _appContext = context.getApplicationContext();
    }

    /**
     * The child's request starts in its constructor. If this session has no eventId yet, the child
     * is sent without a parent parameter.
     */
    public ImpressionTracker logImpression(String eventType, 
            String string1, String string2, String string3, 
            String meta, String int1, String int2) {
        return new ImpressionTracker(_appContext, 
                impPackageName, impPackageVersionName, impPackageVersionCode, impPackageEnhanceId, 
                eventType, string1, string2, string3, meta, int1, int2, advertisingId, this, null);
    }
    
    /**
     * Same as logImpression, but the given listener is told when the child impression receives its
     * own id.
     */
    public ImpressionTracker logImpressionWithListener(String eventType, 
            String string1, String string2, String string3, 
            String meta, String int1, String int2,
            ImpressionEventListener listener) {
        return new ImpressionTracker(_appContext, 
                impPackageName, impPackageVersionName, impPackageVersionCode, impPackageEnhanceId, 
                eventType, string1, string2, string3, meta, int1, int2, advertisingId, this, listener);
    }

}
