/*
 * Drives each namespace of the bridge with the calls the page makes and checks the strings it gets
 * back: device identity, settings, network type and change events, installed packages, files, and
 * synchronous and asynchronous requests. Robolectric shadows supply the build values, network
 * state and package list, and a local server answers HTTP. Numbers and booleans arrive as text,
 * such as "12" and "true".
 */
package com.calvinex.plugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Base64;

import org.junit.Test;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class NamespacesTest extends AppTest {
    @Test
    public void deviceDescribesTheBox() {
        ShadowBuild.setManufacturer("acme");
        ShadowBuild.setModel("Box 4K");
        // SERIAL is a static final field, so it is set by reflection before the app starts.
        ReflectionHelpers.setStaticField(Build.class, "SERIAL", "ab12cd");
        start();
        // The ID is written after start and still appears in device_id below.
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "9f3e77a1");
        assertEquals("1", tbplayer.get("device", "build", null));
        assertEquals("1.0", tbplayer.get("device", "version", null));
        // The manufacturer comes back capitalised and joined to the model with a space.
        assertEquals("Acme Box 4K", tbplayer.get("device", "device_name", null));
        // Both identifiers come back in upper case.
        assertEquals("9F3E77A1", tbplayer.get("device", "device_id", null));
        assertEquals("AB12CD", tbplayer.get("device", "serial_id", null));
        // Either empty text or a JSON array of MACs written as twelve upper-case hex digits
        // without separators.
        assertTrue(tbplayer.get("device", "device_mac", null).matches("|\\[\"[0-9A-F]{12}\"(,\"[0-9A-F]{12}\")*]"));
        assertTrue(Double.parseDouble(tbplayer.get("device", "diagonal", null)) > 0);
    }

    @Test
    public void settingsAreKeptRemovedAndListed() {
        start();
        tbplayer.set("settings", "language", "en");
        assertTrue(tbplayer.has("settings", "language", null));
        assertEquals("en", tbplayer.get("settings", "language", "ru"));
        assertEquals("ru", tbplayer.get("settings", "missing", "ru"));
        // A null default gives empty text, not null.
        assertEquals("", tbplayer.get("settings", "missing", null));
        assertTrue(tbplayer.methods("settings").contains("\"language\""));
        // Setting null removes the key, so has turns false.
        tbplayer.set("settings", "language", null);
        assertFalse(tbplayer.has("settings", "language", null));
        // An unknown namespace gives empty text and false from the bridge's own checks.
        assertEquals("", tbplayer.get("nothing", "language", null));
        assertFalse(tbplayer.has("nothing", null, null));
    }

    /**
     * A connected network of the given type and subtype for the shadowed connectivity service.
     */
    private static NetworkInfo network(int type, int subtype) {
        return ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, subtype, true,
                NetworkInfo.State.CONNECTED);
    }

    @Test
    public void networkTypeAndChanges() {
        start();
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(network(ConnectivityManager.TYPE_WIFI, 0));
        assertEquals("wifi", tbplayer.get("network", "type", null));
        shadowOf(connectivity).setActiveNetworkInfo(null);
        // No active network reads as none.
        assertEquals("none", tbplayer.get("network", "type", null));

        tbplayer.set("network", "callback", "onNetwork");
        Intent change = new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO,
                network(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE));
        activity.sendBroadcast(change);
        assertEquals("onNetwork(\"4g\")", script());
        // No events while the app is paused
        controller.pause();
        activity.sendBroadcast(change.putExtra(ConnectivityManager.EXTRA_NETWORK_INFO,
                network(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_EDGE)));
        // The last script is still the 4g call, so the EDGE change produced none.
        assertEquals("onNetwork(\"4g\")", script());
    }

    @Test
    public void packagesAreListedDescribedStartedAndRemoved() {
        start();
        PackageInfo other = new PackageInfo();
        other.packageName = "com.example.other";
        other.applicationInfo = new ApplicationInfo();
        other.applicationInfo.packageName = other.packageName;
        other.applicationInfo.nonLocalizedLabel = "Other App";
        shadowOf(activity.getPackageManager()).installPackage(other);

        // A null method lists every installed package as JSON.
        assertTrue(tbplayer.get("packages", null, null).contains("\"packageName\":\"com.example.other\""));
        // has takes the package name in the method slot.
        assertTrue(tbplayer.has("packages", "com.example.other", null));
        assertFalse(tbplayer.has("packages", "com.example.missing", null));
        assertEquals("Other App", tbplayer.get("packages", "name", "com.example.other"));
        // The icon arrives as Base64, and the test checks its first four bytes against the start
        // of the PNG signature.
        byte[] icon = Base64.decode(tbplayer.get("packages", "icon", activity.getPackageName()), 0);
        assertArrayEquals(new byte[]{(byte) 0x89, 'P', 'N', 'G'}, Arrays.copyOf(icon, 4));
        // current describes this app as one JSON object: label, package, version name and version
        // code.
        assertEquals("{\"name\":\"Plugin\",\"packageName\":\"com.calvinex.plugin\",\"versionName\":\"1.0\",\"versionCode\":1}",
                tbplayer.get("packages", "current", null));

        tbplayer.set("packages", "start", activity.getPackageName());
        // start opens the package's launcher activity, here this app's own MainActivity.
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        tbplayer.set("packages", "remove", "com.example.other");
        // The removal intent is looked for only after the main looper has run its queued work.
        idle();
        Intent remove = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE, remove.getAction());
        assertEquals("package:com.example.other", remove.getDataString());
    }

    @Test
    public void filesAreWrittenListedReadAndRemoved() throws Exception {
        start();
        String sdcard = Environment.getExternalStorageDirectory().getAbsolutePath();
        assertEquals(sdcard, tbplayer.get("files", "sdcard", null));
        assertTrue(tbplayer.get("files", "rootList", null).contains("\"path\":\"" + sdcard + "\""));
        // An empty path lists the storage roots, giving the same text as rootList.
        assertEquals(tbplayer.get("files", "rootList", null), tbplayer.get("files", "filesList", ""));

        File dir = new File(sdcard, "notes");
        assertTrue(dir.mkdirs());
        String path = new File(dir, "a.txt").getAbsolutePath();
        // exist answers with the text true or false.
        assertEquals("false", tbplayer.get("files", "exist", path));
        tbplayer.set("files", "file", "{\"path\":\"" + path + "\",\"data\":\"привет\"}");
        assertEquals("true", tbplayer.get("files", "exist", path));
        // Six Cyrillic letters take two UTF-8 bytes each, 12 in all.
        assertEquals("12", tbplayer.get("files", "size", path));
        assertEquals("привет", tbplayer.get("files", "file", path));
        assertEquals("[{\"name\":\"a.txt\",\"path\":\"" + path + "\",\"directory\":false,\"size\":12}]",
                tbplayer.get("files", "filesList", dir.getAbsolutePath()));
        tbplayer.set("files", "remove", path);
        assertEquals("false", tbplayer.get("files", "exist", path));
        // Reading a removed file gives empty text.
        assertEquals("", tbplayer.get("files", "file", path));
    }

    @Test
    public void syncRequestsReadFilesAndHttp() throws Exception {
        start();
        File file = new File(activity.getFilesDir(), "local.json");
        java.nio.file.Files.write(file.toPath(), "{\"a\":1}".getBytes(StandardCharsets.UTF_8));
        assertEquals("{\"a\":1}", tbplayer.get("request", "sync", "file://" + file.getAbsolutePath()));
        // A bare name without a scheme gives empty text.
        assertEquals("", tbplayer.get("request", "sync", "local.json"));

        String url = serve(200, "hello".getBytes(StandardCharsets.UTF_8));
        assertEquals("hello", tbplayer.get("request", "sync", url + "hello"));
        server.stop(0);
        // With the server stopped the request fails and gives empty text instead of throwing.
        assertEquals("", tbplayer.get("request", "sync", url + "hello"));
    }

    @Test
    public void asyncRequestAnswersThePageLater() throws Exception {
        start();
        String url = serve(200, "later".getBytes(StandardCharsets.UTF_8));
        // async returns the id at once; the body comes later through the named page function.
        String id = tbplayer.get("request", "async", "{\"id\":\"7\",\"uri\":\"" + url + "\",\"func\":\"onResponse\"}");
        assertEquals("7", id);
        // The page function gets the id prefixed with response: and the body, both quoted as JSON
        // strings.
        assertEquals("onResponse(\"response:7\",\"later\")", scriptsUntil("response:7").get(0));
    }
}
