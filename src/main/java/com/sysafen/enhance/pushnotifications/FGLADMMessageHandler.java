/*
 * Receives Amazon Device Messaging (ADM) pushes, turns them into Android notifications that open a
 * URL, and keeps a remote push service told of this device's registration. register and unregister
 * first check at runtime that the ADM classes exist and the device supports ADM, then either start
 * the ADM flow or, when already registered, resend the stored id. The ADM callbacks onRegistered
 * and onUnregistered update the shared static m_regid and post to the service on an AsyncTask. The
 * posts read the static m_appContext, which only register or unregister store; without it the post
 * fails inside its catch and is only logged.
 */
package com.sysafen.enhance.pushnotifications;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;

import com.amazon.device.messaging.ADM;
import com.amazon.device.messaging.ADMMessageHandlerBase;
import com.amazon.device.messaging.ADMMessageReceiver;
import com.sysafen.enhance.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class FGLADMMessageHandler extends ADMMessageHandlerBase {
    private static final String TAG = "enhance.sdk.pushnotifications.FGLADMMessageHandler";
    /**
     * Last known ADM registration id: set by register and onRegistered, cleared by onUnregistered,
     * and sent by sendRegistrationIdToBackend.
     */
    public static String m_regid = null;
    public static Context m_appContext = null;
    /**
     * Null means the backend posts substitute the fixed default channel and store it back here.
     */
    public static String m_channel = null;

    public static final String FGL_REGISTER_URL = "https://push-service.example/subscribe";
    public static final String FGL_UNREGISTER_URL = "https://push-service.example/unsubscribe";
    public static final String FGL_CHECK_URL = "https://push-service.example/status";

    /**
     * The system creates the service through this no-argument constructor; the class name is
     * passed to the base class as its name.
     */
    public FGLADMMessageHandler()
    {
        super(FGLADMMessageHandler.class.getName());
    }

    public FGLADMMessageHandler(String className)
    {
        super(className);
    }

    /**
     * Routes incoming ADM broadcasts to FGLADMMessageHandler, whose callbacks below then run.
     */
    public static class FGLMessageReceiver extends ADMMessageReceiver
    {
        public FGLMessageReceiver()
        {
            super(FGLADMMessageHandler.class);
        }
    }

    /**
     * Only stores the channel; it is sent with the next registration or unregistration post, not
     * immediately.
     */
    public static void setChannel(String channel)
    {
        Log.d(TAG, "setChannel: " + channel);
        m_channel = channel;
    }

    public static void register(Context appContext)
    {
        Log.d(TAG, "register");
        m_appContext = appContext;
        boolean displayAlert = false;

        try
        {
            // Probing for the ADM class by name lets devices without the ADM library log an error
            // instead of crashing; a missing class can surface as ClassNotFoundException or as an
            // Error such as NoClassDefFoundError, hence both catches.
            Class.forName("com.amazon.device.messaging.ADM");
            displayAlert = true;
        }
        catch (Exception ex) { displayAlert = false; }
        catch (Error err) { displayAlert = false; }

        try
        {
            if (displayAlert)
            {
                ADM adm = new ADM(m_appContext);
                if (adm.isSupported())
                {
                    // A null id means ADM holds no registration, so startRegister begins the
                    // asynchronous flow that ends in onRegistered; an existing id is resent to the
                    // backend so the service has it too.
                    m_regid = adm.getRegistrationId();
                    if (null == m_regid) {
                        Log.d(TAG, "Start ADM registration");
                        adm.startRegister();
                    }
                    else {
                        Log.i(TAG, "Already registered - resend: " + m_regid);
                        // execute runs the HTTP post on a background thread, off the caller's
                        // thread.
                        new SendRegistrationInBackgroundTask().execute();
                    }
                }
                else
                {
                    Log.e(TAG, "ADM Services not supported");
                }
            }
            else
            {
                Log.e(TAG, "ADM Services not found");
            }
        }
        catch (Exception ex)
        {
            Log.d(TAG, "Exception in register: " + ex.toString());
            ex.printStackTrace();
        }
    }

    public static void unregister(Context appContext)
    {
        Log.d(TAG, "unregister");
        m_appContext = appContext;
        boolean displayAlert = false;

        try
        {
            // Same runtime probe for the ADM library as in register.
            Class.forName("com.amazon.device.messaging.ADM");
            displayAlert = true;
        }
        catch (Exception ex) { displayAlert = false; }
        catch (Error err) { displayAlert = false; }

        try
        {
            if (displayAlert)
            {
                ADM adm = new ADM(m_appContext);
                if (adm.isSupported())
                {
                    // Unregistration starts only when ADM still holds an id; onUnregistered later
                    // clears m_regid and notifies the backend.
                    if (null != adm.getRegistrationId())
                    {
                        Log.d(TAG, "Start ADM unregistration");
                        adm.startUnregister();
                    }
                    else
                    {
                        Log.i(TAG, "Already unregistered");
                    }
                }
                else
                {
                    Log.e(TAG, "ADM Services not supported");
                }
            }
            else
            {
                Log.e(TAG, "ADM Services not found");
            }
        }
        catch (Exception ex)
        {
            Log.d(TAG, "Exception in unregister: " + ex.toString());
            ex.printStackTrace();
        }
    }

    /**
     * This is called when a ADM message is received
     * @param intent - data received from server
     */
    @Override
    protected void onMessage(Intent intent)
    {
        try
        {
            // If the intent has no extras, message is null, keySet throws and the outer catch logs
            // it, so no notification is shown.
            final Bundle message = intent.getExtras();
            Log.d(TAG, "onMessage");
            for (String key : message.keySet())
            {
                // Each key is logged in its own try, so one failing value does not stop the dump
                // or the notification below.
                try
                {
                    Log.d(TAG, " " + key + " = " + message.getString(key));
                }
                catch (Exception ex)
                {
                    Log.e(TAG, "exception dumping message: " + ex.toString());
                    ex.printStackTrace();
                }
            }
            sendNotification(message);
        }
        catch (Exception ex)
        {
            Log.e(TAG, "exception in onMessage: " + ex.toString());
            ex.printStackTrace();
        }
    }

    // ADM Callbacks

    @Override
    protected void onRegistered(String newRegId)
    {
        Log.i(TAG, "onRegistered: " + newRegId);
        // Stored before the task starts because the task reads the id from this static field, not
        // from a parameter.
        m_regid = newRegId;

        new SendRegistrationInBackgroundTask().execute();
    }

    @Override
    protected void onRegistrationError(String error)
    {
        // Errors are only logged; m_regid keeps its previous value and nothing is retried here.
        Log.e(TAG, "onRegistrationError " + error);
    }

    @Override
    protected void onUnregistered(String deregisteredReg)
    {
        Log.i(TAG, "onUnregistered: " + deregisteredReg);
        // The unregistration post identifies the device by package, device value and channel, not
        // by the id, so clearing it first loses nothing the post needs.
        m_regid = null;
        new SendUnregistrationInBackgroundTask().execute();
    }

    // Async tasks of registration/unregistration

    private static class SendRegistrationInBackgroundTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            // Exceptions are caught here, so a failed post only logs and never ends the background
            // thread with an error.
            try {
                Log.d(TAG, "SendRegistrationInBackgroundTask");
                sendRegistrationIdToBackend();
            } catch (Exception ex) {
                Log.e(TAG, "exception in SendRegistrationInBackgroundTask:" + ex.toString());
                ex.printStackTrace();
            }
            return null;
        }
    }

    private static class SendUnregistrationInBackgroundTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            try {
                Log.d(TAG, "SendUnregistrationInBackgroundTask");
                sendUnregistrationIdToBackend();
            } catch (Exception ex) {
                Log.e(TAG, "exception in SendUnregistrationInBackgroundTask:" + ex.toString());
                ex.printStackTrace();
            }

            return null;
        }
    }

    // Server (de)registration and status check

    private static void sendRegistrationIdToBackend() {
        // Posts a UTF-8 form of context, package, device, registration and channel to the
        // subscribe URL and only logs the reply body; the reply is not checked, so a rejected
        // registration shows up only in the log.
        try {
            HttpClient client = new DefaultHttpClient();
            HttpPost request = new HttpPost(FGL_REGISTER_URL);

            List<BasicNameValuePair> params = new ArrayList<>();

            params.add(new BasicNameValuePair("context", "amazon"));
            params.add(new BasicNameValuePair("package", m_appContext.getPackageName()));
            params.add(new BasicNameValuePair("device", Fudi.get(m_appContext)));
            params.add(new BasicNameValuePair("registration", m_regid));

            // A null channel is replaced by the fixed default and stored back, so later posts
            // reuse the same value.
            if (null == m_channel)
            {
                m_channel = "HiddenObject";
            }
            params.add(new BasicNameValuePair("channel", m_channel));

            Log.d(TAG, "sendRegistrationIdToBackend - " + params);
            request.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));

            HttpResponse response = client.execute(request);
            InputStream content = response.getEntity().getContent();

            BufferedReader reader = new BufferedReader(new InputStreamReader(content));
            StringBuilder builder = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                builder.append(line + "\n");
            }
            // The body is read to its end before closing so the whole reply can be logged.
            content.close();

            Log.d(TAG, "sendRegistrationIdToBackend result: " + builder.toString());
        } catch (Exception ex) {
            Log.e(TAG, "sendRegistrationIdToBackend: failed to register: " + ex.getMessage());
            ex.printStackTrace();
        }
    }

    /**
     * Sends the same form as registration minus the registration id, to the unsubscribe URL, and
     * only logs the reply.
     */
    private static void sendUnregistrationIdToBackend() {
        try
        {
            HttpClient client = new DefaultHttpClient();
            HttpPost request = new HttpPost(FGL_UNREGISTER_URL);

            List<BasicNameValuePair> params = new ArrayList<>();

            params.add(new BasicNameValuePair("context", "amazon"));
            params.add(new BasicNameValuePair("package", m_appContext.getPackageName()));
            params.add(new BasicNameValuePair("device", Fudi.get(m_appContext)));

            if (null == m_channel)
            {
                m_channel = "HiddenObject";
            }
            params.add(new BasicNameValuePair("channel", m_channel));

            Log.d(TAG, "sendUnregistrationIdToBackend - " + params);
            request.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));

            HttpResponse response = client.execute(request);
            InputStream content = response.getEntity().getContent();

            BufferedReader reader = new BufferedReader(new InputStreamReader(content));
            StringBuilder builder = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                builder.append(line + "\n");
            }
            content.close();

            Log.d(TAG, "sendUnregistrationIdToBackend result: " + builder.toString());
        } catch (Exception ex) {
            Log.e(TAG, "sendUnregistrationIdToBackend: failed to register: " + ex.getMessage());
            ex.printStackTrace();
        }
    }

    /**
     * Queries the status URL with a GET and returns the reply's status string, or an empty string
     * when the request fails or the reply is not JSON or lacks status.
     */
    public static String checkIfSignedUp(Context appContext, String channel) {
        String status = "";
        try
        {
            if (null == m_channel)
            {
                m_channel = "HiddenObject";
            }
            HttpClient client = new DefaultHttpClient();

            // Builds the query from the channel argument rather than m_channel; only the channel
            // is URL-encoded, and String.valueOf turns a null channel into the text null.
            String urlParams = "context=amazon&device=" + Fudi.get(appContext) + "&channel=" + URLEncoder.encode(String.valueOf(channel), "UTF-8") + "&package=" + appContext.getPackageName();
            HttpGet request = new HttpGet(FGL_CHECK_URL + "?" + urlParams);

            Log.d(TAG, "checkIfSignedUp - " + urlParams);

            HttpResponse response = client.execute(request);
            InputStream content = response.getEntity().getContent();

            BufferedReader reader = new BufferedReader(new InputStreamReader(content));
            StringBuilder builder = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                builder.append(line + "\n");
            }
            content.close();

            String result = builder.toString();
            Log.d(TAG, "checkIfSignedUp response: " + result);
            try
            {
                JSONObject json = new JSONObject(result);
                // getString throws when status is missing, which leaves status as the empty string
                // set above.
                status = json.getString("status");
                Log.d(TAG, "checkIfSignedUp result: " + status);
            }
            catch (Exception ex)
            {
                Log.d(TAG, "exception parsing json response: " + ex.toString());
            }
        }
        catch (Exception ex)
        {
            Log.e(TAG, "checkIfSignedUp: failed to check: " + ex.getMessage());
            ex.printStackTrace();
            return "";
        }

        return status != null ? status : "";
    }

    /**
     * Shows a notification only for payloads whose intent is url (any case) and that carry URL,
     * thumb and message; a missing title becomes Notification.
     */
    void sendNotification(Bundle msg)
    {
        Log.d(TAG, "received payload: " + msg);

        try
        {
            String intent = msg.containsKey("intent") ? msg.getString("intent") : null;
            String url = msg.containsKey("URL") ? msg.getString("URL") : null;
            String thumb = msg.containsKey("thumb") ? msg.getString("thumb") : null;
            String title = msg.containsKey("title") ? msg.getString("title") : "Notification";
            String message = msg.containsKey("message") ? msg.getString("message") : null;

            if (intent != null && intent.equalsIgnoreCase("url") && url != null && thumb != null && message != null)
            {
                Log.d(TAG, "payload has all the required data, intent type is known, build notification");

                int smallIconResource = 0;
                int largeIconResource = 0;
                // thumb picks a bundled icon pair: dg, how, and any other value falls back to the
                // dragon pair; getIdentifier returns 0 when a drawable of that name does not
                // exist.
                if (thumb.equals("dg")) {
                    smallIconResource = getResources().getIdentifier("dg_small", "drawable", getPackageName());
                    largeIconResource = getResources().getIdentifier("dg_large", "drawable", getPackageName());
                } else if (thumb.equals("how")) {
                    smallIconResource = getResources().getIdentifier("how_small", "drawable", getPackageName());
                    largeIconResource = getResources().getIdentifier("how_large", "drawable", getPackageName());
                } else {
                    smallIconResource = getResources().getIdentifier("dragon_small", "drawable", getPackageName());
                    largeIconResource = getResources().getIdentifier("dragon_large", "drawable", getPackageName());
                }

                Context context = getApplicationContext();

                // app-specific icons
                try {
                    // App drawables named sm_notification_icon and big_notification_icon override
                    // the thumb-based icons when present; a lookup result of 0 means absent and
                    // keeps the earlier choice.
                    int smallIconresourceFromPackage = context.getResources().getIdentifier("sm_notification_icon", "drawable", context.getPackageName());
                    if (smallIconresourceFromPackage != 0) {
                        smallIconResource = smallIconresourceFromPackage;
                    }
                    smallIconresourceFromPackage = context.getResources().getIdentifier("big_notification_icon", "drawable", context.getPackageName());
                    if (smallIconresourceFromPackage != 0) {
                        largeIconResource = smallIconresourceFromPackage;
                    }
                } catch (Exception ex) {
                    Log.e(TAG, "exception checking for app-specific notification icons: " + ex.toString());
                    ex.printStackTrace();
                }

                Intent openUrlIntent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(url));
                // Request code 0 with FLAG_UPDATE_CURRENT makes every notification share one
                // PendingIntent whose URL is replaced by the latest; FLAG_IMMUTABLE stops the
                // receiving app from altering the intent.
                PendingIntent resultPendingIntent = PendingIntent.getActivity(context, 0, openUrlIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

                // The channel id comes from FGLPushManager, and setAutoCancel(false) keeps the
                // notification after it is tapped.
                NotificationCompat.Builder mBuilder =
                        new NotificationCompat.Builder(context, FGLPushManager.notificationChannelId(context)).setAutoCancel(false)
                                .setContentIntent(resultPendingIntent).setContentTitle(title)
                                .setContentText(message).setStyle(new NotificationCompat.BigTextStyle()
                                .bigText(message)).setDefaults(Notification.DEFAULT_ALL)
                                .setSmallIcon(smallIconResource)
                                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), largeIconResource))
                                .setTicker("Notification").setWhen(System.currentTimeMillis());

                NotificationManager mNM = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                // The fixed id 0 makes each new notification replace the one shown before instead
                // of stacking.
                mNM.notify(0, mBuilder.build());
            }
            else
            {
                // Payloads missing a required field, or with any intent other than url, are
                // dropped with only this log line.
                Log.e(TAG, "payload is missing intent, url, thumb or message, or intent type isn't supported; ignore");
            }
        }
        catch (Exception ex)
        {
            Log.e(TAG, "exception parsing payload in sendNotification: " + ex.toString());
            ex.printStackTrace();
        }
    }
}
