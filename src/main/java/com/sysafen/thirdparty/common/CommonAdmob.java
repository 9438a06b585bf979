/*
 * Connects the ad stack to Google Mobile Ads: it settles Google's consent decision where needed,
 * initializes MobileAds, tells the registered format listeners, and reports paid ad events to
 * analytics. The first instance constructed becomes the shared static instance. Control runs from
 * initializeSdkImpl either straight to onSdkInitialized or through the consent info update. When
 * consent is unknown and a dialog is awaited, it goes through the consent form, whose close or
 * error also ends in onSdkInitialized. onSdkConfigurationChanged sets the flags and credentials
 * that onPaidEvent reads to choose between a broadcast to analytics SDKs and a Measurement
 * Protocol POST sent through one shared Volley queue.
 */
package com.sysafen.thirdparty.common;

import android.content.Intent;
import android.util.Log;

import co.enhance.core.DataConsent;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.facebook.ads.AdSettings;
import com.sysafen.enhance.Enhance;
import com.sysafen.enhance.sdks.implementation.CommonSdk;
import com.google.ads.consent.ConsentForm;
import com.google.ads.consent.ConsentFormListener;
import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdValue;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.gms.ads.ResponseInfo;
import com.google.android.gms.ads.initialization.AdapterStatus;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CommonAdmob extends CommonSdk  {

    /**
     * Static, so getInstance and getCommonInstance both see the first instance built, and the
     * constructor never overwrites it.
     */
    private static CommonAdmob m_instance;
    /**
     * Set by onSdkInitialized. Until then, onDataConsentStatusChange won't open the consent form
     * and isConfigured reports false.
     */
    private boolean m_configured;
    /**
     * Cached by getSdkVersion after its first call.
     */
    String m_sdkVersion;
    private String appId;
    /**
     * True once reflection finds RequestConfiguration. It decides whether test devices are set
     * globally or added to each AdRequest.Builder.
     */
    private boolean newerPlayServicesApiAvailable = false;
    private boolean testModeEnabled = false;
    /**
     * Filled from the comma-separated test devices metadata; any entry turns testModeEnabled on.
     */
    private List<String> testDevicesList = new ArrayList<>();

    private boolean measurementProtocolEnabled =  false;
    private boolean measurementProtocolTestMode =  false;
    private boolean logPaidEventWithAnalyticsSdksEnabled = false;
    private ConsentForm googleConsentForm;
    /**
     * Filled asynchronously by requestFirebaseAppInstanceId and copied into each measurement
     * event; it stays null until the Firebase task succeeds.
     */
    private String firebaseAppInstanceId = null;
    private String measurementProtocolApiSecret = null;
    private String measurementProtocolFirebaseAppId = null;
    /**
     * Created lazily on the first measurement event and reused afterwards.
     */
    private RequestQueue measurementRequestQueue;

    /**
     * Only the first instance registers itself as the shared one; later instances still work, but
     * getInstance keeps returning the first.
     */
    public CommonAdmob(){
        if(getCommonInstance() == null){
            setCommonInstance(this);
        }
    }

    @Override
    protected void initializeSdkImpl() {
        String[] allUnitsNames = getAllAdmobUnitsVarNames();
        // publisher ids are taken from the configured ad unit ids
        Set<String> adUnitsIds = new HashSet<String>();
        for (int i = 0; i < allUnitsNames.length; i++) {
            String adUnitId = Enhance.getStringMetadata(allUnitsNames[i]);
            if(adUnitId != null) {
                // Reduces an ad unit id to its publisher id. For example, 'ca-app-pub-123/456'
                // loses the 'ca-app-' prefix to become 'pub-123/456', and the part before the
                // slash, 'pub-123', is kept. The set drops duplicates shared by several formats.
                adUnitsIds.add(adUnitId.replace("ca-app-", "").split("/")[0]);
            }
        }

        // A decision already made through the API (opted in or out) skips Google's consent lookup
        // entirely. Any other status or given type queries consent for the collected publisher
        // ids.
        if((getDataConsentStatus() == DataConsent.Status.OPTED_IN || getDataConsentStatus() == DataConsent.Status.OPTED_OUT) && getDataConsentGivenType() == DataConsent.Type.API) {
            onSdkInitialized();
        } else{
            ConsentInformation consentInformation = ConsentInformation.getInstance(Enhance.getApplicationInstance());
            String[] publisherIds = adUnitsIds.toArray(new String[0]);
            consentInformation.requestConsentInfoUpdate(publisherIds, new ConsentInfoUpdateListener() {
                @Override
                public void onConsentInfoUpdated(ConsentStatus consentStatus) {
                    logDebug("onConsentInfoUpdated [consentStatus: " + consentStatus + "]");
                    ConsentInformation consentInformation = ConsentInformation.getInstance(Enhance.getForegroundActivity());
                    // Outside the EEA no consent is needed: the SDK is opted in and starts.
                    if (!consentInformation.isRequestLocationInEeaOrUnknown()) {
                        setDataConsentStatus(DataConsent.Status.OPTED_IN);
                        onSdkInitialized();
                    }
                    else{
                        // Inside the EEA or an unknown region, a stored personalized or
                        // non-personalized answer starts the SDK. UNKNOWN opens the form only if
                        // the SDK is waiting on its dialog; otherwise initialization waits for
                        // onDataConsentStatusChange.
                        switch(consentStatus){
                            case PERSONALIZED:
                            case NON_PERSONALIZED:
                                onSdkInitialized();
                                break;
                            case UNKNOWN:
                                if(getDataConsentStatus() == DataConsent.Status.SDK_DIALOG_WAITING){
                                    showGoogleConsentDialog();
                                }
                            default: break;
                        }
                    }
                }

                @Override
                public void onFailedToUpdateConsentInfo(String errorDescription) {
                    // Nothing further happens on failure, so onSdkInitialized is not reached from
                    // this path.
                    logDebug("onFailedToUpdateConsentInfo [errorDescription: " + errorDescription + "]");
                }
            });
        }
    }

    /**
     * Reads the app id and test devices, then initializes MobileAds. It is called on every path
     * that settles consent, including the consent form's close and error callbacks.
     */
    protected void onSdkInitialized() {
        try {
            appId = Enhance.getStringMetadata(getAppIdMetaDataName());
            // Set before the app id check, so isConfigured is true even when the app id is missing
            // and MobileAds is never initialized.
            m_configured = true;
            try {
                // Class.forName only probes whether this Play Services class exists. Both
                // Exception and Error are swallowed, so a missing class leaves the flag false.
                Class.forName("com.google.android.gms.ads.RequestConfiguration");
                newerPlayServicesApiAvailable = true;
            } catch (Exception e) {}
            catch (Error err) { }
            logDebug("is newer Play Services Api Available: " + newerPlayServicesApiAvailable);

            String test = Enhance.getStringMetadata("enhance.admob.test_devices");
            if(test!=null && !test.trim().equals("")){
                // Example: ' A, ,B' splits into ' A', ' ' and 'B'. Trimming drops the blank entry
                // and keeps 'A' and 'B', so test mode turns on.
                String[] testList = test.split(",");
                for(String testRaw : testList){
                    String testTrim = testRaw.trim();
                    if(!testTrim.equals("")){
                        testDevicesList.add(testTrim);
                    }
                }
                if(testDevicesList.size() > 0){
                    testModeEnabled = true;
                }
            }


            if(appId != null && !appId.isEmpty()) {
                logDebug("Initialize AdMob with AppID: " + appId);
                // With the newer API, test devices go into a global RequestConfiguration and
                // AdSettings test mode is switched on. The older API instead needs
                // registerTestDevicesForOlderPlayServicesApi on each request builder.
                if (isNewerPlayServicesApiAvailable() && testModeEnabled){
                    List<String> testDeviceIds = new ArrayList<>();
                    for(String testDevice : testDevicesList) {
                        testDeviceIds.add(testDevice);
                    }
                    RequestConfiguration configuration =
                            new RequestConfiguration.Builder().setTestDeviceIds(testDeviceIds).build();
                    MobileAds.setRequestConfiguration(configuration);
                    AdSettings.setTestMode(true);
                }
                // Initialization is asynchronous; the status logging and the listener calls below
                // run only when it completes.
                MobileAds.initialize(Enhance.getForegroundActivity(), new OnInitializationCompleteListener() {
                    @Override
                    public void onInitializationComplete(InitializationStatus initializationStatus) {
                        logDebug("onInitializationComplete");
                        Map<String, AdapterStatus> statusMap = initializationStatus.getAdapterStatusMap();
                        for (String adapterClass : statusMap.keySet()) {
                            AdapterStatus status = statusMap.get(adapterClass);
                            logDebug(String.format(
                                    "Adapter name: %s, Description: %s, Latency: %d",
                                    adapterClass, status.getDescription(), status.getLatency()));
                        }
                        // Each format listener is null-checked, so a listener registered after
                        // this callback has run is not notified from here.
                        if(interstitialListener != null){
                            interstitialListener.onSdkInitialized();
                        }
                        if(rewardedListener != null) {
                            rewardedListener.onSdkInitialized();
                        }
                        if(overlayListener != null) {
                            overlayListener.onSdkInitialized();
                        }
                        if(nativeAdListener != null) {
                            nativeAdListener.onSdkInitialized();
                        }
                    }
                });
            } else {
                logDebug("Can't find AdMob AppID or is incorrect.");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Complements the RequestConfiguration path. It runs only when that newer API is absent and
     * adds every parsed test device to the given builder; a null builder is ignored.
     */
    public final void registerTestDevicesForOlderPlayServicesApi(AdRequest.Builder adRequestBuilder){
        if(!isNewerPlayServicesApiAvailable() && adRequestBuilder != null) {
            logDebug("register test devices for older play services api");
            for(String testDevice : testDevicesList){
                adRequestBuilder.addTestDevice(testDevice);
            }
        }
    }

    /**
     * Metadata keys whose values supply publisher ids for the consent lookup; subclasses can
     * override this to change the set.
     */
    protected String[] getAllAdmobUnitsVarNames(){
        return new String[]{"fgl.admob.interstitial.ad_unit", "fgl.admob.banner.ad_unit", "fgl.admob.rewarded.ad_unit", "fgl.admob_mediation.interstitial.ad_unit", "fgl.admob_mediation.rewarded.ad_unit", "fgl.admob_mediation.banner.ad_unit"};
    }

    @Override
    protected void onDataConsentStatusChange(DataConsent.Status prevValue, DataConsent.Status newValue) {
        try{
            // Before onSdkInitialized has run, a switch to SDK_DIALOG_WAITING does not open the
            // form here; initializeSdkImpl's UNKNOWN branch covers that case.
            if(m_configured){
                if(newValue == DataConsent.Status.SDK_DIALOG_WAITING){
                    showGoogleConsentDialog();
                }
            }
            // Leaving the waiting state triggers onSdkDialogDataConsentClose, whatever the new
            // value is.
            if(prevValue == DataConsent.Status.SDK_DIALOG_WAITING){
                onSdkDialogDataConsentClose();
            }
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Google's consent form is this SDK's own dialog: it is shown when the SDK waits for a dialog
     * decision (SDK_DIALOG_WAITING).
     */
    @Override
    public DataConsent.Type getRecommendedDataConsentType() {
        return DataConsent.Type.SDK_DIALOG;
    }

    /**
     * Builds and loads Google's consent form asynchronously. The form is shown from
     * onConsentFormLoaded, and its close or error callback reruns onSdkInitialized.
     */
    private void showGoogleConsentDialog(){
        String privacyPolicyUrl = getPrivacyPolicyUrlFromVar();
        // Without a privacy policy URL the form is not built, so no consent callback fires and
        // initialization does not continue from here.
        if(privacyPolicyUrl == null){
            logError("Privacy Policy URL can't be null if you use Consent Dialog! Fill this url as Enhance front-end variable.");
            return;
        }
        URL privacyUrl = null;
        try {
            privacyUrl = new URL(privacyPolicyUrl);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        ConsentInformation consentInformation = ConsentInformation.getInstance(Enhance.getForegroundActivity());
        consentInformation.getAdProviders();
        ConsentForm.Builder ConsentFormBuilder = new ConsentForm.Builder(Enhance.getApplicationInstance(), privacyUrl);
        googleConsentForm = ConsentFormBuilder.withListener(new ConsentFormListener() {
            @Override
            public void onConsentFormLoaded() {
                logDebug("onConsentFormLoaded");
                googleConsentForm.show();
            }

            @Override
            public void onConsentFormOpened() {
                logDebug("onConsentFormOpened");
            }

            @Override
            public void onConsentFormClosed(ConsentStatus consentStatus, Boolean userPrefersAdFree) {
                logDebug("onConsentFormClosed [consentStatus: " + consentStatus + ", userPrefersAdFree: " + userPrefersAdFree + "]");
                // Only PERSONALIZED counts as opted in; NON_PERSONALIZED and any other status are
                // recorded as opted out.
                if (consentStatus ==  ConsentStatus.PERSONALIZED) {
                    setDataConsentStatus(DataConsent.Status.OPTED_IN);
                }
                else{
                    setDataConsentStatus(DataConsent.Status.OPTED_OUT);
                }
                onSdkInitialized();
            }

            @Override
            public void onConsentFormError(String errorDescription) {
                logDebug("onConsentFormError [errorDescription: " + errorDescription + "]");
                // without an answer the SDK still starts, with non-personalized ads
                onSdkInitialized();
            }

        }).withNonPersonalizedAdsOption().build();
            // Loading comes after the built form is stored in googleConsentForm, which
            // onConsentFormLoaded needs when it calls show on that field.
            googleConsentForm.load();
    }

    protected String getPrivacyPolicyUrlFromVar(){
        return Enhance.getStringMetadata("enhance.admob.privacy_policy_url");
    }

    /**
     * Reports one paid ad impression to up to two sinks, each gated by a flag from
     * onSdkConfigurationChanged. With neither flag set, it only logs.
     */
    public void onPaidEvent(AdValue adValue, ResponseInfo responseInfo) {

        long adValueMicros = adValue.getValueMicros();
        String currencyCode = adValue.getCurrencyCode();
        int precisionType = adValue.getPrecisionType();
        String adapterClassName = responseInfo.getMediationAdapterClassName();
        Log.d("GoogleAds", String.format(
                "Paid event of value %d in currency %s of precision %s%n from ad network %s.",
                adValueMicros, currencyCode, precisionType, adapterClassName));

        if (logPaidEventWithAnalyticsSdksEnabled) {
            // The event goes out as an emulated INVOKE broadcast with command logEvent and four
            // key/value pairs, numbers converted to strings. Nothing is sent when there is no
            // foreground activity.
            Intent intent = new Intent("com.sysafen.INVOKE");
            intent.putExtra("command", "logEvent");
            intent.putExtra("eventType", "admob_paid_event");
            intent.putExtra("param1Key", "adValueMicros");
            intent.putExtra("param1Value", "" + adValueMicros);
            intent.putExtra("param2Key", "currencyCode");
            intent.putExtra("param2Value", currencyCode);
            intent.putExtra("param3Key", "precisionType");
            intent.putExtra("param3Value", "" + precisionType);
            intent.putExtra("param4Key", "adapterClassName");
            intent.putExtra("param4Value", adapterClassName);
            if(Enhance.getForegroundActivity() != null) {
                Enhance.emulateBroadcastReceive(Enhance.getForegroundActivity(), intent);
            }
        }

        // The app instance id is whatever requestFirebaseAppInstanceId has stored by this moment.
        if (measurementProtocolEnabled) {
            MeasurementEvent event = new MeasurementEvent();
            event.adValueMicros = adValueMicros;
            event.currencyCode = currencyCode;
            event.precisionType = precisionType;
            event.adapterClassName =adapterClassName;
            event.firebaseAppInstanceId = firebaseAppInstanceId;

            // The event is built whenever the protocol is enabled, but it is sent only once both
            // the API secret and the Firebase app id are configured.
            if(measurementProtocolApiSecret != null && measurementProtocolFirebaseAppId != null) {
                sendMeasurementEvent(event);
            }
        }

    }

    /**
     * Holds one paid event's values for the Measurement Protocol request body.
     */
    private class MeasurementEvent {
        long adValueMicros;
        String currencyCode;
        int precisionType;
        String adapterClassName;
        String firebaseAppInstanceId;

        public double getRevenueValueInFullUnit() {
            try {
                // Converts micros to whole currency units, so 1,500,000 micros become 1.5.
                return this.adValueMicros / 1_000_000.0;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return 0.0;
        }
    }

    /**
     * Posts a single ad_revenue event to the Measurement Protocol endpoint. An exception while
     * building drops the event after printing it, and network results are only logged.
     */
    private void sendMeasurementEvent(MeasurementEvent event) {
        try {
            // One request queue, with its dispatcher threads, serves every event.
            if (measurementRequestQueue == null) {
                measurementRequestQueue = Volley.newRequestQueue(Enhance.getApplicationInstance());
            }
            final RequestQueue requestQueue = measurementRequestQueue;
            String url = "https://www.google-analytics.com/mp/collect";

            // Test mode switches to the debug validation endpoint and makes parseNetworkResponse
            // log the response body.
            if (measurementProtocolTestMode) {
                logDebug("Measurement Protocol Test Mode Enabled!");
                url = "https://www.google-analytics.com/debug/mp/collect";
            }

            // The API secret and Firebase app id travel as query parameters; the body carries the
            // app instance id and the event.
            url = url + "?api_secret=" + measurementProtocolApiSecret;
            url = url + "&firebase_app_id=" + measurementProtocolFirebaseAppId;

            // The JSON is concatenated by hand, and every param value, including the numeric
            // revenue, is written as a quoted string, as in "value": "1.5".
            String params = "{";
            params = params + "\"app_instance_id\":" + "\"" + event.firebaseAppInstanceId + "\"" + ",";
            params = params + "\"events\":[";
            params = params + "{ ";
            params = params + "\"name\": \"ad_revenue\", ";
            params = params + "\"params\": { ";
            params = params + "\"value\": " + "\"" + event.getRevenueValueInFullUnit() + "\"" + ", ";
            params = params + "\"currency\": " + "\"" + event.currencyCode + "\"" + ", ";
            params = params + "\"precisionType\": " + "\"" + event.precisionType + "\"" + ", ";
            params = params + "\"adapterClassName\": " + "\"" + event.adapterClassName + "\"" + " ";
            params = params + "} ";
            params = params + "}";
            params = params + "]";
            params = params + "}";

            final String requestBody = params;

            final String finalUrl = url;
            StringRequest stringRequest =
                    new StringRequest(
                            Request.Method.POST,
                            finalUrl,
                            new Response.Listener<String>() {
                                @Override
                                public void onResponse(String response) {
                                    Log.i("VOLLEY", response);
                                }
                            },
                            new Response.ErrorListener() {
                                @Override
                                public void onErrorResponse(VolleyError error) {
                                    Log.e("VOLLEY", error.toString());
                                }
                            }) {
                        @Override
                        public String getBodyContentType() {
                            return "application/json; charset=utf-8";
                        }

                        @Override
                        public byte[] getBody() throws AuthFailureError {
                            try {
                                // Encodes the body as UTF-8, matching the charset declared in
                                // getBodyContentType.
                                return requestBody == null ? null : requestBody.getBytes("utf-8");
                            } catch (UnsupportedEncodingException uee) {
                                VolleyLog.wtf("Unsupported Encoding while trying to get the bytes of %s using %s", requestBody, "utf-8");
                                return null;
                            }
                        }

                        @Override
                        protected Response<String> parseNetworkResponse(NetworkResponse response) {
                            // The result string is the HTTP status code rather than the body, so
                            // onResponse logs only that code.
                            String responseString = "";
                            if (response != null) {
                                responseString = String.valueOf(response.statusCode);
                                if (measurementProtocolTestMode) {
                                    String result = new String(response.data, StandardCharsets.UTF_8);
                                    logDebug("response from Measurement protocol: " + result);
                                }
                            }
                            return Response.success(responseString, HttpHeaderParser.parseCacheHeaders(response));
                        }
                    };
            requestQueue.add(stringRequest);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    protected void onSdkConfigurationChanged(HashMap<String, String> configuration) {

        if (configuration == null) {
            return;
        }

        try {
            if (configuration.containsKey("measurementProtocolEnabled") && configuration.get("measurementProtocolEnabled").equals("true")) {
                measurementProtocolEnabled = true;
                // Enabling the protocol starts fetching the app instance id so that later events
                // can carry it.
                requestFirebaseAppInstanceId();
            }

            if (configuration.containsKey("measurementProtocolTestMode") && configuration.get("measurementProtocolTestMode").equals("true")) {
                measurementProtocolTestMode = true;
            }

            if (configuration.containsKey("logPaidEventWithAnalyticsSdksEnabled") && configuration.get("logPaidEventWithAnalyticsSdksEnabled").equals("true")) {
                logPaidEventWithAnalyticsSdksEnabled = true;
            }

            if (configuration.containsKey("measurementProtocolApiSecret") && configuration.get("measurementProtocolApiSecret") != null) {
                measurementProtocolApiSecret = configuration.get("measurementProtocolApiSecret");
            }

            if (configuration.containsKey("measurementProtocolFirebaseAppId") && configuration.get("measurementProtocolFirebaseAppId") != null) {
                measurementProtocolFirebaseAppId = configuration.get("measurementProtocolFirebaseAppId");
            }

        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Never reset, so the app instance id is requested at most once per instance.
     */
    private boolean firebaseAppInstanceIdRequestInProgress = false;
    private void requestFirebaseAppInstanceId() {
        if (firebaseAppInstanceIdRequestInProgress) {
            return;
        }

        firebaseAppInstanceIdRequestInProgress = true;

        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(Enhance.getApplicationContext());
        Task<String> appInstanceIdTask =  firebaseAnalytics.getAppInstanceId();
        // Only success is handled; on failure, firebaseAppInstanceId keeps its previous value.
        appInstanceIdTask.addOnSuccessListener(new OnSuccessListener<String>() {
            @Override
            public void onSuccess(String appInstanceId) {
                logDebug("firebaseAppInstanceId: " + appInstanceId);
                firebaseAppInstanceId = appInstanceId;
            }
        });
    }

    /**
     * Called from onSdkInitialized's completion callback once MobileAds has initialized; each ad
     * format registers its own listener.
     */
    public interface SdkListener{
        void onSdkInitialized();
    }

    protected SdkListener interstitialListener;
    protected SdkListener rewardedListener;
    protected SdkListener overlayListener;
    protected SdkListener nativeAdListener;

    protected void setCommonInstance(CommonAdmob commonInstance){
        m_instance = commonInstance;
    }

    protected CommonAdmob getCommonInstance(){
        return m_instance;
    }

    @Override
    public boolean isConfigured() {
        return m_configured;
    }

    @Override
    public String getSdkVersion() {
        if(m_sdkVersion==null) {
            try{
                int major = Enhance.getIntMetadata("com.google.android.gms.version");
                // Splits the Play Services version integer into three parts. 12451000 gives
                // 12451000/1000000 = 12, 12451000/1000%1000 = 451 and 12451000%1000 = 0, so the
                // result is '12.451.0'.
                m_sdkVersion = "" + major / 1000000 + "." + major / 1000 % 1000 + "." + major % 1000;
            }
            catch(Exception e){
                logError("exception while logging Google Game Services version: " + e.toString(),e);
            }
            catch(Error err){
                logError("error while logging Google Game Services version: " + err.toString(),err);
                err.printStackTrace();
            }
            // If the metadata read failed, the version falls back to '1.0.0', which is then cached
            // like a real one.
            if(m_sdkVersion==null){
                m_sdkVersion="1.0.0";
            }
        }
        return m_sdkVersion;
    }

    @Override
    public boolean autoConfirmDataConsentOptIn() {
        return false;
    }

    /**
     * Returns the first instance constructed, or null if none has been.
     */
    public static CommonAdmob getInstance(){
        return m_instance;
    }

    public void setInterstitialListener(SdkListener listener) {
        this.interstitialListener = listener;
    }

    public void setRewardedListener(SdkListener listener) {
        this.rewardedListener = listener;
    }

    public void setOverlayListener(SdkListener listener){
        this.overlayListener = listener;
    }
    public void setNativeAdListener(SdkListener listener) { this.nativeAdListener = listener; }

    /**
     * Meaningful only after onSdkInitialized has run the reflection check; it is false before
     * that.
     */
    public boolean isNewerPlayServicesApiAvailable(){
        return newerPlayServicesApiAvailable;
    }

    public boolean isTestModeEnabled(){
        return testModeEnabled;
    }

    /**
     * Subclasses can override this to read the app id from another metadata key.
     */
    protected String getAppIdMetaDataName(){
        return "enhance.admob.app_id";
    }

    @Override
    public String getSdkId(){
        return "admob";
    }

    @Override
    public String getSdkName(){
        return "Admob";
    }

    @Override
    public boolean requiresDataConsent(){
        return true;
    }
}
