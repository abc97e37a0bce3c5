/*
 * Drives the per-app conversation list and the single-conversation screen under Robolectric, using
 * the shared ChatScreens fixtures. Each test stores message rows, and sometimes a held
 * notification. It then opens a screen with the chat package in its extras and acts through rows,
 * menus, action modes and dialogs. Finally it checks the database, the started intents, the toasts
 * and NotiScheduler's held notifications. The conversation screen is opened with the title "Anna",
 * so only that title's rows of PKG belong to it. Rows under another title or package are controls
 * that every delete must leave in place.
 */
package co.jalvanor.notimo.ui

import co.jalvanor.notimo.R
import co.jalvanor.notimo.core.service.NotiScheduler
import co.jalvanor.notimo.idleUntil
import co.jalvanor.notimo.store
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** AppConversationListActivity (one row per conversation) and AppConversationActivity (one conversation). */
@RunWith(RobolectricTestRunner::class)
class AppConversationActivityTest : ChatScreens() {

    /**
     * Read once per test instance, so every stored time is an offset from one base and the order
     * of rows depends on the offsets alone.
     */
    private val now = System.currentTimeMillis()

    private fun openList() = screen(AppConversationListActivity::class.java)

    /**
     * Passes "Anna" as the _title extra, which narrows the conversation screen to that title
     * within PKG.
     */
    private fun openAnna() = screen(AppConversationActivity::class.java, "Anna")

    @Test
    fun listShowsOneRowPerConversationAndAClickOpensIt() {
        // Two Anna rows and one Bob row make two conversations. Anna's newest time (now - 1000) is
        // later than Bob's (now - 3000), so Anna is listed first. The com.other row must not
        // appear at all.
        store(PKG, "Anna", "hi", now - 2000)
        store(PKG, "Anna", "how are you", now - 1000)
        store(PKG, "Bob", "yo", now - 3000)
        store("com.other", "Dan")
        val a = openList()
        assertTrue(idleUntil { titles(a) == listOf("Anna", "Bob") })
        // The first row is Anna's, and its click must start the conversation screen with the same
        // _pkg and _title extras that screen() supplies.
        rows(a).getChildAt(0).performClick()
        val started = shadowOf(a).nextStartedActivity
        assertEquals(AppConversationActivity::class.java.name, started.component?.className)
        assertEquals(PKG, started.getStringExtra("_pkg"))
        assertEquals("Anna", started.getStringExtra("_title"))
    }

    @Test
    fun listMenuOpensTheAppAndDetailsMutesArchivesAndDeletesAll() {
        // One row for PKG and one for another package, so that deleting everything later can be
        // shown to leave only com.other.
        store(PKG, "Anna")
        store("com.other", "Dan")
        var a = openList()
        assertTrue(idleUntil { rows(a).childCount == 1 })
        shadowOf(a).clickMenuItem(R.id.action_open_app)
        assertEquals("$PKG.Main", shadowOf(a).nextStartedActivity.component?.className)
        shadowOf(a).clickMenuItem(R.id.action_details)
        assertEquals("package:$PKG", shadowOf(a).nextStartedActivity.dataString)
        // The mute item is sent through onOptionsItemSelected. The toast, the action bar's end
        // icon and the item title change at once, but the muted_app row is awaited.
        a.onOptionsItemSelected(shadowOf(a).optionsMenu.findItem(R.id.action_mute))
        assertEquals("Chat is muted", ShadowToast.getTextOfLatestToast())
        assertEquals(R.drawable.ic_notifications_off, endIcon(a))
        assertEquals("Unmute", menuTitle(a, R.id.action_mute))
        assertTrue(idleUntil { column("SELECT pkg FROM muted_app") == listOf(PKG) })
        // Archiving closes the list at once. The archived flag is then awaited in the database.
        shadowOf(a).clickMenuItem(R.id.action_archive)
        assertTrue(a.isFinishing)
        assertTrue(idleUntil { column("SELECT pkg FROM messages WHERE archived=1") == listOf(PKG) })
        // A freshly opened list reads the archived state, so its archive item now offers
        // Unarchive.
        a = openList()
        assertTrue(idleUntil { menuTitle(a, R.id.action_archive) == "Unarchive" })
        // Delete all asks first. Only the dialog's positive button removes PKG's rows and closes
        // the screen.
        shadowOf(a).clickMenuItem(R.id.action_delete)
        clickDialogOk()
        assertTrue(idleUntil { a.isFinishing })
        assertEquals(listOf("com.other"), column("SELECT pkg FROM messages"))
    }

