/*
 * Routes the page's calls to managers registered by name: each JavascriptInterface method looks
 * the namespace up in one map and forwards the method and argument to it. An unknown namespace
 * yields false, an empty string or nothing, so the page never gets null from the bridge itself.
 */
package com.calvinex.plugin;

import android.webkit.JavascriptInterface;

import com.calvinex.plugin.utils.Utils;

import java.util.HashMap;
import java.util.Map;

/**
 * The object the page sees as window.tbplayer: each call names a manager and is passed to it.
 */
public class JavaScriptBridge {
    private final ExWebView mWebView;
    private final Map<String, AbstractManager> mManagers = new HashMap<>();

    public JavaScriptBridge(ExWebView webView) {
        mWebView = webView;
    }

    public void addManager(AbstractManager manager) {
        // The manager gets the web view it answers through before it becomes reachable; a second
        // manager with the same name replaces the first in the map.
        manager.setCallback(mWebView);
        mManagers.put(manager.name(), manager);
    }

    @JavascriptInterface
    public boolean has(String name, String method, String argument) {
        AbstractManager manager = mManagers.get(name);
        return manager != null && manager.has(method, argument);
    }

    @JavascriptInterface
    public String get(String name, String method, String argument) {
        AbstractManager manager = mManagers.get(name);
        return manager == null ? "" : manager.get(method, argument);
    }

    @JavascriptInterface
    public void set(String name, String method, String argument) {
        AbstractManager manager = mManagers.get(name);
        if (manager != null) {
            manager.set(method, argument);
        }
    }

    @JavascriptInterface
    public String methods(String name) {
        AbstractManager manager = mManagers.get(name);
        return manager == null ? "" : Utils.toJSON(manager.methods());
    }
}
