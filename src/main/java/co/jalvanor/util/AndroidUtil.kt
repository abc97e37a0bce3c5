/*
 * Stateless helpers over Context, PackageManager and Settings that turn platform exceptions into
 * fallback values: false, an empty string, the package name or -1. The settings helpers build
 * intents that depend on the SDK level. openNotificationSettingsForApp routes its intent through
 * startActivitySafely, so a missing settings screen gives false instead of an exception.
 */
package co.jalvanor.util

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.text.TextUtils
import android.util.Log

object AndroidUtil {

    fun isNetworkConnected(context: Context): Boolean {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        try {
            val info = cm.getActiveNetworkInfo()
            // Any Throwable from the lookup, not just an Exception, is treated as not connected.
            return info != null && info.isConnected()
        } catch (e: Throwable) {
            return false
        }

    }

    @SuppressLint("HardwareIds")
    fun getAndroidId(context: Context): String {
        try {
            val resolver = context.contentResolver
            var androidId = Settings.Secure.getString(resolver, Settings.Secure.ANDROID_ID)

            // When the secure setting is empty, the same key is read from Settings.System; any
            // exception yields an empty string.
            if (TextUtils.isEmpty(androidId)) {
                androidId = Settings.System.getString(resolver, Settings.Secure.ANDROID_ID)
            }

            return androidId
        } catch (e: Exception) {
            return ""
        }

    }

    fun getAppVersionName(ctx: Context): String {
        try {
            // Unlike AppInfo.getAppVersionName, a failed lookup here gives an empty string instead
            // of null.
            return ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionName
        } catch (e: Exception) {
            return ""
        }

    }

    fun startActivitySafely(ctx: Context, intent: Intent): Boolean {
        try {
            ctx.startActivity(intent)
            return true
        } catch (e: Exception) {
            Log.e("AndroidUtil", "", e)
            return false
        }

    }

    fun getAppName(appContext: Context, pkg: String): String {

        val pm = appContext.packageManager
        try {
            val ai = pm.getApplicationInfo(pkg, PackageManager.GET_META_DATA)
            return pm.getApplicationLabel(ai).toString()

        } catch (e: Exception) {
            // An unknown or unreadable package is labelled by its package name.
            return pkg
        }

    }

    fun hasLaunchIntent(pm: PackageManager, pkg: String): Boolean {
        try {
            val intent = pm.getLaunchIntentForPackage(pkg)
            return intent != null
        } catch (e: Exception) {
            return false
        }

    }

    fun createAppSettingsIntent(packageName: String): Intent {
        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
        // The package: scheme URI tells the details screen which app to show.
        intent.data = Uri.parse("package:$packageName")
        return intent
    }

    fun createNotificationAccessSettingsIntent(): Intent {
        // Notification listener settings exist from API 18 (JellyBean MR2); older devices get
        // accessibility settings.
        return if (isAtLeastJellyBeanMr2()) Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS) else Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS)
    }

    /**
     * The app's notification settings from Oreo on, its details screen before.
     */
    fun openNotificationSettingsForApp(context: Context, pkg: String): Boolean {
        val intent = if (isOreoOrLater) Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
            .putExtra(Settings.EXTRA_APP_PACKAGE, pkg) else createAppSettingsIntent(pkg)
        // Returns false when the chosen settings screen cannot be started; the exception is
        // logged.
        return startActivitySafely(context, intent)
    }

    fun getAppUid(context: Context, packageName: String): Int {
        var uid = -1
        try {
            val packageManager = context.packageManager
            val packageInfo = packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA)
            uid = packageInfo.uid
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }

        return uid
    }

    @SuppressLint("ObsoleteSdkInt")
    private fun isAtLeastJellyBeanMr2(): Boolean {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2
    }

    val isOreoOrLater: Boolean
        get() = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O

    fun dpToPx(ctx: Context): Int {

        val scale = ctx.resources.displayMetrics.density
        // Converts a fixed 16 dp to pixels, adding 0.5 before truncating so the value rounds:
        // density 1.33 gives 21.28 + 0.5, which truncates to 21.
        return (16f * scale + 0.5f).toInt()
    }
}
