/*
 * Wraps the native tbproxy library. A static initialiser loads it once and records in isLoaded
 * whether that worked, and start and stop do nothing unless it did. start runs the proxy with the
 * external storage root as its cache directory and, if the preference asks for it, begins
 * prepares; isRunning stops repeated starts from calling the native start twice. The other static
 * natives are called directly and throw UnsatisfiedLinkError if the library is absent.
 */
package com.calvinex.plugin;

import android.os.Environment;
import android.util.Log;

import com.calvinex.plugin.utils.Preference;

public class ProxyService
{
    /**
     * True only after System.loadLibrary succeeded.
     */
    public static boolean isLoaded = false;
    private static final String TAG = "TBPlayer/ProxyService";

    /**
     * Guards start against a second native start; stop clears it even if the proxy never started.
     */
    private static boolean isRunning = false;

    private ProxyService()
    {
    }

    // JNI functions
    public native static void startProxy(String cacheDir);

    public native static void stopProxy();

    public native static void prepareProxy(String url);

    public native static void releaseProxy();

    public native static void startPrepares();

    public native static void stopPrepares();

    public native static void removePrepare(String url);

    public native static void stopPrepare(String url);

    public native static long getCurrentBandwidth();

    public native static long getAverage();

    public native static long getBufferCurrent();

    public native static long getBufferMax();

    public native static String getBandwidthsJSON();

    public native static String getChunksJSON();

    public native static String getCacheJSON();

    public native static String getErrorsJSON();

    public native static void clearProxy();

    public native static void setIgnoreQuerys(String ignoreQuerys);

    public native static String getIgnoreQuerys();

    public native static String getVersionName();

    public native static int getVersionCode();

    // Functions
    public static void start() {
        if (isLoaded && !isRunning) {
            // getExternalStorageDirectory returns the shared external storage root, not an
            // app-private folder.
            String cacheDir = Environment.getExternalStorageDirectory().toString();
            // Set before the native call, so a start that fails inside native code still counts as
            // running until stop.
            isRunning = true;

            startProxy(cacheDir);
            // Prepares begin at start only when the autostart preference is on.
            if (Preference.getAutostartHLSCache()) {
                startPrepares();
            }
        }
    }

    public static void stop() {
        if (isLoaded) {
            isRunning = false;

            stopProxy();
        }
    }

    static {
        // Reset first so it stays false if loading throws.
        isLoaded = false;

        Log.i(TAG, "Loading libtbproxy");

        try {
            // UnsatisfiedLinkError is an Error, not an Exception, so it is caught explicitly;
            // otherwise a missing library would fail class initialisation instead of leaving
            // isLoaded false.
            System.loadLibrary("tbproxy");
            isLoaded = true;
        } catch (Exception | UnsatisfiedLinkError e) {
            isLoaded = false;
            Log.e(TAG, "!!! Can't load libtbproxy: " + e.getMessage());
            e.printStackTrace();
        }
    }
}
