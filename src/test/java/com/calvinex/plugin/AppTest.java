/*
 * Base for tests that run the whole app under Robolectric: start builds MainActivity from the
 * launcher intent and takes the bridge the page sees, helpers run the main looper and read back
 * the scripts the page was told to run, and serve stands up a local HTTP server. Every MediaPlayer
 * stream is recorded and reported as a ten-minute stream, and the server is stopped after each
 * test.
 */
package com.calvinex.plugin;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

/**
 * Starts the app as Android does (MainApplication, then MainActivity from its launcher intent) and
 * reaches the page's `tbplayer` object.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;
    protected JavaScriptBridge tbplayer;
    protected HttpServer server;
    // Bodies the server received
    protected final List<String> received = new ArrayList<>();
    // Streams the player was asked to open
    protected final List<DataSource> opened = new ArrayList<>();

    @Before
    public void streams() {
        // Each data source a MediaPlayer opens is kept in opened and reported as 600000 ms long
        // with no preparation delay, so preparing completes as soon as the looper runs.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            opened.add(source);
            return new ShadowMediaPlayer.MediaInfo(600000, 0);
        });
    }

    public static Intent launcherIntent() {
        return RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
    }

    protected MainActivity start(Intent intent) {
        // setup takes the activity through create, start, postCreate, resume and its first layout,
        // so the page and its bridge exist before the next line reads them.
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        // Read back from the web view under the name the page uses, so tests call the very object
        // the page calls.
        tbplayer = (JavaScriptBridge) page().getJavascriptInterface("tbplayer");
        // The start asks for the permissions the app lacks
        shadowOf(activity).clearNextStartedActivities();
        return activity;
    }

    protected MainActivity start() {
        return start(launcherIntent());
    }

    protected ShadowWebView page() {
        return shadowOf((WebView) activity.findViewById(R.id.middleware_view));
    }

    protected String player(String method) {
        return tbplayer.get("player", method, null);
    }

    protected void play(String url) {
        tbplayer.set("player", "play", url);
        idle();
    }

    // The script the page was last asked to run
    protected String script() {
        // Running queued work first lets scripts posted to the main looper reach the page before
        // the last one is read.
        idle();
        return page().getLastEvaluatedJavascript();
    }

    // Runs the main looper's tasks one at a time, keeping each new script the page is asked to run, until one holds last
    protected List<String> scriptsUntil(String last) throws InterruptedException {
        List<String> scripts = new ArrayList<>();
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // Scripts are compared by identity, so each newly evaluated string counts even when its
        // text repeats the one before.
        String previous = page().getLastEvaluatedJavascript();
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; ) {
            // An idle looper may still get work from other threads, such as HTTP callbacks, so it
            // polls every 10 ms for up to 20 seconds.
            if (looper.isIdle()) {
                Thread.sleep(10);
                continue;
            }
            looper.runOneTask();
            String script = page().getLastEvaluatedJavascript();
            if (script != previous) {
                scripts.add(previous = script);
                if (script.contains(last)) {
                    return scripts;
                }
            }
        }
        // Lists what did arrive, so a failure shows how far the page got.
        throw new AssertionError("the page never got " + last + ", only " + scripts);
    }

    // An HTTP server on this machine answering each request with status and body
    protected String serve(int status, byte[] body) throws IOException {
        // Port 0 takes any free port, which is read back into the returned URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            try (InputStream in = exchange.getRequestBody()) {
                ByteArrayOutputStream data = new ByteArrayOutputStream();
                in.transferTo(data);
                // Bodies are kept in arrival order.
                received.add(data.toString("UTF-8"));
            }
            // For an empty body, -1 tells HttpServer no body follows; otherwise the exact length
            // is sent.
            exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @After
    public void stopServer() {
        if (server != null) {
            server.stop(0);
        }
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
