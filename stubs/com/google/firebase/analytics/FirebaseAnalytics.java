/* Stand-in for Firebase Analytics: the app instance id, made once per install and kept. */
package com.google.firebase.analytics;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;

import java.util.UUID;

/**
 * Unlike Firebase, which gets the id from its service, this stub makes it locally and stores it.
 */
public class FirebaseAnalytics {

    final Context context;

    FirebaseAnalytics(Context context) {
        this.context = context.getApplicationContext();
    }

    public static FirebaseAnalytics getInstance(Context context) {
        return new FirebaseAnalytics(context);
    }

    public Task<String> getAppInstanceId() {
        SharedPreferences prefs = context.getSharedPreferences("standin.firebase", Context.MODE_PRIVATE);
        String id = prefs.getString("app_instance_id", null);
        if (id == null) {
            id = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString("app_instance_id", id).commit();
        }
        Task<String> task = new Task<>();
        task.setResult(id);
        return task;
    }
}
