/*
 * Records one impression with a tracking server, then sends follow-up events tied to the id the
 * server assigns to it. The constructor captures device, package and impression data and calls
 * store, which builds a GET URL and runs ImpressionStorageTask off the main thread. When the JSON
 * response carries an eventId, impressionStorageCallback keeps the id, marks the impression
 * STORED, notifies the listener and flushes events queued meanwhile. logEvent queues events until
 * STORED and afterwards sends each one at once through EventStorageTask, passing this impression's
 * eventId as the parent parameter.
 */
package com.sysafen.enhance.tracking;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;

import com.sysafen.enhance.Enhance;
import com.sysafen.enhance.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONObject;

public class ImpressionTracker {
    /**
     * Called from onPostExecute, so on the main thread, once the server has returned a parsable
     * event id.
     */
    public interface ImpressionEventListener {
        public void onImpressionIdReceived();
    }
    
    /**
     * PENDING is set by the constructor and store moves it to SENDING. The callback sets STORED
     * when an id is parsed or FAILED when parsing fails. A null response, from no network or a
     * request error, leaves the status at SENDING.
     */
    public enum ImpressionStorageStatus {
        PENDING,
        SENDING,
        STORED,
        FAILED
    }
    
    protected static final String TRACKING_SERVER_SCHEME = "https";
    protected static final String TRACKING_SERVER_HOST = "collect.tracking.example";
    protected static final String TRACKING_EVENT_LOG_PATH = "log-event";

    /**
     * Stays 0 until the server responds. Child impressions treat 0 as no id yet, and events send
     * this value as their parent parameter.
     */
    protected long eventId;
    protected ImpressionStorageStatus status;
    /**
     * Read only in store, and only when the parent's own eventId is non-zero.
     */
    protected ImpressionTracker parent;
    
    // Impression-level data that is sent
    protected String impDeviceType;
    protected String impDeviceManufacturer;
    protected String impDeviceModel;
    protected String impDeviceProductCode;
    protected String impDeviceOsVersion;
    protected String impPackageName;
    protected String impPackageVersionName;
    protected int impPackageVersionCode;
    protected String impPackageEnhanceId;
    protected String impConnectionType;
    protected boolean impAppInForeground;
    protected String impEventType;
    protected String impString1;
    protected String impString2;
    protected String impString3;
    protected String impInt1;
    protected String impInt2;
    protected String advertisingId;
    protected String meta;

    // Private local data
    protected Context appContext;
    protected ImpressionEventListener listener;

    static private final String TAG = "enhance.sdk.ImpressionTracker";

    /**
     * Snapshot taken when an event is logged, so a queued event reports the connection type and
     * foreground state from logging time rather than from flush time.
     */
    class QueuedEventData {
        // Impression-level data that is sent
        public String connectionType;
        public boolean appInForeground;
        public String eventType;
        public String stringParam1;
        public String stringParam2;
        public String intParam1AsString;
        public String intParam2AsString;
    }
    
    /**
     * Inner class that reads the outer tracker's status, device fields and eventId when deciding
     * whether to queue an event and when building its request.
     */
    class QueuedEventTracker {
        /**
         * Null until the first event is queued, and reset to null by flushQueue.
         */
        public Queue<QueuedEventData> queuedEvents;
        
        public void logEvent(String eventType, String stringParam1, String stringParam2,
        		String intParam1AsString, String intParam2AsString) {
        	
        	// Captured before the status check so that queued events and immediately sent events
        	// both carry the state at call time.
        	String connectionType = Enhance.getNetworkType();
        	boolean appInForeground = Enhance.isApplicationInForeground();
        	
            // Any status other than STORED queues the event: PENDING, SENDING and FAILED all do.
            // Queued events leave only through flushQueue, which runs after a successful id
            // response.
            if (status != ImpressionStorageStatus.STORED) {
                if (queuedEvents == null) {
                    queuedEvents = new LinkedBlockingQueue<QueuedEventData>();
                }
                                
                // Queue the event data
                QueuedEventData eventData = new QueuedEventData();
                
                eventData.connectionType = connectionType;
                eventData.appInForeground = appInForeground;
                
                eventData.eventType = eventType;
                eventData.stringParam1 = stringParam1;
                eventData.stringParam2 = stringParam2;
                eventData.intParam1AsString = intParam1AsString;
                eventData.intParam2AsString = intParam2AsString;
                queuedEvents.add(eventData);
                Log.d(TAG, "Queued event: " + eventType + " [" + stringParam1 + ", " + stringParam2 + ", " + intParam1AsString + ", " + intParam2AsString + "]");
                
                return;
            }

            send(connectionType, eventType, appInForeground, stringParam1, stringParam2, intParam1AsString, intParam2AsString);
        }
        
