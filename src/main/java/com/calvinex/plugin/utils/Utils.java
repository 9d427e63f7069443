/*
 * Static helpers shared across the app: JSON through a single Gson instance, shell output written
 * to a file, device identifiers and names, MD5 hashing, file locations, an HTTP download with
 * progress callbacks, package version info, display metrics, array joining, a dial URI for USSD
 * codes and runtime permission requests. Many of them reach the application through
 * MainApplication.getAppContext(). getDownloadFile and getDownloadFileStream resolve the target in
 * the same way, on external storage or else in app-private files. executeShell and downloadUpdate
 * call both, so they get a File and a stream for the same path.
 */
package com.calvinex.plugin.utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;

import com.calvinex.plugin.MainApplication;
import com.google.gson.Gson;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.NetworkInterface;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class Utils {
    private static final String TAG = "TBPlayer/Utils";

    // Gson instance
    private static final Gson GSON = new Gson();

    // Interface for callback progress update
    public interface OnProgressListener {
        /**
         * downloadUpdate calls this only when the whole percent value rises, so successive values
         * keep increasing.
         */
        void onProgress(int percent);
    }

    // Преобразование объекта в строку JSON
    public static String toJSON(Object objects) {
        return GSON.toJson(objects);
    }

    // Преобразование json в объект
    public static <T> T fromJSON(String json, Class<T> tClass) {
        return GSON.fromJson(json, tClass);
    }

    // Выполнение команды shell
    public static final File executeShell(String filename, String... commands) {
        File file = null;
        try {
            // A single sh process is started, and commands are fed to it through its standard
            // input instead of being passed as arguments.
            final Process process = Runtime.getRuntime().exec("sh");

            final InputStream inputStream = process.getInputStream();
            final OutputStream outputStream = process.getOutputStream();
            DataOutputStream dataOutputStream = new DataOutputStream(outputStream);

            // Outputs commands
            for (String command : commands) {
                // Each command ends with a newline so the shell runs it. writeBytes keeps only the
                // low byte of each char, so only ASCII commands arrive intact.
                dataOutputStream.writeBytes(command + "\n");
            }

            // "exit" ends the shell, which closes its output; without it the read loop below would
            // never see -1 and would block.
            dataOutputStream.writeBytes("exit\n");
            // Flushes so the shell gets every command before this thread starts reading.
            dataOutputStream.flush();

            // Write shell output to file
            file = getDownloadFile(filename);
            // This stream and the File above point at the same path, because both resolve it
            // through getDownloadDirectory.
            final FileOutputStream fileOutputStream = getDownloadFileStream(filename);
            try {
                byte[] buff = new byte[1024];
                int ln;
                // Copies only standard output; standard error is never read, so error messages do
                // not appear in the file.
                while ((ln = inputStream.read(buff)) != -1) {
                    fileOutputStream.write(buff, 0, ln);
                }
            } finally {
                fileOutputStream.close();
                inputStream.close();
                dataOutputStream.close();
            }
            // Waits for the shell only after its output has been drained, so the copy has already
            // reached end of stream.
            process.waitFor();
            return file;
        } catch (IOException e) {
            // Any I/O failure, including in the shell or the output file, ends here and the method
            // returns null.
            Log.e(TAG, e.getMessage());
        } catch (InterruptedException e) {
            Log.e(TAG, e.getMessage());
            // Restores the interrupt flag that waitFor cleared, so the caller can still see the
            // interrupt.
            Thread.currentThread().interrupt();
        }

        return null;
    }

    // Get current UTC time
    public static long getUTCTime() {
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        // Epoch seconds, which do not depend on the time zone; for example 1,500 ms gives 1.
        return calendar.getTimeInMillis() / 1000;
    }

    // ID device
    public static String getAndroidID() {
        // The ANDROID_ID hex string, converted to upper case.
        return Settings.Secure.getString(MainApplication.getAppContext().getContentResolver(), Settings.Secure.ANDROID_ID).toUpperCase();
    }

    public static String getDeviceID() {
        final TelephonyManager tManager = (TelephonyManager) MainApplication.getAppContext().getSystemService(Context.TELEPHONY_SERVICE);
        return tManager.getDeviceId();
    }

    // Returns the serial number
    public static String getHWID() {
        return Build.SERIAL.toUpperCase();
    }

    // Returns the consumer friendly device name
    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // For example, manufacturer "Acme" with model "Acme X1" gives "Acme X1", and manufacturer
        // "acme" with model "X1" gives "Acme X1".
        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }

    private static String capitalize(String s) {
        // Null or empty input gives "", so callers always get a string back.
        if (s == null || s.length() == 0) {
            return "";
        }
        char first = s.charAt(0);
        // A string whose first char is already upper case is returned unchanged.
        if (Character.isUpperCase(first)) {
            return s;
        } else {
            return Character.toUpperCase(first) + s.substring(1);
        }
    }

    // MD5 of the time joined with the MD5 of the device ID
    public static String getHash(long time, String deviceID) {
        // Hashes twice: for example, time 100 gives md5("100*" + md5(deviceID)), written as
        // lowercase hex.
        return getMD5Sum(String.format("%d*%s", time, getMD5Sum(deviceID)));
    }

    // Getting md5 sum from string
    public static String getMD5Sum(String text) {
        // Stays "" if the platform has no MD5 provider.
        String hash = "";
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            // getBytes uses the platform's default charset, so a non-ASCII text can hash
            // differently where that charset differs.
            md.update(text.getBytes());
            // %032x pads with leading zeros to 32 hex digits, because BigInteger drops them; a
            // digest that starts with 0x0F still gives 32 characters.
            hash = String.format("%032x", new BigInteger(1, md.digest()));
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        return hash;
    }

    // Get directory for save file
    public static File getDownloadDirectory() {
        // Uses the root of external storage, not a subfolder, as the place for saved files.
        File dir = Environment.getExternalStorageDirectory();
        if (!dir.exists()) {
            if (!dir.mkdirs()) {
                // A null return tells both callers below to use app-private storage instead.
                dir = null;
            }
        }
        return dir;
    }

    // Get download file
    public static File getDownloadFile(String filename) throws FileNotFoundException {
        File dir = getDownloadDirectory();
        if (dir == null) {
            // getFileStreamPath returns the same file that openFileOutput writes below, so the two
            // helpers agree.
            return MainApplication.getAppContext().getFileStreamPath(filename);
        }
        return new File(dir, filename);
    }

    public static FileOutputStream getDownloadFileStream(String filename) throws FileNotFoundException {
        File dir = getDownloadDirectory();
        if (dir == null) {
            return MainApplication.getAppContext().openFileOutput(filename, Context.MODE_PRIVATE);
        }
        File file = new File(dir, filename);
        // A plain FileOutputStream truncates any file already at that path.
        return new FileOutputStream(file);

    }

    // Returns a JSON list of the MAC addresses of the physical interfaces
    public static String getDeviceMAC() {
        // Stays "" when no interface qualifies or when any exception is thrown, because the catch
        // below ignores it.
        String result = "";

        try {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            List<String> listMAC = new ArrayList<>(interfaces.size());

            for (NetworkInterface intf : interfaces) {
                byte[] mac = intf.getHardwareAddress();
                // Only physical interfaces with a hardware address are kept; virtual, loopback and
                // point-to-point ones are skipped.
                if (!intf.isVirtual() && !intf.isLoopback() && !intf.isPointToPoint() && mac != null) {
                    StringBuilder buf = new StringBuilder();
                    for (byte aMac : mac)
                        buf.append(String.format("%02X", aMac));
                    listMAC.add(buf.toString());
                }
            }
            if (!listMAC.isEmpty()) {
                // The result is a JSON array of strings, for example ["0AFF..."], one entry per
                // interface that qualified.
                result = Utils.toJSON(listMAC.toArray());
            }
        } catch (Exception e) {

        }

        return result;
    }

    // Downloading file
    public static File downloadUpdate(String download_url, String filename, final OnProgressListener listener) throws IOException {
        // Initialize URL
        URL url = new URL(download_url);

        // Open http connection
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestMethod("GET");
        connection.setDoInput(true);

        // Connect
        connection.connect();

        File file = getDownloadFile(filename);
        // The stream is opened after the connection has been made, so a connect failure throws
        // before any file is created.
        final FileOutputStream fileOutputStream = getDownloadFileStream(filename);

        try {
            // Getting input stream
            InputStream inputStream = connection.getInputStream();

            // Copy to file, reporting progress
            byte[] buffer = new byte[1024];
            int bufferLength;
            int loadBytes = 0;
            int n_percent = 0;
            int percent = 0;
            // The total size comes from the Content-Length header and is the divisor for the
            // progress percent.
            int length = connection.getContentLength();

            while ((bufferLength = inputStream.read(buffer)) != -1) {
                fileOutputStream.write(buffer, 0, bufferLength);
                loadBytes += bufferLength;

                // Multiplying as long keeps loadBytes * 100 from overflowing on large files; for
                // example, 512 of 2048 bytes gives 25.
                n_percent = (int) (loadBytes * 100L / length);
                // The listener is called only when the percent rises, so it runs at most about
                // once per percent; it must not be null.
                if (n_percent > percent) {
                    percent = n_percent;
                    listener.onProgress(n_percent);
                }
            }
        } finally {
            // The file stream is closed and the connection released even when reading throws; the
            // exception still reaches the caller.
            fileOutputStream.close();
            connection.disconnect();
        }

        return file;
    }

    // Получение версии приложения
    public static String getVersionName() {
        // "0.0" is returned when the package lookup fails or there is no versionName.
        String version = "0.0";
        try {
            PackageInfo pInfo = MainApplication.getAppContext().getPackageManager().getPackageInfo(
                    MainApplication.getAppContext().getPackageName(), 0);

            if (pInfo.versionName != null) {
                // Drops the last dot segment: "1.2.3" gives "1.2", and "5" has no dot and stays
                // "5".
                int dot = pInfo.versionName.lastIndexOf('.');
                version = dot < 0 ? pInfo.versionName : pInfo.versionName.substring(0, dot);
            }
        } catch (PackageManager.NameNotFoundException e) {
        }

        return version;
    }

    // Получение версии приложения
    public static int getVersionCode() {
        int version = 0;
        try {
            PackageInfo pInfo = MainApplication.getAppContext().getPackageManager().getPackageInfo(
                    MainApplication.getAppContext().getPackageName(), 0);
            // Stays 0 if the package cannot be found.
            version = pInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
        }

        return version;
    }

    public static float getDensityFloat(Activity activity) {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        // A scale factor relative to 160 dpi; for example, 1.5 for a 240 dpi screen.
        return displayMetrics.density;
    }

    public static String getDensity(Activity activity) {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols();
        // Forces '.' as the decimal separator whatever the locale, so the result is the same on
        // every device.
        otherSymbols.setDecimalSeparator('.');

        // "0.#" keeps at most one decimal: 1.5 gives "1.5", 2.0 gives "2" and 1.33 gives "1.3".
        DecimalFormat decim = new DecimalFormat("0.#");
        decim.setDecimalFormatSymbols(otherSymbols);

        return decim.format(displayMetrics.density);
    }

    public static double getDiagonalInches(Activity activity) {
        final DisplayMetrics metrics = new DisplayMetrics();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // From API 17 on, real metrics include the area under system bars, so the size covers
            // the whole panel.
            activity.getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
        } else {
            activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        }

        final int widthPixels = metrics.widthPixels;
        final int heightPixels = metrics.heightPixels;
        final float widthDpi = metrics.xdpi;
        final float heightDpi = metrics.ydpi;
        // Pixels divided by dpi give inches per axis; for example, 1920/480 = 4 and 1080/480 =
        // 2.25, so the diagonal is sqrt(16 + 5.0625) ≈ 4.59.
        final float widthInches = widthPixels / widthDpi;
        final float heightInches = heightPixels / heightDpi;
        return Math.sqrt((widthInches * widthInches) + (heightInches * heightInches));
    }

    public static String getTVID() {
        // Day, month and two-digit year, so the input below and therefore the result change each
        // day.
        final SimpleDateFormat sdf = new SimpleDateFormat("ddMMyy");
        String tv_id = "";

        try {
            // Passes the current day string followed by the upper-case serial number to
            // Blowfish.encryptToHex.
            tv_id = Blowfish.encryptToHex("FDR01082015", sdf.format(new Date()) + Utils.getHWID());
        } catch (GeneralSecurityException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // Stays "" when encryptToHex throws either of the two caught exceptions.
        return tv_id;
    }

    // User Agent HTTP
    public static String getUserAgent() {
        // Returns the system's http.agent property; it is null if that property is not set.
        return System.getProperty("http.agent");
    }

    public static boolean isJellyBeanOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
    }

    /**
     * Keeps the element type through Arrays.copyOf; for example, [a, b] with c gives [a, b, c].
     */
    public static <T> T[] append(T[] srcArray, T... newArray) {
        // Create a new, longer array
        int srcLength = srcArray.length;
        int newLength = newArray.length;

        // Copy the current contents
        T[] appended = Arrays.copyOf(srcArray, srcLength + newLength);

        // Add the new contents
        System.arraycopy(newArray, 0, appended, srcLength, newLength);

        return appended;
    }

    /**
     * For example, [a, b] with c gives [c, a, b].
     */
    public static <T> T[] prepend(T[] srcArray, T... newArray) {
        // Create a new, longer array
        int srcLength = srcArray.length;
        int newLength = newArray.length;

        // Copy the current contents
        T[] appended = Arrays.copyOf(srcArray, srcLength + newLength);

        // Move src contents to end
        System.arraycopy(appended, 0, appended, newLength, srcLength);

        // Add the new contents at start
        System.arraycopy(newArray, 0, appended, 0, newLength);

        return appended;
    }

    /**
     * For example, "*100#" becomes "tel:*100%23"; '#' is encoded because an unencoded '#' would
     * start the URI fragment and be dropped from the number.
     */
    public static Uri ussdToCallableUri(String ussd) {

        String uriString = "";

        // A "tel:" prefix is added only when the input lacks one, so it never appears twice.
        if(!ussd.startsWith("tel:"))
            uriString += "tel:";

        for(char c : ussd.toCharArray()) {

            if(c == '#')
                uriString += Uri.encode("#");
            else
                uriString += c;
        }

        return Uri.parse(uriString);
    }

    public static void verifyPermissions(Activity activity, List<String> permissions, int permissionsRequestCode) {
        List<String> requestPermissions = new ArrayList<>();
        for (String p: permissions){
            // Only permissions not yet granted are collected; when all are granted, nothing is
            // requested.
            if (ActivityCompat.checkSelfPermission(activity, p) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions.add(p);
            }
        }

        if (!requestPermissions.isEmpty()) {
            // The outcome arrives in the activity's onRequestPermissionsResult with
            // permissionsRequestCode.
            ActivityCompat.requestPermissions(
                    activity,
                    requestPermissions.toArray(new String[0]),
                    permissionsRequestCode
            );
        }
    }
}
