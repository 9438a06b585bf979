/* Stand-in for AppLovin's dialog helper: a titled message with an OK button. */
package com.applovin.impl.sdk.utils;

import android.app.AlertDialog;
import android.content.Context;

public class r {
    public static void a(String title, String message, Context context) {
        new AlertDialog.Builder(context).setTitle(title).setMessage(message).setPositiveButton("OK", null).show();
    }
}