    @Test
    fun listSelectionDeletesTheSelectedConversationsAndClosesWhenNoneIsLeft() {
        // The held notification gives Anna a row keyed by the notification key. Deleting Anna's
        // conversation must also drop that notification from NotiScheduler.activeNotifications.
        holdNotification("Anna", "hi", "x")
        // now + 1000 keeps Anna newer than Bob, so her conversation is the top row.
        store(PKG, "Anna", "how are you", now + 1000)
        store(PKG, "Bob", "yo", now - 3000)
        val a = openList()
        assertTrue(idleUntil { titles(a) == listOf("Anna", "Bob") })
        // A long click starts the selection. The action mode shows the delete item and the count
        // of selected conversations.
        rows(a).getChildAt(0).performLongClick()
        assertEquals(listOf("Delete", "1"), actionModeTexts(a))
        clickActionMode(a, R.id.action_delete)
        clickDialogOk()
        assertTrue(idleUntil { titles(a) == listOf("Bob") })
        assertEquals(listOf("Bob"), column("SELECT title FROM messages"))
        assertTrue(NotiScheduler.activeNotifications.isEmpty())
        // Deleting the last remaining conversation empties the list, which closes the screen.
        rows(a).getChildAt(0).performLongClick()
        clickActionMode(a, R.id.action_delete)
        clickDialogOk()
        assertTrue(idleUntil { a.isFinishing })
    }

    @Test
    fun conversationListsItsMessagesAndAClickOpensTheAppThroughTheNotification() {
        // Only Anna's two rows of PKG belong to this screen. The expected order puts the held
        // message "hi" above the older "earlier", and Bob's row stays out.
        store(PKG, "Anna", "earlier", now - 5000)
        holdNotification("Anna", "hi", "co.example.OPEN_CHAT")
        store(PKG, "Bob", "yo")
        val a = openAnna()
        assertTrue(idleUntil { texts(a, R.id.message_snippet) == listOf("hi", "earlier") })
        assertEquals("Anna", a.supportActionBar!!.title)
        // Row 1 is "earlier", which is not the held message, yet its click sends the held
        // notification's content intent. The intent is read from the application's started
        // activities because the PendingIntent was created on the application.
        rows(a).getChildAt(1).performClick()
        assertEquals("co.example.OPEN_CHAT", shadowOf(app).nextStartedActivity.action)
        shadowOf(a).clickMenuItem(R.id.action_open_app)
        assertEquals("co.example.OPEN_CHAT", shadowOf(app).nextStartedActivity.action)
    }

    @Test
    fun deleteConversationAsksThenDeletesItsRowsAndCloses() {
        // Four rows in all: Anna's two in PKG, Bob in PKG, and an Anna row of another package that
        // the delete must not touch.
        holdNotification("Anna", "hi", "x")
        store(PKG, "Anna", "earlier", now - 5000)
        store(PKG, "Bob", "yo")
        store("com.other", "Anna")
        val a = openAnna()
        assertTrue(idleUntil { rows(a).childCount == 2 })
        shadowOf(a).clickMenuItem(R.id.action_delete)
        // Nothing is deleted until the dialog is confirmed.
        assertEquals(4, column("SELECT title FROM messages").size)
        clickDialogOk()
        assertTrue(idleUntil { a.isFinishing })
        // ORDER BY pkg puts com.example.chat before com.other, so the survivors read Bob, then the
        // other package's Anna.
        assertEquals(listOf("Bob", "Anna"), column("SELECT title FROM messages ORDER BY pkg"))
        assertTrue(NotiScheduler.activeNotifications.isEmpty())
    }

    @Test
    fun conversationSelectionCopiesOrDeletesTheSelectedMessages() {
        // Explicit uuids u1 to u3 let the test name which row was deleted. "three" is the newest
        // message, so it is the top row.
        store(PKG, "Anna", "one", now - 3000, "u1")
        store(PKG, "Anna", "two", now - 2000, "u2")
        store(PKG, "Anna", "three", now - 1000, "u3")
        val a = openAnna()
        assertTrue(idleUntil { rows(a).childCount == 3 })
        // Long-clicking the top row ("three") and clicking the bottom row ("one") selects two
        // messages.
        rows(a).getChildAt(0).performLongClick()
        rows(a).getChildAt(2).performClick()
        // the count is the subtitle here
        assertEquals(listOf("Copy", "Delete", "", "2"), actionModeTexts(a))
        clickActionMode(a, R.id.action_copy)
        val clip = clipboard(a)
        // Each selected message is copied as its title and text on two lines, newest first, with a
        // blank line between messages.
        assertEquals("Anna\nthree\n\nAnna\none", clip.getItemAt(0).text)
        // The clip label begins with the conversation title, whereas the message list screen uses
        // the app label.
        assertTrue(clip.description.label.matches(Regex("Anna-\\d{10}:\\d\\d")))
        assertEquals("Copied to clipboard", ShadowToast.getTextOfLatestToast())
        // Copying ended the selection, so this long click selects only the middle row, u2, which
        // is the row the delete removes.
        rows(a).getChildAt(1).performLongClick()
        clickActionMode(a, R.id.action_delete)
        clickDialogOk()
        assertTrue(idleUntil { rows(a).childCount == 2 })
        assertEquals(listOf("u1", "u3"), column("SELECT uuid FROM messages ORDER BY uuid"))
    }
}
