/*
 * Holds ChatScreens, the base fixture that both chat-app test classes extend, and the tests for
 * AppMessageListActivity, which lists every stored row of one package. Before each test the
 * fixture clears the database and NotiScheduler's held notifications. It also installs a fake
 * package labelled "Chat" with a launcher activity, giving the open-app and details actions a
 * target. Tests store rows, open a screen through screen() and act on rows, menus, action modes
 * and dialogs. Results are read back through raw SQL, the started intents and the toasts. The
 * message list marks its rows read after opening, so an @After waits for that to finish before the
 * next test.
 */
package co.jalvanor.notimo.ui

import android.app.Activity
import android.app.Notification
import android.app.PendingIntent
import android.content.ClipboardManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.ResolveInfo
import android.os.UserHandle
import android.service.notification.StatusBarNotification
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView
import co.jalvanor.notimo.R
import co.jalvanor.notimo.clearDatabase
import co.jalvanor.notimo.core.getNotificationKey
import co.jalvanor.notimo.core.service.NotiMonitor
import co.jalvanor.notimo.core.service.NotiScheduler
import co.jalvanor.notimo.database
import co.jalvanor.notimo.idleUntil
import co.jalvanor.notimo.store
import co.jalvanor.notimo.texts
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

/** The chat app's screens under test: the rows they show, the database and the notifications they act on. */
abstract class ChatScreens {
    /**
     * A getter rather than a stored value, so each access reads the application of the running
     * test.
     */
    val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        // The database and the held-notification map are global to the test process, so both are
        // emptied before every test.
        clearDatabase()
        NotiScheduler.activeNotifications.clear()
        // the chat app, labelled "Chat", with a launcher activity
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = PKG
            applicationInfo = ApplicationInfo().apply { packageName = PKG; nonLocalizedLabel = "Chat" }
        })
        // Registered for a MAIN/LAUNCHER intent limited to PKG. Tests that open the app expect its
        // component, "$PKG.Main".
        val launcher = ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = PKG; name = "$PKG.Main" } }
        shadowOf(app.packageManager).addResolveInfoForIntent(
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(PKG), launcher)
    }

    /** Stores a message of a posted notification that NotiScheduler holds, with [action] as its content intent. */
    fun holdNotification(title: String, text: String, action: String): PendingIntent {
        // The returned PendingIntent can be cancelled by a test to check the fallback to launching
        // the app.
        val intent = PendingIntent.getActivity(app, 0, Intent(action), PendingIntent.FLAG_IMMUTABLE)
        val n = Notification.Builder(app, "c").setContentTitle(title).setContentText(text).setContentIntent(intent).build()
        val sbn = StatusBarNotification(PKG, PKG, 1, null, 0, 0, n, UserHandle.getUserHandleForUid(0), null, 0)
        // The same getNotificationKey value is both the map key here and the stored row's uuid.
        // That shared value is what ties the row to the held notification.
        NotiScheduler.activeNotifications[sbn.getNotificationKey()] = sbn
        store(PKG, title, text, uuid = sbn.getNotificationKey())
        return intent
    }

    /** Starts [type] for the chat app with the extras that AppNavigator and the conversation list give. */
    fun <T : Activity> screen(type: Class<T>, title: String? = null): T =
        Robolectric.buildActivity(type, Intent(app, type).putExtra("_pkg", PKG).putExtra("_title", title)).setup().get()

    fun rows(a: Activity) = a.findViewById<RecyclerView>(R.id.recyclerView)
    /**
     * Reads the given TextView of each attached row child, from top to bottom. Rows that a
     * RecyclerView has not laid out are not included.
     */
    fun texts(a: Activity, id: Int) = (0 until rows(a).childCount).map { rows(a).getChildAt(it).findViewById<TextView>(id).text.toString() }
    fun titles(a: Activity) = texts(a, R.id.message_name)
    /**
     * Returns the first column of every row as strings. The list is sized by the cursor count, and
     * moveToNext runs once per element.
     */
    fun column(sql: String) = database().openHelper.writableDatabase.query(sql).use { c -> List(c.count) { c.moveToNext(); c.getString(0) } }
    fun menuTitle(a: Activity, id: Int) = shadowOf(a).optionsMenu.findItem(id).title
    fun actionModeTexts(a: Activity): List<String> {
        idleUntil(0)
        // The grandparent of the delete item is taken as the whole action-mode bar, so its texts
        // are the menu titles followed by the count. With no delete item on screen there is no
        // action mode, and the result is empty.
        return a.window.decorView.findViewById<View>(R.id.action_delete)?.let { texts(it.parent.parent as View) } ?: emptyList()
    }
    fun clickActionMode(a: Activity, id: Int) = a.window.decorView.findViewById<View>(id).performClick()
    fun clickDialogOk() = ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    fun clipboard(a: Activity) = (a.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!
    /**
     * Index 2 of compoundDrawablesRelative is the end drawable of the action bar's title view. The
     * resource it was created from distinguishes muted (ic_notifications_off) from not muted
     * (ic_notifications_active).
     */
    fun endIcon(a: BaseActivity) = shadowOf((a.supportActionBar!!.customView as TextView).compoundDrawablesRelative[2]).createdFromResId

    companion object {
        /**
         * Package of the fake app that setUp installs. screen() always passes it as _pkg.
         */
        const val PKG = "com.example.chat"
    }
}

