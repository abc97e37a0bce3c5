/*
 * Listens for system notifications and hands each user-dismissable one to NotiScheduler, which
 * stores it and tracks it in activeNotifications by its content key. Connecting and disconnecting
 * toggle the connected flag and start or stop the muted-app observer. On the first run after
 * install, existing active notifications are saved once.
 */
package co.jalvanor.notimo.core.service

import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification
import co.jalvanor.notimo.Logger
import co.jalvanor.notimo.core.NotificationEntity
import co.jalvanor.notimo.core.getBody
import co.jalvanor.notimo.core.getNotificationKey
import co.jalvanor.notimo.core.getTitle
import co.jalvanor.notimo.prefs.PrefsHolder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class NotiMonitor : NotificationListenerService() {

    /**
     * True only while no positive install_time is stored; onCreate then records one, so later
     * service instances start with false.
     */
    private var firstRun = PrefsHolder.sp.getLong("install_time", 0L) <= 0L

    var connected = false

    override fun onCreate() {
        Logger.logError(this, "!!! onCreate()")
        super.onCreate()

        if (firstRun) {
            PrefsHolder.sp.edit().putLong("install_time", System.currentTimeMillis()).apply()
        }
    }

    override fun onListenerConnected() {
        Logger.logError(this, "!!! onListenerConnected()")
        super.onListenerConnected()
        connected = true
        // Reset after the first save so that a reconnect in the same instance does not save active
        // notifications again.
        if (firstRun) {
            NotiScheduler.saveActiveNotifications(this)
            firstRun = false
        }
        NotiScheduler.startMutingObserver(this)
    }

    override fun onListenerDisconnected() {
        Logger.logError(this, "!!! onListenerDisconnected()")
        super.onListenerDisconnected()
        connected = false
        NotiScheduler.stopObservingMutedApps(this)
    }

    override fun onNotificationPosted(sbn: StatusBarNotification?) {
        if (sbn == null) {
            return
        }
        // Notifications the user cannot dismiss are neither stored nor tracked.
        if (!NotiScheduler.isUserDismissable(sbn)) {
            return
        }
        val entity = NotificationEntity(
            timestamp = sbn.postTime,
            read = 0,
            archived = 0,
            favorite = 0,
            packageName = sbn.packageName,
            title = sbn.getTitle(),
            description = sbn.getBody(),
            uuid = sbn.getNotificationKey()
        )
        // Keyed by the same UUID as entity.uuid, so a later post with equal package, title and
        // body replaces the earlier entry.
        NotiScheduler.activeNotifications[sbn.getNotificationKey()] = sbn
        // Storing runs in NotiScheduler's scope on the main dispatcher, so this callback returns
        // before it finishes.
        NotiScheduler.scope.launch(Dispatchers.Main) {
            NotiScheduler.postNotification(entity, sbn)
        }
    }

    override fun onNotificationRemoved(sbn: StatusBarNotification?) {
        if (sbn == null) {
            return
        }
        NotiScheduler.onNotificationRemoved(sbn)
    }

    override fun onDestroy() {
        Logger.logError(this, "!!! onDestroy()")
        super.onDestroy()
    }
}
