/*
 * Stand-in for Amazon Device Messaging (com.amazon.device.messaging.ADM): issues a registration
 * id per app, kept until unregistered, and tells the app through its ADM receiver as ADM does.
 */
package com.amazon.device.messaging;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;

public class ADM {

    static final String ACTION_REGISTERED = "com.amazon.device.messaging.intent.REGISTRATION";
    static final String ACTION_UNREGISTERED = "com.amazon.device.messaging.intent.UNREGISTERED";
    static final String ACTION_RECEIVE = "com.amazon.device.messaging.intent.RECEIVE";
    static final String EXTRA_REGISTRATION_ID = "registration_id";
    static final String EXTRA_ERROR = "error";

    final Context context;

    public ADM(Context context) {
        this.context = context.getApplicationContext();
    }

    SharedPreferences prefs() {
        return context.getSharedPreferences("standin.adm", Context.MODE_PRIVATE);
    }

    public boolean isSupported() {
        return true;
    }

    public String getRegistrationId() {
        return prefs().getString("regid", null);
    }

    public void startRegister() {
        String regId = getRegistrationId();
        if (regId == null) {
            // The id is made here from a random UUID, whereas the real ADM obtains it from
            // Amazon's servers and reports it asynchronously.
            regId = "amzn1.adm-registration.v3." + UUID.randomUUID();
            prefs().edit().putString("regid", regId).commit();
        }
        send(ACTION_REGISTERED, regId);
    }

    public void startUnregister() {
        String regId = getRegistrationId();
        prefs().edit().remove("regid").commit();
        send(ACTION_UNREGISTERED, regId);
    }

    void send(String action, String regId) {
        Intent intent = new Intent(action).setPackage(context.getPackageName());
        intent.putExtra(EXTRA_REGISTRATION_ID, regId);
        context.sendBroadcast(intent);
    }
}
