/*
 * Lets the callback caller drive device-level actions by name. get answers the canFinish flag and
 * the sendReport result; set fires actions such as clearing the cache, opening settings, sending
 * status, downloading an update, showing a toast, opening a URL, sharing text or placing a call.
 * Actions that start activities or show UI are posted to the UI thread. update runs on its own
 * thread and reports progress, completion or error through jsDocumentTrigger. sendReport blocks
 * its caller on a synchronous HTTP post. The instance keeps two pieces of state: a finish flag and
 * a lazily created wake lock.
 */
package com.calvinex.plugin.api;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.PowerManager;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.webkit.WebView;
import android.widget.Toast;

import com.calvinex.plugin.AbstractManager;
import com.calvinex.plugin.MainActivity;
import com.calvinex.plugin.utils.Logcat;
import com.calvinex.plugin.utils.Utils;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;
import com.loopj.android.http.TextHttpResponseHandler;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.FileEntity;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

public class SystemManager extends AbstractManager {
    public static final String NAME = "system";

    public static final String METHOD_UPDATE = "update";
    public static final String METHOD_CLEAR_CACHE = "clearCache";
    public static final String METHOD_CAN_FINISH = "canFinish";
    public static final String METHOD_SEND_REPORT = "sendReport";
    public static final String METHOD_SEND_STATUS = "sendStatus";
    public static final String METHOD_ALERT = "alert";
    public static final String METHOD_SHARE = "share";
    public static final String METHOD_OPEN_URL = "openUrl";
    public static final String METHOD_SYSTEM_SETTINGS = "systemSettings";
    public static final String METHOD_CAN_SHARE = "canShare";
    public static final String METHOD_CALL = "call";
    /**
     * has() and methods() both work from this array, so a name must be listed here to be reported
     * as supported.
     */
    public static final String[] METHODS = new String[]{
            METHOD_UPDATE, METHOD_CLEAR_CACHE, METHOD_CAN_FINISH, METHOD_SEND_STATUS, METHOD_SEND_REPORT,
            METHOD_ALERT, METHOD_OPEN_URL, METHOD_SYSTEM_SETTINGS, METHOD_SHARE, METHOD_CALL};

    private final MainActivity mActivity;
    private final WebView mWebView;

    /**
     * Created on the first setScreenLock call and set back to null whenever the lock is released.
     */
    private PowerManager.WakeLock mWakeLock = null;
    /**
     * Defaults to true. get("canFinish") reports it as "1" or "0".
     */
    private boolean mCanFinish = true;

    public SystemManager(MainActivity activity, WebView webView) {
        mActivity = activity;
        mWebView = webView;
    }


    @Override
    public String name() {
        return NAME;
    }


    @Override
    public boolean has(String method, String param) {
        return method == null ||
                Arrays.asList(METHODS).contains(method);
    }

    @Override
    public String get(String method, String param) {
        if (method != null) {
            if (method.equals(METHOD_CAN_FINISH)) {
                return isCanFinish() ? "1" : "0";
            }
            else if (method.equals(METHOD_SEND_REPORT)) {
                return sendReport(param);
            }
        }
        return "";
    }

    @Override
    public void set(String method, String param) {
        // clearCache, systemSettings and sendStatus run whatever param is. All other actions need
        // a non-null param, and unknown names are ignored.
        if (method != null) {
            if (method.equals(METHOD_CLEAR_CACHE)) {
                clearCache();
            } else if (method.equals(METHOD_SYSTEM_SETTINGS)) {
                openNetwork();
            } else if (method.equals(METHOD_SEND_STATUS)) {
                sendStatus(param);
            } else if (param != null) {
                if (method.equals(METHOD_UPDATE)) {
                    update(param);
                } else if (method.equals(METHOD_CAN_FINISH)) {
                    // Only the exact string "1" sets the flag to true. Any other value, for
                    // example "true", sets it to false.
                    setCanFinish(param.equals("1"));
                } else if (method.equals(METHOD_ALERT)) {
                    toast(param);
                } else if (method.equals(METHOD_OPEN_URL)) {
                    openUrl(param);
                } else if (method.equals(METHOD_SHARE)) {
                    share(param);
                } else if (method.equals(METHOD_CALL)) {
                    call(param);
                }
            }
        }
    }

    @Override
    public String[] methods() {
        return METHODS;
    }

