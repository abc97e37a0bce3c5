/*
 * Sets up the Room database that holds the messages, blocked_app and muted_app tables.
 * createOpenHelper gives the framework a delegate that creates or drops the three tables and
 * checks each table against the expected schema after a migration. On open, the delegate records
 * the database and sets up change tracking. The identity hash passed with the delegate lets the
 * open helper detect a stored schema that differs from the one this code expects. Each DAO getter
 * builds its DAO lazily, once, against this database, and the invalidation tracker watches the
 * same three tables.
 */
package co.jalvanor.notimo.core;

import android.arch.persistence.db.SupportSQLiteDatabase;
import android.arch.persistence.db.SupportSQLiteOpenHelper;
import android.arch.persistence.room.DatabaseConfiguration;
import android.arch.persistence.room.InvalidationTracker;
import android.arch.persistence.room.RoomOpenHelper;
import android.arch.persistence.room.util.TableInfo;
import android.content.Context;
import android.util.Log;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;

public class NotimoRoomDatabase_Impl extends NotimoRoomDatabase {

    /**
     * These fields are volatile so that the unlocked first null check in each getter sees a DAO
     * that another thread has fully built.
     */
    private volatile MessageDao _messageDao;

    private volatile MutedAppDao _mutedAppDao;

    private volatile BlockedAppDao _blockedAppDao;

    @Override
    public SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
        RoomOpenHelper _openHelper = new RoomOpenHelper(configuration,
                new RoomOpenHelper.Delegate(2) {
                    @Override
                    public void createAllTables(SupportSQLiteDatabase _db) {
                        // messages uses an AUTOINCREMENT id, so deleted ids are not handed out
                        // again; the unique index on uuid rejects a second row with the same uuid.
                        _db.execSQL(
                                "CREATE TABLE IF NOT EXISTS `messages` (`id` INTEGER PRIMARY KEY AUTOINCREMENT, `_time` INTEGER NOT NULL, `read` INTEGER NOT NULL, `archived` INTEGER NOT NULL, `favorite` INTEGER NOT NULL, `pkg` TEXT NOT NULL, `title` TEXT NOT NULL, `des` TEXT NOT NULL, `uuid` TEXT NOT NULL)");
                        _db.execSQL("CREATE UNIQUE INDEX `index_messages_uuid` ON `messages` (`uuid`)");
                        _db.execSQL(
                                "CREATE TABLE IF NOT EXISTS `blocked_app` (`pkg` TEXT NOT NULL, PRIMARY KEY(`pkg`))");
                        _db.execSQL(
                                "CREATE TABLE IF NOT EXISTS `muted_app` (`pkg` TEXT NOT NULL, PRIMARY KEY(`pkg`))");
                        // room_master_table keeps the identity hash so that a later open can
                        // compare it with the hash this code expects.
                        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,"
                                + "identity_hash TEXT)");
                        _db.execSQL(
                                "INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"2b797bcbfd5b3b2261d58678f9dc598d\")");
                    }

                    @Override
                    public void dropAllTables(SupportSQLiteDatabase _db) {
                        // Drops only the three entity tables and leaves room_master_table in
                        // place.
                        _db.execSQL("DROP TABLE IF EXISTS `messages`");
                        _db.execSQL("DROP TABLE IF EXISTS `blocked_app`");
                        _db.execSQL("DROP TABLE IF EXISTS `muted_app`");
                    }

                    @Override
                    public void onCreate(SupportSQLiteDatabase _db) {
                        // Each registered callback is told that the database was created, and
                        // below that it was opened.
                        if (mCallbacks != null) {
                            for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
                                mCallbacks.get(_i).onCreate(_db);
                            }
                        }
                    }