        /**
         * Builds the same base URL and device and package parameters as store, but uses the
         * per-event connection type and foreground flag. An empty string means an extra parameter
         * is left out, so callers pass "" rather than null for unused parameters. The request then
         * gets userId and this impression's eventId as parent and runs as a fire-and-forget
         * EventStorageTask.
         */
        private void send(String connectionType, String eventType, boolean appInForeground, 
        		String stringParam1, String stringParam2, String intParam1AsString, String intParam2AsString)
		{
            // Create the event request
            Uri.Builder builder = new Uri.Builder();
            builder.scheme(TRACKING_SERVER_SCHEME);
            builder.authority(TRACKING_SERVER_HOST);
            builder.appendPath(TRACKING_EVENT_LOG_PATH);
            
            // Add the query parameters
            builder.appendQueryParameter("deviceType", impDeviceType);
            builder.appendQueryParameter("deviceManufacturer", impDeviceManufacturer);
            builder.appendQueryParameter("deviceModel", impDeviceModel);
            builder.appendQueryParameter("deviceProductCode", impDeviceProductCode);
            builder.appendQueryParameter("deviceOsVersion", impDeviceOsVersion);

            builder.appendQueryParameter("packageName", impPackageName);
            builder.appendQueryParameter("versionName", impPackageVersionName);
            builder.appendQueryParameter("versionCode", Integer.toString(impPackageVersionCode));
            builder.appendQueryParameter("enhanceId", impPackageEnhanceId);
            builder.appendQueryParameter("connectionType", connectionType);
            builder.appendQueryParameter("appInForeground", String.valueOf(appInForeground));
            
    		builder.appendQueryParameter("eventType", eventType);

            // Used only for the log line. For example, stringParam1 "a" with the other three empty
            // gives " a", which is logged as "Sending event: x [ a ]".
            String paramsToDisplay = "";
            
            // Add the extra logging parameters, if we have them
            if (!stringParam1.equals("")) {
                builder.appendQueryParameter("string1", stringParam1);
  
                paramsToDisplay += " " + stringParam1;
            }
            
            if (!stringParam2.equals("")) {
                builder.appendQueryParameter("string2", stringParam2);
                
                paramsToDisplay += " " + stringParam2;
            }
            
            if (!intParam1AsString.equals("")) {
                builder.appendQueryParameter("int1", intParam1AsString);
                
                paramsToDisplay += " " + intParam1AsString;
            }
            
            if (!intParam2AsString.equals("")) {
                builder.appendQueryParameter("int2", intParam2AsString);
                
                paramsToDisplay += " " + intParam2AsString;
            }
            
            if (paramsToDisplay.equals("")) {
            	Log.d(TAG, "Sending event: " + eventType);
            }
            else {
            	Log.d(TAG, "Sending event: " + eventType + " [" + paramsToDisplay + " ]");
            }

            // The userId parameter of an event request maps to the advertising id of the device
            builder.appendQueryParameter("userId", advertisingId);
    		
            // Add the parent id
    		builder.appendQueryParameter("parent", String.valueOf(eventId));
            
            // Create the query task
            new EventStorageTask().execute(new String[]{builder.build().toString()});
		}
        
        /**
         * Called from impressionStorageCallback after eventId and status have been set, so each
         * drained event is sent with the new id as its parent. Events are sent in the order they
         * were logged, and each one starts its own task.
         */
        public void flushQueue() {
            if (queuedEvents != null) {
                Log.d(TAG, "Flushing queued events");

                while (queuedEvents.size() > 0) {
                    // Pull the next event off the queue
                    QueuedEventData nextEvent = queuedEvents.poll();
                    
                    send(nextEvent.connectionType, nextEvent.eventType, nextEvent.appInForeground, 
                    		nextEvent.stringParam1, nextEvent.stringParam2, 
                    		nextEvent.intParam1AsString, nextEvent.intParam2AsString);                    
                }
            }

            // Runs even when no queue existed, so a later queued event starts a fresh queue.
            queuedEvents = null;
        }
    }
    
    /**
     * One tracker per impression, sharing this impression's status and eventId.
     */
    protected QueuedEventTracker events = new QueuedEventTracker();
    
