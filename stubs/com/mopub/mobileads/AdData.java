/* Stand-in for MoPub's ad data: the server extras the MoPub SDK hands a custom event. */
package com.mopub.mobileads;

import java.util.Map;

public class AdData {

    final Map<String, String> extras;

    public AdData(Map<String, String> extras) {
        this.extras = extras;
    }

    public Map<String, String> getExtras() {
        return extras;
    }
}
