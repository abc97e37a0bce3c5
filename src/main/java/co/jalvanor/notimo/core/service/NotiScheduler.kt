package co.jalvanor.notimo.core.service

import android.app.Notification
import android.app.PendingIntent
import android.arch.lifecycle.LiveData
import android.arch.lifecycle.Observer
import android.content.Intent
import android.os.Build
import android.service.notification.StatusBarNotification
import android.text.TextUtils
import co.jalvanor.notimo.AppContext
import co.jalvanor.notimo.Logger
import co.jalvanor.notimo.R
import co.jalvanor.notimo.core.BlockedAppDao
import co.jalvanor.notimo.core.MessageDao
import co.jalvanor.notimo.core.MutedAppDao
import co.jalvanor.notimo.core.NotificationEntity
import co.jalvanor.notimo.core.NotimoRoomDatabase
import co.jalvanor.notimo.core.UnreadTuple
import co.jalvanor.notimo.core.getBody
import co.jalvanor.notimo.core.getNotificationKey
import co.jalvanor.notimo.core.getTitle
import co.jalvanor.notimo.ui.HomeActivity
import co.jalvanor.notimo.ui.NotificationHelper
import co.jalvanor.util.AndroidUtil
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Singleton that tracks active notifications and mutes the notifications
 * of muted apps for the [NotiMonitor].
 */
object NotiScheduler {

    /**
     * A [Comparator] for sorting notifications by post time.
     */
    class PostTimeComparator : Comparator<StatusBarNotification> {
        override fun compare(o1: StatusBarNotification, o2: StatusBarNotification): Int {
            return compareValues(o1.postTime, o2.postTime)
        }
    }

    /**
     * A [Comparator] for sorting notifications to be saved by post time.
     */
    class SavedPostTimeComparator : Comparator<StatusBarNotification> {
        override fun compare(o1: StatusBarNotification, o2: StatusBarNotification): Int {
            return compareValues(o1.postTime, o2.postTime)
        }
    }

    /**A [Job] instance used as the parent of [scope]. */
    private val job = SupervisorJob()

    /**A [CoroutineScope] instance used for background work. */
    val scope = CoroutineScope(Dispatchers.Default + job)

    /**A [LiveData] instance used for observing all stored notifications. */
    private val savedNotificationsLiveData: LiveData<List<UnreadTuple>>
    private val notificationDao: MessageDao
    private val blockedAppDao: BlockedAppDao
    private val mutedAppDao: MutedAppDao
    private val mutedAppsLiveData: LiveData<List<String>>
    /**
     * Replaced as a whole list on each change and read from background coroutines, so readers see
     * either the old or the new list, never a partly updated one.
     */
    private var mutedApps = emptyList<String>()
    /**
     * Small map with one expected writer; iterators over it never throw
     * ConcurrentModificationException, so the remove loops below can run while entries are added
     * elsewhere.
     */
    val activeNotifications = ConcurrentHashMap<String, StatusBarNotification>(8, 0.9f, 1)
    private var monitor: NotiMonitor? = null
    private lateinit var mObserverMutedApps: Observer<List<String>>

    init {
        val db = NotimoRoomDatabase.getDatabase(AppContext.getAppContext(), scope)
        notificationDao = db.messageDao()
        blockedAppDao = db.blockedAppDao()
        mutedAppDao = db.mutedAppDao()
        mutedAppsLiveData = mutedAppDao.getAllPackages()
        savedNotificationsLiveData = notificationDao.getAll()
    }

    private object SummaryNotificationObserver : Observer<List<UnreadTuple>> {