                    @Override
                    public void onOpen(SupportSQLiteDatabase _db) {
                        // The database is recorded before initInvalidationTracker and the
                        // callbacks run, so both see mDatabase already set.
                        mDatabase = _db;
                        initInvalidationTracker(NotimoRoomDatabase_Impl.this, _db);
                        if (mCallbacks != null) {
                            for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
                                mCallbacks.get(_i).onOpen(_db);
                            }
                        }
                    }

                    @Override
                    public void validateMigration(SupportSQLiteDatabase _db) {
                        // Each Column holds a name, a declared type, whether it is NOT NULL, and
                        // its position in the primary key, with 0 meaning it is not a key. id is
                        // the only nullable column and the only key column, which matches INTEGER
                        // PRIMARY KEY AUTOINCREMENT above.
                        final HashMap<String, TableInfo.Column> _columnsMessages = new HashMap<String, TableInfo.Column>(9);
                        _columnsMessages.put("id", new TableInfo.Column("id", "INTEGER", false, 1));
                        _columnsMessages.put("_time", new TableInfo.Column("_time", "INTEGER", true, 0));
                        _columnsMessages.put("read", new TableInfo.Column("read", "INTEGER", true, 0));
                        _columnsMessages.put("archived", new TableInfo.Column("archived", "INTEGER", true, 0));
                        _columnsMessages.put("favorite", new TableInfo.Column("favorite", "INTEGER", true, 0));
                        _columnsMessages.put("pkg", new TableInfo.Column("pkg", "TEXT", true, 0));
                        _columnsMessages.put("title", new TableInfo.Column("title", "TEXT", true, 0));
                        _columnsMessages.put("des", new TableInfo.Column("des", "TEXT", true, 0));
                        _columnsMessages.put("uuid", new TableInfo.Column("uuid", "TEXT", true, 0));
                        final HashSet<TableInfo.ForeignKey> _foreignKeysMessages = new HashSet<TableInfo.ForeignKey>(0);
                        final HashSet<TableInfo.Index> _indicesMessages = new HashSet<TableInfo.Index>(1);
                        _indicesMessages.add(new TableInfo.Index("index_messages_uuid", true, Arrays.asList("uuid")));
                        final TableInfo _infoMessages = new TableInfo("messages", _columnsMessages, _foreignKeysMessages, _indicesMessages);
                        // TableInfo.read describes the table as it is actually stored. Any
                        // difference in columns, keys or indices from the expected description
                        // aborts the open with an IllegalStateException that prints both.
                        final TableInfo _existingMessages = TableInfo.read(_db, "messages");
                        if (!_infoMessages.equals(_existingMessages)) {
                            throw new IllegalStateException("Migration didn't properly handle messages(co.jalvanor.notimo.core.Message).\n"
                                    + " Expected:\n" + _infoMessages + "\n"
                                    + " Found:\n" + _existingMessages);
                        }
                        final HashMap<String, TableInfo.Column> _columnsBlockedApp = new HashMap<String, TableInfo.Column>(1);
                        // In blocked_app and muted_app, the single pkg column is NOT NULL with key
                        // position 1, and neither table declares an index.
                        _columnsBlockedApp.put("pkg", new TableInfo.Column("pkg", "TEXT", true, 1));
                        final HashSet<TableInfo.ForeignKey> _foreignKeysBlockedApp = new HashSet<TableInfo.ForeignKey>(0);
                        final HashSet<TableInfo.Index> _indicesBlockedApp = new HashSet<TableInfo.Index>(0);
                        final TableInfo _infoBlockedApp = new TableInfo("blocked_app", _columnsBlockedApp, _foreignKeysBlockedApp, _indicesBlockedApp);
                        final TableInfo _existingBlockedApp = TableInfo.read(_db, "blocked_app");
                        if (!_infoBlockedApp.equals(_existingBlockedApp)) {
                            throw new IllegalStateException("Migration didn't properly handle blocked_app(co.jalvanor.notimo.core.BlockedApp).\n"
                                    + " Expected:\n" + _infoBlockedApp + "\n"
                                    + " Found:\n" + _existingBlockedApp);
                        }
                        final HashMap<String, TableInfo.Column> _columnsMutedApp = new HashMap<String, TableInfo.Column>(1);
                        _columnsMutedApp.put("pkg", new TableInfo.Column("pkg", "TEXT", true, 1));
                        final HashSet<TableInfo.ForeignKey> _foreignKeysMutedApp = new HashSet<TableInfo.ForeignKey>(0);
                        final HashSet<TableInfo.Index> _indicesMutedApp = new HashSet<TableInfo.Index>(0);
                        final TableInfo _infoMutedApp = new TableInfo("muted_app", _columnsMutedApp, _foreignKeysMutedApp, _indicesMutedApp);
                        final TableInfo _existingMutedApp = TableInfo.read(_db, "muted_app");
                        if (!_infoMutedApp.equals(_existingMutedApp)) {
                            throw new IllegalStateException("Migration didn't properly handle muted_app(co.jalvanor.notimo.core.MutedApp).\n"
                                    + " Expected:\n" + _infoMutedApp + "\n"
                                    + " Found:\n" + _existingMutedApp);
                        }
                    }
                }, "2b797bcbfd5b3b2261d58678f9dc598d", "930e9ea3bb031b4b7594857fd0763e40");
        final Context context = configuration.context;
        final SupportSQLiteOpenHelper.Configuration.Builder configBuilder = new SupportSQLiteOpenHelper.Configuration.Builder(context);
        configBuilder.mName = configuration.name;
        // The Room open helper is installed as the SQLite callback, so the delegate above receives
        // the create, upgrade and open events of the helper that the factory returns.
        configBuilder.mCallback = _openHelper;
        if (configBuilder.mCallback == null) {
            throw new IllegalArgumentException("Must set a callback to create the configuration.");
        }
        // A configuration without a context fails here with IllegalArgumentException before any
        // helper is created.
        if (configBuilder.mContext == null) {
            throw new IllegalArgumentException("Must set a non-null context to create the configuration.");
        }
        final SupportSQLiteOpenHelper.Configuration sqliteConfig = new SupportSQLiteOpenHelper.Configuration(configBuilder.mContext, configBuilder.mName, configBuilder.mCallback);
        // The factory taken from the configuration decides which SQLite implementation backs the
        // returned helper.
        return configuration.sqliteOpenHelperFactory.create(sqliteConfig);
    }

    @Override
    public InvalidationTracker createInvalidationTracker() {
        // These names must match the tables created above, so that writes to any of them reach
        // observers.
        return new InvalidationTracker(this, "messages","blocked_app","muted_app");
    }

    @Override
    public MessageDao messageDao() {
        // Double-checked locking: the fast path reads the volatile field without a lock, and the
        // check repeats inside synchronized(this) so that threads racing on first use still share
        // a single DAO.
        if (_messageDao != null) {
            return _messageDao;
        } else {
            synchronized(this) {
                if(_messageDao == null) {
                    _messageDao = new MessageDaoImpl(this);
                }
                return _messageDao;
            }
        }
    }

    @Override
    public MutedAppDao mutedAppDao() {
        // Same lazy single-instance pattern as messageDao.
        if (_mutedAppDao != null) {
            return _mutedAppDao;
        } else {
            synchronized(this) {
                if(_mutedAppDao == null) {
                    _mutedAppDao = new MutedAppDao_Impl(this);
                }
                return _mutedAppDao;
            }
        }
    }

    @Override
    public BlockedAppDao blockedAppDao() {
        if (_blockedAppDao != null) {
            return _blockedAppDao;
        } else {
            synchronized(this) {
                if(_blockedAppDao == null) {
                    _blockedAppDao = new BlockedAppDao_Impl(this);
                }
                return _blockedAppDao;
            }
        }
    }

    // Creates the modification log table and triggers the first time the database is opened.
    static void initInvalidationTracker(NotimoRoomDatabase_Impl database, SupportSQLiteDatabase db) {
        InvalidationTracker tracker = database.mInvalidationTracker;
        // Locking the tracker means concurrent opens initialize it only once; a second call only
        // logs and returns without touching the database.
        synchronized (tracker) {
            if (tracker.mInitialized) {
                Log.e("ROOM", "Invalidation tracker is initialized twice :/.");
                return;
            }
            db.beginTransaction();
            try {
                db.execSQL("PRAGMA temp_store = MEMORY;");
                db.execSQL("PRAGMA recursive_triggers='ON';");
                db.execSQL("CREATE TEMP TABLE room_table_modification_log(version INTEGER PRIMARY KEY AUTOINCREMENT, table_id INTEGER)");
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
            // syncTriggers runs only after the log table exists, because the triggers it installs
            // record changes into that table.
            tracker.syncTriggers(db);
            // The cleanup keeps only the row with the highest version for each table_id. Example:
            // versions 3 and 7 for table 0 and version 5 for table 1 leave rows 7 and 5.
            tracker.mCleanupStatement = db.compileStatement("DELETE FROM room_table_modification_log WHERE version NOT IN( SELECT MAX(version) FROM room_table_modification_log GROUP BY table_id)");
            // mInitialized is set last, so an exception above leaves the tracker uninitialized and
            // a later open tries again.
            tracker.mInitialized = true;
        }
    }
}