@RunWith(RobolectricTestRunner::class)
class AppMessageListActivityTest : ChatScreens() {

    private var opened = 0L

    private fun open() = screen(AppMessageListActivity::class.java).also { opened = System.currentTimeMillis() }

    /** The screen marks the rows read a second after it opens: that is to be over before the next test. */
    @After
    fun waitForReadMarking() = Thread.sleep(maxOf(0, opened + 1500 - System.currentTimeMillis()))

    @Test
    fun listsRowsNewestFirstUnderAppNameAndMarksThemReadAfterASecond() {
        val now = System.currentTimeMillis()
        // Bob is newest, then Cid, then Anna. Only PKG's rows may become read, leaving com.other
        // as the one unread row.
        store(PKG, "Anna", time = now - 3000)
        store(PKG, "Bob", time = now - 1000)
        store(PKG, "Cid", time = now - 2000)
        store("com.other", "Dan")
        val unread = "SELECT pkg FROM messages WHERE read=0"
        val a = open()
        assertTrue(idleUntil { column(unread) == listOf("com.other") })
        // Marking rows read must not happen before a second has passed since now.
        assertTrue(System.currentTimeMillis() - now >= 1000)
        assertTrue(idleUntil { titles(a) == listOf("Bob", "Cid", "Anna") })
        // The title shows the installed label "Chat" rather than the package name, and the end
        // icon is the bell of an unmuted app.
        assertEquals("Chat", (a.supportActionBar!!.customView as TextView).text)
        assertEquals(R.drawable.ic_notifications_active, endIcon(a))
    }

