/*
 * Tests ArchivedActivity, which lists one row per app whose messages are archived. The archived
 * helper stores rows with rising times and then archives the whole package. A row stored with
 * store alone stays unarchived and must never appear here. Results are read through raw SQL on the
 * messages and muted_app tables, from the started intents, and from whether each row's bell is
 * shown.
 */
package co.jalvanor.notimo.ui

import android.app.AlertDialog
import android.content.DialogInterface
import android.support.v7.widget.RecyclerView
import android.os.Looper
import android.view.Menu
import android.view.View
import android.widget.TextView
import android.widget.PopupMenu
import co.jalvanor.notimo.R
import co.jalvanor.notimo.clearDatabase
import co.jalvanor.notimo.core.MutedPackage
import co.jalvanor.notimo.database
import co.jalvanor.notimo.idleUntil
import co.jalvanor.notimo.modeMenu
import co.jalvanor.notimo.store
import co.jalvanor.notimo.texts
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ArchivedActivityTest {

    @Before
    fun setUp() = clearDatabase()

    private fun archived(pkg: String, vararg titles: String) {
        // Each title gets the current time plus its index, so later titles are newer. For example,
        // "One again" is 1 ms newer than "One". archiveByPackage then flags every row of the
        // package.
        titles.forEachIndexed { i, title -> store(pkg, title, time = System.currentTimeMillis() + i) }
        database().messageDao().archiveByPackage(pkg)
    }

    /**
     * Returns only the attached row children, in screen order.
     */
    private fun rows(a: ArchivedActivity) = a.findViewById<RecyclerView>(R.id.recyclerView).let { rv -> (0 until rv.childCount).map { rv.getChildAt(it) } }

    /**
     * Picks the first row whose texts include the title, and throws when no row does.
     */
    private fun row(a: ArchivedActivity, title: String) = rows(a).first { title in texts(it) }

    /**
     * Uses isShown, so a bell inside a hidden parent counts as not shown.
     */
    private fun bell(row: View) = row.findViewById<View>(R.id.message_notification_bell).isShown

    /** pkg to archived flag of every stored row. */
    private fun stored() = database().openHelper.writableDatabase.query("SELECT pkg, archived FROM messages ORDER BY pkg").use { c ->
        generateSequence { if (c.moveToNext()) c.getString(0) + "=" + c.getInt(1) else null }.toList()
    }

    private fun muted() = database().openHelper.writableDatabase.query("SELECT pkg FROM muted_app").use { it.count }

    private fun start() = Robolectric.buildActivity(ArchivedActivity::class.java).setup().get()

    /** The selection bar's menu, once the bar has faded in. */
    private fun selectionMenu(a: ArchivedActivity): Menu {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        return modeMenu(a)!!
    }

    @Test
    fun listsArchivedAppsWithBellOnMutedAndOpensThemAsHomeDoes() {
        val a = start()
        val empty = a.findViewById<View>(R.id.emptyView)
        // The list starts empty, so the empty view shows first. Rows stored after start must then
        // appear without reopening the screen.
        assertTrue(idleUntil { empty.isShown })

        archived("com.whatsapp", "Ann")
        archived("a.mail", "Bob")
        store("a.home", "Cy")
        database().mutedAppDao().mute(MutedPackage("a.mail"))
        // Only the two archived apps are listed; a.home is unarchived. Muting a.mail makes its
        // bell show.
        assertTrue(idleUntil { rows(a).size == 2 && bell(row(a, "Bob")) })
        assertTrue(!empty.isShown && !bell(row(a, "Ann")))

        // The first package opens the conversation list and a.mail opens the message list, each
        // with its package as _pkg.
        row(a, "Ann").performClick()
        shadowOf(a).nextStartedActivity.let {
            assertEquals(AppConversationListActivity::class.java.name, it.component!!.className)
            assertEquals("com.whatsapp", it.getStringExtra("_pkg"))
        }
        row(a, "Bob").performClick()
        shadowOf(a).nextStartedActivity.let {
            assertEquals(AppMessageListActivity::class.java.name, it.component!!.className)
            assertEquals("a.mail", it.getStringExtra("_pkg"))
        }
    }

    @Test
    fun selectionDeletesUnarchivesMutesAndMenuOpensMutedApps() {
        archived("a.one", "One", "One again")
        archived("a.two", "Two")
        archived("a.three", "Three")
        store("a.home", "Home")
        val a = start()
        assertTrue(idleUntil { rows(a).size == 3 })

        // An app's row shows its newest message.
        row(a, "One again").performLongClick()
        row(a, "Two").performClick()
        // With two apps selected, the mute action is not shown on the bar.
        assertTrue(a.findViewById<View>(R.id.action_mute)?.isShown != true)
        selectionMenu(a).performIdentifierAction(R.id.action_delete, 0)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertTrue(idleUntil { rows(a).size == 1 })
        // The delete removed every row of a.one and a.two, leaving a.three archived and a.home
        // untouched.
        assertEquals(listOf("a.home=0", "a.three=1"), stored())

        // Mute toggles the one selected app, each time from its current state, which its icon on the bar shows.
        row(a, "Three").performLongClick()
        assertEquals(R.drawable.ic_mute, shadowOf(a.findViewById<TextView>(R.id.action_mute).compoundDrawables[0]).createdFromResId)
        a.findViewById<View>(R.id.action_mute).performClick()
        assertTrue(idleUntil { muted() == 1 && bell(row(a, "Three")) })
        row(a, "Three").performLongClick()
        assertEquals(R.drawable.ic_unmute, shadowOf(a.findViewById<TextView>(R.id.action_mute).compoundDrawables[0]).createdFromResId)
        a.findViewById<View>(R.id.action_mute).performClick()
        assertTrue(idleUntil { muted() == 0 && !bell(row(a, "Three")) })

        row(a, "Three").performLongClick()
        // Unarchiving the last listed app empties the list and leaves its row stored with archived
        // 0.
        selectionMenu(a).performIdentifierAction(R.id.action_unarchive, 0)
        assertTrue(idleUntil { a.findViewById<View>(R.id.emptyView).isShown })
        assertEquals(listOf("a.home=0", "a.three=0"), stored())

        // The options menu is built into a PopupMenu's menu so that its items can be passed to
        // onOptionsItemSelected. Both the block item and the muted-apps item open
        // MutedAppsActivity.
        val menu = PopupMenu(a, a.window.decorView).menu
        a.onCreateOptionsMenu(menu)
        for (id in listOf(R.id.action_block_apps, R.id.action_muted_apps)) {
            a.onOptionsItemSelected(menu.findItem(id))
            assertEquals(MutedAppsActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
        }
    }
}