    public void update(final String urlUpdate) {
        Log.d(NAME, "update: " + urlUpdate);
        // The download runs off the UI thread. Each progress percent from Utils.downloadUpdate is
        // posted back to the UI thread as a "progress" trigger.
        Thread threadUpdate = new Thread( () -> {
            try {
                File file = Utils.downloadUpdate(urlUpdate, "plugin.apk",
                        percent -> mActivity.runOnUiThread(() ->
                                getCallback().jsDocumentTrigger(METHOD_UPDATE, "progress", percent)));

                // "complete" is triggered before the install intent is started. The intent is then
                // launched from this background thread with FLAG_ACTIVITY_NEW_TASK.
                mActivity.runOnUiThread(() -> getCallback().jsDocumentTrigger(METHOD_UPDATE, "complete"));

                Intent intent = new Intent(Intent.ACTION_VIEW);
                // Marks the downloaded file as an APK so the system's package installer handles
                // it.
                intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mActivity.startActivity(intent);
            } catch (IOException e) {
                e.printStackTrace();
                mActivity.runOnUiThread(() -> getCallback().jsDocumentTrigger(METHOD_UPDATE, "error"));
            }
        });

        threadUpdate.start();
    }

    public void clearCache() {
        Log.d(NAME, "clearCache");
        mWebView.clearCache(true);
    }

    public void setCanFinish(boolean canFinish) {
        Log.d(NAME, "setCanFinish " + canFinish);
        mCanFinish = canFinish;
    }

    public boolean isCanFinish() {
        return mCanFinish;
    }

    /**
     * The wake lock is built on first use with FULL_WAKE_LOCK and set to non-reference-counted, so
     * repeated acquires need only one release. Unlocking releases the lock if it is held and
     * discards the instance, so the next lock request creates a fresh one.
     */
    public void setScreenLock(boolean lock) {
        Log.d(NAME, "setScreenLock = " + lock);
        if (mWakeLock == null) {
            PowerManager manager = (PowerManager) mActivity.getSystemService(Context.POWER_SERVICE);
            mWakeLock = manager.newWakeLock(PowerManager.FULL_WAKE_LOCK, NAME);
            mWakeLock.setReferenceCounted(false);
        }
        if (lock) {
            mWakeLock.acquire();
        } else {
            if (mWakeLock.isHeld()) {
                mWakeLock.release();
            }
            mWakeLock = null;
        }
    }


    /**
     * SyncHttpClient blocks until the post finishes, so the handler has filled response before it
     * is serialized. The logcat report file is sent as a text/plain body to the given URL.
     */
    private String sendReport(String url) {
        SyncHttpClient client = new SyncHttpClient();
        final RequestParams params = new RequestParams();
        // A mutable holder is used because the anonymous handler can only capture effectively
        // final locals.
        final Response response = new Response();
        File fileReport = Logcat.getFileReport();
        FileEntity fileEntity = new FileEntity(fileReport);

        // code: 0 for HTTP 200, 1 for another success status, 2 on failure
        client.post(mActivity, url, fileEntity, "text/plain", new TextHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                response.code = 2;
                response.message = throwable.getMessage();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                response.code = statusCode == 200 ? 0 : 1;
                response.message = responseString;
            }
        });

        // For example, HTTP 200 with body "ok" serializes code 0 and message "ok". A failure
        // serializes code 2 with the throwable's message.
        return Utils.toJSON(response);
    }

    public void sendStatus(final String params) {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Logcat.send(mActivity, params);
            }

        });
    }

    public void toast(final String text) {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A null or empty text shows nothing.
                if (text != null && !text.isEmpty()) {
                    Toast.makeText(mActivity, text, Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    public void call(final String phone) {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent callIntent = new Intent(Intent.ACTION_CALL);
                // The phone string is turned into a Uri by Utils.ussdToCallableUri before dialing.
                callIntent.setData(Utils.ussdToCallableUri(phone));
                // The call starts only if CALL_PHONE is already granted. Otherwise nothing
                // happens, and no permission prompt is shown.
                if (ActivityCompat.checkSelfPermission(mActivity, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
                    mActivity.startActivity(callIntent);
                }
            }

        });
    }

    public void openUrl(final String url) {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                mActivity.startActivity(browserIntent);
            }

        });
    }

    public void openNetwork() {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Opens the general system settings screen through Settings.ACTION_SETTINGS.
                mActivity.startActivity(new Intent(Settings.ACTION_SETTINGS));
            }
        });
    }

    private void share(final String text) {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                // Builds a plain-text ACTION_SEND and starts it directly, without a chooser.
                sendIntent.setType("text/plain");
                mActivity.startActivity(sendIntent);
            }

        });
    }

    /**
     * The holder serialized by Utils.toJSON in sendReport. code follows the scheme noted there,
     * and message carries the response body or the error text.
     */
    private class Response {
        int code;
        String message;
    }
}
