/*
 * Implements the message store's reads and writes against the messages table of one Room database.
 * Fixed-shape writes use precompiled statements created in the constructor and leased per call
 * through acquire() and release(). Each write runs in its own transaction, which commits only
 * after setTransactionSuccessful(). The two list deletes build their SQL per call because the
 * placeholder count varies. Reads return LiveData wrappers that take ownership of a bound
 * RoomSQLiteQuery and rerun it whenever the table changes, so writes made here reach those
 * observers.
 */
package co.jalvanor.notimo.core;

import android.arch.persistence.db.SupportSQLiteStatement;
import android.arch.persistence.room.EntityInsertionAdapter;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomSQLiteQuery;
import android.arch.persistence.room.SharedSQLiteStatement;
import android.arch.persistence.room.util.StringUtil;
import android.arch.lifecycle.LiveData;

import java.util.List;

public final class MessageDaoImpl implements MessageDao {
    /**
     * Shared with the LiveData classes in this package, which query through it and watch its
     * invalidation tracker.
     */
    final RoomDatabase database;

    /**
     * Binds one NotificationEntity into the nine-column INSERT and runs it; used for both single
     * and list inserts.
     */
    private final EntityInsertionAdapter insertAdapter;

    /**
     * Each SharedSQLiteStatement compiles its SQL once and lends the compiled statement to one
     * caller at a time, so every acquire() below is paired with a release() in a finally block.
     */
    private final SharedSQLiteStatement markPkgReadQuery;

    private final SharedSQLiteStatement markPkgUnreadQuery;

    private final SharedSQLiteStatement markAllReadQuery;

    private final SharedSQLiteStatement archivePkgQuery;

    private final SharedSQLiteStatement unarchivePkgQuery;

    private final SharedSQLiteStatement deleteAllQuery;

    private final SharedSQLiteStatement deletePkgQuery;

    private final SharedSQLiteStatement deleteTitleQuery;

    private final SharedSQLiteStatement deleteUuidQuery;

    public MessageDaoImpl(final RoomDatabase database) {
        this.database = database;
        this.insertAdapter = new EntityInsertionAdapter(database) {
            @Override
            public final String createQuery() {
                // OR REPLACE means a row that collides on a uniqueness constraint is overwritten
                // instead of failing the insert; the column order here fixes bind positions 1 to 9
                // below.
                return "INSERT OR REPLACE INTO `messages`(`id`,`_time`,`read`,`archived`,`favorite`,`pkg`,`title`,`des`,`uuid`) VALUES (?,?,?,?,?,?,?,?,?)";
            }

            @Override
            public final void bind(SupportSQLiteStatement stmt, Object item) {
                NotificationEntity value = (NotificationEntity) item;
                // Nullable fields go through bindNull because bindString and bindLong take no
                // null; primitive fields such as timestamp are bound directly.
                if (value.rowId == null) {
                    stmt.bindNull(1);
                } else {
                    stmt.bindLong(1, value.rowId);
                }
                stmt.bindLong(2, value.timestamp);
                // Positions 3 to 5 are the `read`, `archived` and `favorite` columns, filled from
                // the fields of the same names; the readers map them back the same way.
                stmt.bindLong(3, value.read);
                stmt.bindLong(4, value.archived);
                stmt.bindLong(5, value.favorite);
                if (value.packageName == null) {
                    stmt.bindNull(6);
                } else {
                    stmt.bindString(6, value.packageName);
                }
                if (value.title == null) {
                    stmt.bindNull(7);
                } else {
                    stmt.bindString(7, value.title);
                }
                if (value.description == null) {
                    stmt.bindNull(8);
                } else {
                    stmt.bindString(8, value.description);
                }
                if (value.uuid == null) {
                    stmt.bindNull(9);
                } else {
                    stmt.bindString(9, value.uuid);
                }
            }
        };
        this.markPkgReadQuery = new SharedSQLiteStatement(database) {
            @Override
            public final String createQuery() {
                // The read=0 condition skips rows already read, so only rows that actually change
                // are counted as updated.
                return "UPDATE messages SET read=1 WHERE (pkg=? AND read=0)";
            }
        };
        this.markPkgUnreadQuery = new SharedSQLiteStatement(database) {
            @Override
            public final String createQuery() {
                return "UPDATE messages SET read=0 WHERE (pkg=? AND read=1)";
            }
        };
        this.markAllReadQuery = new SharedSQLiteStatement(database) {
            @Override
            public final String createQuery() {
                // Covers every package at once; rows already read are not touched.
                return "UPDATE messages SET read=1 WHERE read=0";
            }
        };
        this.archivePkgQuery = new SharedSQLiteStatement(database) {
            @Override
            public final String createQuery() {
                // Archiving also marks rows read: a row with archived=0, read=0 ends as
                // archived=1, read=1, while a row that is already archived keeps its read value.
                return "UPDATE messages SET archived=1, read=1 WHERE (pkg=? AND archived=0)";
            }
        };
        this.unarchivePkgQuery = new SharedSQLiteStatement(database) {
            @Override
            public final String createQuery() {
                return "UPDATE messages SET archived=0 WHERE (pkg=? AND archived=1)";
            }
        };

        this.deleteAllQuery = new SharedSQLiteStatement(database) {
            @Override
            public final String createQuery() {
                return "DELETE FROM messages";
            }
        };
        this.deletePkgQuery = new SharedSQLiteStatement(database) {
            @Override
            public final String createQuery() {
                return "DELETE FROM messages WHERE pkg=?";
            }
        };

        this.deleteTitleQuery = new SharedSQLiteStatement(database) {
            @Override
            public final String createQuery() {
                // Matches on both columns, so a title shared by two packages is deleted only for
                // the package given.
                return "DELETE FROM messages WHERE pkg=? AND title=?";
            }
        };
        this.deleteUuidQuery = new SharedSQLiteStatement(database) {
            @Override
            public final String createQuery() {
                return "DELETE FROM messages WHERE pkg=? AND uuid=?";
            }
        };
    }

