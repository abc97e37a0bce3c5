package co.jalvanor.util

import android.app.PendingIntent
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.provider.Settings

object NotifyUtils {

    /**
     * True when a listener of the package is among the enabled notification listeners.
     */
    fun hasNotificationAccess(context: Context, pkg: String): Boolean {
        // The setting is a ":"-separated list of flattened component names.
        val listeners = Settings.Secure.getString(context.contentResolver, "enabled_notification_listeners")
            ?: return false
        // Entries that fail to parse give null and never match.
        return listeners.split(":").any { ComponentName.unflattenFromString(it)?.packageName == pkg }
    }

    /**
     * Sends the notification's own intent; without one, or once it is cancelled, launches the app.
     */
    fun openNotification(context: Context, contentIntent: PendingIntent?, pkg: String) {
        try {
            if (contentIntent != null) {
                // launchApp is skipped only when send succeeds.
                contentIntent.send()
                return
            }
        } catch (e: PendingIntent.CanceledException) {
        }
        launchApp(context, pkg)
    }

    fun launchApp(context: Context, pkg: String): Boolean {
        // Returns false when the package has no launcher activity.
        val intent = context.packageManager.getLaunchIntentForPackage(pkg) ?: return false
        // NEW_TASK is needed because the context may not be an activity.
        return AndroidUtil.startActivitySafely(context, intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
}