    /**
     * Constructing the object starts the network request, because store is called at the end.
     * Optional values passed as null are left out of the request. If reading the Build fields
     * throws, the error is printed and those device fields stay null.
     */
    public ImpressionTracker(Context context,
            String packageName, 
            String packageVersionName,
            int packageVersionCode,
            String packageEnhanceId,
            String eventType, 
            String string1, 
            String string2, 
            String string3,
            String metaAsString, 
            String int1,
            String int2, 
            String userId,
            ImpressionTracker parent,
                    
            ImpressionEventListener listener) {

        // Read the device info; failures are logged and ignored
        try {
        	impDeviceManufacturer = Build.MANUFACTURER;
        	impDeviceModel = Build.MODEL;
        	impDeviceProductCode = Build.PRODUCT;
        	impDeviceOsVersion = Build.VERSION.RELEASE;
        } catch (Exception e) {
        	e.printStackTrace();
        } 
        catch (Error er) {
        	er.printStackTrace();
        }

    	// Account-level data
        appContext = context;
        impDeviceType = Enhance.getDeviceType();

        // Package-level data.
        impPackageName = packageName;
        impPackageVersionName = packageVersionName;
        impPackageVersionCode = packageVersionCode;
        impPackageEnhanceId = packageEnhanceId;

        // Device-level data
        impConnectionType = Enhance.getNetworkType();
        impAppInForeground = Enhance.isApplicationInForeground();
        
        // Impression-level data
        impEventType = eventType;
        impString1 = string1;
        impString2 = string2;
        impString3 = string3;
        impInt1 = int1;
        impInt2 = int2;
        this.advertisingId = userId;
        this.meta = metaAsString;
        
        // No event ID until the server responds
        this.eventId = 0;

        // store proceeds only from PENDING, so this must be set before the call below.
        this.status = ImpressionStorageStatus.PENDING;        
        this.parent = parent;
        
        this.listener = listener;
        
        // Called last so that every field used in the URL has already been assigned.
        store();
    }
	
	/**
	 * Public entry point; whether the event is queued or sent depends on the status at call time.
	 */
	public void logEvent(String event, String stringParam1, String stringParam2,
			String intParam1AsString, String intParam2AsString) {
    	events.logEvent(event, stringParam1, stringParam2, intParam1AsString, intParam2AsString);
	}

    /**
     * One-shot guard: after the first call the status is no longer PENDING, so later calls return
     * without sending.
     */
    protected void store() {
        if (status != ImpressionStorageStatus.PENDING) {
            return;
        }

        // Set before the task starts, so a repeated call returns early even while the request is
        // still in flight.
        status = ImpressionStorageStatus.SENDING;

        // Create the impression request to the server
        Uri.Builder builder = new Uri.Builder();
        builder.scheme(TRACKING_SERVER_SCHEME);
        builder.authority(TRACKING_SERVER_HOST);
        builder.appendPath(TRACKING_EVENT_LOG_PATH);
        
        // Add account category and event data to query string
        builder.appendQueryParameter("deviceType", impDeviceType);
        builder.appendQueryParameter("deviceManufacturer", impDeviceManufacturer);
        builder.appendQueryParameter("deviceModel", impDeviceModel);
        builder.appendQueryParameter("deviceProductCode", impDeviceProductCode);
        builder.appendQueryParameter("deviceOsVersion", impDeviceOsVersion);

        builder.appendQueryParameter("packageName", impPackageName);
        builder.appendQueryParameter("versionName", impPackageVersionName);
        builder.appendQueryParameter("versionCode", Integer.toString(impPackageVersionCode));
        builder.appendQueryParameter("enhanceId", impPackageEnhanceId);
        
        builder.appendQueryParameter("connectionType", impConnectionType);
        builder.appendQueryParameter("appInForeground", String.valueOf(impAppInForeground));

        builder.appendQueryParameter("eventType", impEventType);
        
        // For impressions a null value means the parameter is omitted, whereas events use the
        // empty string for this.
        if (impString1 != null) {
            builder.appendQueryParameter("string1", impString1);  
        }
        
        if (impString2 != null) {
            builder.appendQueryParameter("string2", impString2);  
        }
        
        if (impString3 != null) {
            builder.appendQueryParameter("string3", impString3);  
        }

        if (impInt1 != null) {
            builder.appendQueryParameter("int1", impInt1);  
        }

        if (impInt2 != null) {
            builder.appendQueryParameter("int2", impInt2);  
        }
        
        if (meta != null) {
            builder.appendQueryParameter("meta", meta);            
        }

        builder.appendQueryParameter("userId", advertisingId);

        // Add the parent ID, if we have one
        if (parent != null && parent.eventId != 0) {
    		// If the parent has not yet received its id, the request goes out with no parent
    		// parameter at all, not a zero.
    		builder.appendQueryParameter("parent", String.valueOf(parent.eventId));
        }
        
        // Create our background network task to contact the tracking server and collect a unique ID
        new ImpressionStorageTask().execute(new String[]{builder.build().toString()});
    }

