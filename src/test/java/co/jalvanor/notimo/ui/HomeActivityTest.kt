/*
 * Tests HomeActivity, the main screen, which lists one row per app with unarchived messages.
 * Helpers key the shown rows by title and read one column of a table for a package through a bound
 * query. Others drive a horizontal swipe with raw touch events and advance the main looper's
 * clock. Access is granted by writing the secure setting that names this app's NotiMonitor.
 * Without access a fresh Home starts the wizard, and start() removes that intent so later checks
 * see only what the test caused. The tests cover list contents, the access header and its timed
 * checks, row clicks, swipes, selection actions, the row popup menu, search, mark-read and the
 * options menu.
 */
package co.jalvanor.notimo.ui

import android.app.AlertDialog
import android.content.ComponentName
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.content.res.Resources
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.support.v7.widget.RecyclerView
import android.text.format.DateUtils
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import android.widget.Toolbar
import android.arch.persistence.room.RoomSQLiteQuery
import co.jalvanor.notimo.R
import co.jalvanor.notimo.clearDatabase
import co.jalvanor.notimo.core.MutedPackage
import co.jalvanor.notimo.database
import co.jalvanor.notimo.idleUntil
import co.jalvanor.notimo.modeMenu
import co.jalvanor.notimo.store
import co.jalvanor.notimo.texts
import com.miguelcatalan.materialsearchview.MaterialSearchView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class HomeActivityTest {

    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() = clearDatabase()

    /**
     * The value is the "package/class" component of NotiMonitor in the enabled notification
     * listeners setting. The access tests treat writing it as granting access.
     */
    private fun grantAccess() = Settings.Secure.putString(app.contentResolver, "enabled_notification_listeners",
            "${app.packageName}/co.jalvanor.notimo.core.service.NotiMonitor")

    /** Home, with the wizard that a fresh Home without access opens taken off the started activities. */
    private fun start(): HomeActivity = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
            .also { shadowOf(it).clearNextStartedActivities() }

    /** The shown rows, by the title they show. */
    private fun rows(activity: HomeActivity): Map<String, View> {
        val list = activity.findViewById<RecyclerView>(R.id.recyclerView)
        // Children without a message_name view are dropped. If two rows show the same title,
        // associateBy keeps only the last.
        return (0 until list.childCount).map { list.getChildAt(it) }
                .filter { it.findViewById<View>(R.id.message_name) != null }
                .associateBy { it.findViewById<TextView>(R.id.message_name).text.toString() }
    }

    private fun row(activity: HomeActivity, title: String): View {
        // The result of the wait is ignored; getValue throws if the title still is not shown.
        idleUntil { title in rows(activity) }
        return rows(activity).getValue(title)
    }

    /**
     * Checks only this view's own visibility, unlike isShown, so the visibility of its parents
     * does not matter.
     */
    private fun shown(row: View, id: Int) = row.findViewById<View>(id).visibility == View.VISIBLE

    /** The values of one column of the rows that [sql] selects for the package. */
    private fun column(sql: String, pkg: String): List<String> {
        // The single ? in sql is bound to the package.
        val query = RoomSQLiteQuery.acquire(sql, 1).apply { bindString(1, pkg) }
        return database().openHelper.writableDatabase.query(query).use { c ->
            generateSequence { if (c.moveToNext()) c.getString(0) else null }.toList()
        }
    }

    private fun archived(pkg: String) = column("SELECT archived FROM messages WHERE pkg=?", pkg)
    private fun muted(pkg: String) = column("SELECT pkg FROM muted_app WHERE pkg=?", pkg).isNotEmpty()

    /**
     * The action mode title is the platform's action_bar_title view, found by its id in the
     * android package.
     */
    private fun modeTitle(activity: HomeActivity) = activity.window.decorView.findViewById<TextView>(systemId("action_bar_title")).text.toString()

    private fun systemId(name: String) = Resources.getSystem().getIdentifier(name, "id", "android")

    private fun options(activity: HomeActivity) = activity.findViewById<Toolbar>(R.id.toolbar).menu

    private fun swipe(activity: HomeActivity, row: View) {
        val list = activity.findViewById<RecyclerView>(R.id.recyclerView)
        // Touches at the row's vertical centre, moving from x 10 through 60 to 300 and lifting
        // there. Every event uses the same time t.
        val y = row.top + row.height / 2f
        val t = SystemClock.uptimeMillis()
        listOf(MotionEvent.ACTION_DOWN to 10f, MotionEvent.ACTION_MOVE to 60f, MotionEvent.ACTION_MOVE to 300f, MotionEvent.ACTION_UP to 300f)
                .forEach { (action, x) -> list.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0)) }
        idleUntil { true }
    }

    /**
     * Advances the main looper's clock by ms and runs the posted work that falls due in that time.
     * The access tests step through their timers this way.
     */
    private fun idleFor(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    @Test
    fun listShowsOneRowPerAppNotArchivedWithMuteBellAndFollowsTheDatabase() {
        val activity = start()
        val emptyView = activity.findViewById<View>(R.id.emptyView)
        assertTrue(idleUntil { emptyView.isShown })
        assertFalse(activity.findViewById<View>(R.id.loading).isShown)

        // 400 days back is more than a year, so the date is expected to be formatted with the
        // year.
        val old = System.currentTimeMillis() - 400 * DateUtils.DAY_IN_MILLIS
        // The HTML tags are expected to show as the plain text "Hi there".
        store("a.pkg", "Ann", "<b>Hi</b> there", old)
        // Two rows of b.pkg still make a single row; c.pkg is then archived and b.pkg muted.
        store("b.pkg", "Bob", "one")
        store("b.pkg", "Bob", "two")
        store("c.pkg", "Cid")
        database().messageDao().archiveByPackage("c.pkg")
        database().mutedAppDao().mute(MutedPackage("b.pkg"))

        val ann = row(activity, "Ann")
        assertTrue(idleUntil { rows(activity).keys == setOf("Ann", "Bob") && shown(rows(activity).getValue("Bob"), R.id.message_notification_bell) })
        assertEquals(listOf("Ann", "Hi there", DateUtils.formatDateTime(activity, old, DateUtils.FORMAT_SHOW_YEAR)), texts(ann).take(3))
        assertFalse(shown(ann, R.id.message_notification_bell))
        val snippet = ann.findViewById<TextView>(R.id.message_snippet)
        // An unread row shows up to 10 lines at full opacity. markAllReadFadesEveryRowToOneLine
        // checks the read state of one line at 0.6.
        assertEquals(10, snippet.maxLines)
        assertEquals(1f, snippet.alpha)
        assertFalse(emptyView.isShown)
    }

    @Test
    fun freshHomeStartsTheWizardOnlyWithoutAccess() {
        val fresh = Robolectric.buildActivity(HomeActivity::class.java).setup()
        assertEquals(WizardActivity::class.java.name, shadowOf(fresh.get()).nextStartedActivity.component!!.className)
        // Recreating the same controller does not start the wizard again. With access granted, a
        // new Home starts nothing on the application either.
        fresh.recreate()
        assertNull(shadowOf(fresh.get()).nextStartedActivity)
        grantAccess()
        Robolectric.buildActivity(HomeActivity::class.java).setup()
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun accessHeaderOpensSettingsAndGuideThenLeavesOnceAccessIsGranted() {
        store("a.pkg", "Ann")
        val activity = start()
        // Waits for the rows to load before the header is checked.
        row(activity, "Ann")
        val button = activity.findViewById<View>(R.id.button_grant_access)
        assertTrue(button.isShown)
        button.performClick()
        val started = shadowOf(activity)
        // Settings opens at once, and the guide is started 600 ms later.
        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, started.nextStartedActivity.action)
        idleFor(600)
        assertEquals(AccessGuideActivity::class.java.name, started.nextStartedActivity.component!!.className)

        // While access is still denied, 30 s of checks start nothing. Once access is granted,
        // within a second Home restarts itself with CLEAR_TOP, and the header goes away while the
        // rows stay.
        idleFor(30000)
        assertNull(started.nextStartedActivity)
        grantAccess()
        idleFor(1000)
        val home = started.nextStartedActivity
        assertEquals(HomeActivity::class.java.name, home.component!!.className)
        assertTrue(home.flags and Intent.FLAG_ACTIVITY_CLEAR_TOP != 0)
        assertNull(activity.findViewById(R.id.button_grant_access))
        assertTrue(rows(activity).containsKey("Ann"))
    }

    @Test
    fun accessChecksStopAfterAMinuteAndResumeDropsTheHeader() {
        val controller = Robolectric.buildActivity(HomeActivity::class.java).setup()
        val activity = controller.get()
        shadowOf(activity).clearNextStartedActivities()
        activity.findViewById<View>(R.id.button_grant_access).performClick()
        idleFor(61000)
        grantAccess()
        idleFor(3000)
        val started = shadowOf(activity)
        // The two started activities are the guide and the settings intent, which has no
        // component. The checks stopped before the grant at 61 s, so no restart of Home follows
        // it.
        assertEquals(listOf(AccessGuideActivity::class.java.name, null), generateSequence { started.nextStartedActivity }.map { it.component?.className }.toList())
        assertTrue(activity.findViewById<View>(R.id.button_grant_access).isShown)

        // Pausing and resuming checks access again, which removes the header.
        controller.pause().resume()
        idleUntil(500)
        assertNull(activity.findViewById(R.id.button_grant_access))
    }

    @Test
    fun rowClickOpensConversationListForChatAppsElseMessageList() {
        // This package is one that Home opens as a chat app with the conversation list.
        store("com.whatsapp", "Chat")
        store("a.pkg", "Ann")
        val activity = start()
        val started = shadowOf(activity)
        row(activity, "Chat").performClick()
        var intent = started.nextStartedActivity
        assertEquals(AppConversationListActivity::class.java.name, intent.component!!.className)
        assertEquals("com.whatsapp", intent.getStringExtra("_pkg"))
        row(activity, "Ann").performClick()
        intent = started.nextStartedActivity
        assertEquals(AppMessageListActivity::class.java.name, intent.component!!.className)
        assertEquals("a.pkg", intent.getStringExtra("_pkg"))
    }

    @Test
    fun swipeArchivesTheAppsRows() {
        store("a.pkg", "Ann", "one")
        store("a.pkg", "Ann", "two")
        store("b.pkg", "Bob")
        val activity = start()
        row(activity, "Bob")
        // Swiping Ann archives both of a.pkg's rows and leaves b.pkg's row unarchived.
        swipe(activity, row(activity, "Ann"))
        assertTrue(idleUntil { rows(activity).keys == setOf("Bob") })
        assertEquals(listOf("1", "1"), archived("a.pkg"))
        assertEquals(listOf("0"), archived("b.pkg"))
    }

    @Test
    fun selectionCountsAppsShowsMuteForOneAndEndsClearingChecks() {
        // a.pkg is muted before its row exists, so Ann's bell shows and the mute button offers to
        // unmute.
        database().mutedAppDao().mute(MutedPackage("a.pkg"))
        store("a.pkg", "Ann")
        store("b.pkg", "Bob")
        val activity = start()
        row(activity, "Bob")
        assertTrue(idleUntil { shown(rows(activity).getValue("Ann"), R.id.message_notification_bell) })
        assertTrue(row(activity, "Ann").performLongClick())
        assertEquals("1", modeTitle(activity))
        assertTrue(shown(row(activity, "Ann"), R.id.message_checkmark))
        val mute = modeMenu(activity)!!.findItem(R.id.action_mute)
        assertTrue(mute.isVisible)
        // On the bar, not in the overflow, so the icon that tells the app's state shows.
        val muteButton = activity.findViewById<TextView>(R.id.action_mute)
        assertTrue(muteButton.isShown)
        assertEquals(R.drawable.ic_unmute, shadowOf(muteButton.compoundDrawables[0]).createdFromResId)

        row(activity, "Bob").performClick()
        assertEquals("2", modeTitle(activity))
        // Mute is shown only while exactly one app is selected.
        assertFalse(mute.isVisible)
        assertTrue(shown(row(activity, "Bob"), R.id.message_checkmark))
        // A swipe during selection is a tap.
        swipe(activity, row(activity, "Bob"))
        assertEquals("1", modeTitle(activity))
        assertTrue(mute.isVisible)

        // The platform close button ends the mode and clears the checkmarks. The earlier swipe on
        // Bob archived nothing, and a swipe now archives again.
        activity.window.decorView.findViewById<View>(systemId("action_mode_close_button")).performClick()
        assertTrue(idleUntil { modeMenu(activity) == null })
        assertFalse(shown(row(activity, "Ann"), R.id.message_checkmark))
        assertEquals(listOf("0"), archived("b.pkg"))
        swipe(activity, row(activity, "Ann"))
        assertTrue(idleUntil { archived("a.pkg") == listOf("1") })
    }

    @Test
    fun deleteAsksThenDeletesEveryRowOfTheSelectedApps() {
        store("a.pkg", "Ann", "one")
        store("a.pkg", "Ann", "two")
        store("a.pkg", "Old")
        // Archiving covers "one", "two" and "Old". The later "three" stays unarchived, so a.pkg
        // has four rows and shows as Ann.
        database().messageDao().archiveByPackage("a.pkg")
        store("a.pkg", "Ann", "three")
        store("b.pkg", "Bob")
        val activity = start()
        row(activity, "Ann").performLongClick()
        modeMenu(activity)!!.performIdentifierAction(R.id.action_delete, 0)
        // The negative button cancels, so all four rows remain and the selection stays open for
        // the next delete.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        idleUntil(300)
        assertEquals(4, archived("a.pkg").size)

        modeMenu(activity)!!.performIdentifierAction(R.id.action_delete, 0)
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Confirming removes a.pkg's archived rows too and ends the selection.
        assertTrue(idleUntil { archived("a.pkg").isEmpty() && rows(activity).keys == setOf("Bob") })
        assertNull(modeMenu(activity))
        assertEquals(listOf("0"), archived("b.pkg"))
    }

    @Test
    fun archiveAndMuteFromSelection() {
        store("a.pkg", "Ann")
        store("b.pkg", "Bob")
        store("c.pkg", "Cid")
        val activity = start()
        row(activity, "Ann").performLongClick()
        row(activity, "Bob").performClick()
        // Archiving two selected apps hides both of them and ends the selection.
        assertTrue(modeMenu(activity)!!.performIdentifierAction(R.id.action_archive, 0))
        assertTrue(idleUntil { rows(activity).keys == setOf("Cid") })
        assertEquals(listOf("1"), archived("a.pkg"))
        assertEquals(listOf("1"), archived("b.pkg"))
        assertNull(modeMenu(activity))

        row(activity, "Cid").performLongClick()
        // An unmuted app shows ic_mute. Muting from the mode menu also ends the selection.
        assertEquals(R.drawable.ic_mute, shadowOf(modeMenu(activity)!!.findItem(R.id.action_mute).icon).createdFromResId)
        assertTrue(modeMenu(activity)!!.performIdentifierAction(R.id.action_mute, 0))
        assertTrue(idleUntil { muted("c.pkg") && shown(rows(activity).getValue("Cid"), R.id.message_notification_bell) })
        assertNull(modeMenu(activity))
    }

    @Test
    fun rowMenuBlocksAndTogglesMute() {
        store("a.pkg", "Ann")
        val activity = start()
        // A click on item_container opens a popup menu for the row.
        row(activity, "Ann").findViewById<View>(R.id.item_container).performClick()
        var menu = ShadowPopupMenu.getLatestPopupMenu().menu
        assertEquals(activity.getString(R.string.action_mute), menu.findItem(R.id.action_mute).title)
        // Block adds a blocked_app row. The same popup menu is then used for mute.
        menu.performIdentifierAction(R.id.action_block, 0)
        assertTrue(idleUntil { column("SELECT pkg FROM blocked_app WHERE pkg=?", "a.pkg").isNotEmpty() })

        menu.performIdentifierAction(R.id.action_mute, 0)
        // The toast is formatted with the package name.
        assertEquals(activity.getString(R.string.toast_app_muted, "a.pkg"), ShadowToast.getTextOfLatestToast())
        assertTrue(idleUntil { muted("a.pkg") && shown(rows(activity).getValue("Ann"), R.id.message_notification_bell) })

        row(activity, "Ann").findViewById<View>(R.id.item_container).performClick()
        menu = ShadowPopupMenu.getLatestPopupMenu().menu
        assertEquals(activity.getString(R.string.action_unmute), menu.findItem(R.id.action_mute).title)
        menu.performIdentifierAction(R.id.action_mute, 0)
        assertEquals(activity.getString(R.string.toast_app_unmuted, "a.pkg"), ShadowToast.getTextOfLatestToast())
        assertTrue(idleUntil { !muted("a.pkg") })
    }

    @Test
    fun searchOpensAndBackClosesItBeforeLeaving() {
        val activity = start()
        val search = activity.findViewById<MaterialSearchView>(R.id.search_view)
        assertTrue(options(activity).performIdentifierAction(R.id.action_search, 0))
        assertTrue(search.isShown)
        // The first back only closes the search; the second back finishes the activity.
        activity.onBackPressed()
        assertFalse(search.isShown)
        assertFalse(activity.isFinishing)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun markAllReadFadesEveryRowToOneLine() {
        store("a.pkg", "Ann")
        store("b.pkg", "Bob")
        val activity = start()
        row(activity, "Bob")
        // Mark all read keeps every row but drops each to one line at 0.6 alpha.
        options(activity).performIdentifierAction(R.id.action_mark_read, 0)
        assertTrue(idleUntil { rows(activity).values.all { it.findViewById<TextView>(R.id.message_snippet).maxLines == 1 } })
        rows(activity).values.forEach { assertEquals(0.6f, it.findViewById<TextView>(R.id.message_snippet).alpha) }
        assertEquals(setOf("Ann", "Bob"), rows(activity).keys)
    }

    @Test
    fun optionsOpenTheirScreens() {
        val activity = start()
        val started = shadowOf(activity)
        fun open(id: Int): Intent {
            assertTrue(options(activity).performIdentifierAction(id, 0))
            return started.nextStartedActivity
        }
        // Registers a text/plain share target. The chooser wraps the send intent, whose text must
        // begin with share_text.
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_SEND).setType("text/plain"),
                ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "x.share"; name = "x.share.Share" } })
        val share = open(R.id.action_share)
        assertEquals(Intent.ACTION_CHOOSER, share.action)
        val text = share.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)!!
        assertTrue(text.startsWith(activity.getString(R.string.share_text)))

        assertEquals(ComponentName("com.android.settings", "com.android.settings.Settings\$NotificationStationActivity"),
                open(R.id.action_noti_log).component)
        // With checkActivities(true) the settings component cannot be resolved, yet the item still
        // reports handled.
        shadowOf(app).checkActivities(true)
        assertTrue(options(activity).performIdentifierAction(R.id.action_noti_log, 0))
        shadowOf(app).checkActivities(false)

        assertEquals(ArchivedActivity::class.java.name, open(R.id.action_archived).component!!.className)
        assertEquals(MutedAppsActivity::class.java.name, open(R.id.action_block_apps).component!!.className)
        assertEquals(MutedAppsActivity::class.java.name, open(R.id.action_muted_apps).component!!.className)
        assertEquals(AboutActivity::class.java.name, open(R.id.action_about).component!!.className)
        val help = open(R.id.action_help)
        assertEquals(HelpActivity::class.java.name, help.component!!.className)
        // Help passes its URL, its title and a JavaScript flag as extras.
        assertEquals(activity.getString(R.string.help_url), help.getStringExtra("extra.url"))
        assertEquals(activity.getString(R.string.action_help), help.getStringExtra("extra.title"))
        assertTrue(help.getBooleanExtra("extra.js", false))
        // Rate opens a market URI with this app's package.
        assertEquals("market://details?id=${app.packageName}", open(R.id.action_rate).dataString)
    }
}
