package com.calvinex.plugin;

/**
 * A namespace of the JavaScript interface. The bridge hands it the web view it answers through.
 */
public abstract class AbstractManager {
    private ExWebView mCallback = null;

    public abstract String name();

    public abstract boolean has(String method, String argument);

    public abstract String get(String method, String argument);

    public abstract void set(String method, String argument);

    public abstract String[] methods();

    public ExWebView getCallback() {
        return mCallback;
    }

    void setCallback(ExWebView callback) {
        mCallback = callback;
    }
}
