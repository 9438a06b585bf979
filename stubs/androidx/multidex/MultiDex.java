/*
 * Stand-in for androidx.multidex.MultiDex: on Android 5 and later the runtime loads every dex
 * file itself, so install has nothing to do, as in the library.
 */
package androidx.multidex;

import android.content.Context;

public class MultiDex {
    public static void install(Context context) {
    }
}
