/*
 * Robolectric tests of NotimoRoomDatabase and its DAOs against a real SQLite file. Some tests
 * rebuild the database through getDatabase over a file they write themselves, to check a fresh
 * schema and the migration from version 1. The others use the shared instance, which clearDatabase
 * empties first. They read results through LiveData or as raw rows joined with "|".
 */
package co.jalvanor.notimo.core

import android.arch.lifecycle.LiveData
import android.arch.lifecycle.Observer
import android.database.sqlite.SQLiteDatabase
import co.jalvanor.notimo.clearDatabase
import co.jalvanor.notimo.database
import co.jalvanor.notimo.idleUntil
import co.jalvanor.notimo.store
import co.jalvanor.notimo.ui.HomeActivity
import kotlinx.coroutines.GlobalScope
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class DatabaseTest {

    private val app get() = RuntimeEnvironment.getApplication()

    /** Runs [block] on a database that getDatabase builds anew over the file at the app's path; the shared one is put back. */
    private fun rebuilt(block: (NotimoRoomDatabase) -> Unit) {
        // getDatabase keeps its database in the private static field instance. Clearing it makes
        // getDatabase build a new database, and finally puts the shared one back for the other
        // tests.
        val field = NotimoRoomDatabase::class.java.getDeclaredField("instance").apply { isAccessible = true }
        val shared = field.get(null)
        field.set(null, null)
        try {
            block(NotimoRoomDatabase.getDatabase(app, GlobalScope))
        } finally {
            field.set(null, shared)
        }
    }

    /**
     * Each row becomes its columns joined by "|", for example 5|com.old|Anna|kept|u-old; getString
     * returns numbers as text. use closes the cursor.
     */
    private fun NotimoRoomDatabase.rows(sql: String): List<String> =
        openHelper.writableDatabase.query(sql).use { c ->
            generateSequence { if (c.moveToNext()) (0 until c.columnCount).joinToString("|") { c.getString(it) } else null }.toList()
        }

    /** The value that the LiveData gives its first observer. */
    private fun <T> LiveData<T>.now(): T {
        // observeForever makes the LiveData active so that it computes. idleUntil runs the main
        // looper until a value arrives or 3 s pass. seen!! throws if nothing came, and a null
        // value counts as nothing.
        var seen: T? = null
        val observer = Observer<T> { seen = it }
        observeForever(observer)
        idleUntil { seen != null }
        removeObserver(observer)
        return seen!!
    }

    /** The version-1 file: the messages table and Room's identity, without the app tables. */
    private fun writeVersion1(uuidIndex: Boolean) {
        // deleteDatabase removes any file left by an earlier test, so each call starts from an
        // empty file.
        app.deleteDatabase("notimo.db")
        SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("notimo.db"), null).use {
            it.execSQL("CREATE TABLE `messages` (`id` INTEGER PRIMARY KEY AUTOINCREMENT, `_time` INTEGER NOT NULL, `read` INTEGER NOT NULL, `archived` INTEGER NOT NULL, `favorite` INTEGER NOT NULL, `pkg` TEXT NOT NULL, `title` TEXT NOT NULL, `des` TEXT NOT NULL, `uuid` TEXT NOT NULL)")
            if (uuidIndex) it.execSQL("CREATE UNIQUE INDEX `index_messages_uuid` ON `messages` (`uuid`)")
            // This writes Room's identity table with a hash other than the current one. After the
            // migration the test expects the current hash in its place.
            it.execSQL("CREATE TABLE room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
            it.execSQL("INSERT INTO room_master_table VALUES(42, 'schema of version 1')")
            it.execSQL("INSERT INTO messages VALUES(NULL, 5, 0, 0, 0, 'com.old', 'Anna', 'kept', 'u-old')")
            // user_version 1 is what makes getDatabase migrate the file to version 2 instead of
            // creating the tables.
            it.version = 1
        }
    }

    @Test
    fun opensFresh() {
        app.deleteDatabase("notimo.db")
        rebuilt { db ->
            assertEquals(listOf("2"), db.rows("PRAGMA user_version"))
            // Exactly these four tables must exist. SQLite's and Android's own tables are filtered
            // out by name.
            assertEquals(listOf("blocked_app", "messages", "muted_app", "room_master_table"),
                db.rows("SELECT name FROM sqlite_master WHERE type='table' AND name NOT LIKE 'sqlite%' AND name NOT LIKE 'android%' ORDER BY name"))
            assertEquals(listOf("2b797bcbfd5b3b2261d58678f9dc598d"), db.rows("SELECT identity_hash FROM room_master_table"))
        }
    }

    @Test
    fun migratesFromVersion1() {
        writeVersion1(uuidIndex = true)
        rebuilt { db ->
            assertEquals(listOf("2"), db.rows("PRAGMA user_version"))
            // Muting works at once, which shows the migration created muted_app. The version-1
            // message row is kept unchanged.
            db.mutedAppDao().mute(MutedPackage("com.old"))
            assertEquals(listOf("com.old"), db.rows("SELECT pkg FROM muted_app"))
            assertEquals(listOf("5|com.old|Anna|kept|u-old"), db.rows("SELECT _time, pkg, title, des, uuid FROM messages"))
            assertEquals(listOf("2b797bcbfd5b3b2261d58678f9dc598d"), db.rows("SELECT identity_hash FROM room_master_table"))
        }
        // A version-1 file that differs from the schema (no unique uuid index) fails validation.
        writeVersion1(uuidIndex = false)
        rebuilt { db ->
            val error = runCatching { db.openHelper.writableDatabase }.exceptionOrNull()
            assertTrue("$error", error is IllegalStateException && "messages" in error.message!!)
        }
    }

    @Test
    fun insertsAndReadsThroughMessageDao() {
        clearDatabase()
        val dao = database().messageDao()
        val seen = mutableListOf<List<NotificationEntity>>()
        val live = dao["com.a"]
        // live is MessageDao's get operator given a package, so only com.a rows reach seen. seen
        // collects every list emitted.
        val observer = Observer<List<NotificationEntity>> { seen += it!! }
        live.observeForever(observer)
        dao.insert(NotificationEntity(5, 0, 0, 0, "com.a", "Anna", "hi", "u1"))
        dao.insert(NotificationEntity(9, 0, 0, 0, "com.b", "Bob", "other app", "u2"))
        // The same uuid replaces the row; read, archived and favorite come back unchanged.
        dao.insert(NotificationEntity(7, 1, 0, 1, "com.a", "Anna", "again", "u1"))
        // Waiting until the single row says "again" shows the uuid replacement happened. com.b's
        // row never appears in this package's list.
        assertTrue(idleUntil { seen.lastOrNull()?.singleOrNull()?.description == "again" })
        live.removeObserver(observer)
        val row = seen.last().single()
        assertEquals(listOf(7L, 1, 0, 1, "com.a", "Anna", "u1"),
            listOf(row.timestamp, row.read, row.archived, row.favorite, row.packageName, row.title, row.uuid))
        // rowId comes from the database, so after reading back it is set and positive.
        assertTrue(row.rowId!! > 0)
    }

    @Test
    fun writesAndTitleReadActOnWhatTheirNamesSay() {
        clearDatabase()
        val dao = database().messageDao()
        fun rows() = database().rows("SELECT uuid, read, archived FROM messages ORDER BY uuid")
        // Five rows: u1 to u4 in com.a and u5 in com.b. u1, u2 and u5 share the title Anna, and
        // getByTitle returns all three across both packages.
        listOf("u1" to "Anna", "u2" to "Anna", "u3" to "Bob", "u4" to "Cid").forEach { (uuid, title) -> store("com.a", title, uuid = uuid) }
        store("com.b", "Anna", uuid = "u5")
        assertEquals(listOf("u1", "u2", "u5"), dao.getByTitle("Anna").now().map { it.uuid }.sorted())
        // Marking read and then unread leaves com.a at read 0. archiveByPackage on com.b sets both
        // read and archived, giving u5|1|1.
        dao.markReadByPackage("com.a")
        dao.markUnreadByPackage("com.a")
        dao.archiveByPackage("com.b")
        assertEquals(listOf("u1|0|0", "u2|0|0", "u3|0|0", "u4|0|0", "u5|1|1"), rows())
        dao.unarchiveByPackage("com.b")
        // A delete needs both package and uuid to match. com.b with u2 deletes nothing, and of u3,
        // u4 and u5 only com.a's u3 and u4 go. unarchive set archived back to 0 but left read at
        // 1.
        dao.deleteByPackageAndUuid("com.a", "u1")
        dao.deleteByPackageAndUuid("com.b", "u2")
        dao.deleteByPackageAndUuids("com.a", listOf("u3", "u4", "u5"))
        assertEquals(listOf("u2|0|0", "u5|1|0"), rows())
        // clearPackage removes every row of com.b and leaves com.a's u2.
        dao.clearPackage("com.b")
        assertEquals(listOf("u2|0|0"), rows())
        dao.deleteAll()
        assertEquals(emptyList<String>(), rows())
    }

    @Test
    fun groupedReadsTakeEachGroupsNewestRow() {
        clearDatabase()
        val dao = database().messageDao()
        store("com.a", "Anna", "old", 5)
        store("com.a", "Anna", "new", 9)
        store("com.a", "Bob", "bob", 7)
        store("com.b", "Cid", "cid", 8)
        // getAll gives one entry per package with its newest time and its row count; com.a's times
        // 5, 9 and 7 give time 9 and count 3. getRecent(0) here gives each package's newest row,
        // newest first. getByPackage gives the newest row per title within com.a, so Anna's old
        // row drops out.
        assertEquals(listOf("com.a 9 3", "com.b 8 1"), dao.getAll().now().map { "${it.pkg} ${it.time} ${it.count}" })
        assertEquals(listOf("new", "cid"), dao.getRecent(0).now().map { it.description })
        assertEquals(listOf("new", "bob"), dao.getByPackage("com.a").now().map { it.description })
    }

    @Test
    fun liveDataObservedByStartedActivityGetsNewList() {
        clearDatabase()
        val activity = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        val seen = mutableListOf<List<NotificationEntity>>()
        // observe ties the LiveData to the activity, which setup has already started, so it
        // delivers at once. The first list is empty after clearDatabase, and the later insert
        // delivers a new list.
        database().messageDao().getByPackage("com.live").observe(activity, Observer { seen += it!! })
        assertTrue(idleUntil { seen.isNotEmpty() })
        assertEquals(emptyList<NotificationEntity>(), seen.last())
        store("com.live", "Anna")
        assertTrue(idleUntil { seen.last().map { it.title } == listOf("Anna") })
    }
}
