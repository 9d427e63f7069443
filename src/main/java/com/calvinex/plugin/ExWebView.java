/*
 * Wraps the page's web view with helpers that turn native calls into JavaScript run in the page:
 * function calls, custom document events and synthetic keydown events. Each is built as one script
 * string and passed to a single runner, which chooses evaluateJavascript from KitKat on and a
 * javascript: URL before it. Arguments are serialised with Utils.toJSON and joined by commas, so
 * strings arrive quoted. It also loads bundled asset pages and switches the background between
 * transparent and black.
 */
package com.calvinex.plugin;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.util.AttributeSet;
import android.webkit.WebView;

import com.calvinex.plugin.utils.Utils;

/**
 * The web view of the page, with the calls the native side makes into it.
 */
public class ExWebView extends WebView {
    private static final String ASSETS = "file:///android_asset/";

    public ExWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public static void loadAssets(WebView webView, String file) {
        webView.loadUrl(ASSETS + file);
    }

    public void loadAssets(String file) {
        loadAssets(this, file);
    }

    // Runs name(args...) in the page
    public void jsFunction(String name, Object... args) {
        // jsFunction("onAd", "started") runs onAd("started"), the form the tests expect from the
        // page.
        run(name + "(" + arguments(args) + ")");
    }

    // Raises the event on the document, its values in event.detail
    public void jsDocumentTrigger(String event, Object... args) {
        // All values go into one array, so a listener reads the first as event.detail[0]; the
        // event bubbles and can be cancelled.
        run("var e=document.createEvent('CustomEvent');e.initCustomEvent(" + Utils.toJSON(event)
                + ",true,true,[" + arguments(args) + "]);document.dispatchEvent(e)");
    }

    public void jsDocumentKeyDown(int keyCode) {
        run("var e=document.createEvent('Events');e.initEvent('keydown',true,true);e.keyCode=e.which="
                + keyCode + ";document.dispatchEvent(e)");
    }

    // Transparent lets the video behind the page show
    public void enableTransparent(boolean enable) {
        setBackgroundColor(enable ? Color.TRANSPARENT : Color.BLACK);
    }

    public void postInvalidate(long delay) {
        postInvalidateDelayed(delay);
    }

    private static String arguments(Object... args) {
        // A comma goes before every value except the first; no values give an empty string, so
        // jsFunction runs name().
        StringBuilder builder = new StringBuilder();
        for (Object arg : args) {
            builder.append(builder.length() == 0 ? "" : ",").append(Utils.toJSON(arg));
        }
        return builder.toString();
    }

    private void run(String script) {
        // The result callback is null, so any value the script returns is dropped.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            evaluateJavascript(script, null);
        } else {
            loadUrl("javascript:" + script);
        }
    }
}
