/*
 * Stand-in for Google Cloud Messaging (com.google.android.gms.gcm.GoogleCloudMessaging): issues a
 * registration id per sender and app, kept until unregister; tells message types apart.
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.io.IOException;
import java.util.UUID;

/**
 * Unlike GCM, which registers with Google's servers, register here makes the id on the device and
 * keeps it in shared preferences for each sender list, and unregister clears them all.
 */
public class GoogleCloudMessaging {

    public static final String MESSAGE_TYPE_MESSAGE = "gcm";
    public static final String MESSAGE_TYPE_DELETED = "deleted_messages";
    public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";

    final Context context;

    GoogleCloudMessaging(Context context) {
        this.context = context.getApplicationContext();
    }

    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging(context);
    }

    SharedPreferences prefs() {
        return context.getSharedPreferences("standin.gcm", Context.MODE_PRIVATE);
    }

    public String register(String... senderIds) throws IOException {
        if (senderIds == null || senderIds.length == 0 || senderIds[0] == null || senderIds[0].isEmpty()) {
            throw new IOException("INVALID_SENDER");
        }
        String key = "regid:" + String.join(",", senderIds);
        String regId = prefs().getString(key, null);
        if (regId == null) {
            regId = "APA91" + UUID.nameUUIDFromBytes((context.getPackageName() + key).getBytes()).toString().replace("-", "")
                    + Long.toHexString(System.nanoTime());
            prefs().edit().putString(key, regId).commit();
        }
        return regId;
    }

    public void unregister() throws IOException {
        prefs().edit().clear().commit();
    }

    public String getMessageType(Intent intent) {
        String type = intent.getStringExtra("message_type");
        return type == null ? MESSAGE_TYPE_MESSAGE : type;
    }
}
