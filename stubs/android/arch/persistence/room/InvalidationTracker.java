// Stand-in for android.arch.persistence.room.InvalidationTracker (Android Architecture Components).
package android.arch.persistence.room;

import android.arch.core.executor.ArchTaskExecutor;
import android.arch.persistence.db.SupportSQLiteDatabase;
import android.arch.persistence.db.SupportSQLiteStatement;
import android.database.Cursor;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Temporary triggers log each write to a tracked table in room_table_modification_log (set up by
 * the generated initInvalidationTracker); after a transaction ends the log is read on a
 * background thread and the observers of the tables written since the last read are told.
 */
public class InvalidationTracker {

    private static final String[] TRIGGERS = new String[] {"UPDATE", "DELETE", "INSERT"};

    private final String[] mTableNames;

    private final RoomDatabase mDatabase;

    private final Set<Observer> mObservers = new CopyOnWriteArraySet<>();

    private long mMaxVersion = 0;

    public volatile boolean mInitialized = false;

    public volatile SupportSQLiteStatement mCleanupStatement;

    public InvalidationTracker(RoomDatabase database, String... tableNames) {
        mDatabase = database;
        mTableNames = new String[tableNames.length];
        for (int id = 0; id < tableNames.length; id++) {
            mTableNames[id] = tableNames[id].toLowerCase(Locale.US);
        }
    }

    /**
     * Unknown table names are accepted and simply never match; the library throws
     * IllegalArgumentException for them.
     */
    public void addObserver(Observer observer) {
        mObservers.add(observer);
    }

    // Creates the triggers that log each insert, update and delete with the table's id.
    public void syncTriggers(SupportSQLiteDatabase db) {
        db.beginTransaction();
        try {
            for (int id = 0; id < mTableNames.length; id++) {
                for (String trigger : TRIGGERS) {
                    db.execSQL("CREATE TEMP TRIGGER IF NOT EXISTS `room_table_modification_trigger_" + mTableNames[id] + "_" + trigger
                            + "` AFTER " + trigger + " ON `" + mTableNames[id] + "` BEGIN INSERT OR REPLACE INTO"
                            + " room_table_modification_log VALUES(null, " + id + "); END");
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Schedules a refresh on every call; the library schedules one only when none is already
     * pending.
     */
    public void refreshVersionsAsync() {
        ArchTaskExecutor.getInstance().executeOnDiskIO(mRefreshRunnable);
    }

    private final Runnable mRefreshRunnable = new Runnable() {
        @Override
        public void run() {
            if (!mInitialized) {
                return;
            }
            Set<String> changed = new HashSet<>();
            // The transaction holds the connection that owns the temporary log.
            SupportSQLiteDatabase db = mDatabase.getOpenHelper().getWritableDatabase();
            db.beginTransaction();
            try {
                RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT * FROM room_table_modification_log WHERE version > ? ORDER BY version ASC", 1);
                query.bindLong(1, mMaxVersion);
                Cursor cursor = db.query(query);
                try {
                    while (cursor.moveToNext()) {
                        mMaxVersion = cursor.getLong(0);
                        changed.add(mTableNames[cursor.getInt(1)]);
                    }
                } finally {
                    cursor.close();
                }
                if (!changed.isEmpty()) {
                    mCleanupStatement.executeUpdateDelete();
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
            for (Observer observer : mObservers) {
                // Observers get the changed names in lower case; the library reports them as the
                // observer spelled them.
                Set<String> tables = new HashSet<>(observer.mTables);
                tables.retainAll(changed);
                if (!tables.isEmpty()) {
                    observer.onInvalidated(tables);
                }
            }
        }
    };

    public abstract static class Observer {
        final Set<String> mTables = new HashSet<>();

        protected Observer(String firstTable, String... rest) {
            mTables.add(firstTable.toLowerCase(Locale.US));
            for (String table : rest) {
                mTables.add(table.toLowerCase(Locale.US));
            }
        }

        public abstract void onInvalidated(Set<String> tables);
    }
}
