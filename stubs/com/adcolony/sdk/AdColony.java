// Stand-in for the AdColony ad SDK, which no registry here serves: it keeps its configuration and
// fills every interstitial request with a local interstitial that shows nothing.
package com.adcolony.sdk;

import android.app.Activity;

public class AdColony {
    static Activity activity;
    static AdColonyAppOptions appOptions;
    static String appId;
    static String[] zoneIds;

    public static boolean configure(Activity activity, AdColonyAppOptions appOptions, String appId, String... zoneIds) {
        AdColony.activity = activity;
        AdColony.appOptions = appOptions;
        AdColony.appId = appId;
        AdColony.zoneIds = zoneIds;
        return true;
    }

    public static boolean requestInterstitial(String zoneId, AdColonyInterstitialListener listener, AdColonyAdOptions options) {
        listener.onRequestFilled(new AdColonyInterstitial(listener));
        return true;
    }
}
