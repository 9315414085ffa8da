/*
 * Reads the app's own label and version name from the PackageManager, each returning an empty
 * string when the package lookup fails or the value is null.
 */
package com.gardedex.android.diary.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

public class UIUtil {

    private static final String LOG_TAG = "UIUtil";

    public static String getApplicationLabel(Context ctx) {
        CharSequence applicationName = "";
        
        try {
            final PackageManager pm = ctx.getPackageManager();
            // Flags of 0 request no extra metadata, since only the label is needed.
            final ApplicationInfo ai = pm.getApplicationInfo(ctx.getPackageName(), 0);
            applicationName = pm.getApplicationLabel(ai);
        } catch (final PackageManager.NameNotFoundException nnfe) {
            Log.d(LOG_TAG, "Unable to get the application name");
        }

        // The label arrives as a CharSequence and is turned into a String here.
        return applicationName == null ? "" : applicationName.toString();
    }

    public static String getVersionName(Context ctx) {
        String versionName = "";
        try {
            PackageInfo packageInfo = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
            // versionName can be null when the manifest declares none, hence the null check on
            // return.
            versionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.d(LOG_TAG, "Unable to get the version name");
        }

        return versionName == null ? "" : versionName;
    }
}
