package co.jalvanor.notimo

import android.app.Activity
import android.os.Looper
import android.view.Menu
import android.view.View
import android.view.ViewGroup
import android.widget.ActionMenuView
import android.widget.TextView
import android.widget.Toolbar
import co.jalvanor.notimo.core.NotificationEntity
import co.jalvanor.notimo.core.NotimoRoomDatabase
import kotlinx.coroutines.GlobalScope
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Runs the main looper, letting background queries finish, until [done] or [ms] pass. */
fun idleUntil(ms: Long = 3000, done: () -> Boolean = { false }): Boolean {
    // With the default done, this always waits the full ms and returns false.
    val end = System.currentTimeMillis() + ms
    while (true) {
        // Idles first, so done is checked after pending main-thread work has run.
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return true
        if (System.currentTimeMillis() > end) return false
        // Short sleeps let background threads make progress between idles.
        Thread.sleep(20)
    }
}

/** The app's database, as the screens and the service open it. */
fun database(): NotimoRoomDatabase =
    NotimoRoomDatabase.getDatabase(RuntimeEnvironment.getApplication(), GlobalScope)

/** The database lives as long as the test JVM: each test starts from empty tables. */
fun clearDatabase() {
    val db = database().openHelper.writableDatabase
    // Deletes rows only; the tables and the schema stay, so later tests reuse the same file.
    listOf("messages", "muted_app", "blocked_app").forEach { db.execSQL("DELETE FROM $it") }
}

/** Stores a row through MessageDao as the service does. */
fun store(pkg: String, title: String, des: String = "text of $title", time: Long = System.currentTimeMillis(),
          uuid: String = "$pkg|$title|$des|$time"): NotificationEntity {
    // read, archived and favorite start at 0. The default uuid includes the time, so the same
    // title stored at different times gives separate rows, while equal values replace each other.
    val entity = NotificationEntity(time, 0, 0, 0, pkg, title, des, uuid)
    database().messageDao().insert(entity)
    return entity
}

/** The texts shown under [view], in order. */
fun texts(view: View): List<String> = when {
    // A hidden view contributes nothing, and neither does anything under it.
    !view.isShown -> emptyList()
    // Buttons and other TextView subclasses count as text too.
    view is TextView -> listOf(view.text.toString())
    view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
    else -> emptyList()
}

/** The first view under [view], itself included, that [match]es. */
fun find(view: View, match: (View) -> Boolean): View? = if (match(view)) view
    else (view as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it), match) } }

/** The selection's action mode menu, or null when no mode is shown. */
fun modeMenu(activity: Activity): Menu? =
    (find(activity.window.decorView) { it is ActionMenuView && it.parent !is Toolbar && it.isShown } as ActionMenuView?)?.menu
