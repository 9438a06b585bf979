/*
 * Stand-in for Amazon Device Messaging's handler base: an IntentService that turns ADM's intents
 * into the registration and message callbacks.
 */
package com.amazon.device.messaging;

import android.app.IntentService;
import android.content.Intent;

public abstract class ADMMessageHandlerBase extends IntentService {

    public ADMMessageHandlerBase(String className) {
        super(className);
    }

    @Override
    protected final void onHandleIntent(Intent intent) {
        if (intent == null) return;
        String action = intent.getAction();
        if (ADM.ACTION_REGISTERED.equals(action)) {
            String error = intent.getStringExtra(ADM.EXTRA_ERROR);
            if (error != null) onRegistrationError(error);
            else onRegistered(intent.getStringExtra(ADM.EXTRA_REGISTRATION_ID));
        } else if (ADM.ACTION_UNREGISTERED.equals(action)) {
            onUnregistered(intent.getStringExtra(ADM.EXTRA_REGISTRATION_ID));
        } else if (ADM.ACTION_RECEIVE.equals(action)) {
            onMessage(intent);
        }
    }

    protected abstract void onMessage(Intent intent);

    protected abstract void onRegistered(String registrationId);

    protected abstract void onRegistrationError(String error);

    protected abstract void onUnregistered(String registrationId);
}
