package co.enhance.core;

import android.os.Handler;
import android.os.Looper;

import com.sysafen.enhance.Enhance;
import com.sysafen.enhance.Log;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/** Shared state and the data consent requirement check of the Enhance core. */
public class EnhanceHelper {

    private static final String TAG = "enhance.sdk.EnhanceHelper";

    /** Countries where data consent law (GDPR and its UK copy) applies. */
    private static final Set<String> CONSENT_COUNTRIES = new HashSet<>(Arrays.asList(
            "AT", "BE", "BG", "HR", "CY", "CZ", "DK", "EE", "FI", "FR", "DE", "GR", "HU", "IE",
            "IT", "LV", "LT", "LU", "MT", "NL", "PL", "PT", "RO", "SK", "SI", "ES", "SE",
            "IS", "LI", "NO", "GB"));

    /** True while a banner ad is on screen. */
    public static boolean isShowingBannerAd = false;

    public interface OptInRequiredCallback {
        /** @param availability true when an opt-in is still required */
        void onServiceOptInRequirement(boolean availability);
    }

    public interface OnDataConsentOptInComplete {
        void onDialogComplete();
    }

    /**
     * Consent law applies where the device's country is in the list, or is unknown. The answer,
     * stored as the "gdprApplies" preference, is whether the law applies and some SDK that needs
     * consent has no decision yet; it comes on the main thread.
     */
    public static void requiresDataConsentOptIn(final OptInRequiredCallback callback) {
        // Runs on the caller's thread.
        DataLocationInfo info = Utils.getDataLocationInfo();
        String country = info.getCountryCode();
        // An unknown country counts as in scope, so the requirement check still runs.
        boolean gdprApplies = country == null || CONSENT_COUNTRIES.contains(country);
        // commit writes synchronously, so the preference is stored before the answer is posted.
        Enhance.getEnhancePreferences().edit().putBoolean("gdprApplies", gdprApplies).commit();

        // anySdkRequiresDataConsent is only asked where the law applies.
        final boolean required = gdprApplies && Enhance.anySdkRequiresDataConsent();
        Log.d(TAG, "[DataConsent] country: " + country + ", gdprApplies: " + gdprApplies + ", opt-in required: " + required);

        // Posted even when already on the main thread, so the callback always runs after this
        // method returns.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // The preference is stored even when no callback is given.
                if (callback != null) callback.onServiceOptInRequirement(required);
            }
        });
    }
}