    @Override
    public final void insert(NotificationEntity notificationEntity) {
        // The adapter's insert runs inside this transaction; if it throws,
        // setTransactionSuccessful is skipped and endTransaction rolls the write back.
        this.database.beginTransaction();
        try {
            this.insertAdapter.insert(notificationEntity);
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
        }
    }

    @Override
    public final void insertAll(List<? extends NotificationEntity> list) {
        this.database.beginTransaction();
        try {
            // All items go in one transaction, so a failure on any item undoes the whole list
            // instead of leaving part of it stored.
            this.insertAdapter.insert(list);
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
        }
    }

    @Override
    public final void deleteByPackage(String packageName) {
        // The statement is leased before the transaction and returned only after it ends, so it
        // stays bound to this call's parameter until the transaction is over.
        SupportSQLiteStatement acquire = this.deletePkgQuery.acquire();
        this.database.beginTransaction();
        try {
            // A null packageName binds SQL NULL, and pkg=NULL is never true in SQL, so nothing is
            // deleted in that case.
            if (packageName == null) {
                acquire.bindNull(1);
            } else {
                acquire.bindString(1, packageName);
            }
            // The count of deleted rows returned here is discarded.
            acquire.executeUpdateDelete();
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
            // Release comes after endTransaction in the same finally block, so the statement is
            // returned even when execution throws.
            this.deletePkgQuery.release(acquire);
        }
    }

    @Override
    public final void deleteAll() {
        // Same lease and transaction sequence as the other writes, with nothing to bind.
        SupportSQLiteStatement acquire = this.deleteAllQuery.acquire();
        this.database.beginTransaction();
        try {
            acquire.executeUpdateDelete();
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
            this.deleteAllQuery.release(acquire);
        }
    }

    @Override
    public final void markAllRead() {
        // Every unread row is set to read=1 and no row is removed.
        SupportSQLiteStatement acquire = this.markAllReadQuery.acquire();
        this.database.beginTransaction();
        try {
            acquire.executeUpdateDelete();
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
            this.markAllReadQuery.release(acquire);
        }
    }


    @Override
    public final void markReadByPackage(String packageName) {
        // Same lease, bind, execute and release sequence as deleteByPackage; a package with no
        // unread rows leaves the table unchanged.
        SupportSQLiteStatement acquire = this.markPkgReadQuery.acquire();
        this.database.beginTransaction();
        try {
            if (packageName == null) {
                acquire.bindNull(1);
            } else {
                acquire.bindString(1, packageName);
            }
            acquire.executeUpdateDelete();
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
            this.markPkgReadQuery.release(acquire);
        }
    }

