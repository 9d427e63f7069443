/*
 * Starts a Mint session and keeps the application instance in a static field, so code without a
 * Context can reach the context, resources and default shared preferences; the resource and
 * preference getters return null before onCreate has run.
 */
package com.calvinex.plugin;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.preference.PreferenceManager;

import com.splunk.mint.Mint;

public class MainApplication extends Application {
    private static MainApplication instance;

    @Override
    public void onCreate() {
        super.onCreate();
        Mint.initAndStartSession(this, "MINT_API_KEY");
        instance = this;
    }

    public static Context getAppContext() {
        return instance;
    }

    public static Resources getAppResources() {
        return instance == null ? null : instance.getResources();
    }

    public static SharedPreferences getPreference() {
        return instance == null ? null : PreferenceManager.getDefaultSharedPreferences(instance);
    }
}
