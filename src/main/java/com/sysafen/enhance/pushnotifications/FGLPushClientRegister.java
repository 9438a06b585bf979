/*
 * Registers the device for GCM push and tells a notification server about it, keeping the result
 * in static fields and a private preferences file. register and unregister store the context and
 * sender id, require Play Services, and then read the cached registration id. With no cached id, a
 * background task gets one from GCM, posts it to the subscribe endpoint and caches it; with one,
 * the id is posted again. unregister with a cached id drops it from GCM, posts to the unsubscribe
 * endpoint and clears the cache. Static fields are shared between callers and these AsyncTasks, so
 * setChannel must run first for its value to be sent.
 */
package com.sysafen.enhance.pushnotifications;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;

import com.sysafen.enhance.Log;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class FGLPushClientRegister {

    private static final String TAG = "enhance.sdk.pushnotifications.FGLPushClientRegister";
    /**
     * Set by each register or unregister call and read later by the background tasks.
     * checkPlayServices casts it to Activity, so it must be an Activity when Play Services reports
     * a recoverable error.
     */
    public static Context m_appContext;
    public static GoogleCloudMessaging m_gcm;
    public static String m_senderId;
    public static String m_channel;

    public static final String FGL_REGISTER_URL = "https://notifications.push-host.example/subscribe";
    public static final String FGL_UNREGISTER_URL = "https://notifications.push-host.example/unsubscribe";
    public static final String FGL_CHECK_URL = "https://notifications.push-host.example/status";
    /**
     * Request code passed with the Play Services error dialog, so an activity result can be
     * matched to it.
     */
    public static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    public static final String KEY = "registerFunctionKey";
    public static final String EXTRA_MESSAGE = "message";
    public static final String PROPERTY_REG_ID = "registration_id";
    public static final String PROPERTY_APP_VERSION = "appVersion";

    /**
     * Holds the id read from preferences, or the new one from GCM, and is what
     * sendRegistrationIdToBackend and storeRegistrationId write out.
     */
    public static String m_regid;

    /**
     * Takes effect on the next post. When it is still null at post time, the send methods store
     * "HiddenObject" here, and that value then sticks.
     */
    public static void setChannel(String channel) {
        m_channel = channel;
    }

    /**
     * Registers the application with GCM servers asynchronously.
     * <p>
     * Stores the registration ID and the app versionCode in the application's
     * shared preferences.
     */
    public static void register(Context context, String p_senderId) {
        Log.d(TAG, "register");
        m_appContext = context;

        try {
            m_senderId = p_senderId;
            Log.d(TAG, "register - " + m_senderId);

            // Check device for Play Services APK. If check succeeds,
            // proceed with GCM registration.
            if (checkPlayServices()) {
                m_gcm = GoogleCloudMessaging.getInstance(m_appContext);
                m_regid = getRegistrationId(m_appContext);

                // getRegistrationId returns "" rather than null, both when no id is cached and
                // when it is stale, so a length check is enough. Either case triggers a fresh GCM
                // registration.
                if (m_regid.length() == 0) {
                    (new RegisterInBackgroundTask()).execute();
                } else {
                    Log.i(TAG, "Already registered - resend: " + m_regid);
                    (new ResendInBackgroundTask()).execute();
                }
            } else {
                Log.e(TAG, "Google Play Services not found");
            }

        } catch (Exception err) {
            // Exceptions are logged and swallowed, so the caller gets no sign that registration
            // did not start.
            Log.d(TAG, "Exception in register: " + err.toString());
            err.printStackTrace();
        }
    }

    public static void unregister(Context context, String p_senderId) {
        Log.d(TAG, "unregister");
        m_appContext = context;

        try {
            m_senderId = p_senderId;
            Log.d(TAG, "unregister - " + m_senderId);

            if (checkPlayServices()) {
                m_gcm = GoogleCloudMessaging.getInstance(m_appContext);
                m_regid = getRegistrationId(m_appContext);

                // Without a cached id nothing is sent to GCM or to the server.
                if (m_regid.length() != 0) {
                    (new UnregisterInBackgroundTask()).execute();
                } else {
                    Log.i(TAG, "Not registered");
                }
            } else {
                Log.e(TAG, "Google Play Services not found");
            }

        } catch (Exception err) {
            Log.d(TAG, "Exception in unregister: " + err.toString());
            err.printStackTrace();
        }
    }

    /**
     * Check the device to make sure it has the Google Play Services APK. If
     * it doesn't, display a dialog that allows users to download the APK from
     * the Google Play Store or enable it in the device's system settings.
     */
    private static boolean checkPlayServices() {
        // On a recoverable error the dialog lets the user fix Play Services, but this call still
        // returns false, so registration only proceeds on a later call.
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(m_appContext);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                GooglePlayServicesUtil.getErrorDialog(resultCode, (Activity) m_appContext, PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                Log.e(TAG, "checkPlayServices: this device is not supported.");
            }
            return false;
        }
        return true;
    }

    /**
     * Gets the current registration ID for application on GCM service.
     *
     * @return registration ID, or empty string if there is no existing
     * registration ID.
     */
    private static String getRegistrationId(Context context) {
        final SharedPreferences prefs = getGCMPreferences(context);
        String registrationId = prefs.getString(PROPERTY_REG_ID, "");
        // Returns "" for both a missing and a stale id, and callers treat the two the same.
        if (registrationId.length() == 0) {
            Log.i(TAG, "Registration not found.");
            return "";
        }
        // Check if app was updated; if so, it must clear the registration ID
        // since the existing regID is not guaranteed to work with the new
        // app version.
        int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
        int currentVersion = getAppVersion(context);
        if (registeredVersion != currentVersion) {
            Log.i(TAG, "App version changed.");
            return "";
        }
        return registrationId;
    }

    /**
     * @return Application's {@code SharedPreferences}.
     */
    private static SharedPreferences getGCMPreferences(Context context) {
        // The preferences file is named after this class's simple name, so renaming the class
        // would orphan any cached id.
        return context.getSharedPreferences(FGLPushClientRegister.class.getSimpleName(), Context.MODE_PRIVATE);
    }

    private static int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // Wrapped as a RuntimeException; when storeRegistrationId calls this, the exception is
            // caught by RegisterInBackgroundTask's handler.
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    private static class UnregisterInBackgroundTask extends AsyncTask<Void, Void, Void> {
        protected Void doInBackground(Void... params) {

            try {
                if (m_gcm == null) {
                    m_gcm = GoogleCloudMessaging.getInstance(m_appContext);
                }
                // If GCM unregistration throws, the server is not told and the cached id is kept,
                // so a later unregister retries.
                m_gcm.unregister();

                Log.d(TAG, "UnregisterInBackgroundTask: device unregistered");

                sendUnregistrationIdToBackend();

                // Runs even when the server post failed, because sendUnregistrationIdToBackend
                // catches its own errors.
                clearRegistrationId();

            } catch (Exception err) {
                Log.e(TAG, "exception in UnregisterInBackgroundTask:" + err.toString());
                err.printStackTrace();
            }

            return null;
        }
    }

    private static class ResendInBackgroundTask extends AsyncTask<Void, Void, Void> {
        protected Void doInBackground(Void... params) {
            try {
                // Reposts the cached m_regid without contacting GCM, keeping the server's record
                // current with the latest channel.
                sendRegistrationIdToBackend();
            } catch (Exception err) {
                Log.e(TAG, "exception in ResendInBackgroundTask:" + err.toString());
                err.printStackTrace();
            }

            return null;
        }
    }

    private static class RegisterInBackgroundTask extends AsyncTask<Void, Void, Void> {
        protected Void doInBackground(Void... params) {
            try {
                if (m_gcm == null) {
                    m_gcm = GoogleCloudMessaging.getInstance(m_appContext);
                }
                // m_regid must be set here before the post and the store, both of which read it.
                // If register throws, neither step runs.
                m_regid = m_gcm.register(m_senderId);
                Log.d(TAG, "RegisterInBackgroundTask: device registered, registration ID=" + m_regid);

                // Send the registration ID to the server. The server should
                // use the registration ID to send messages to this device.
                sendRegistrationIdToBackend();

                // Persist the regID, so you don't need to re-register every
                // time the application starts.
                storeRegistrationId();

            } catch (Exception err) {
                Log.e(TAG, "exception in RegisterInBackgroundTask:" + err.toString());
                err.printStackTrace();
            }
            return null;
        }
    }

    /**
     * Sends the registration ID, device ID, package name and channel to the
     * notification server over HTTPS.
     */
    private static void sendRegistrationIdToBackend() {
        try {
            HttpClient client = new DefaultHttpClient();
            HttpPost post = new HttpPost(FGL_REGISTER_URL);
            List<NameValuePair> newNameValuePairs = new ArrayList<NameValuePair>();
            // Form fields are package, device (from Fudi.get), registration and channel, sent as a
            // UTF-8 URL-encoded body.
            newNameValuePairs.add(new BasicNameValuePair("package", m_appContext.getPackageName()));
            newNameValuePairs.add(new BasicNameValuePair("device", Fudi.get(m_appContext)));
            newNameValuePairs.add(new BasicNameValuePair("registration", m_regid));

            if (m_channel == null) {
                m_channel = "HiddenObject";
            }

            newNameValuePairs.add(new BasicNameValuePair("channel", m_channel));

            Log.d(TAG, "sendRegistrationIdToBackend - " + newNameValuePairs);
            post.setEntity(new UrlEncodedFormEntity(newNameValuePairs, "UTF-8"));

            // execute HTTP post request
            HttpResponse response = client.execute(post);
            HttpEntity resEntity = response.getEntity();
            InputStream in = resEntity.getContent();

            // The response body is read line by line only so it can be logged; its content does
            // not affect what happens next.
            BufferedReader reader = new BufferedReader(new InputStreamReader(in));
            StringBuilder str = new StringBuilder();
            String line = null;
            while ((line = reader.readLine()) != null) {
                str.append(line + "\n");
            }
            in.close();

            String result = str.toString();
            Log.d(TAG, "sendRegistrationIdToBackend result: " + result);

        } catch (Exception err) {
            Log.e(TAG, "sendRegistrationIdToBackend: failed to register: " + err.getMessage());
            err.printStackTrace();
        }
    }

    /**
     * Same request shape as the registration post, but sent to the unsubscribe URL and without the
     * registration field.
     */
    private static void sendUnregistrationIdToBackend() {
        try {
            HttpClient client = new DefaultHttpClient();
            HttpPost post = new HttpPost(FGL_UNREGISTER_URL);
            List<NameValuePair> newNameValuePairs = new ArrayList<NameValuePair>();
            newNameValuePairs.add(new BasicNameValuePair("package", m_appContext.getPackageName()));
            newNameValuePairs.add(new BasicNameValuePair("device", Fudi.get(m_appContext)));
            if (m_channel == null) {
                m_channel = "HiddenObject";
            }
            newNameValuePairs.add(new BasicNameValuePair("channel", m_channel));

            Log.d(TAG, "sendUnregistrationIdToBackend - " + newNameValuePairs);
            post.setEntity(new UrlEncodedFormEntity(newNameValuePairs, "UTF-8"));

            // execute HTTP post request
            HttpResponse response = client.execute(post);
            HttpEntity resEntity = response.getEntity();
            InputStream in = resEntity.getContent();

            BufferedReader reader = new BufferedReader(new InputStreamReader(in));
            StringBuilder str = new StringBuilder();
            String line = null;
            while ((line = reader.readLine()) != null) {
                str.append(line + "\n");
            }
            in.close();

            String result = str.toString();
            Log.d(TAG, "sendUnregistrationIdToBackend result: " + result);

        } catch (Exception err) {
            // The message reads "failed to register", but it is logged by the unregistration post.
            Log.e(TAG, "sendUnregistrationIdToBackend: failed to register: " + err.getMessage());
            err.printStackTrace();
        }
    }

    /**
     * Performs the HTTP GET on the calling thread. On the main thread Android raises
     * NetworkOnMainThreadException, which the outer catch turns into an empty result.
     */
    public static String checkIfSignedUp(Context context, String channel) {
        String result = "";

        try {
            if (m_channel == null) {
                m_channel = "HiddenObject";
            }

            HttpClient client = new DefaultHttpClient();

            // The query uses the channel argument rather than m_channel, and String.valueOf turns
            // a null argument into the text "null". Only device and channel are URL-encoded.
            String query =
                    "device=" + URLEncoder.encode(String.valueOf(Fudi.get(context)), "UTF-8") +
                            "&channel=" + URLEncoder.encode(String.valueOf(channel), "UTF-8") +
                            "&package=" + context.getPackageName();
            String getURL = FGL_CHECK_URL + "?" + query;

            HttpGet get = new HttpGet(getURL);
            Log.d(TAG, "checkIfSignedUp - " + query);

            HttpResponse response = client.execute(get);
            HttpEntity resEntity = response.getEntity();
            InputStream in = resEntity.getContent();

            BufferedReader reader = new BufferedReader(new InputStreamReader(in));
            StringBuilder str = new StringBuilder();
            String line = null;
            while ((line = reader.readLine()) != null) {
                str.append(line + "\n");
            }
            in.close();

            String resultJson = str.toString();
            Log.d(TAG, "checkIfSignedUp response: " + resultJson);
            String parsedResult = null;

            // A body such as {"status":"subscribed"} returns "subscribed". A body that is not
            // JSON, or has no status key, leaves the result at "".
            try {
                JSONObject obj = new JSONObject(resultJson);
                parsedResult = obj.getString("status");
                Log.d(TAG, "checkIfSignedUp result: " + parsedResult);
            } catch (Exception err) {
                Log.d(TAG, "exception parsing json response: " + err.toString());
            }
            if (parsedResult != null) {
                result = parsedResult;
            }
        } catch (Exception err) {
            Log.e(TAG, "checkIfSignedUp: failed to check: " + err.getMessage());
            err.printStackTrace();
            return "";
        }

        return result;
    }

    /**
     * Stores the registration ID and the app versionCode in the application's
     * {@code SharedPreferences}.
     */
    private static void storeRegistrationId() {

        // Saves the id together with the current versionCode, the pair that getRegistrationId
        // later compares. commit writes synchronously, which is acceptable on this background
        // thread.
        final SharedPreferences prefs = getGCMPreferences(m_appContext);
        int appVersion = getAppVersion(m_appContext);
        Log.i(TAG, "Saving regId on app version " + appVersion);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PROPERTY_REG_ID, m_regid);
        editor.putInt(PROPERTY_APP_VERSION, appVersion);
        editor.commit();
    }

    private static void clearRegistrationId() {

        final SharedPreferences prefs = getGCMPreferences(m_appContext);
        SharedPreferences.Editor editor = prefs.edit();
        // Removing both keys makes getRegistrationId return "" afterwards, so the next register
        // call starts a fresh GCM registration.
        editor.remove(PROPERTY_REG_ID);
        editor.remove(PROPERTY_APP_VERSION);
        editor.commit();
    }
}
