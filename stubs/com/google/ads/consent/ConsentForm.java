/*
 * Stand-in for Google's consent form: loads, then shows a dialog over the foreground activity
 * where the user picks personalized or non-personalized ads; the choice is stored and reported.
 */
package com.google.ads.consent;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.sysafen.enhance.Enhance;

import java.net.URL;

public class ConsentForm {

    final Context context;
    final URL privacyUrl;
    final ConsentFormListener listener;
    final boolean nonPersonalizedOption;
    boolean loaded;

    ConsentForm(Builder builder) {
        context = builder.context;
        privacyUrl = builder.privacyUrl;
        listener = builder.listener;
        nonPersonalizedOption = builder.nonPersonalizedOption;
    }

    public void load() {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (privacyUrl == null) {
                listener.onConsentFormError("no privacy policy URL");
                return;
            }
            loaded = true;
            listener.onConsentFormLoaded();
        });
    }

    public void show() {
        if (!loaded || Enhance.getForegroundActivity() == null) {
            listener.onConsentFormError("consent form is not ready to be displayed");
            return;
        }
        AlertDialog.Builder dialog = new AlertDialog.Builder(Enhance.getForegroundActivity())
                .setTitle("Personalized ads")
                .setMessage("Can we use your data to show you ads you like? " + privacyUrl)
                .setCancelable(false)
                .setPositiveButton("Yes", (d, w) -> close(ConsentStatus.PERSONALIZED));
        // The Yes (personalized) button is always offered, as this Builder has neither
        // withPersonalizedAdsOption nor withAdFreeOption. Google's form offers only the options
        // set on its builder, and it is a web page rather than a plain dialog over the foreground
        // activity.
        if (nonPersonalizedOption) {
            dialog.setNegativeButton("No", (d, w) -> close(ConsentStatus.NON_PERSONALIZED));
        }
        dialog.show();
        listener.onConsentFormOpened();
    }

    void close(ConsentStatus status) {
        ConsentInformation.getInstance(context).setConsentStatus(status);
        listener.onConsentFormClosed(status, false);
    }

    public static class Builder {
        final Context context;
        final URL privacyUrl;
        ConsentFormListener listener = new ConsentFormListener() {};
        boolean nonPersonalizedOption;

        public Builder(Context context, URL privacyUrl) {
            this.context = context;
            this.privacyUrl = privacyUrl;
        }

        public Builder withListener(ConsentFormListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder withNonPersonalizedAdsOption() {
            nonPersonalizedOption = true;
            return this;
        }

        public ConsentForm build() {
            return new ConsentForm(this);
        }
    }
}