    @Override
    public final void markUnreadByPackage(String packageName) {
        // Turns the package's read rows back to read=0; together with markReadByPackage it toggles
        // a whole package, not single rows.
        SupportSQLiteStatement acquire = this.markPkgUnreadQuery.acquire();
        this.database.beginTransaction();
        try {
            if (packageName == null) {
                acquire.bindNull(1);
            } else {
                acquire.bindString(1, packageName);
            }
            acquire.executeUpdateDelete();
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
            this.markPkgUnreadQuery.release(acquire);
        }
    }

    @Override
    public final void archiveByPackage(String packageName) {
        // The package's unarchived rows become archived and read.
        SupportSQLiteStatement acquire = this.archivePkgQuery.acquire();
        this.database.beginTransaction();
        try {
            if (packageName == null) {
                acquire.bindNull(1);
            } else {
                acquire.bindString(1, packageName);
            }
            acquire.executeUpdateDelete();
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
            this.archivePkgQuery.release(acquire);
        }
    }

    @Override
    public final void clearPackage(String packageName) {
        // Delegates to deleteByPackage, so clearing a package removes its rows outright instead of
        // flagging them.
        deleteByPackage(packageName);
    }

    @Override
    public final void unarchiveByPackage(String packageName) {
        // The package's archived rows return to archived=0 and their read flag is left unchanged.
        SupportSQLiteStatement acquire = this.unarchivePkgQuery.acquire();
        this.database.beginTransaction();
        try {
            if (packageName == null) {
                acquire.bindNull(1);
            } else {
                acquire.bindString(1, packageName);
            }
            // Archiving again later sets read=1 once more, because archivePkgQuery marks rows read
            // as it archives them.
            acquire.executeUpdateDelete();
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
            this.unarchivePkgQuery.release(acquire);
        }
    }

    @Override
    public final void deleteByPackageAndUuid(String packageName, String uuid) {
        SupportSQLiteStatement acquire = this.deleteUuidQuery.acquire();
        this.database.beginTransaction();
        try {
            // Parameter 1 is the package and parameter 2 the uuid, matching the placeholder order
            // in deleteUuidQuery.
            if (packageName == null) {
                acquire.bindNull(1);
            } else {
                acquire.bindString(1, packageName);
            }
            if (uuid == null) {
                acquire.bindNull(2);
            } else {
                acquire.bindString(2, uuid);
            }
            acquire.executeUpdateDelete();
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
            this.deleteUuidQuery.release(acquire);
        }
    }

    @Override
    public final void deleteByPackageAndTitle(String packageName, String title) {
        SupportSQLiteStatement acquire = this.deleteTitleQuery.acquire();
        this.database.beginTransaction();
        try {
            if (packageName == null) {
                acquire.bindNull(1);
            } else {
                acquire.bindString(1, packageName);
            }
            // A null title binds NULL, which title=? never matches, so the call deletes nothing.
            if (title == null) {
                acquire.bindNull(2);
            } else {
                acquire.bindString(2, title);
            }
            acquire.executeUpdateDelete();
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
            this.deleteTitleQuery.release(acquire);
        }
    }

    @Override
    public final LiveData<List<UnreadTuple>> getAll() {
        // Unread rows are grouped per package, and each result row carries the newest time as
        // _time and the unread total as count(1). With three unread rows at times 10, 20 and 30 in
        // one package, the row is (pkg, 30, 3).
        return new UnreadLiveData(this, RoomSQLiteQuery.acquire("SELECT pkg, max(_time) AS _time, count(1) from messages WHERE read=0 GROUP BY pkg ORDER BY _time DESC", 0)).getLiveData();
    }

    @Override
    public final LiveData<List<NotificationEntity>> getRecent(int archived) {
        // One row per package: with max(_time) in the select, SQLite takes the other columns from
        // that package's newest row.
        RoomSQLiteQuery acquire = RoomSQLiteQuery.acquire("SELECT *, max(_time) from messages WHERE archived =? GROUP BY pkg ORDER BY _time DESC", 1);
        // The argument is bound as a number, so 0 lists unarchived packages and 1 archived ones,
        // matching the values the archive statements write.
        acquire.bindLong(1, archived);
        return new RecentLiveData(this, acquire).getLiveData();
    }

    @Override
    public final LiveData<List<NotificationEntity>> getByPackage(String packageName) {
        // Yields one row per distinct title within the package, its newest.
        RoomSQLiteQuery acquire = RoomSQLiteQuery.acquire("SELECT *, max(_time) from messages WHERE pkg=? GROUP BY title ORDER BY _time DESC", 1);
        if (packageName == null) {
            // A null packageName binds NULL, which pkg=? never matches, so the LiveData emits an
            // empty list.
            acquire.bindNull(1);
        } else {
            acquire.bindString(1, packageName);
        }
        // The new LiveData now owns the acquired query and releases it to the pool itself.
        return new ByPackageLiveData(this, acquire).getLiveData();
    }

