/*
 * Checks the start of the app: which middleware page loads, how launcher extras change it, and
 * which servers and pages the white list refuses. It also checks what a load error shows and when
 * the loading view is hidden. Page checks read the middleware web view's shadow, and its
 * WebViewClient is called directly to stand for navigation and errors.
 */
package com.calvinex.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.calvinex.plugin.utils.Preference;

import org.junit.Test;

import java.time.Duration;

public class StartTest extends AppTest {
    /**
     * The default start page, with the os and operator query.
     */
    private static final String START_URL = "http://media-server.example/middleware?os=android&operator=70880";
    private static final String NETWORK_PROBLEM = "file:///android_asset/network_problem.html";

    private WebView loadingView() {
        return activity.findViewById(R.id.loading_view);
    }

    @Test
    public void startLoadsTheMiddlewarePage() {
        start();
        assertEquals(START_URL, page().getLastLoadedUrl());
        assertEquals("file:///android_asset/loading.html", shadowOf(loadingView()).getLastLoadedUrl());
        assertNotNull(tbplayer);
        assertEquals(View.VISIBLE, loadingView().getVisibility());
    }

    @Test
    public void extrasChooseServerDebugAndOperator() {
        // option_server replaces host and port, and option_debug appends debug=1. The operator
        // extra is stored as 5, while the operator query in the URL stays as it was.
        Intent intent = launcherIntent().putExtra("operator", 5)
                .putExtra("option_server", "tv.media-server.example:8080").putExtra("option_debug", true);
        start(intent);
        assertEquals("http://tv.media-server.example:8080/middleware?os=android&operator=70880&debug=1",
                page().getLastLoadedUrl());
        assertEquals(5, Preference.getOperatorID());
    }

    @Test
    public void serversOffTheWhiteListAreIgnored() {
        // All three are refused: an unrelated host, a host that merely ends in the allowed name
        // without a dot before it, and an empty one. Each time the default start page loads.
        for (String server : new String[]{"other.example", "evilmedia-server.example", ""}) {
            start(launcherIntent().putExtra("option_server", server));
            assertEquals(START_URL, page().getLastLoadedUrl());
        }
    }

    @Test
    public void pagesOffTheWhiteListShowTheNetworkProblem() {
        start();
        WebView view = activity.findViewById(R.id.middleware_view);
        WebViewClient client = page().getWebViewClient();
        // A page on the allowed host passes, so the last loaded URL is still the start page.
        client.onPageStarted(view, "http://media-server.example/middleware/menu", null);
        assertEquals(START_URL, page().getLastLoadedUrl());
        // The allowed name in the path or query does not count; the host decides, so the network
        // problem page loads.
        client.onPageStarted(view, "http://other.example/media-server.example/?to=media-server.example", null);
        assertEquals(NETWORK_PROBLEM, page().getLastLoadedUrl());
    }

    @Test
    public void aLoadErrorShowsTheNetworkProblemAndRetries() {
        start();
        WebView view = activity.findViewById(R.id.middleware_view);
        page().getWebViewClient().onReceivedError(view, WebViewClient.ERROR_HOST_LOOKUP, "lookup", START_URL);
        assertEquals(View.GONE, loadingView().getVisibility());
        assertEquals(NETWORK_PROBLEM, page().getLastLoadedUrl());
        // Five seconds of looper time trigger the retry, which loads the start page again.
        shadowOf(activity.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(START_URL, page().getLastLoadedUrl());
    }

    @Test
    public void playerReadyHidesTheLoadingView() {
        start();
        // The ready call hides the loading view once the main looper has run.
        tbplayer.set("player", "ready", null);
        idle();
        assertEquals(View.GONE, loadingView().getVisibility());
    }
}
