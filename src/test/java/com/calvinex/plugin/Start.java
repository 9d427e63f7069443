package com.calvinex.plugin;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The host's part of the start: MainApplication, then MainActivity from its launcher intent, with
 * the extras operator, option_server and option_debug given as -D properties.
 * mvn -q test -Dtest=Start [-Doperator=2] [-Doption_server=host] [-Doption_debug=true]
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() {
        Intent intent = AppTest.launcherIntent();
        if (System.getProperty("operator") != null) {
            intent.putExtra("operator", Integer.parseInt(System.getProperty("operator")));
        }
        if (System.getProperty("option_server") != null) {
            intent.putExtra("option_server", System.getProperty("option_server"));
        }
        if (System.getProperty("option_debug") != null) {
            intent.putExtra("option_debug", Boolean.parseBoolean(System.getProperty("option_debug")));
        }
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        WebView page = activity.findViewById(R.id.middleware_view);
        System.out.println("Start page: " + shadowOf(page).getLastLoadedUrl());
        System.out.println("JavaScript interface: " + (shadowOf(page).getJavascriptInterface("tbplayer") != null ? "tbplayer" : "none"));
    }
}
