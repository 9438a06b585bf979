/* Stand-in for MoPub's argument checks. */
package com.mopub.common;

public class Preconditions {
    public static void checkNotNull(Object object) {
        if (object == null) throw new NullPointerException("Object can not be null.");
    }
}
