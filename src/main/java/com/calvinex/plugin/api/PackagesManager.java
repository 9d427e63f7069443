/*
 * Lets scripts inspect and act on installed apps through the activity's PackageManager. get
 * returns a JSON list of every installed package when the method is empty, and a JSON record of
 * the host app for "current". For "name" or "icon" it returns the label, or a Base64 PNG of the
 * icon, of the app whose package name is the argument. set launches an app or opens the system
 * uninstall screen for it, and has() checks whether a package name, passed as the method, is
 * installed. The private Package class is the record serialised to JSON in both listing cases.
 */
package com.calvinex.plugin.api;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;

import com.calvinex.plugin.AbstractManager;
import com.calvinex.plugin.utils.Utils;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

public class PackagesManager extends AbstractManager {

    public static final String NAME = "packages";
    public static final String METHOD_NAME = "name";
    public static final String METHOD_ICON = "icon";
    public static final String METHOD_START = "start";
    public static final String METHOD_CURRENT = "current";
    public static final String METHOD_REMOVE = "remove";

    public static final String[] METHODS = new String[]{
            METHOD_NAME,METHOD_ICON,METHOD_START,METHOD_CURRENT,METHOD_REMOVE
    };

    final Activity mActivity;
    final PackageManager mPackageManager;

    public static String
    toJSON(Object objects) {
        return Utils.toJSON(objects);
    }

    /**
     * Plain record serialised by Utils.toJSON; its empty and zero defaults remain wherever a
     * lookup fails.
     */
    private class Package {
        public String  name = "";
        public String  packageName = "";
        public String  versionName = "";
        public int     versionCode = 0;
    }

    public PackagesManager(Activity activity) {
        mActivity = activity;
        mPackageManager = activity.getPackageManager();
    }

    private List<Package> getApplicationLists(){
        List<Package> res = new ArrayList<Package>();
        // GET_META_DATA is requested, but only the label, package name and version fields are
        // copied into each record.
        List<PackageInfo> packageInfoList = mPackageManager.getInstalledPackages(PackageManager.GET_META_DATA);

        for (PackageInfo p: packageInfoList) {
            Package newPackage = new Package();
            // The label is resolved per package through the package manager, so building the list
            // costs one label lookup for each installed app.
            newPackage.name = p.applicationInfo.loadLabel(mPackageManager).toString();
            newPackage.packageName = p.packageName;
            newPackage.versionName = p.versionName;
            newPackage.versionCode = p.versionCode;
            res.add(newPackage);
        }
        return res;
    }

    // Function to convert Drawable to Bitmap
    private Bitmap drawableToBitmap(Drawable drawable) {
        Bitmap bitmap = null;
        // A BitmapDrawable that already holds a bitmap is returned directly, without drawing into
        // a new one.
        if (drawable instanceof BitmapDrawable) {
            BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
            if (bitmapDrawable.getBitmap() != null) {
                return bitmapDrawable.getBitmap();
            }
        }
        // Drawables with no intrinsic size, such as a ColorDrawable, report -1, so a 1x1 bitmap is
        // used instead of failing on a non-positive dimension.
        if (drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
            bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888); // Single color bitmap
        } else {
            bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        }

        Canvas canvas = new Canvas(bitmap);
        // Bounds cover the whole canvas so the drawable is scaled to fill the bitmap.
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }
    @Override
    public String  name() {
        return NAME;
    }

    @Override
    public boolean has(String method, String argument) {
        // The method parameter is read as a package name. Null counts as found; otherwise the
        // result is true only if the lookup does not throw NameNotFoundException.
        boolean found = true;
        if (method != null) {
            try {
                mPackageManager.getPackageInfo(method, PackageManager.GET_ACTIVITIES);
            } catch (PackageManager.NameNotFoundException e) {
                found = false;
            }
        }
        return found;
    }

    @Override
    public String get(String method, String argument) {
        String result = null;
        // A null or empty method returns the full installed-package list as JSON, regardless of
        // the argument.
        if (TextUtils.isEmpty(method) ) result = toJSON(getApplicationLists());
        else if (method.equals(METHOD_CURRENT) ) result = toJSON(current());
        else {
            ApplicationInfo ai = null;
            try {
                // Here the argument is the package name; an unknown package leaves ai null, so the
                // result stays null.
                ai = mPackageManager.getApplicationInfo(argument, 0);
            } catch ( final PackageManager.NameNotFoundException e ) {
                ai = null;
            }
            if (ai != null) {
                // Any method other than "name" or "icon" with a known package also returns null.
                if (method.equals(METHOD_NAME)) {
                    result = mPackageManager.getApplicationLabel(ai).toString();
                } else if (method.equals(METHOD_ICON)) {
                    Drawable icon = mPackageManager.getApplicationIcon(ai);
                    Bitmap bitmap = drawableToBitmap(icon);
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    // PNG is lossless, so the quality value of 100 does not change the output.
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
                    byte[] image = stream.toByteArray();
                    // Base64.DEFAULT inserts line breaks, so consumers must tolerate newlines in
                    // the encoded image.
                    result = Base64.encodeToString(image, Base64.DEFAULT);
                }
            }
        }
        return result;
    }

    @Override
    public void set(String method, String argument) {
        if ((method == null) || (argument == null)) return;
        if (method.equals(METHOD_START)) {
            Intent launchIntent = mPackageManager.getLaunchIntentForPackage(argument);
            // Packages without a launcher entry have no launch intent
            if (launchIntent != null) mActivity.startActivity(launchIntent);
        } else if (method.equals(METHOD_REMOVE)) {
            remove(argument);
        }
    }

    private Package current() {
        Package current = new Package();
        try {
            ApplicationInfo ai = mActivity.getApplicationInfo();
            // If this lookup throws, no field has been assigned yet, so the returned record keeps
            // its empty and zero defaults.
            PackageInfo pi = mPackageManager.getPackageInfo(mActivity.getPackageName(), 0);
            current.name = ai.loadLabel(mPackageManager).toString();
            current.packageName = pi.packageName;
            // The version name comes from Utils rather than from pi, while the version code comes
            // from pi.
            current.versionName = Utils.getVersionName();
            current.versionCode = pi.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return current;
    }

    private void remove(final String packageName){
        // The uninstall screen is started on the UI thread. Starting it only asks the user, so the
        // package may still be installed after this returns.
        mActivity.runOnUiThread(new Runnable()
        {
            @Override
            public void run() {
                // The "package:" URI names the target app for ACTION_DELETE.
                Uri packageURI = Uri.parse("package:" + packageName);
                Intent uninstall = new Intent(Intent.ACTION_DELETE, packageURI);
                mActivity.startActivity(uninstall);
            }
        });
    }

    @Override
    public String[] methods() {
        return METHODS;
    }
}
