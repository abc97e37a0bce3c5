/*
 * Builds a one-line device description from Build fields and looks up the installed version name
 * of the app's own package.
 */
package app.feedback

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build

object AppInfo {
     fun getDeviceInfo(): String {
        return Build.PRODUCT + "(" + Build.VERSION.RELEASE + ") - " + Build.BOARD + " - " + Build.MANUFACTURER + "(" + Build.DEVICE + ") - " + Build.ID + "(" + Build.TYPE + ") - " + Build.MODEL
    }

     fun getAppVersionName(context: Context): String? {
        var versionName: String? = null
        try {
            // A failed package lookup is swallowed, so the method returns null instead of
            // throwing.
            val pInfo = context.packageManager.getPackageInfo(context.packageName, 0)
            versionName = pInfo.versionName
        } catch (ignore: PackageManager.NameNotFoundException) {
        }

        return versionName
    }
}
