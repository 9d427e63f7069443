/*
 * Hosts a full-screen WebView that loads a remote middleware page and lets that page's script
 * reach native managers through a bridge named tbplayer. onCreate builds the start URL from stored
 * preferences, launch intent extras and build-time values, starts the native proxy, wires the
 * WebView clients and loads the page while a local loading page is shown. During the first load
 * the WebView client checks that pages stay on white-listed hosts; on a load error it shows a
 * local error page and retries after five seconds through a shared Runnable. Lifecycle callbacks
 * pause and resume the player and network managers, and hardware keys are forwarded to the page as
 * key-down events.
 */
package com.calvinex.plugin;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.calvinex.plugin.api.AdColonyManager;
import com.calvinex.plugin.api.DeviceManager;
import com.calvinex.plugin.api.FilesManager;
import com.calvinex.plugin.api.NetworkManager;
import com.calvinex.plugin.api.PackagesManager;
import com.calvinex.plugin.api.PlayerManager;
import com.calvinex.plugin.api.ProxyManager;
import com.calvinex.plugin.api.RequestManager;
import com.calvinex.plugin.api.SettingsManager;
import com.calvinex.plugin.api.SystemManager;
import com.calvinex.plugin.uri.URI;
import com.calvinex.plugin.utils.AndroidBug5497Workaround;
import com.calvinex.plugin.utils.Preference;
import com.calvinex.plugin.utils.Utils;
import com.onesignal.OneSignal;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MainActivity extends Activity
{
    private static final String TAG = "TBPlayer/MainActivity";

    protected ExWebView mWebView = null;
    protected SurfaceView mSurfaceView = null;
    protected JavaScriptBridge mJavaScriptBridge = null;
    protected Resources mResources = null;
    /**
     * Separate WebView showing the local loading page; nulled once hidden, so ready() and
     * onReceivedError hide it at most once.
     */
    protected WebView mLoadingView = null;
    protected PlayerManager mPlayerManager = null;
    protected SystemManager mSystemManager = null;
    protected AdColonyManager mAdColonyManager = null;
    /**
     * Set when a first-load attempt fails, so onPageFinished for the failed load does not end the
     * first-load phase; loadStartPage clears it before each attempt.
     */
    private boolean mErrorLoaded = false;
    /**
     * Posts mReconnect five seconds after a first-load error; onDestroy removes any pending run.
     */
    private final Handler mReconnectHandler = new Handler();
    /**
     * Reloads the fixed start URL; built in onCreate once that URL is known.
     */
    private Runnable mReconnect;
    /**
     * True from just before the first load until a non-asset page finishes with no recorded error;
     * only in this phase are page starts checked against the white list and errors answered with
     * the retry page.
     */
    private boolean mFirstLoadPage = false;
    private AudioManager mAudioManager = null;
    private NetworkManager mNetworkManager = null;
    /**
     * Runtime permissions requested on Android 6.0 and later; filled in onCreate.
     */
    private List<String> mPermissions = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate");

        super.onCreate(savedInstanceState);

        // Push notifications that arrive while the app is in front are shown as system
        // notifications, and the subscription is dropped when the user disables notifications.
        OneSignal.startInit(this)
            .inFocusDisplaying(OneSignal.OSInFocusDisplayOption.Notification)
            .unsubscribeWhenNotificationsAreDisabled(true)
            .init();



        setContentView(R.layout.main);

        AndroidBug5497Workaround.assistActivity(this);

        // Set orientation
        setOrientation(Preference.getOrientation());


        // Assign loading view
        mLoadingView = findViewById(R.id.loading_view);

        // The loading page comes from the app's assets and stays until ready() or onReceivedError
        // hides it.
        ExWebView.loadAssets(mLoadingView, "loading.html");

        // Start proxy server
        Log.d(TAG, "!!!! Start loading proxy");
        // Runs before any page loads; ProxyService.start does nothing if the native library failed
        // to load or the proxy is already running.
        ProxyService.start();
        Log.d(TAG, "!!!! Finish loading proxy");

        // Assign resources
        mResources = getResources();

        // Assign player view
        mWebView = findViewById(R.id.middleware_view);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            Log.d(TAG, String.format("WebView use %s accelerated",
                    mWebView.isHardwareAccelerated() ? "hardware" : "software"));
        }

        // Assign video surface view
        mSurfaceView = findViewById(R.id.video_view);

        // The user agent is these three parts joined by single spaces: a fixed desktop browser
        // string, the value of Utils.getUserAgent and an app token.
        String[] user_agent = {
                "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/60.0.3112.50 Safari/537.36",
                Utils.getUserAgent(),
                "tbplayer/android"
        };

        // Assign WebView
        mWebView.setBackgroundColor(Color.BLACK);
        mWebView.getSettings().setBuiltInZoomControls(false);
        mWebView.getSettings().setDisplayZoomControls(false);
        mWebView.getSettings().setUserAgentString(TextUtils.join(" ", user_agent));
        mWebView.getSettings().setAppCacheEnabled(true);
        mWebView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // Lets page media start without a user tap, on API 17 and later.
            mWebView.getSettings().setMediaPlaybackRequiresUserGesture(false);
        }

        // Assign start URI
        URI uri_middleware = new URI();
        if (Constants.CHECK_CUSTOM("@custom.use_secure@") && "@custom.use_secure@".equals("1")) {
            uri_middleware.setScheme("https");
        } else {
            uri_middleware.setScheme("http");
        }
        // The start URL is the chosen scheme, the default server and the path middleware with
        // os=android; later steps may replace the host and append more parameters in order.
        uri_middleware.setLocation(Constants.DEFAULT_MIDDLEWARE_SERVER);
        uri_middleware.setPath("middleware");
        uri_middleware.addParam("os", "android");

        // Make link start
        int operator_id = Preference.getOperatorID();
        // Operator and debug start from stored preferences; launch intent extras may then override
        // them.
        boolean debug = Preference.getDebugMode();

        if (getIntent() != null) {
            // An operator passed in the intent is also saved, so later launches without the extra
            // reuse it.
            if (getIntent().hasExtra("operator")) {
                operator_id = getIntent().getIntExtra("operator", operator_id);
                Preference.setOperatorID(operator_id);
            }
            // A replacement server from the intent is used only when its host matches the constant
            // white list; otherwise the default server stays.
            if (getIntent().hasExtra("option_server")) {
                String optionServer = getIntent().getStringExtra("option_server");
                if (isWhiteListServer(optionServer)) {
                    uri_middleware.setLocation(optionServer);
                }
            }
            if (getIntent().hasExtra("option_debug")) {
                debug = getIntent().getBooleanExtra("option_debug", debug);
            }
        }

        // Build-time overrides come after the preference and intent values, so they win over both.
        if (Constants.CHECK_CUSTOM("@custom.debug_mode@")) {
            debug = true;
        }

        // When this build value differs from the default server, it replaces the host and fixes
        // the operator at 1, discarding any option_server from the intent.
        if (Constants.CHECK_CUSTOM("media-server.example") && !"media-server.example".equals(Constants.DEFAULT_MIDDLEWARE_SERVER)) {
            uri_middleware.setLocation("media-server.example");
            operator_id = 1;
        }

        // A build-time operator ID overrides every earlier source.
        if (Constants.CHECK_CUSTOM("70880")) {
            operator_id = Integer.valueOf("70880");
        }

        if (Constants.CHECK_CUSTOM("@custom.channel@")) {
            uri_middleware.addParam("channel", "@custom.channel@");
        }

        // Operator 0 or below counts as unset, so no operator parameter is sent; for example,
        // stored 0 and no intent extra give a URL without it.
        if (operator_id > 0) {
            uri_middleware.addParam("operator", String.valueOf(operator_id));
        }

        // Debug adds debug=1 to the URL and, on 4.4 and later, turns on remote WebView debugging.
        if (debug) {
            uri_middleware.addParam("debug", "1");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                WebView.setWebContentsDebuggingEnabled(true);
            }
        }

        // HTTP request white list
        final ArrayList<String> whiteList = new ArrayList<>(Arrays.asList(Constants.WHITE_LIST_URL));
        // The navigation white list is the constant list plus the final middleware host, so a
        // server taken from the intent or a build override is also allowed.
        whiteList.add(uri_middleware.host());

        // Fixed here; every reconnect reloads this same URL even if preferences change later.
        final String startUrl = uri_middleware.toString();
        mReconnect = new Runnable() {
            public void run() {
                loadStartPage(startUrl);
            }
        };

        // Web chrome client
        mWebView.setWebChromeClient(new WebChromeClient(){
            @Override
            public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
                // Every origin is granted geolocation without a prompt, and retain=false keeps the
                // grant from being remembered.
                callback.invoke(origin, true, false);
            }
        });

        // Web client
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                Log.d(TAG, "WebView onPageStarted " + url);

                // Asset pages, such as the loading and error pages this class loads, skip the
                // white-list check.
                if (!url.startsWith("file:///android_asset/")) {
                    if(mFirstLoadPage) {
                        // Page starts are checked only during the first-load phase; after it ends,
                        // navigation is not checked.
                        checkWhiteListUrl(url, whiteList);
                    }
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                Log.d(TAG, "WebView onPageFinished " + url);

                if (!url.startsWith("file:///android_asset/")) {
                    // The first load ends at the first non-asset page that finishes with no
                    // recorded error, and that page's final URL is checked once more so a redirect
                    // to another host is caught.
                    if (mFirstLoadPage) {
                        if (mErrorLoaded) {
                            mErrorLoaded = true;
                        } else {
                            mFirstLoadPage = false;
                            checkWhiteListUrl(url, whiteList);
                        }
                    }
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                Log.d(TAG, String.format("WebView onReceivedError (%s, %d, %s, %s)",
                        startUrl, errorCode, description, failingUrl));

                // Hide loading screen
                if (mLoadingView != null) {
                    // The loading screen is hidden on any error, including errors after the first
                    // load; nulling the field makes later hides do nothing.
                    mLoadingView.setVisibility(View.GONE);
                    mLoadingView = null;
                }

                // Only first-load errors show the local error page and post a retry after 5000 ms;
                // each failed retry posts another, so attempts repeat every five seconds until a
                // load finishes without error.
                if (mFirstLoadPage) {
                    mErrorLoaded = true;
                    view.stopLoading();
                    ExWebView.loadAssets(view, "network_problem.html");
                    // Try reconnect to server
                    mReconnectHandler.postDelayed(mReconnect, 5000);
                }
            }
        });

        // Catch only onLayout
        mWebView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // Only layouts with a non-zero edge are logged.
                if (left != 0 || top != 0 || right != 0 || bottom != 0) {
                    Log.d(TAG, "mWebView.addOnLayoutChangeListener " + left + " " + top + " " + right + " " + bottom);
                }
            }
        });

        // Enable JavaScript
        mWebView.getSettings().setJavaScriptEnabled(true);
        // Focus goes to the WebView so key events reach the page.
        mWebView.requestFocus(View.FOCUS_DOWN
                | View.FOCUS_UP);

        // Create JavaScript interface
        mJavaScriptBridge = new JavaScriptBridge(mWebView);

        // Player manager create first
        mPlayerManager = new PlayerManager(this, mWebView, mSurfaceView);

        // System Manager
        mSystemManager = new SystemManager(this, mWebView);

        // Network manager
        mNetworkManager = new NetworkManager(this);

        // Ad Colony manager
        mAdColonyManager = new AdColonyManager(this);

        // Register Java classes for JavaScript interface
        mJavaScriptBridge.addManager(new PackagesManager(this));
        mJavaScriptBridge.addManager(new ProxyManager());
        mJavaScriptBridge.addManager(new SettingsManager());
        // The player and system managers are kept in fields because lifecycle and key callbacks
        // call them directly as well as through the bridge.
        mJavaScriptBridge.addManager(mPlayerManager);
        mJavaScriptBridge.addManager(mSystemManager);
        mJavaScriptBridge.addManager(new DeviceManager(this));
        mJavaScriptBridge.addManager(new FilesManager());
        mJavaScriptBridge.addManager(new RequestManager(this));
        mJavaScriptBridge.addManager(mNetworkManager);
        mJavaScriptBridge.addManager(mAdColonyManager);

        // Page script reaches the bridge as window.tbplayer; it is added before the first load
        // because WebView exposes interfaces only to pages loaded after this call.
        mWebView.addJavascriptInterface(mJavaScriptBridge, "tbplayer");

        // Set just before the first load so the client callbacks treat it as the first-load phase.
        mFirstLoadPage = true;

        // Used by dispatchKeyEvent to change the volume for the volume keys.
        mAudioManager = (AudioManager)this.getSystemService(Context.AUDIO_SERVICE);

        // Open default main page
        loadStartPage(startUrl);

        // The window resizes for the on-screen keyboard instead of panning over the page.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener()
        {
            @Override
            public void onSystemUiVisibilityChange(int i)
            {
                Log.i(TAG, "onSystemUiVisibilityChange " + i);
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) { // If current SDK version is >= 19(android 4.4)
                    // On 4.4 and later, whenever the status bar comes back (fullscreen flag
                    // cleared), sticky immersive fullscreen is set again.
                    if((i & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                        getWindow().getDecorView().setSystemUiVisibility(
                                View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                                        View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                                        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                                        View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | //hide navigation bar
                                        View.SYSTEM_UI_FLAG_FULLSCREEN | //hide status bar
                                        View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
                    }
                }
            }
        });

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            mPermissions.add(android.Manifest.permission.READ_EXTERNAL_STORAGE);
            mPermissions.add(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
            mPermissions.add(android.Manifest.permission.CALL_PHONE);

            // Asks for storage and phone-call permissions with request code 0, on 6.0 and later
            // only.
            Utils.verifyPermissions(this, mPermissions, 0);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.i(TAG, "onStart");

        // Paired with setScreenLock(false) in onStop, so the setting covers the time the activity
        // is visible.
        mSystemManager.setScreenLock(true);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.i(TAG, "onResume");

        // When background playback is allowed, the player and network keep running across pause;
        // otherwise onPause stops them and this resumes them.
        if (!mPlayerManager.isAllowBackgroundPlaying()) {
            mPlayerManager.resume();
            mNetworkManager.resume();
        }
        mAdColonyManager.resume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.i(TAG, "onPause");

        if (!mPlayerManager.isAllowBackgroundPlaying()) {
            mPlayerManager.stop();
            mNetworkManager.pause();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.i(TAG, "onStop");

        mSystemManager.setScreenLock(false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.i(TAG, "onDestroy");

        // Drops a pending retry so it cannot reload the page after the activity is destroyed.
        mReconnectHandler.removeCallbacks(mReconnect);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Log.i(TAG, "onConfigurationChanged " + newConfig.toString());

        // The WebView redraw is requested 300 ms later, and the player manager recomputes its size
        // for the new configuration.
        mWebView.postInvalidate(300L);

        mPlayerManager.updateSize(true);
    }

    @Override
    public void onBackPressed() {
        Log.d(TAG, "onBackPressed");

        // Back leaves the activity only when SystemManager allows it; otherwise the page gets DOM
        // key code 8 (Backspace).
        if (mSystemManager.isCanFinish()) {
            super.onBackPressed();
        } else {
            // DOM key code of Backspace
            mWebView.jsDocumentKeyDown(8);
            mWebView.postInvalidate();
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Every listed key is consumed: its down and up events both return true, so the system
        // never handles them. Only ACTION_DOWN is forwarded, with the Android key code, so a held
        // key forwards each repeat. For example, a volume-up press raises the music stream one
        // step, shows the volume UI and sends code 24 to the page. All other keys use the default
        // dispatch.
        boolean returnValue = true;
        int action = event.getAction();
        int keycode = event.getKeyCode();

        switch (keycode) {
            case KeyEvent.KEYCODE_MENU:
                if (action == KeyEvent.ACTION_DOWN) {
                    mWebView.jsDocumentKeyDown(keycode);
                }
                break;
            case KeyEvent.KEYCODE_PAGE_DOWN:
                if (action == KeyEvent.ACTION_DOWN) {
                    mWebView.jsDocumentKeyDown(keycode);
                }
                break;
            case KeyEvent.KEYCODE_PAGE_UP:
                if (action == KeyEvent.ACTION_DOWN) {
                    mWebView.jsDocumentKeyDown(keycode);
                }
                break;
            case KeyEvent.KEYCODE_ENVELOPE:
            case KeyEvent.KEYCODE_MUTE:
            case KeyEvent.KEYCODE_F1:
            case KeyEvent.KEYCODE_F2:
            case KeyEvent.KEYCODE_F3:
            case KeyEvent.KEYCODE_F4:
            case KeyEvent.KEYCODE_F9:
            case KeyEvent.KEYCODE_INFO:
            case KeyEvent.KEYCODE_CHANNEL_UP:
            case KeyEvent.KEYCODE_CHANNEL_DOWN:
                if (action == KeyEvent.ACTION_DOWN) {
                    mWebView.jsDocumentKeyDown(keycode);
                }
                break;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                if (action == KeyEvent.ACTION_DOWN) {
                    mAudioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC,
                            AudioManager.ADJUST_LOWER,
                            AudioManager.FLAG_SHOW_UI);
                    mWebView.jsDocumentKeyDown(keycode);
                }
                break;
            case KeyEvent.KEYCODE_VOLUME_UP:
                if (action == KeyEvent.ACTION_DOWN) {
                    mAudioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC,
                            AudioManager.ADJUST_RAISE,
                            AudioManager.FLAG_SHOW_UI);
                    mWebView.jsDocumentKeyDown(keycode);
                }
                break;
            // Mute is only forwarded; the stream volume is not changed here.
            case KeyEvent.KEYCODE_VOLUME_MUTE:
                if (action == KeyEvent.ACTION_DOWN) {
                    mWebView.jsDocumentKeyDown(keycode);
                }
                break;
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
            case KeyEvent.KEYCODE_MEDIA_NEXT:
            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
            case KeyEvent.KEYCODE_MEDIA_REWIND:
            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                if (action == KeyEvent.ACTION_DOWN) {
                    mWebView.jsDocumentKeyDown(keycode);
                }
                break;
            default:
                returnValue = super.dispatchKeyEvent(event);
                break;
        }

        return returnValue;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean returnValue = true;

        switch (item.getItemId()) {
            case R.id.menu_settings:
                // DOM key code of Space
                mWebView.jsDocumentKeyDown(32);
                break;
            default:
                returnValue = super.onOptionsItemSelected(item);
                break;
        }

        return returnValue;
    }

    @SuppressLint("NewApi")
    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        Log.i(TAG, "onWindowFocusChanged " + hasFocus);
        super.onWindowFocusChanged(hasFocus);

        // Regaining focus on 4.4 and later sets immersive fullscreen again; this set of flags adds
        // low profile, which the visibility listener's set leaves out.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && hasFocus) {
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                            View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | // hide navigation bar
                            View.SYSTEM_UI_FLAG_FULLSCREEN | // hide status bar
                            View.SYSTEM_UI_FLAG_LOW_PROFILE |
                            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
    }

    /**
     * Compares the URL's host with the given list; when it is not allowed, the load stops and the
     * local error page replaces it.
     */
    private void checkWhiteListUrl(String url, ArrayList<String> arr) {
        Log.d(TAG, "Check url in white list " + url);

        if (!isWhiteListHost(URI.parse(url).host(), arr)) {
            Log.d(TAG, "WebView redirect detected!");
            mWebView.stopLoading();
            mWebView.loadAssets("network_problem.html");
        }
    }

    /**
     * Null, empty or hostless locations are rejected; the location is wrapped in an http URI only
     * to get its host, which is checked against the constant list alone, without the middleware
     * host.
     */
    private boolean isWhiteListServer(String location) {
        if (location == null || location.isEmpty()) {
            return false;
        }
        URI uri = new URI();
        uri.setScheme("http");
        uri.setLocation(location);
        String host = uri.host();
        if (host == null || host.isEmpty()) {
            return false;
        }
        return isWhiteListHost(host, Arrays.asList(Constants.WHITE_LIST_URL));
    }

    // The host is a white-listed name or a host below one
    private static boolean isWhiteListHost(String host, List<String> whiteList) {
        // Null or empty entries are skipped. Matching ignores case, and the dot before the suffix
        // means that for an entry h, host x.h matches but xh does not.
        for (String element : whiteList) {
            if (element == null || element.isEmpty()) {
                continue;
            }
            if (host.equalsIgnoreCase(element) || host.toLowerCase().endsWith("." + element.toLowerCase())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Clears the error flag before each attempt so a successful load can end the first-load phase.
     */
    private void loadStartPage(String startUrl) {
        mErrorLoaded = false;
        mWebView.loadUrl(startUrl);
    }

    /**
     * Null, empty or unknown values fall back to sensor orientation; only the exact lowercase
     * words landscape and portrait lock an axis, still following the sensor within it.
     */
    public void setOrientation(String orientation) {
        if (orientation == null || orientation.isEmpty()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        } else if (orientation.equals("landscape")) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        } else if (orientation.equals("portrait")) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        }
    }

    /**
     * Hides the loading page once; later calls, or calls after an error has already hidden it, do
     * nothing.
     */
    public void ready() {
        if (mLoadingView != null) {
            // Hide loading view
            mLoadingView.setVisibility(View.GONE);
            mLoadingView = null;
        }
    }
}