    @Test
    fun clickSendsTheHeldNotificationsIntentElseLaunchesTheApp() {
        // The intent is kept so that it can be cancelled later in the test.
        val intent = holdNotification("Anna", "hi", "co.example.OPEN_CHAT")
        val a = open()
        assertTrue(idleUntil { rows(a).childCount == 1 })
        rows(a).getChildAt(0).performClick()
        assertEquals("co.example.OPEN_CHAT", shadowOf(app).nextStartedActivity.action)
        // a cancelled intent, or none held, launches the app instead
        intent.cancel()
        rows(a).getChildAt(0).performClick()
        assertEquals("$PKG.Main", shadowOf(app).nextStartedActivity.component?.className)
        // With no held notification at all, the launch intent must carry FLAG_ACTIVITY_NEW_TASK.
        // It is read from the application's started activities.
        NotiScheduler.activeNotifications.clear()
        rows(a).getChildAt(0).performClick()
        val launch = shadowOf(app).nextStartedActivity
        assertEquals("$PKG.Main", launch.component?.className)
        assertTrue(launch.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
    }

    @Test
    fun menuOpensTheAppAndItsDetailsAndDeletesAllAfterAsking() {
        // Delete all must clear the held notification from both the database and NotiScheduler
        // while keeping the other package's row.
        holdNotification("Anna", "hi", "x")
        store("com.other", "Dan")
        val a = open()
        assertTrue(idleUntil { rows(a).childCount == 1 })
        shadowOf(a).clickMenuItem(R.id.action_open_app)
        assertEquals("$PKG.Main", shadowOf(app).nextStartedActivity.component?.className)
        shadowOf(a).clickMenuItem(R.id.action_details)
        val details = shadowOf(a).nextStartedActivity
        assertEquals(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.action)
        assertEquals("package:$PKG", details.dataString)
        shadowOf(a).clickMenuItem(R.id.action_delete)
        // Both rows still exist until the dialog is answered.
        assertEquals(2, column("SELECT pkg FROM messages").size)
        clickDialogOk()
        assertTrue(idleUntil { a.isFinishing })
        assertEquals(listOf("com.other"), column("SELECT pkg FROM messages"))
        assertTrue(NotiScheduler.activeNotifications.isEmpty())
    }

    @Test
    fun menuMutesAndUnmutesTheApp() {
        store(PKG, "Anna")
        // NotiScheduler.isMutedApp is checked with a connected NotiMonitor. The finally block
        // stops its observation of muted apps so that later tests start without it, even if an
        // assertion fails.
        val monitor = Robolectric.setupService(NotiMonitor::class.java)
        monitor.onListenerConnected()
        try {
            val a = open()
            assertTrue(idleUntil { rows(a).childCount == 1 })
            val mute = shadowOf(a).optionsMenu.findItem(R.id.action_mute)
            assertEquals("Mute", mute.title)
            // The item is passed straight to onOptionsItemSelected. The toast, the end icon and
            // the title change at once, while isMutedApp is awaited.
            a.onOptionsItemSelected(mute)
            assertEquals("Chat is muted", ShadowToast.getTextOfLatestToast())
            assertEquals(R.drawable.ic_notifications_off, endIcon(a))
            assertEquals("Unmute", menuTitle(a, R.id.action_mute))
            assertTrue(idleUntil { NotiScheduler.isMutedApp(PKG) })
            a.onOptionsItemSelected(shadowOf(a).optionsMenu.findItem(R.id.action_mute))
            assertEquals("Chat is unmuted", ShadowToast.getTextOfLatestToast())
            assertEquals(R.drawable.ic_notifications_active, endIcon(a))
            assertEquals("Mute", menuTitle(a, R.id.action_mute))
            assertTrue(idleUntil { !NotiScheduler.isMutedApp(PKG) })
        } finally {
            NotiScheduler.stopObservingMutedApps(monitor)
        }
    }

    @Test
    fun menuArchivesAndClosesOrUnarchivesAndStays() {
        store(PKG, "Anna")
        val archived = "SELECT pkg FROM messages WHERE archived=1"
        var a = open()
        assertTrue(idleUntil { rows(a).childCount == 1 })
        assertEquals("Archive", menuTitle(a, R.id.action_archive))
        // Archiving closes the screen right away. After reopening, the same item reads Unarchive,
        // and unarchiving keeps the screen open.
        shadowOf(a).clickMenuItem(R.id.action_archive)
        assertTrue(a.isFinishing)
        assertTrue(idleUntil { column(archived) == listOf(PKG) })
        a = open()
        assertTrue(idleUntil { menuTitle(a, R.id.action_archive) == "Unarchive" })
        shadowOf(a).clickMenuItem(R.id.action_archive)
        assertTrue(idleUntil { column(archived).isEmpty() })
        assertFalse(a.isFinishing)
        assertEquals("Archive", menuTitle(a, R.id.action_archive))
    }

    @Test
    fun selectionCopiesOrDeletesTheSelectedMessages() {
        val now = System.currentTimeMillis()
        store(PKG, "Anna", "hi", now - 2000, "u1")
        store(PKG, "Bob", "yo", now - 1000, "u2")
        store(PKG, "Cid", "hey", now - 3000, "u3")
        // read already: marking them read on opening would reload the rows and drop the selection
        database().messageDao().markReadByPackage(PKG)
        val a = open()
        assertTrue(idleUntil { rows(a).childCount == 3 })
        // The long click selects Bob, the top row. A plain click during selection then adds Anna
        // instead of opening the app, so no activity is started.
        rows(a).getChildAt(0).performLongClick()
        assertEquals(listOf("Copy", "Delete", "1"), actionModeTexts(a))
        rows(a).getChildAt(1).performClick()
        assertEquals(listOf("Copy", "Delete", "2"), actionModeTexts(a))
        assertNull(shadowOf(app).nextStartedActivity)
        clickActionMode(a, R.id.action_copy)
        val clip = clipboard(a)
        // The selected rows are copied newest first, with title and text on two lines and a blank
        // line between messages. The label begins with the app label "Chat".
        assertEquals("Bob\nyo\n\nAnna\nhi", clip.getItemAt(0).text)
        assertTrue(clip.description.label.matches(Regex("Chat-\\d{10}:\\d\\d")))
        assertEquals("Copied to clipboard", ShadowToast.getTextOfLatestToast())
        // Copying ends the action mode.
        assertEquals(emptyList<String>(), actionModeTexts(a))
        // unchecking the last checked row ends the selection
        rows(a).getChildAt(2).performLongClick()
        rows(a).getChildAt(2).performClick()
        assertEquals(emptyList<String>(), actionModeTexts(a))
        // The rows are Bob, Anna and Cid at this point, so selecting Cid and then Bob and deleting
        // them leaves only Anna's row, u1.
        rows(a).getChildAt(2).performLongClick()
        rows(a).getChildAt(0).performClick()
        clickActionMode(a, R.id.action_delete)
        clickDialogOk()
        assertTrue(idleUntil { titles(a) == listOf("Anna") })
        assertEquals(listOf("u1"), column("SELECT uuid FROM messages"))
    }
}
