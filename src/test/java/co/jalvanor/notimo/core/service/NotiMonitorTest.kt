/*
 * Robolectric tests of the notification listener NotiMonitor, the NotiScheduler state it drives,
 * the summary notification, the package and boot receivers, and the title and body helpers. Each
 * test starts from empty tables with install_time already set. It connects services with connect,
 * posts notifications built by sbn, and waits with await, because rows are written in the
 * background. tearDown waits for background work to settle and disconnects every service still
 * connected.
 */
package co.jalvanor.notimo.core.service

import android.app.Notification
import android.arch.core.executor.ArchTaskExecutor
import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.net.Uri
import android.os.Looper
import android.os.Process
import android.service.notification.StatusBarNotification
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.RemoteViews
import android.widget.TextView
import co.jalvanor.notimo.R
import co.jalvanor.notimo.clearDatabase
import co.jalvanor.notimo.core.MutedPackage
import co.jalvanor.notimo.core.getBody
import co.jalvanor.notimo.core.getNotificationKey
import co.jalvanor.notimo.core.getTitle
import co.jalvanor.notimo.database
import co.jalvanor.notimo.idleUntil
import co.jalvanor.notimo.prefs.PrefsHolder
import co.jalvanor.notimo.store
import co.jalvanor.notimo.ui.HomeActivity
import co.jalvanor.util.TimeFormatter
import java.util.concurrent.ThreadPoolExecutor
import kotlinx.coroutines.Job
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class NotiMonitorTest {

    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Holds every service made by connect, so tearDown can disconnect those still connected.
     */
    private val connected = mutableListOf<NotiMonitor>()

    @Before
    fun setUp() {
        clearDatabase()
        // A stored install_time marks the first connection as done.
        // firstConnectionStoresShowingNotificationsOnce removes it to test that first connection.
        PrefsHolder.sp.edit().putLong("install_time", 1L).commit()
    }

    /**
     * NotiScheduler's LiveData outlive the test: a value posted to the main looper that the next
     * test's looper reset drops would leave them waiting for it, so the work is let finish first.
     * A pool thread that has taken a task but not yet started it looks idle, so quiet must last.
     */
    @After
    fun tearDown() {
        // The cast assumes ArchTaskExecutor's IO executor is a ThreadPoolExecutor, so its active
        // count and queue can be read.
        val io = ArchTaskExecutor.getIOThreadExecutor() as ThreadPoolExecutor
        var quiet = 0
        // Quiet means no child jobs in NotiScheduler.scope, no running or queued IO task, and an
        // idle main looper. It must hold on more than five checks in a row, about 20 ms apart. Any
        // busy check starts the count again, and the wait gives up after 15 s.
        idleUntil(15000) { if (NotiScheduler.scope.coroutineContext[Job]!!.children.none() &&
            io.activeCount == 0 && io.queue.isEmpty() && shadowOf(Looper.getMainLooper()).isIdle) ++quiet > 5 else { quiet = 0; false } }
        // Only services still connected are disconnected, because some tests disconnect their own.
        connected.forEach { if (it.connected) it.onListenerDisconnected() }
    }

    /**
     * Ids count up from 1 in each test, since JUnit makes a new instance of the class for every
     * test.
     */
    private var nextId = 1

    private fun sbn(pkg: String, title: String?, text: String? = null, time: Long = 1000, flags: Int = 0,
                    extra: Notification.() -> Unit = {}): StatusBarNotification {
        val n = Notification()
        n.flags = flags
        // Title and text go into the extras only when given. A null leaves the extra absent, which
        // is how the fallbacks are reached.
        title?.let { n.extras.putCharSequence(Notification.EXTRA_TITLE, it) }
        text?.let { n.extras.putCharSequence(Notification.EXTRA_TEXT, it) }
        // extra runs on the notification after the title and text, so it can add to or override
        // them.
        n.extra()
        // The package serves as both package and op package. The tag is null, uid and initial pid
        // are 0, the user is the current one, and the post time is time.
        return StatusBarNotification(pkg, pkg, nextId++, null, 0, 0, n, Process.myUserHandle(), null, time)
    }

    /** The service as the system binds it, with [showing] already in the status bar. */
    private fun connect(vararg showing: StatusBarNotification): NotiMonitor {
        // create alone does not connect. The notifications are added as active before
        // onListenerConnected, so they are showing when the service connects.
        val monitor = Robolectric.buildService(NotiMonitor::class.java).create().get()
        showing.forEach { shadowOf(monitor).addActiveNotification(it) }
        monitor.onListenerConnected()
        connected += monitor
        return monitor
    }

    /**
     * Returns rows in insertion order as pkg|time|title|des|uuid|read|archived.
     */
    private fun rows(): List<String> = database().openHelper.writableDatabase
        .query("SELECT pkg, _time, title, des, uuid, read, archived FROM messages ORDER BY id").use { c ->
            generateSequence { if (c.moveToNext()) (0 until c.columnCount).joinToString("|") { c.getString(it) } else null }.toList()
        }

    /**
     * Waits up to 15 s and fails the test if done never becomes true.
     */
    private fun await(done: () -> Boolean) = assertTrue(idleUntil(15000, done))

    /**
     * The third field of a row is the title.
     */
    private fun titles() = rows().map { it.split("|")[2] }

    @Test
    fun storesPostedNotifications() {
        val monitor = connect()
        val first = sbn("com.chat", "Anna", "hi", time = 5000)
        // The second post has the same package and title but a new time and id. The test expects
        // it to replace the first row under the same key rather than add one.
        monitor.onNotificationPosted(first)
        val key = first.getNotificationKey()
        await { rows() == listOf("com.chat|5000|Anna|hi|$key|0|0") }
        monitor.onNotificationPosted(sbn("com.chat", "Anna", "hi", time = 6000))
        await { rows() == listOf("com.chat|6000|Anna|hi|$key|0|0") }
        // Ongoing, no-clear and group summary notifications, and those from the app itself, are
        // expected not to be stored. Bob is posted last, and the check runs once Bob appears.
        listOf(sbn("com.chat", "Ongoing", flags = Notification.FLAG_ONGOING_EVENT),
            sbn("com.chat", "NoClear", flags = Notification.FLAG_NO_CLEAR),
            sbn("com.chat", "Summary", flags = Notification.FLAG_GROUP_SUMMARY),
            sbn(app.packageName, "Own"),
            sbn("com.chat", "Bob")).forEach { monitor.onNotificationPosted(it) }
        await { "Bob" in titles() }
        assertEquals(listOf("Anna", "Bob"), titles())
    }

    @Test
    fun firstConnectionStoresShowingNotificationsOnce() {
        // Without install_time, the connection counts as the first. The showing notifications
        // except the ongoing one are stored in post-time order, and install_time gets set.
        PrefsHolder.sp.edit().remove("install_time").commit()
        val first = connect(sbn("com.a", "Later", time = 2000), sbn("com.a", "Ongoing", flags = Notification.FLAG_ONGOING_EVENT),
            sbn("com.b", "Earlier", time = 1000))
        assertTrue(PrefsHolder.sp.getLong("install_time", 0) > 0)
        await { titles().size == 2 }
        assertEquals(listOf("Earlier", "Later"), titles())
        first.onListenerDisconnected()
        clearDatabase()
        // install_time is now set, so this connection stores nothing of what is showing.
        // idleUntil(500) gives background work time before the check.
        connect(sbn("com.a", "Again"))
        idleUntil(500)
        assertEquals(emptyList<String>(), rows())
    }

    @Test
    fun mutedAppsAreStoredAndCancelled() {
        val muted = database().mutedAppDao()
        val showingB = sbn("com.mb", "B1")
        val monitor = connect(showingB)
        muted.mute(MutedPackage("com.ma"))
        // The mute reaches NotiScheduler from the database in the background, so the test waits
        // for it before posting.
        await { NotiScheduler.isMutedApp("com.ma") }
        val fromA = sbn("com.ma", "A1")
        // A1 is added as active as well as posted, so its cancel can be seen: A1 is stored and
        // leaves the active list. B1, from an app that is not muted, stays.
        shadowOf(monitor).addActiveNotification(fromA)
        monitor.onNotificationPosted(fromA)
        await { titles() == listOf("A1") && monitor.activeNotifications.toList() == listOf(showingB) }
        // Newly muted while connected: what is showing from that app is cancelled and stored.
        muted.mute(MutedPackage("com.mb"))
        await { titles() == listOf("A1", "B1") && monitor.activeNotifications.isEmpty() }
        // After disconnect, a new mute no longer reaches NotiScheduler.
        monitor.onListenerDisconnected()
        muted.mute(MutedPackage("com.mc"))
        idleUntil(500)
        assertFalse(NotiScheduler.isMutedApp("com.mc"))
    }

    @Test
    fun removedNotificationIsForgotten() {
        val monitor = connect()
        val posted = sbn("com.chat", "Anna", "hi")
        monitor.onNotificationPosted(posted)
        // NotiScheduler keeps the posted Notification object itself under its key and drops it
        // once the notification is removed.
        assertSame(posted.notification, NotiScheduler.findNotification(posted.getNotificationKey()))
        monitor.onNotificationRemoved(posted)
        assertNull(NotiScheduler.findNotification(posted.getNotificationKey()))
    }

    @Test
    fun summaryNotificationFollowsStoredRows() {
        connect()
        val manager = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        fun summary() = shadowOf(manager).getNotification(2323)
        // contentView is applied to a throwaway FrameLayout so that its text views can be read;
        // each call renders the current summary.
        fun shown() = summary()?.contentView?.apply(app, FrameLayout(app))
        fun text(view: View?) = view?.findViewById<TextView>(R.id.content)?.text.toString()
        store("com.a", "A1", time = 3000)
        store("com.b", "B1", time = 1000)
        store("com.b", "B2", time = 2000)
        // Three unread rows from two packages give "3 new notifications", two entries in
        // noti_container, and the newest row's time, 3000.
        await { text(shown()) == "3 new notifications" }
        val view = shown()!!
        assertEquals(2, view.findViewById<ViewGroup>(R.id.noti_container).childCount)
        assertEquals(TimeFormatter.formatRelativeTime(app, 3000).toString(), view.findViewById<TextView>(R.id.time).text.toString())
        val n = summary()!!
        // While there is something new, the summary is ongoing, posts on the default channel and
        // opens HomeActivity.
        assertEquals("default", n.channelId)
        assertTrue(n.flags and Notification.FLAG_ONGOING_EVENT != 0)
        assertEquals(HomeActivity::class.java.name, shadowOf(n.contentIntent).savedIntent.component!!.className)
        // Marking all read leaves nothing unread.
        database().messageDao().markAllRead()
        await { text(shown()) == "No new notifications" }
        // With nothing unread, it moves to the min channel, becomes secret on the lock screen and
        // hides upper_layout.
        assertEquals(listOf("min", Notification.VISIBILITY_SECRET, View.GONE),
            listOf(summary()!!.channelId, summary()!!.visibility, shown()!!.findViewById<View>(R.id.upper_layout).visibility))
    }

    @Test
    fun receiversAreRegisteredAndLogBroadcasts() {
        // The system hands each broadcast to the receiver the manifest names for it.
        listOf(Intent(Intent.ACTION_PACKAGE_ADDED), Intent(Intent.ACTION_PACKAGE_REMOVED), Intent(Intent.ACTION_PACKAGE_REPLACED),
            Intent(Intent.ACTION_BOOT_COMPLETED)).forEach { intent ->
            if (intent.action != Intent.ACTION_BOOT_COMPLETED) intent.data = Uri.parse("package:com.new")
            // single checks that the manifest declares exactly one receiver for each action. The
            // receiver is built by reflection and called directly, with a package: data URI on the
            // package actions.
            val receiver = app.packageManager.queryBroadcastReceivers(intent, 0).single().activityInfo.name
            (Class.forName(receiver).getDeclaredConstructor().newInstance() as BroadcastReceiver).onReceive(app, intent)
        }
        // Each package receiver line is cut to the word after PACKAGE_, so the check covers the
        // three actions in order.
        assertEquals(listOf("ADDED", "REMOVED", "REPLACED"), ShadowLog.getLogsForTag("PkgReceiver")
            .map { it.msg.substringAfter("PACKAGE_").substringBefore(" ") })
        assertEquals(listOf("System Booted Received."), ShadowLog.getLogsForTag("SystemBootReceiver").map { it.msg })
    }

    @Test
    fun titleAndBodyFallbacks() {
        // Installing com.named with a label gives the title fallback an app label to find.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = "com.named"
            applicationInfo = ApplicationInfo().apply { packageName = "com.named"; nonLocalizedLabel = "Named App" }
        })
        // The big title wins over the title, an empty title falls back to the app label, and with
        // no title and no label the package name is used.
        assertEquals(listOf("Big", "Plain", "Named App", "com.unknown"), listOf(
            sbn("com.x", "Plain") { extras.putCharSequence(Notification.EXTRA_TITLE_BIG, "Big") },
            sbn("com.x", "Plain"), sbn("com.named", ""), sbn("com.unknown", null)).map { it.getTitle() })
        val lines = RemoteViews(app.packageName, R.layout.notification_layout).apply {
            setTextViewText(R.id.time, "09:45")
            setTextViewText(R.id.content, "line one")
            setTextViewText(R.id.content, "line two")
            setTextViewText(R.id.content, "line three")
        }
        // The big text wins over the text. Without either, the body comes from the texts in
        // contentView, expected here as "line one\nline two". With nothing at all, it is the fixed
        // "New notification".
        assertEquals(listOf("Big text", "Text", "line one\nline two", "New notification"), listOf(
            sbn("com.x", "T", "Text") { extras.putCharSequence(Notification.EXTRA_BIG_TEXT, "Big text") },
            sbn("com.x", "T", "Text"), sbn("com.x", "T") { contentView = lines }, sbn("com.x", "T")).map { it.getBody() })
    }

    @Test
    fun whatsappConversationTitles() {
        // Puts the conversation title and template into the extras, nulls included, and returns
        // the resulting title.
        fun title(pkg: String, title: String, conversation: String? = null, template: String? = null) =
            sbn(pkg, title) {
                extras.putCharSequence(Notification.EXTRA_CONVERSATION_TITLE, conversation)
                extras.putString(Notification.EXTRA_TEMPLATE, template)
            }.getTitle()
        // For com.whatsapp, a conversation title that is not blank wins, trimmed. Without one, a
        // "(N messages)" suffix is cut off. With BigTextStyle, the part after " @ " is taken. A
        // blank conversation title keeps the plain title, and other packages keep their title as
        // it is.
        assertEquals(listOf("Family", "Family", "Family", "Anna", "Family (3 messages)"), listOf(
            title("com.whatsapp", "Anna", " Family "),
            title("com.whatsapp", "Family (3 messages)"),
            title("com.whatsapp", "Anna @ Family", template = "android.app.Notification\$BigTextStyle"),
            title("com.whatsapp", "Anna", " "),
            title("com.other", "Family (3 messages)")))
    }
}