    /**
     * The response is only logged and returned. With no onPostExecute, an event's success or
     * failure never changes this tracker's state.
     */
    class EventStorageTask extends AsyncTask<String, Void, String> {
        protected String doInBackground(String... urls) {
            // When no network is reported, no request is made and null is returned.
            if (Enhance.isNetworkAvailable()) {
                try {
                    String response;

                    Log.d(TAG, "GET: " + urls[0]);
                    URL url = new URL(urls[0]);
                    URLConnection conn = url.openConnection();
                    conn.connect();
                    InputStream is = conn.getInputStream();

                    BufferedInputStream bis = new BufferedInputStream(is, 1024);
                    ByteArrayOutputStream buf = new ByteArrayOutputStream();

                    // Reads the stream in 1024-byte blocks until read returns -1, collecting every
                    // block into the in-memory buffer.
                    byte[] block = new byte[1024];
                    int len = 0;
                    try {
                        while ((len = is.read(block)) != -1) {
                            buf.write(block, 0, len);
                        }
                    } finally {
                        buf.close();
                    }

                    // Decodes the collected bytes with the platform default charset.
                    response = buf.toString();
                    Log.d(TAG, "response: " + response);
                    return response;
                }
                catch (Exception e) {
                    Log.e(TAG, "failed to send impression: " + e.toString(), e);
                    return null;
                }
                catch (Error e) {
                    Log.e(TAG, "failed to send impression:" + e.toString(), e);
                    return null;
                }
            }
            else {
                Log.e(TAG, "no network connectivity");
                return null;
            }
        }
    }
    
    /**
     * Downloads the response the same way as EventStorageTask, but hands it back through
     * onPostExecute so the impression's state can be updated.
     */
    class ImpressionStorageTask extends AsyncTask<String, Void, String> {
        protected String doInBackground(String... urls) {
            if (Enhance.isNetworkAvailable()) {
                try {
                    String response;

                    Log.d(TAG, "GET: " + urls[0]);
                    URL url = new URL(urls[0]);
                    URLConnection conn = url.openConnection();
                    conn.connect();
                    InputStream is = conn.getInputStream();

                    BufferedInputStream bis = new BufferedInputStream(is, 1024);
                    ByteArrayOutputStream buf = new ByteArrayOutputStream();

                    byte[] block = new byte[1024];
                    int len = 0;
                    try {
                        while ((len = is.read(block)) != -1) {
                            buf.write(block, 0, len);
                        }
                    } finally {
                        buf.close();
                    }

                    response = buf.toString();
                    Log.d(TAG, "response: " + response);
                    return response;
                }
                catch (Exception e) {
                    Log.e(TAG, "failed to send impression: " + e.toString(), e);
                    return null;
                }
                catch (Error e) {
                    Log.e(TAG, "failed to send impression:" + e.toString(), e);
                    return null;
                }
            }
            else {
                Log.e(TAG, "no network connectivity");
                return null;
            }
        }

        /**
         * Runs on the main thread. A null response skips the callback, so the status stays SENDING
         * and queued events stay queued.
         */
        protected void onPostExecute(String response) {
            if (response != null) {
                impressionStorageCallback(response);
            }
        }
    }
    
    /**
     * For example, the response {"eventId": 42} sets eventId to 42 and the status to STORED, then
     * calls the listener and flushes the queue, in that order. Later logEvent calls then send
     * immediately.
     */
    private void impressionStorageCallback(String response) {
        // Check the returned server response for an event ID 
        try {
        	JSONObject serverResponse = new JSONObject(response);
        	
            eventId = serverResponse.getLong("eventId");
            status = ImpressionStorageStatus.STORED;

            Log.d(TAG, "Event ID is: " + eventId);
                    
            if (listener != null) {
                listener.onImpressionIdReceived();
            }

            // If there were events queued up, send them now
            events.flushQueue();
        }
        catch(Exception e) {
            // Reached when the response is not JSON or lacks a numeric eventId. Queued events
            // remain in the queue.
            Log.e(TAG, "Bad response from server:", e);
            status = ImpressionStorageStatus.FAILED;
        }
    }
}
