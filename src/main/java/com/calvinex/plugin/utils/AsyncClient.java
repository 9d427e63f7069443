/*
 * Sends GET requests through one shared AsyncHttpClient and hands the response text, tagged with
 * the caller's id, to the callback. Every failure the library reports delivers an empty string
 * instead, so the caller cannot tell an empty body from a failed request.
 */
package com.calvinex.plugin.utils;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.TextHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

/**
 * GET off the calling thread; the body (or "" when the request fails) goes to the callback.
 */
public class AsyncClient {
    private static final AsyncHttpClient CLIENT = new AsyncHttpClient();

    public interface OnResponse {
        void onResponse(String id, String data);
    }

    public static void makeRequest(String uri, final String id, final OnResponse onResponse) {
        CLIENT.get(uri, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                onResponse.onResponse(id, responseString);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                onResponse.onResponse(id, "");
            }
        });
    }
}