    @Override
    public final LiveData<List<NotificationEntity>> getByPackageAndTitle(String packageName, String title) {
        // Two parameters in placeholder order, package first and then title; rows come back
        // ungrouped.
        RoomSQLiteQuery acquire = RoomSQLiteQuery.acquire("SELECT * from messages WHERE pkg=? AND title=? ORDER BY _time DESC", 2);
        if (packageName == null) {
            acquire.bindNull(1);
        } else {
            acquire.bindString(1, packageName);
        }
        if (title == null) {
            acquire.bindNull(2);
        } else {
            acquire.bindString(2, title);
        }
        return new ByPackageAndTitleLiveData(this, acquire).getLiveData();
    }

    @Override
    public final LiveData<List<NotificationEntity>> getByTitle(String title) {
        // No package filter applies, so the same title from different packages appears together,
        // ordered only by time.
        RoomSQLiteQuery acquire = RoomSQLiteQuery.acquire("SELECT * from messages WHERE title=? ORDER BY _time DESC", 1);
        if (title == null) {
            acquire.bindNull(1);
        } else {
            acquire.bindString(1, title);
        }
        return new ByTitleLiveData(this, acquire).getLiveData();
    }

    @Override
    public final LiveData<List<NotificationEntity>> get(String packageName) {
        RoomSQLiteQuery acquire = RoomSQLiteQuery.acquire("SELECT * from messages WHERE pkg=? ORDER BY _time DESC", 1);
        if (packageName == null) {
            acquire.bindNull(1);
        } else {
            acquire.bindString(1, packageName);
        }
        // Reuses ByTitleLiveData because the mapping from full message rows is identical; only the
        // bound query differs.
        return new ByTitleLiveData(this, acquire).getLiveData();
    }


    @Override
    public final void deleteByPackageAndUuids(String packageName, List<String> uuids) {
        // Builds the IN list at runtime because its length depends on uuids.size(); for 3 items
        // the tail becomes `uuid IN (?,?,?)`.
        StringBuilder stringBuilder = StringUtil.newStringBuilder();
        stringBuilder.append("DELETE FROM messages WHERE pkg=");
        stringBuilder.append("?");
        stringBuilder.append(" AND uuid IN (");
        // uuids must be non-null because size() is called on it.
        StringUtil.appendPlaceholders(stringBuilder, uuids.size());
        stringBuilder.append(")");
        // Compiled fresh on every call, since the SQL text depends on the list length and cannot
        // be a shared statement.
        SupportSQLiteStatement compiledStatement = this.database.compileStatement(stringBuilder.toString());
        if (packageName == null) {
            compiledStatement.bindNull(1);
        } else {
            compiledStatement.bindString(1, packageName);
        }
        // Position 1 holds the package, so uuid bindings start at 2; for uuids [a, b] they land at
        // positions 2 and 3.
        int index = 2;
        for (String uuid : uuids) {
            if (uuid == null) {
                compiledStatement.bindNull(index);
            } else {
                compiledStatement.bindString(index, uuid);
            }
            index++;
        }
        // Binding happens before the transaction opens; only the delete itself runs inside it.
        this.database.beginTransaction();
        try {
            compiledStatement.executeUpdateDelete();
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
        }
    }

    @Override
    public final void deleteByUuids(List<String> uuids) {
        StringBuilder stringBuilder = StringUtil.newStringBuilder();
        // Unlike deleteByPackageAndUuids, no package filter applies, so a uuid matches in any
        // package; two uuids give DELETE FROM messages WHERE uuid IN (?,?).
        stringBuilder.append("DELETE FROM messages WHERE uuid IN (");
        StringUtil.appendPlaceholders(stringBuilder, uuids.size());
        stringBuilder.append(")");
        SupportSQLiteStatement compiledStatement = this.database.compileStatement(stringBuilder.toString());
        // Placeholders start at 1 here because no package parameter comes ahead of them.
        int index = 1;
        for (String uuid : uuids) {
            if (uuid == null) {
                compiledStatement.bindNull(index);
            } else {
                compiledStatement.bindString(index, uuid);
            }
            index++;
        }
        this.database.beginTransaction();
        try {
            compiledStatement.executeUpdateDelete();
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
        }
    }
}