        /**
         * The list value is not used: any change to the stored notifications rebuilds and reposts
         * the whole summary notification.
         */
        override fun onChanged(value: List<UnreadTuple>?) {
            val views = NotificationHelper.buildRemoteViews()
            // From Oreo on, a notification needs a channel, here "default"; older builders take
            // the views through setContent instead.
            val builder =
                if (AndroidUtil.isOreoOrLater) Notification.Builder(
                    AppContext.getAppContext(),
                    "default"
                ).setCustomContentView(views)
                else Notification.Builder(AppContext.getAppContext()).setContent(views)
            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for every repost
            // instead of creating a new one each time.
            val intent = Intent(AppContext.getAppContext(), HomeActivity::class.java)
            val builtNotification = builder.setWhen(System.currentTimeMillis())
                .setContentIntent(
                    PendingIntent.getActivity(
                        AppContext.getAppContext(),
                        0,
                        intent,
                        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                    )
                )
                .setSmallIcon(R.drawable.ic_notifications_none_white_24dp).build()
            NotificationHelper.showNotification(builtNotification)
        }
    }

    /**
     * Starts observing muted apps and the stored notifications from the database.
     */
    fun startMutingObserver(monitor: NotiMonitor) {
        this.monitor = monitor
        mObserverMutedApps = object : Observer<List<String>> {
            override fun onChanged(o: List<String>?) {
                // A null list counts as no muted apps, so nothing is cancelled on that pass.
                mutedApps = o ?: emptyList()
                // Runs on every change, so notifications already showing are cancelled as soon as
                // their app becomes muted.
                muteActiveNotifications(monitor)
            }
        }
        mutedAppsLiveData?.let {
            it.observeForever(mObserverMutedApps)
        }
        // Guards against adding the same observer again when muting is restarted.
        if (!savedNotificationsLiveData.hasObservers()) {
            savedNotificationsLiveData.observeForever(SummaryNotificationObserver)
        }
    }

    /**
     * Stops observing muted apps for changes.
     */
    fun stopObservingMutedApps(nm: NotiMonitor) {
        mutedAppsLiveData?.let {
            it.removeObserver(mObserverMutedApps)
        }
        // The disconnected service is let go; the next connection hands in its monitor again.
        monitor = null
    }

    /**
     * Fetches the current saved notifications.
     */
    fun getSavedNotifications(): List<UnreadTuple>? {
        return savedNotificationsLiveData.value
    }

    /**
     * Retrieves the active notification matching the given unique identifier.
     */
    fun findNotification(uuid: String): Notification? =
        activeNotifications[uuid]?.notification

    /**
     * Remove the collection of notifications.
     */
    fun removeNotifications(uuids: List<String>) {
        uuids.forEach { key -> activeNotifications.remove(key) }
    }

    /**
     * Removes the notifications of the given application package whose title is in [titles].
     */
    fun removeByPackageAndTitles(pkg: String, titles: List<String>) {
        // The iterator's remove deletes the entry from the map itself. An empty titles list
        // matches nothing.
        val iterator = activeNotifications.entries.iterator()
        while (iterator.hasNext()) {
            val (_, value) = iterator.next()
            if (value.packageName == pkg && titles.contains(value.getTitle())) iterator.remove()
        }
    }

    /**
     * Removes a notification matching the given application package name and its title.
     */
    fun removeByPackageAndTitle(pkg: String, title: String) {
        val iterator = activeNotifications.entries.iterator()
        while (iterator.hasNext()) {
            val (_, value) = iterator.next()
            if (value.packageName == pkg && value.getTitle() == title) iterator.remove()
        }
    }

    /**
     * Removes a notification matching the given application package name.
     */
    fun removeByPackage(pkg: String) {
        val iterator = activeNotifications.entries.iterator()
        while (iterator.hasNext()) {
            val (_, value) = iterator.next()
            if (value.packageName == pkg) iterator.remove()
        }
    }

    /**
     * Saves active notifications into the database.
     */
    fun saveActiveNotifications(monitor: NotiMonitor) {
        // Active notifications can only be read while the listener is connected; otherwise nothing
        // is saved.
        if (!monitor.connected) return
        scope.launch(Dispatchers.Default) {
            val notifications =
                fetchActiveNotifications(monitor).filter {
                    isUserDismissable(it)
                }.sortedWith(
                    SavedPostTimeComparator()
                ).map {
                    NotificationEntity(
                        it.postTime,
                        0,
                        0,
                        0,
                        it.packageName,
                        it.getTitle(),
                        it.getBody(),
                        it.getNotificationKey()
                    )
                }
            notificationDao.insertAll(notifications)
        }
    }

