/*
 * Implements MutedAppDao over the muted_app table of one RoomDatabase. mute and unmute each write
 * inside their own transaction. They use an insert adapter and a shared delete statement, both
 * prepared once in the constructor. getAllPackages returns LiveData that queries the pkg column
 * when computed. On its first compute it registers an invalidation observer, so later writes to
 * muted_app compute the list again.
 */
package co.jalvanor.notimo.core;

import android.arch.lifecycle.ComputableLiveData;
import android.arch.lifecycle.LiveData;
import android.arch.persistence.db.SupportSQLiteStatement;
import android.arch.persistence.room.EntityInsertionAdapter;
import android.arch.persistence.room.InvalidationTracker;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomSQLiteQuery;
import android.arch.persistence.room.SharedSQLiteStatement;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * DAO over `muted_app`, in the form of BlockedAppDao_Impl; getAllPackages follows the table like
 * the message LiveData classes.
 */
public final class MutedAppDao_Impl implements MutedAppDao {
    private final RoomDatabase __db;

    /**
     * Binds a MutedPackage's pkg into the single placeholder of the insert query; a null pkg is
     * bound as SQL NULL.
     */
    private final EntityInsertionAdapter<MutedPackage> __insertionAdapterOfMutedPackage;

    /**
     * One compiled DELETE is kept for reuse. acquire in unmute hands out this statement, or a
     * fresh one while another call holds it.
     */
    private final SharedSQLiteStatement __preparedStmtOfDeleteByPkg;

    public MutedAppDao_Impl(RoomDatabase __db) {
        this.__db = __db;
        this.__insertionAdapterOfMutedPackage = new EntityInsertionAdapter<MutedPackage>(__db) {
            @Override
            public String createQuery() {
                // As for blocked apps, muting an already muted package does nothing.
                return "INSERT OR IGNORE INTO `muted_app`(`pkg`) VALUES (?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, MutedPackage value) {
                if (value.getPkg() == null) {
                    stmt.bindNull(1);
                } else {
                    stmt.bindString(1, value.getPkg());
                }
            }
        };
        this.__preparedStmtOfDeleteByPkg = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                return "DELETE from muted_app WHERE pkg=?";
            }
        };
    }

    @Override
    public void mute(MutedPackage item) {
        // The insert runs in its own transaction. Ending that transaction is what lets Room's
        // invalidation tracker see the change to muted_app and make getAllPackages recompute.
        __db.beginTransaction();
        try {
            __insertionAdapterOfMutedPackage.insert(item);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public void unmute(String pkg) {
        // The statement is acquired before the transaction and released in finally, after
        // endTransaction, so it is given back even if the delete throws. A pkg that is not in the
        // table deletes zero rows and still commits.
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteByPkg.acquire();
        __db.beginTransaction();
        try {
            if (pkg == null) {
                _stmt.bindNull(1);
            } else {
                _stmt.bindString(1, pkg);
            }
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
            __preparedStmtOfDeleteByPkg.release(_stmt);
        }
    }

    @Override
    public LiveData<List<String>> getAllPackages() {
        // The query has no arguments, hence 0 bind slots. It is built once per call and reused by
        // every compute of the returned LiveData.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT pkg FROM muted_app", 0);
        return new ComputableLiveData<List<String>>() {
            private InvalidationTracker.Observer _observer;

            @Override
            protected List<String> compute() {
                // Registered on the first compute; each change to muted_app computes the list again.
                if (_observer == null) {
                    _observer = new InvalidationTracker.Observer("muted_app") {
                        @Override
                        public void onInvalidated(Set<String> tables) {
                            // invalidate marks the LiveData stale, so compute runs again on the IO
                            // executor while it has active observers.
                            invalidate();
                        }
                    };
                    __db.getInvalidationTracker().addObserver(_observer);
                }
                final Cursor _cursor = __db.query(_statement);
                try {
                    // The list is sized to the row count, and getString(0) reads pkg, the only
                    // selected column. For example, rows com.a and com.b give [com.a, com.b] in
                    // the order the query returns them. The cursor is closed even if reading
                    // fails.
                    final List<String> _result = new ArrayList<String>(_cursor.getCount());
                    while (_cursor.moveToNext()) {
                        _result.add(_cursor.getString(0));
                    }
                    return _result;
                } finally {
                    _cursor.close();
                }
            }
        }.getLiveData();
    }
}
