/*
 * Bridges one interstitial ad zone to script calls. Scripts register a callback name with
 * set("callback", ...) and trigger playback with set("show", ...), while resume() asks the SDK for
 * an interstitial whenever none is held or the held one has expired. The listener stores each
 * filled ad in the ad field, which show() reads, and reports "filled", "started" and "finished" to
 * the registered callback on the UI thread. So nothing can play until a request made by resume()
 * has been filled.
 */
package com.calvinex.plugin.api;

import android.app.Activity;
import android.text.TextUtils;

import com.adcolony.sdk.AdColony;
import com.adcolony.sdk.AdColonyAdOptions;
import com.adcolony.sdk.AdColonyAppOptions;
import com.adcolony.sdk.AdColonyInterstitial;
import com.adcolony.sdk.AdColonyInterstitialListener;
import com.adcolony.sdk.AdColonyUserMetadata;
import com.calvinex.plugin.AbstractManager;

import java.util.Arrays;

public class AdColonyManager extends AbstractManager {

    public static final String NAME = "adcolony";
    public static final String METHOD_SHOW = "show";
    public static final String METHOD_CALLBACK = "callback";
    private static final String APP_ID = "";
    private static final String ZONE_ID = "";
    public static final String[] METHODS = new String[]{METHOD_SHOW, METHOD_CALLBACK};

    private String mCallback = "";

    private final Activity mActivity;
    private AdColonyInterstitial ad;
    private AdColonyAdOptions ad_options;

    public AdColonyManager(Activity activity) {
        mActivity = activity;
        // When either identifier is empty, the SDK is not configured and ad_options stays null;
        // the activity is still kept for the callbacks.
        if (APP_ID.isEmpty() || ZONE_ID.isEmpty()) return;
        AdColonyAppOptions app_options = new AdColonyAppOptions();
        AdColony.configure(activity, app_options, APP_ID, ZONE_ID);
        AdColonyUserMetadata metadata = new AdColonyUserMetadata();
        ad_options = new AdColonyAdOptions().setUserMetadata(metadata);
    }

    @Override
    public String  name() {
        return NAME;
    }

    @Override
    public boolean has(String method, String argument) {
        // A null method counts as supported, so a bare lookup of the manager succeeds; otherwise
        // only "show" and "callback" match.
        return (method == null) || Arrays.asList(METHODS).contains(method);
    }

    @Override
    public String get(String method, String argument) {
        if (method == null) return null;
        else if (method.equals(METHOD_CALLBACK)) return mCallback;
        return null;
    }

    @Override
    public void set(String method, String argument) {
        // Both arguments must be non-null, so even "show", which ignores its argument, needs one.
        // Setting an empty callback name silences notifications, because the listener skips empty
        // names.
        if ((method == null) || (argument == null)) return;
        if (method.equals(METHOD_SHOW)) show();
        else if (method.equals(METHOD_CALLBACK)) mCallback = argument;
    }

    private void show(){
        // Nothing to show until an interstitial has been filled
        if (ad == null) return;
        ad.show();
    }

    /**
     * Each script notification is posted through runOnUiThread rather than run on the thread that
     * delivers the SDK callback, and a blank callback name suppresses it.
     */
    private AdColonyInterstitialListener listener = new AdColonyInterstitialListener() {
        @Override
        public void onRequestFilled(AdColonyInterstitial adColonyInterstitial) {
            // The filled ad replaces any earlier one and is what the next show() plays, even when
            // no callback is registered.
            ad = adColonyInterstitial;
            if (!TextUtils.isEmpty(mCallback)) {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        getCallback().jsFunction(mCallback,"filled");
                    }
                });
            }
        }
        @Override
        public void onOpened(AdColonyInterstitial ad) {
            if (!TextUtils.isEmpty(mCallback)) {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        getCallback().jsFunction(mCallback, "started");
                    }
                });
            }
        }
        @Override
        public void onClosed(AdColonyInterstitial ad) {
            if (!TextUtils.isEmpty(mCallback)) {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        getCallback().jsFunction(mCallback, "finished");
                    }
                });
            }
        }
    };

    @Override
    public String[] methods() {
        return METHODS;
    }

    public void resume() {
        // A new request goes out only when nothing is held or the held ad has expired, so repeated
        // resume() calls with a live ad do not issue extra requests.
        if (ad == null || ad.isExpired()) {
            AdColony.requestInterstitial(ZONE_ID, listener, ad_options);
        }
    }
}
