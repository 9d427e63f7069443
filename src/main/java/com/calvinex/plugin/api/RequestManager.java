/*
 * Fetches text from a URI for a caller that picks an action by method name. The "sync" method
 * reads the whole resource on the calling thread and returns it as a string. The "async" method
 * parses a JSON parameter and hands the fetch to AsyncClient, then returns the request id at once.
 * Its reply comes later through the callback's jsFunction on the UI thread, tagged with
 * "response:" plus the id. set is a no-op, so this manager only answers get calls.
 */
package com.calvinex.plugin.api;

import android.net.Uri;

import com.calvinex.plugin.AbstractManager;
import com.calvinex.plugin.MainActivity;
import com.calvinex.plugin.utils.AsyncClient;
import com.calvinex.plugin.utils.Utils;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Arrays;

import javax.net.ssl.HttpsURLConnection;

public class RequestManager extends AbstractManager {
    public static final String NAME = "request";

    public static final String METHOD_ASYNC = "async";
    public static final String METHOD_SYNC = "sync";

    public static final String PRE_CALLBACK_RESPONSE = "response:";
    public static final String[] METHODS = new String[]{METHOD_ASYNC, METHOD_SYNC};

    private final MainActivity mActivity;

    public RequestManager(MainActivity activity) {
        mActivity = activity;
    }

    @Override
    public String name() {
        return NAME;
    }


    @Override
    public boolean has(String method, String param) {
        // A null method asks whether the manager itself exists, so it returns true. Otherwise only
        // the two names in METHODS match, and param is ignored.
        return method == null ||
                Arrays.asList(METHODS).contains(method);
    }

    @Override
    public String get(String method, String param) {
        // Both method and param must be non-null. Every other case, including an unknown method
        // name, yields the empty string.
        if (method != null && param != null) {
            if (method.equals(METHOD_SYNC)) {
                return sync(param);
            }
            else if (method.equals(METHOD_ASYNC)) {
                return async(param);
            }
        }
        return "";
    }

    @Override
    public void set(String method, String param) {
    }

    @Override
    public String[] methods() {
        return METHODS;
    }

    private String sync(String source) {
        try {
            final Uri u = Uri.parse(source);
            // A missing scheme becomes "" so the startsWith checks cannot throw. Such a source
            // falls to the last branch, where new URL throws MalformedURLException, an
            // IOException, and the method returns "".
            final String scheme = u.getScheme() == null ? "" : u.getScheme();
            InputStream in = null;

            ByteArrayOutputStream os = new ByteArrayOutputStream();

            // Sources whose scheme starts with "file" go through the activity's content resolver.
            // "https" is tested before the generic branch; plain "http" and other schemes use a
            // generic URLConnection. Both network branches send the same User-Agent.
            if (scheme.startsWith("file")) {
                in = mActivity.getContentResolver().openInputStream(u);
            }
            else if (scheme.startsWith("https")) {
                URL url = new URL(source);
                HttpsURLConnection httpsConnection = (HttpsURLConnection)url.openConnection();
                httpsConnection.setRequestProperty("User-Agent", Utils.getUserAgent());
                in = new BufferedInputStream(httpsConnection.getInputStream());
            }
            else {
                URL url = new URL(source);
                URLConnection urlConnection = url.openConnection();
                urlConnection.setRequestProperty("User-Agent", Utils.getUserAgent());
                in = new BufferedInputStream(urlConnection.getInputStream());
            }
            // Copies the stream in 1024-byte chunks until read returns -1. The finally block
            // closes the stream even when a read fails. If the content resolver returns null,
            // nothing is copied and the result is "".
            byte[] buffer = new byte[1024];
            if (in != null) {
                try {
                    for (int n; (n = in.read(buffer)) != -1; ) {
                        os.write(buffer, 0, n);
                    }
                } finally {
                    in.close();
                }
            }
            // The bytes are decoded with the platform default charset.
            return os.toString();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return "";
    }

    public String async(final String paramJson) {

        // The JSON must supply id, uri and func. The uri is fetched, func is the function name
        // passed to jsFunction, and id tags the reply.
        final AsyncRequestJson requestJson = Utils.fromJSON(paramJson, AsyncRequestJson.class);

        AsyncClient.makeRequest(requestJson.uri, requestJson.id, new AsyncClient.OnResponse() {
            @Override
            public void onResponse(final String id, final String data) {
                // The callback call is posted to the UI thread. For example, id "7" reaches
                // jsFunction as "response:7" together with the fetched data.
                mActivity.runOnUiThread(new Runnable() {
                    public void run() {
                        getCallback().jsFunction(requestJson.func, PRE_CALLBACK_RESPONSE + id, data);
                    }
                });
            }
        });
        // Returns the caller's own id, not a generated one, so the caller can match it against the
        // later "response:" callback.
        return requestJson.id;
    }

    public static class AsyncRequestJson {
        public final String id;
        public final String uri;
        public final String func;

        public AsyncRequestJson(String id, String uri, String func) {
            this.id = id;
            this.uri = uri;
            this.func = func;
        }
    }
}