    /**
     * Checks if an application package is muted.
     */
    fun isMutedApp(pkg: String): Boolean = mutedApps.contains(pkg)

    /**
     * Checks if this notification is a clearable, non-summary notification of another app.
     */
    fun isUserDismissable(sbn: StatusBarNotification): Boolean {
        // Notifications with no Notification object are never stored or cancelled.
        if (sbn.notification == null) return false
        // FLAG_GROUP_SUMMARY exists from API 20; summaries are skipped so only the child
        // notifications are kept.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH && sbn.notification.flags and Notification.FLAG_GROUP_SUMMARY != 0) {
            return false
        }
        // This app's own notifications, such as the summary built above, are excluded so it never
        // cancels or stores itself.
        return if (!sbn.isClearable) false
        else !TextUtils.equals(AppContext.getAppContext().applicationContext.packageName, sbn.packageName)
    }

    /**
     * Returns the monitor's active notifications, or an empty list if they can't be read.
     */
    private fun fetchActiveNotifications(monitor: NotiMonitor): List<StatusBarNotification> {
        // Any failure, including errors from the binder call, gives an empty list, so callers
        // insert nothing rather than crash.
        return try {
            monitor.activeNotifications.asList()
        } catch (ignore: Throwable) {
            Logger.logError("NCScheduler", "Failed to get active notifications.")
            ignore.printStackTrace()
            emptyList()
        }
    }

    /**
     * Cancels the active notifications of muted apps and stores them in the database.
     */
    fun muteActiveNotifications(monitor: NotiMonitor) {
        // Same connection rule as saving: when disconnected, muted notifications stay visible
        // until the next change.
        if (!monitor.connected) return
        scope.launch(Dispatchers.Default) {
            val notifications = fetchActiveNotifications(monitor).filter {
                isUserDismissable(it) && isMutedApp(it.packageName)
            }.sortedWith(PostTimeComparator()).map {
                // Cancelling happens before the row is built; if cancelling fails, the
                // notification is still stored.
                cancelNotification(monitor, it)

                NotificationEntity(
                    it.postTime,
                    0,
                    0,
                    0,
                    it.packageName,
                    it.getTitle(),
                    it.getBody(),
                    it.getNotificationKey()
                )
            }
            notificationDao.insertAll(notifications)
        }
    }

    /**
     * Cancels the given [NotiMonitor] [StatusBarNotification].
     */
    fun cancelNotification(monitor: NotiMonitor, sbn: StatusBarNotification) {
        try {
            // API 21 and later cancel by key; older releases need package, tag and id.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) monitor.cancelNotification(sbn.key)
            else monitor.cancelNotification(sbn.packageName, sbn.tag, sbn.id)
        } catch (e: SecurityException) {
            Logger.logError("NCScheduler", "Failed to cancel notification.")
            e.printStackTrace()
        }
    }

    fun onNotificationRemoved(sbn: StatusBarNotification) {
        activeNotifications.remove(sbn.getNotificationKey())
    }

    /**
     * Stores [entity] and cancels [sbn] if its application is muted.
     */
    fun postNotification(entity: NotificationEntity, sbn: StatusBarNotification) {
        scope.launch(Dispatchers.Default) {
            // The entity is stored whether or not the app is muted; the mute check only decides
            // whether it is also cancelled.
            notificationDao.insert(entity)
            val pkg = sbn.packageName
            if (isMutedApp(pkg)) {
                // Nothing is cancelled before startMutingObserver has set the monitor.
                monitor?.let { cancelNotification(it, sbn) }
            }
        }
    }
}
