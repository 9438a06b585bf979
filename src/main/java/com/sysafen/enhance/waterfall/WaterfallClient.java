/*
 * Downloads a per-app JSON payload of waterfalls once and serves its arrays by key. download
 * starts a background task that fetches the payload from an address built from the app's package
 * name. If that fetch times out, the task falls back to the last payload saved in preferences, or
 * else to the built-in or metadata default. onPostExecute parses the payload, optionally promotes
 * country-specific keys, saves the raw text and hands the "_config" and "_app" objects to the
 * listener. m_downloading and m_payloadJson together stop repeat downloads and tell callers
 * whether data is ready.
 */
package com.sysafen.enhance.waterfall;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;

import co.enhance.core.DataLocationInfo;
import co.enhance.core.Utils;

import com.sysafen.enhance.Enhance;
import com.sysafen.enhance.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class WaterfallClient {

    private static final String TAG = "enhance.sdk.WaterfallClient";
    private static WaterfallClient m_instance;
    /**
     * Each waterfall key maps to an array of levels, and each level is an object of SDK id to
     * integer. This payload is used only when a download times out and nothing has been saved yet.
     */
    private String m_defaultPayload = "{\"interstitialAd\":[{\"chartboost\":1},{\"adbuddiz\":1,\"admob\":1,\"mediabrix\":1,\"heyzap\":1},{\"admob\":1,\"adbuddiz\":1},{\"airpush\":1,\"amazon\":1,\"inmobi\":1,\"maas\":1,\"nativex\":1,\"vungle\":1},{\"manage\":1},{\"aerserv\":1,\"appnext\":1,\"avocarrot\":1,\"displayio\":1,\"facebook\":1,\"ironsource\":1,\"revmob\":1,\"startapp\":1},{\"loopme\":1},{\"mopub\":1,\"rhythmone\":1},{\"tapdaq\":1},{\"crosspromo\":1},{\"fgl_crosspromo\":1},{\"kidoz\":1}],\"rewardedAd\":[{\"chartboost\":1},{\"unity\":1},{\"mediabrix\":1},{\"heyzap\":1,\"adbuddiz\":1},{\"adcolony\":1,\"inmobi\":1,\"nativex\":1,\"vungle\":1},{\"hyprmx\":1},{\"aerserv\":1,\"appnext\":1,\"bee7\":1,\"displayio\":1,\"ironsource\":1,\"pollfish\":1,\"revmob\":1,\"startapp\":1,\"tapjoy\":1},{\"loopme\":1,\"trialpay\":1},{\"mopub\":1,\"rhythmone\":1,\"woobi\":1},{\"survata\":1},{\"giftgaming\":1}],\"analytics\":[{\"flurry\":1},{\"googleanalytics\":1},{\"appsflyer\":1,\"huqio\":1},{\"firebase\":1},{\"clevertap\":1,\"deltadna\":1,\"gameanalytics\":1},{\"mixpanel\":1}],\"interstitialAd_preroll\":[{\"chartboost\":1},{\"adbuddiz\":1,\"admob\":1,\"mediabrix\":1,\"heyzap\":1},{\"admob\":1,\"adbuddiz\":1},{\"airpush\":1,\"amazon\":1,\"inmobi\":1,\"maas\":1,\"nativex\":1,\"vungle\":1},{\"manage\":1},{\"aerserv\":1,\"appnext\":1,\"avocarrot\":1,\"displayio\":1,\"facebook\":1,\"ironsource\":1,\"revmob\":1,\"startapp\":1},{\"loopme\":1},{\"mopub\":1,\"rhythmone\":1},{\"tapdaq\":1},{\"crosspromo\":1},{\"fgl_crosspromo\":1},{\"kidoz\":1}],\"overlayAd\":[{\"chartboost\":1},{\"adbuddiz\":1,\"admob\":1,\"mediabrix\":1,\"heyzap\":1},{\"admob\":1,\"adbuddiz\":1},{\"airpush\":1,\"amazon\":1,\"inmobi\":1,\"maas\":1,\"nativex\":1,\"vungle\":1},{\"manage\":1}],\"offerwall\":[{\"bee7\":1,\"fgl_crosspromo\":1,\"ironsource\":1,\"nativex\":1,\"superrewards\":1,\"tapjoy\":1,\"trialpay\":1,\"woobi\":1}]}";
    /**
     * When true, a country code is read after each successful fetch.
     */
    private boolean m_useLocation = false;

    private JSONObject m_payloadJson;
    /**
     * Lowercased before it is used as a key suffix.
     */
    private String m_countryCode;
    /**
     * True only while a GetPayloadTask is in flight.
     */
    private boolean m_downloading;
    private Listener m_listener;

    public WaterfallClient() {

        try {
            String defaultPayload = Enhance.getStringMetadata("fgl.enhance.default_waterfall");
            m_useLocation = Enhance.getBooleanMetadata("fgl.enhance.use_location");

            // An empty metadata value is ignored. Any throwable is swallowed, so construction
            // never fails and the built-in defaults remain.
            if (defaultPayload != null && defaultPayload.length() != 0) {
                m_defaultPayload = defaultPayload;
            }
        } catch (Throwable e) {}
    }

    public static WaterfallClient getInstance() {
        if (m_instance == null) {
            m_instance = new WaterfallClient();
        }

        return m_instance;
    }

    public void setListener(Listener listener) {
        m_listener = listener;
    }

    public void download() {
        // After a failed download m_payloadJson stays null and m_downloading is false again, so a
        // later call retries.
        if (m_payloadJson != null || m_downloading) {
            return;
        }

        m_downloading = true;

        String payloadUrl;
        // This fallback name is used if the context lookup throws.
        String packageName = "com.sysafen.defaults";
        try {
            packageName = Enhance.getApplicationContext().getPackageName();
        } catch (Exception e) {
        }

        payloadUrl = "https://app-config.enhance.co/" + packageName;
        Enhance.getBooleanMetadata("fgl.enhance.waterfall.debug");

        // From Honeycomb on, plain execute runs tasks one after another on a shared thread, so the
        // thread pool keeps this fetch from queuing behind other tasks.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            new GetPayloadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, payloadUrl);
        } else {
            new GetPayloadTask().execute(payloadUrl);
        }
    }

    public boolean isWaterfallDownloaded() {
        // True only after a successful parse, because download refuses to start again once a
        // payload exists.
        return !m_downloading && m_payloadJson != null;
    }

    /**
     * Returns null when there is no payload, the key is absent or its value is not an array.
     */
    public JSONArray getWaterfallData(String waterfallKey) {
        try {
            if (m_payloadJson != null && m_payloadJson.has(waterfallKey)) {
                return m_payloadJson.getJSONArray(waterfallKey);
            }
        } catch (Exception e) {

        }

        return null;
    }

    /**
     * Matches on prefix against top-level keys, in JSONObject iteration order. Returns an empty
     * list if no payload is loaded yet.
     */
    public ArrayList<String> getWaterfallsBeginningBy(String start) {
        ArrayList<String> values = new ArrayList<String>();

        try {
            if (m_payloadJson != null) {
                Iterator<String> iterator = m_payloadJson.keys();

                while (iterator.hasNext()) {
                    String key = iterator.next();
                    if (key.startsWith(start)) {
                        values.add(key);
                    }
                }
            }
        } catch (Exception e) {

        }

        return values;
    }

    /**
     * The methods have empty bodies, so a subclass overrides only the callbacks it needs.
     */
    public static abstract class Listener {
        public void onWaterfallDownloaded(JSONObject config, JSONObject app) {}
        public void onWaterfallError() {}
    }

    /**
     * The result is {jsonText, countryCode}, or null for a failure, which onPostExecute reports
     * through onWaterfallError.
     */
    class GetPayloadTask extends AsyncTask<String, Void, String[]> {

        @Override
        protected String[] doInBackground(String... payloadUrl) {

            String[] result;

            if (!Enhance.isNetworkAvailable()) {
                Log.e(TAG, "no network connectivity");
                return null;
            }

            try {
                Log.d(TAG, "Get payload from: " + payloadUrl[0]);
                URL url = new URL(payloadUrl[0]);
                URLConnection connection = url.openConnection();
                // Both limits are 15 seconds, and exceeding either lands in the
                // SocketTimeoutException branch below.
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(15000);
                connection.setUseCaches(false);
                connection.connect();

                InputStream inputStream = connection.getInputStream();
                BufferedInputStream bufferedInputStream = new BufferedInputStream(inputStream, 1024);
                ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                int len = 0;

                try {
                    // Copies the raw stream in 1 KB chunks until read returns -1.
                    while ((len = inputStream.read(buffer)) != -1) {
                        outputStream.write(buffer, 0, len);
                    }
                } finally {
                    outputStream.close();
                }

                // Decodes the bytes with the platform default charset.
                String jsonString = outputStream.toString();
                inputStream.close();

                Log.d(TAG, "payload received");

                String countryCode = null;

                // The country code stays null unless location use is enabled in metadata and
                // location info is available.
                if (m_useLocation) {
                    DataLocationInfo dli = Utils.getDataLocationInfo();
                    if (dli != null) {
                        countryCode = dli.getCountryCode();
                    }
                }

                result = new String[]{jsonString, countryCode};
            } catch (SocketTimeoutException e) {
                SharedPreferences prefs = Enhance.getEnhancePreferences();

                String jsonString = null;
                String countryCode = null;
                if (prefs.contains("last_good_waterfall")) {
                    String key = "last_good_waterfall";
                    jsonString = prefs.getString(key, null);
                }

                if (prefs.contains("last_good_countrycode")) {
                    countryCode = prefs.getString("last_good_countrycode", null);
                }

                if (jsonString != null && jsonString.length() != 0) {
                    Log.d(TAG, "timeout downloading payload, use most recently downloaded one");
                    result = new String[]{jsonString, countryCode};
                } else {
                    Log.d(TAG, "timeout downloading payload, use default");
                    result = new String[]{m_defaultPayload, null};
                }
            } catch (Exception e) {
                Log.e(TAG, "failed to download payload: " + e.toString(), e);
                result = null;
            } catch (Error e) {
                Log.e(TAG, "failed to download payload:" + e.toString(), e);
                result = null;
            }

            return result;
        }

        @Override
        protected void onPostExecute(String[] result) {
            try {
                // Cleared first so that any outcome, including failure, lets download run again.
                m_downloading = false;

                if (result == null) {
                    if (m_listener != null) {
                        m_listener.onWaterfallError();
                    }
                    return;
                }

                m_payloadJson = new JSONObject(result[0]);
                m_countryCode = result[1];

                Log.d(TAG, "response: " + m_payloadJson);

                if (m_countryCode != null) {
                    m_countryCode = m_countryCode.toLowerCase();

                    Log.d(TAG, "country code: " + m_countryCode);

                    if (m_payloadJson != null) {
                        // Country specific waterfalls ("<name>__<country>") replace the generic ones
                        String endsWith = "__" + m_countryCode;
                        Iterator<String> iterator = m_payloadJson.keys();
                        ArrayList<String> foundKeys = new ArrayList<String>();

                        while (iterator.hasNext()) {
                            String key = iterator.next();
                            if (key.endsWith(endsWith)) {
                                foundKeys.add(key);
                            }
                        }

                        // Keys were gathered in a first pass so the object is not changed while
                        // its keys are iterated. For example, with country "DE" lowercased to
                        // "de", the array under "rewardedAd__de" is copied over "rewardedAd", and
                        // the suffixed key stays.
                        for (int i = 0; i < foundKeys.size(); i++) {
                            try {
                                String key = foundKeys.get(i);
                                if (key.endsWith(endsWith)) {
                                    key = key.substring(0, key.length() - endsWith.length());
                                    JSONArray value = m_payloadJson.getJSONArray(foundKeys.get(i));
                                    m_payloadJson.put(key, value);

                                    Log.d(TAG, "replaced " + key + " with " + foundKeys.get(i));
                                }
                            } catch (Throwable e) {
                                Log.e(TAG, "error replacing waterfall: " + e.toString(), e);
                            }
                        }

                    }
                }

                // With no listener the payload is kept in memory but not saved to preferences.
                if (m_listener == null) {
                    return;
                }

                // These stay empty objects when the payload lacks the keys.
                JSONObject config = new JSONObject();
                JSONObject app = new JSONObject();

                if (m_payloadJson.has("_config")) {
                    config = m_payloadJson.getJSONObject("_config");
                }

                if (m_payloadJson.has("_app")) {
                    app = m_payloadJson.getJSONObject("_app");
                }

                try {
                    // The raw text is saved even when it came from the cache or the default. The
                    // country code is written only when non-null, so an older saved code survives
                    // otherwise. Save failures are ignored.
                    if (result[1] != null) {
                        Enhance.getEnhancePreferences()
                                .edit()
                                .putString("last_good_waterfall", result[0])
                                .putString("last_good_countrycode", result[1])
                                .commit();
                    } else {
                        Enhance.getEnhancePreferences()
                                .edit()
                                .putString("last_good_waterfall", result[0])
                                .commit();
                    }
                } catch (Throwable e) {
                }

                // Reached only after a successful parse.
                m_listener.onWaterfallDownloaded(config, app);
            } catch (Exception e) {
                Log.e(TAG, "exception parsing JSON payload: " + e.toString(), e);
                if (m_listener != null) {
                    m_listener.onWaterfallError();
                }
            } catch (Error e) {
                Log.e(TAG, "error parsing JSON payload:" + e.toString(), e);
                if (m_listener != null) {
                    m_listener.onWaterfallError();
                }
            }
        }
    }
}
