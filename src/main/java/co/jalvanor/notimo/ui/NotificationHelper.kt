/*
 * Builds and posts the app's own ongoing summary notification. buildRemoteViews reads the saved
 * entries from NotiScheduler, adds one small app icon per entry, and writes the total count and
 * the first entry's time. It also stores that total in notificationCount. showNotification then
 * uses the stored count, together with the "hide_small_icon" and "hide_lock_screen" preferences,
 * to lower the notification's priority, channel or lock-screen visibility before posting it.
 * buildRemoteViews must therefore run first for showNotification to see the current total.
 */
package co.jalvanor.notimo.ui

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import android.view.View
import android.widget.RemoteViews
import co.jalvanor.notimo.AppContext
import co.jalvanor.notimo.R
import co.jalvanor.notimo.core.service.NotiScheduler
import co.jalvanor.notimo.prefs.PrefsHolder
import co.jalvanor.notimo.ui.adapter.toSpanned
import co.jalvanor.util.AndroidUtil
import co.jalvanor.util.AppIconCache
import co.jalvanor.util.TimeFormatter

object NotificationHelper {
    /**
     * Fetched from the application context on first use.
     */
    private val notificationManager by lazy {
        AppContext.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    }

    /**
     * Total from the last buildRemoteViews call; it stays 0 until that has run.
     */
    private var notificationCount: Int = 0

    fun buildRemoteViews(): RemoteViews {
        val context = AppContext.getAppContext()
        val rv = RemoteViews(
                context.packageName,
                R.layout.notification_layout
        )

        val savedNotifications = NotiScheduler.getSavedNotifications()
        var latestTime = 0L
        savedNotifications?.forEachIndexed { index, entryItem ->
            if (index == 0) {
                // Only the entry at index 0 supplies the displayed time, so the list's order
                // decides which time is shown.
                latestTime = entryItem.time
            }
            val bitmap = AppIconCache.getSmallAppIcon(context, entryItem.pkg)
            val itemRv = RemoteViews(
                    context.packageName,
                    R.layout.view_noti_app_icon
            )
            itemRv.setImageViewBitmap(R.id.noti_icon, bitmap)
            rv.addView(R.id.noti_container, itemRv)
        }

        // A null list gives 0. Entries with counts 2 and 3 give 5, which selects the plural string
        // and shows the upper layout.
        val totalNotiCount = savedNotifications?.sumBy { it.count } ?: 0
        notificationCount = totalNotiCount
        if (totalNotiCount > 0) {
            val content = context.resources.getQuantityString(R.plurals.notification_view_content,
                    totalNotiCount, totalNotiCount)
            rv.setTextViewText(R.id.content, content.toSpanned())
            rv.setTextViewText(R.id.time, TimeFormatter.formatRelativeTime(context, latestTime))
            rv.setViewVisibility(R.id.upper_layout, View.VISIBLE)
        } else {
            rv.setTextViewText(R.id.content, context.getString(R.string.notification_view_content_zero))
            // With nothing saved, only the zero message shows and the upper layout is removed from
            // the layout.
            rv.setViewVisibility(R.id.upper_layout, View.GONE)
        }

        return rv
    }

    fun showNotification(n: Notification) {
        // Starts at the highest priority; the blocks below lower it when the count is zero or a
        // hide preference is on.
        n.priority = Notification.PRIORITY_MAX
        if (notificationCount == 0 || PrefsHolder.sp.getBoolean("hide_small_icon", false)) {
            if (AndroidUtil.isOreoOrLater) {
                // Moves the notification to the "min" channel so its small icon is hidden
                try {
                    // Sets the private mChannelId field by reflection. If that throws, the stack
                    // trace is printed and the notification keeps its channel.
                    val field = Notification::class.java.getDeclaredField("mChannelId")
                    field.isAccessible = true
                    field.set(n, "min")
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            } else {
                n.priority = Notification.PRIORITY_MIN
            }
        }

        // VISIBILITY_SECRET keeps the notification off the lock screen. From Lollipop up to before
        // Oreo the priority also drops to MIN; before Lollipop this block changes nothing.
        if (notificationCount == 0 || PrefsHolder.sp.getBoolean("hide_lock_screen", false)) {
            if (AndroidUtil.isOreoOrLater) {
                n.visibility = Notification.VISIBILITY_SECRET
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    n.priority = Notification.PRIORITY_MIN
                    n.visibility = Notification.VISIBILITY_SECRET
                }
            }
        }
        // Assignment replaces every flag already on n, leaving only ongoing and no-clear, so the
        // user cannot dismiss the notification.
        n.flags = Notification.FLAG_ONGOING_EVENT or Notification.FLAG_NO_CLEAR
        // The fixed id 2323 makes each call replace the previous post instead of adding another.
        notificationManager.notify(2323, n)
    }
}
